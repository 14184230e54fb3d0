// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The host's potions the project names, registered under minecraft ids when this class loads. */
public final class Potions {
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> AWKWARD = register("awkward");

    private Potions() {
    }

    private static Holder<Potion> register(String name) {
        return BuiltInRegistries.POTION.register(ResourceKey.create(Registries.POTION,
                Identifier.fromNamespaceAndPath(Identifier.DEFAULT_NAMESPACE, name)), new Potion(name));
    }
}
