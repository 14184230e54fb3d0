/*
 * Holds at most one active SanctuaryEvents in static state and binds it to the server that called
 * start. start reads the config from the world root, checks that the dimension exists, builds the
 * Region, which may throw, and registers the handler on the NeoForge bus. stop, called by the same
 * server on its thread, closes, clears and unregisters it. The static query methods read the
 * volatile active field without locking.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public final class SanctuaryRuntime {
    /**
     * Volatile so the query methods can read it without taking the class lock.
     */
    private static volatile SanctuaryEvents active;
    /**
     * Read and written only inside the synchronized start and stop.
     */
    private static MinecraftServer owner;

    private SanctuaryRuntime() {}

    public static synchronized Optional<SanctuaryConfig> start(final MinecraftServer server)
            throws IOException {
        // start can run only once until stop. owner is set even when the config is missing or
        // disabled, so a second start without stop throws.
        if (owner != null || active != null || !server.isSameThread()) {
            throw new IllegalStateException("Sanctuary lifetime already owned or foreign thread");
        }
        final Optional<SanctuaryConfig> configuration =
                SanctuaryConfig.read(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize());
        if (configuration.isEmpty() || !configuration.get().enabled()) {
            owner = server;
            return configuration;
        }
        final SanctuaryConfig values = configuration.get();
        // The configured dimension must match one of the server's loaded levels, or start fails
        // before anything is registered.
        boolean registryPresent = false;
        for (final ServerLevel level : server.getAllLevels()) {
            if (values.dimension().equals(level.dimension().identifier().toString())) {
                registryPresent = true;
            }
        }
        if (!registryPresent) {
            throw new IOException("Sanctuary dimension is not registered");
        }
        final SanctuaryEvents next = new SanctuaryEvents(
                server,
                values.dimension(),
                new SanctuaryEvents.Region(
                        values.minX(),
                        values.minY(),
                        values.minZ(),
                        values.maxX(),
                        values.maxY(),
                        values.maxZ()));
        // If registration fails, the handler is closed first so any handlers already registered do
        // nothing. Then unregistering is attempted, and a failure there is kept as a suppressed
        // exception.
        try {
            NeoForge.EVENT_BUS.register(next);
        } catch (final RuntimeException failure) {
            next.close();
            try {
                NeoForge.EVENT_BUS.unregister(next);
            } catch (final RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        // owner and active are published only after registration succeeds.
        owner = server;
        active = next;
        return configuration;
    }

    /**
     * Returns quietly when nothing was started; otherwise it must be the owning server on its own
     * thread.
     */
    public static synchronized void stop(final MinecraftServer server) {
        if (owner == null && active == null) {
            return;
        }
        if (owner != server || !server.isSameThread()) {
            throw new IllegalStateException("Foreign sanctuary close");
        }
        final SanctuaryEvents previous = active;
        if (previous != null) {
            // Closing before clearing and unregistering means an event still in flight sees a
            // closed handler.
            previous.close();
        }
        active = null;
        owner = null;
        if (previous != null) {
            NeoForge.EVENT_BUS.unregister(previous);
        }
    }

    public static boolean blocksMovement(final Entity entity, final Vec3 movement) {
        // Copied to a local so a stop between the null check and the call cannot cause a null
        // dereference.
        final SanctuaryEvents current = active;
        return current != null && current.blocksMovement(entity, movement);
    }

    public static boolean protectsBlock(final Level level, final BlockPos position) {
        final SanctuaryEvents current = active;
        return current != null && current.protectsBlock(level, position);
    }
}
