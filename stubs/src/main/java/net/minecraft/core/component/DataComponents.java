// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.alchemy.PotionContents;

/** The item data kinds the project reads and writes. */
public final class DataComponents {
    public static final DataComponentType<PotionContents> POTION_CONTENTS =
            new DataComponentType<>(Identifier.fromNamespaceAndPath("minecraft", "potion_contents"));

    private DataComponents() {
    }
}
