// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** Sounds the project plays. */
public final class SoundEvents {
    public static final SoundEvent ITEM_PICKUP =
            new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", "entity.item.pickup"));

    private SoundEvents() {
    }
}
