// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** A player on the server: its connection, game mode and permissions. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    /** Set when the player joins; null before. */
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    private PermissionSet permissions = new PermissionSet(0);
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = Objects.requireNonNull(server);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /** Shows a line above the hotbar: it is sent over the player's connection. */
    public void sendOverlayMessage(Component message) {
        if (connection != null) connection.send("[action bar] " + getGameProfile().name() + ": " + message.getString());
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }
}
