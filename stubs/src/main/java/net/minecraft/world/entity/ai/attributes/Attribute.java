// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity.ai.attributes;

/** A named entity attribute with the value it has when a supplier gives none. */
public record Attribute(String name, double defaultValue) {
}
