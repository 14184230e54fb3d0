// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.permissions;

/** A permission granted from an operator level upward. */
public record Permission(String name, int level) {
}
