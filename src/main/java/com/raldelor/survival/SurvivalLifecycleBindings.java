/*
 * Binds one server's lifecycle, player and tick events to a survival service, enabling it only
 * when both operator files under the world's primalrealms directory exist and validate. The start
 * handler builds the mode authority and then the service, once. Any failure during that start sets
 * held, which turns every player and tick handler into a no-op. Player handlers forward only for
 * players on the owning server. The tick handler also pushes a status overlay every 40 ticks. The
 * stopping and stopped handlers close the service, notify the mode authority and clear the server
 * fields.
 */
package com.raldelor.survival;

import com.mojang.logging.LogUtils;
import com.raldelor.ecology.ConfiguredModeAuthority;
import com.raldelor.ecology.DimensionModeConfig;
import com.raldelor.ecology.DimensionModeJson;
import com.raldelor.survival.persistence.SurvivalDiskLoadTracked;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** Participating NeoForge registrations for exactly one server. */
public final class SurvivalLifecycleBindings {
    private static final Logger LOGGER = LogUtils.getLogger();
    private MinecraftServer owner; private ConfiguredModeAuthority modes;
    private SurvivalLifecycleService service; private boolean held; private boolean registered;
    /**
     * The registered flag makes a second call throw instead of attaching duplicate handlers to the
     * bus.
     */
    public synchronized void register(IEventBus bus) {
        if (registered) throw new IllegalStateException("Survival listeners already registered");
        registered = true;
        bus.addListener(ServerStartedEvent.class, this::started);
        bus.addListener(ServerStoppingEvent.class, this::stopping);
        bus.addListener(ServerStoppedEvent.class, this::stopped);
        bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, this::login);
        bus.addListener(PlayerEvent.LoadFromFile.class, this::loadFromFile);
        bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, this::logout);
        bus.addListener(PlayerEvent.Clone.class, this::clonePlayer);
        bus.addListener(PlayerEvent.PlayerRespawnEvent.class, this::respawn);
        bus.addListener(LivingEntityUseItemEvent.Finish.class, this::water);
        bus.addListener(ServerTickEvent.Post.class, this::tick);
    }
    /**
     * Reads attributes without following links, so a dangling symlink still counts as present;
     * only NoSuchFileException means absent, and other I/O errors propagate.
     */
    private static boolean present(Path path) throws IOException {
        try { Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); return true; }
        catch (NoSuchFileException ignored) { return false; }
    }
    private void started(ServerStartedEvent event) {
        // Refuses a second start, or a start after a failed one, because the fields would still
        // belong to the earlier server or be half built.
        if (owner != null || held || service != null || modes != null) throw new IllegalStateException("Survival lifecycle reused or held");
        owner = event.getServer();
        // Any IOException or RuntimeException below sets held and is rethrown as
        // IllegalStateException, so a bad configuration fails the start and silences all handlers.
        try {
            // Resolving the world root to its real path makes the later equality check compare
            // canonical paths.
            Path world = owner.getWorldPath(LevelResource.ROOT).toRealPath();
            Path directory = world.resolve("primalrealms");
            if (present(directory)) {
                var attrs = Files.readAttributes(directory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                // The directory must be a real directory, not a link, and equal to its own real
                // path; this keeps configuration reads from being redirected outside the world.
                if (!attrs.isDirectory() || attrs.isSymbolicLink() || !directory.equals(directory.toRealPath()))
                    throw new IOException("Unsafe survival configuration directory");
            }
            Path survivalFile = directory.resolve("survival.json");
            Path modeFile = directory.resolve("dimension-modes.json");
            boolean hasSurvival = present(survivalFile), hasModes = present(modeFile);
            // With both files absent survival is simply off: service stays null, so every handler
            // returns early, and held is not set.
            if (!hasSurvival && !hasModes) {
                LOGGER.info("Primal Realms survival not configured; no survival enrollment or effects enabled");
                return;
            }
            // Exactly one file present is treated as an error rather than as a partial setup.
            if (!hasSurvival || !hasModes) throw new IOException("Both survival operator files required");
            String scope = world.getFileName().toString();
            SurvivalConfigJson.Parsed parsed = SurvivalConfigJson.read(world, survivalFile, scope);
            DimensionModeConfig.Config modeConfig = DimensionModeJson.read(world, modeFile, new DimensionModeJson.Limits(16384, 4, 64, 256));
            // An empty entry list is rejected, so the service never runs without an explicitly
            // active dimension.
            if (modeConfig.entries().isEmpty()) throw new IOException("Explicit active dimensions required");
            modes = new ConfiguredModeAuthority(owner, world, scope, 64);
            modes.started(event);
            // modes is already assigned when a rejection throws, so the stopping and stopped
            // handlers will still notify it.
            if (modes.apply(modeConfig).status() != DimensionModeConfig.Status.ACCEPTED) throw new IOException("Dimension authority rejected operator configuration");
            service = new SurvivalLifecycleService(owner, parsed.service(), modes);
            LOGGER.info("Primal Realms configured survival service ready; live player acceptance remains unverified");
        } catch (IOException | RuntimeException refused) { held = true; throw new IllegalStateException("Primal Realms survival configuration/lifecycle held", refused); }
    }
    /**
     * Compares server identity, so events from any other server instance are ignored.
     */
    private boolean owned(ServerPlayer player) { return owner != null && player.level().getServer() == owner; }
    private void loadFromFile(PlayerEvent.LoadFromFile event) {
        if (service == null || held || !(event.getEntity() instanceof ServerPlayer player) || !owned(player)) return;
        // A ServerPlayer that lacks the SurvivalDiskLoadTracked interface throws instead of
        // silently skipping the disk-load record.
        if (!(player instanceof SurvivalDiskLoadTracked tracked)) throw new IllegalStateException("Survival disk-load carrier transformation missing");
        // Passes the player directory as a Path, or null when the event has none, along with the
        // UUID.
        tracked.primalrealms$observePlayerFiles(event.getPlayerDirectory() == null ? null : event.getPlayerDirectory().toPath(), event.getPlayerUUID());
    }
    /**
     * This forwarder and the four below share one gate: service built, not held, a ServerPlayer,
     * and owned by this server.
     */
    private void login(PlayerEvent.PlayerLoggedInEvent event) { if (service != null && !held && event.getEntity() instanceof ServerPlayer player && owned(player)) service.onLogin(event); }
    private void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (service != null && !held && event.getEntity() instanceof ServerPlayer player && owned(player)) service.onLogout(event); }
    private void clonePlayer(PlayerEvent.Clone event) { if (service != null && !held && event.getEntity() instanceof ServerPlayer player && owned(player)) service.onClone(event); }
    private void respawn(PlayerEvent.PlayerRespawnEvent event) { if (service != null && !held && event.getEntity() instanceof ServerPlayer player && owned(player)) service.onRespawn(event); }
    private void water(LivingEntityUseItemEvent.Finish event) { if (service != null && !held && event.getEntity() instanceof ServerPlayer player && owned(player)) service.onWater(event); }
    private void tick(ServerTickEvent.Post event) {
        if (service == null || held || event.getServer() != owner) return;
        service.onTick(event);
        // floorMod keeps the cadence correct even for a negative count; for example, tick 80 sends
        // overlays and tick 81 returns here.
        if (Math.floorMod(owner.getTickCount(), 40) != 0) return;
        for (SurvivalLifecycleService.Notice notice : service.notices().values()) {
            ServerPlayer player = owner.getPlayerList().getPlayer(notice.player());
            // Skips players who are offline, removed or on another server.
            if (player == null || player.isRemoved() || !owned(player)) continue;
            // A notice is shown only while the player's current position resolves to the realm the
            // notice was recorded for.
            if (modes.resolve(player.level(), player.blockPosition()) != notice.realm()) continue;
            SurvivalKernel.Warnings warnings = notice.warnings();
            SurvivalKernel.State state = notice.state();
            player.sendOverlayMessage(Component.literal(SurvivalStatusText.format(state.hydration(), state.policy().hydrationCapacity(), state.strain(), state.policy().strainCapacity(), warnings.thirst(), warnings.cold(), warnings.heat())));
        }
    }
    private void stopping(ServerStoppingEvent event) {
        if (event.getServer() != owner) return;
        // The finally block clears service and notifies modes even when close throws.
        try { if (service != null) service.close(); } finally { service = null; if (modes != null) modes.stopping(event); }
    }
    private void stopped(ServerStoppedEvent event) {
        if (event.getServer() != owner) return;
        // Also closes the service if stopped arrives without a preceding stopping call.
        if (service != null) { service.close(); service = null; }
        // Only the modes.stopped call depends on the null check; modes and owner are then cleared
        // unconditionally, so a later start passes the reuse check unless held is set.
        if (modes != null) modes.stopped(event); modes = null; owner = null;
    }
}
