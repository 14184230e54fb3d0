/*
 * Supplies per-dimension ecology modes for one server from a DimensionModeConfig. It answers only
 * while that server is live, current and on its own thread, and only after start and before close.
 * started confirms that the server's real world root matches the path given at construction. Any
 * mismatch, repeat call or I/O failure there closes the authority for good. apply collects the ids
 * of the server's levels as the set of known dimensions and passes them with a candidate config to
 * the reload. When not usable, revision returns -1 and resolve returns UNKNOWN. Stop events close
 * both the authority and its config.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ConfiguredModeAuthority implements MinecraftHabitatQuery.ModeAuthority {
    /**
     * started and closed are volatile because checks run from whatever thread calls; closed never
     * resets.
     */
    private final MinecraftServer server; private final Path expectedWorldRoot; private final DimensionModeConfig config; private volatile boolean started, closed;
    /**
     * The world root is stored absolute and normalized; the config constructor rejects a blank
     * binding or a limit below one.
     */
    public ConfiguredModeAuthority(MinecraftServer server, Path worldRoot, String worldBinding, int dimensionLimit) { this.server = Objects.requireNonNull(server); expectedWorldRoot = Objects.requireNonNull(worldRoot).toAbsolutePath().normalize(); config = new DimensionModeConfig(worldBinding, dimensionLimit); }
    /**
     * Every condition must hold, so any call off the server thread, or after the server stops, is
     * treated as unusable.
     */
    private boolean current() { return server.isSameThread() && ServerLifecycleHooks.getCurrentServer() == server && server.isRunning() && !server.isStopped() && !server.isShutdown(); }
    private boolean usable() { return started && !closed && !config.closed() && current(); }
    /**
     * Comparing real paths requires both roots to exist; an IOException, or the exception thrown
     * for a second call, is caught, closes the authority and config, and is rethrown wrapped.
     */
    public void started(ServerStartedEvent event) { if (event.getServer() != server) return; try { if (started || closed || !current() || !server.getWorldPath(LevelResource.ROOT).toRealPath().equals(expectedWorldRoot.toRealPath())) throw new IllegalStateException("Wrong or reused mode-authority world/lifetime"); started = true; } catch (IOException | RuntimeException ex) { closed = true; config.close(); throw new IllegalStateException("Mode authority held; actual world binding not established", ex); } }
    /**
     * Usability is checked before and after capture, and a level that is not the server's
     * registered level for its dimension holds the reload instead of passing a partial set.
     */
    public DimensionModeConfig.Reload apply(DimensionModeConfig.Config candidate) { if (!usable()) return new DimensionModeConfig.Reload(DimensionModeConfig.Status.HOLD, config.snapshot(), "Exact live server/world/thread unavailable"); var ids = new HashSet<HabitatRegistry.Id>(); for (var level : server.getAllLevels()) { if (level.getServer() != server || server.getLevel(level.dimension()) != level) return new DimensionModeConfig.Reload(DimensionModeConfig.Status.HOLD, config.snapshot(), "Level identity unavailable"); ids.add(HabitatRegistry.Id.parse(level.dimension().identifier().toString())); } if (!usable()) return new DimensionModeConfig.Reload(DimensionModeConfig.Status.HOLD, config.snapshot(), "Lifetime changed during dimension capture"); return config.reload(candidate, Set.copyOf(ids)); }
    /**
     * The initial snapshot has revision 0, so this yields -1 until a reload is accepted; an
     * accepted revision 4 then reads as 4.
     */
    @Override public long revision() { var value = config.snapshot().revision(); return usable() && value > 0L ? value : -1L; }
    /**
     * The position is only checked against world bounds; the mode depends on the dimension alone,
     * and any null, foreign or unregistered level yields UNKNOWN.
     */
    @Override public EcologyPolicy.Mode resolve(ServerLevel level, BlockPos pos) { if (!usable() || level == null || pos == null || level.getServer() != server || server.getLevel(level.dimension()) != level || !level.isInWorldBounds(pos)) return EcologyPolicy.Mode.UNKNOWN; return config.snapshot().resolve(HabitatRegistry.Id.parse(level.dimension().identifier().toString())); }
    public void stopping(ServerStoppingEvent event) { if (event.getServer() == server) close(); }
    public void stopped(ServerStoppedEvent event) { if (event.getServer() == server) close(); }
    /**
     * Idempotent; both stop events may call it.
     */
    private void close() { closed = true; config.close(); }
}
