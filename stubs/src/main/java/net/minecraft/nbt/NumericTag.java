// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.nbt;

/** A number tag. */
public interface NumericTag extends Tag {
    Number box();
}
