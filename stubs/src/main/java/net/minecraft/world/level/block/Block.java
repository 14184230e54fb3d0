// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.block;

/** A block kind; its id lives in the block registry. */
public class Block {
}
