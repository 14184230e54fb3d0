// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.levelgen.structure;

/** A structure kind; structure modifiers name it through a holder. */
public abstract class Structure {
}
