// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.item.alchemy;

/** A brewed potion kind. */
public record Potion(String name) {
}
