// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.permissions;

/** The permissions the project checks. */
public final class Permissions {
    public static final Permission COMMANDS_ADMIN = new Permission("commands/admin", 3);
    public static final Permission COMMANDS_OWNER = new Permission("commands/owner", 4);

    private Permissions() {
    }
}
