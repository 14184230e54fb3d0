// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * A server over one locked world folder: its levels, players, packs, commands and tick counter. Work for the
 * server thread queues through {@link #execute(Runnable)} and runs at the start of each tick.
 */
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "overworld"));

    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final Thread serverThread;
    private final RegistryAccess registryAccess;
    private final PackRepository packRepository;
    private final Commands commands = new Commands();
    private final PlayerList playerList;
    private final int port;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;
    private int spawnProtectionRadius;
    private boolean running = true;
    private boolean ready;
    private boolean stopped;

    /** Made on its server thread, over a world folder whose lock is already held. */
    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, RegistryAccess registryAccess,
            PackRepository packRepository, int port) throws IOException {
        this.storageSource = Objects.requireNonNull(storageSource);
        this.serverThread = Thread.currentThread();
        this.registryAccess = Objects.requireNonNull(registryAccess);
        this.packRepository = Objects.requireNonNull(packRepository);
        this.port = port;
        this.playerList = new PlayerList(this, new PlayerDataStorage(storageSource));
    }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public PackRepository getPackRepository() {
        return packRepository;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console as a command source; its replies go to the log. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(null,
                message -> LOGGER.info(message.getString()), message -> LOGGER.warn(message.getString()));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public int getPort() {
        return port;
    }

    public void addLevel(ServerLevel level) {
        if (level.getServer() != this || levels.putIfAbsent(level.dimension(), level) != null) {
            throw new IllegalStateException("Level of another server or already present: " + level.dimension());
        }
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(OVERWORLD);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Whether the first tick has finished. */
    public boolean isReady() {
        return ready;
    }

    public boolean isRunning() {
        return running;
    }

    /** Whether the server has finished stopping. */
    public boolean isStopped() {
        return stopped;
    }

    /** Whether the server thread has ended. */
    public boolean isShutdown() {
        return !serverThread.isAlive();
    }

    /** Asks the server to stop after the current tick. */
    public void halt() {
        running = false;
    }

    /** The end of stopping: the world folder's lock is released. */
    public void stopServer() throws IOException {
        running = false;
        try {
            storageSource.close();
        } finally {
            stopped = true;
        }
    }

    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(Objects.requireNonNull(task));
        }
    }

    private void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    /** One tick: queued work runs, each level ticks, then {@code ServerTickEvent.Post} is posted. */
    public void tickServer() {
        if (!isSameThread()) {
            throw new IllegalStateException("Tick off the server thread");
        }
        tickCount++;
        runAllTasks();
        for (ServerLevel level : getAllLevels()) {
            level.tick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        ready = true;
    }

    /** Selects the packs and, on the server thread, binds the reloaded data and posts the tags event. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        List<String> selected = List.copyOf(selectedIds);
        return CompletableFuture.runAsync(() -> {
            packRepository.setSelected(selected);
            NeoForge.EVENT_BUS.post(new TagsUpdatedEvent.ServerDataLoad());
        }, this);
    }

    /** Within the radius around the overworld spawn, players below operator level 2 may not change blocks. */
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        if (level != overworld() || spawnProtectionRadius <= 0
                || player instanceof ServerPlayer serverPlayer && serverPlayer.permissions().level() >= 2) {
            return false;
        }
        BlockPos spawn = level.getRespawnData().globalPos().pos();
        return Math.max(Math.abs(pos.getX() - spawn.getX()), Math.abs(pos.getZ() - spawn.getZ())) <= spawnProtectionRadius;
    }
}
