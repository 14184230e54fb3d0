// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.permissions;

/** What a command source may do: everything up to its operator level (0 = none, 4 = owner). */
public record PermissionSet(int level) {
    public PermissionSet {
        if (level < 0 || level > 4) {
            throw new IllegalArgumentException("Operator level outside 0..4: " + level);
        }
    }

    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
