// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.network;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** A joined player's connection; the stand-in has no network and only binds the player. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = Objects.requireNonNull(player);
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
