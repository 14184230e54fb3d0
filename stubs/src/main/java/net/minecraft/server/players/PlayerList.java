// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.PlayerDataStorage;

/** The players joined to a server, and where their files are kept. */
public class PlayerList {
    private final MinecraftServer server;
    private final PlayerDataStorage playerIo;
    private final Map<UUID, ServerPlayer> playersByUUID = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = Objects.requireNonNull(server);
        this.playerIo = Objects.requireNonNull(playerIo);
    }

    public PlayerDataStorage getPlayerIo() {
        return playerIo;
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public List<ServerPlayer> getPlayers() {
        return new ArrayList<>(playersByUUID.values());
    }

    public int getPlayerCount() {
        return playersByUUID.size();
    }

    /** Joins a player whose saved data is already read: it gets a connection, a place in its level and in the list. */
    public void placeNewPlayer(ServerPlayer player) {
        if (player.getServer() != server || playersByUUID.containsKey(player.getUUID())) {
            throw new IllegalStateException("Player already joined or of another server: " + player.getUUID());
        }
        if (!player.level().addFreshEntity(player)) {
            throw new IllegalStateException("Level refused player " + player.getUUID());
        }
        player.connection = new ServerGamePacketListenerImpl(player);
        playersByUUID.put(player.getUUID(), player);
    }

    /** Leaves: the player is dropped from the list and its level. */
    public void remove(ServerPlayer player) {
        if (playersByUUID.get(player.getUUID()) != player) {
            throw new IllegalStateException("Player not joined: " + player.getUUID());
        }
        player.disconnect();
        playersByUUID.remove(player.getUUID());
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }
}
