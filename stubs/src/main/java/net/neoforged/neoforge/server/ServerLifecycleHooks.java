// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** Holds the server that the host is running, or null when none is. */
public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Set by the host before {@code ServerAboutToStartEvent} and cleared after {@code ServerStoppedEvent}. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
