// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.network;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/** A joined player's connection; the stand-in has no network: what it sends goes to the client the start names. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private Consumer<String> client = line -> { };

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = Objects.requireNonNull(player);
    }

    /** Where what this player's client would show goes (the start prints it on its console). */
    public void setClient(Consumer<String> client) {
        this.client = Objects.requireNonNull(client);
    }

    public void send(String line) {
        client.accept(line);
    }
}
