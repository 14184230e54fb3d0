/*
 * Loads a population policy and an optional interaction policy from a world-local "primalrealms"
 * directory when constructed, then uses one start call to build at most one coordinator and, when
 * enrolled, a rights authority. A phase field makes the slot single-use: NEW moves to READY or
 * FAILED through start, and close moves any phase to CLOSED. The accessors hand out the
 * coordinator and authority only while READY, and only to callers on the server's own thread while
 * that server is current and live. Construction and start must run on the owning server thread.
 */
package com.raldelor.primate;

import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Owns the parsed population policy once, then at most one live coordinator. */
public final class PrimateNaturalLifetimeSlot implements AutoCloseable {
    public static final String POLICY_FILE_NAME = "primate-population.json";

    /**
     * Phases only move forward. start accepts only NEW, any runtime failure leaves FAILED, and
     * close sets CLOSED from any phase, so a slot is never restarted.
     */
    private enum Phase { NEW, STARTING, READY, FAILED, CLOSED }

    private final MinecraftServer server;
    private final Optional<PrimatePopulationPolicy> policy;
    private final java.nio.file.Path worldRoot;
    private final Optional<PrimateInteractionPolicy> interactionPolicy;
    private Phase phase = Phase.NEW;
    private VanillaPrimateRightsAuthority authority;
    private PrimateNaturalCoordinator coordinator;

    /**
     * The directory must be named exactly "primalrealms" and have a parent, which becomes the
     * world root for the interaction policy. The population policy file is read before that check,
     * so its read or parse failure surfaces first.
     */
    public PrimateNaturalLifetimeSlot(MinecraftServer server, Path structuredDirectory) throws IOException {
        this.server = Objects.requireNonNull(server);
        requireOwner();
        policy = PrimatePopulationPolicy.read(Objects.requireNonNull(structuredDirectory)
                .resolve(POLICY_FILE_NAME));
        worldRoot = structuredDirectory.getParent();
        if (worldRoot == null || !structuredDirectory.getFileName().toString().equals("primalrealms")) {
            throw new IOException("Exact world-local primate directory required");
        }
        interactionPolicy = PrimateInteractionPolicy.read(worldRoot,
                structuredDirectory.resolve("primate-interactions.json"));
        // Ownership is checked again after both file reads, so a slot is not handed back if the
        // current server changed while they ran.
        requireOwner();
    }

    /**
     * The caller owns the slot only when it is on this server's thread and ServerLifecycleHooks
     * reports this same server as current.
     */
    private void requireOwner() {
        if (!server.isSameThread() || ServerLifecycleHooks.getCurrentServer() != server) {
            throw new IllegalStateException("Exact natural population server/thread required");
        }
    }

    /**
     * This overload passes no interaction adapters. It succeeds only when no interaction policy
     * was loaded and the engine enables no feeding or breeding; a null engine counts as none
     * enabled.
     */
    public synchronized void start(PrimateEngine engine, HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog, LongSupplier clock) {
        start(engine, runtime, catalog, clock, null, null, null);
    }

    public synchronized void start(PrimateEngine engine, HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog, LongSupplier clock,
            PrimateInteractionGateAdapter gateAdapter,
            Supplier<Map<String, String>> settings, Supplier<Set<String>> names) {
        requireOwner();
        // A second call throws, whether the first call succeeded or failed.
        if (phase != Phase.NEW) {
            throw new IllegalStateException("Natural population lifetime already consumed");
        }
        phase = Phase.STARTING;
        try {
            // With a policy, all four ecology components must be non-null and the runtime must
            // match this server and catalog. Without one, nothing is built and coordinator stays
            // null, unless interactions were requested or enabled.
            if (policy.isPresent()) {
                if (engine == null || runtime == null || catalog == null || clock == null
                        || !runtime.matches(server, catalog)) {
                    throw new IllegalStateException("Population policy requires live matching ecology components");
                }
                PrimatePopulationPolicy parsed = policy.orElseThrow();
                if (interactionPolicy.isPresent()) {
                    if (gateAdapter == null || settings == null || names == null) {
                        throw new IllegalStateException("Interaction enrollment requires all live adapters");
                    }
                    authority = new VanillaPrimateRightsAuthority(server, runtime, catalog,
                            interactionPolicy.orElseThrow(), settings, names, worldRoot);
                }
                // When feeding or breeding is enabled but no interaction policy exists, authority
                // is still null here, so start is rejected.
                if (anyInteractionEnabled(engine) && authority == null) {
                    throw new IllegalStateException("Enabled primate interactions require explicit rights enrollment");
                }
                // authority and gateAdapter can both be null here when no interaction policy was
                // loaded.
                coordinator = new PrimateNaturalCoordinator(server, engine, runtime, catalog,
                        parsed.bounds(), parsed.limits(), parsed.dimensionCaps(), clock,
                        authority, gateAdapter, parsed.regionSpanChunks());
            } else if (interactionPolicy.isPresent() || anyInteractionEnabled(engine)) {
                throw new IllegalStateException("Primate interactions require explicit population policy");
            }
            requireOwner();
            phase = Phase.READY;
        } catch (RuntimeException | Error failure) {
            phase = Phase.FAILED;
            throw failure;
        }
    }

    /**
     * Any failed condition yields null rather than an exception. These include a wrong phase, no
     * coordinator (no policy), a null level, an off-thread caller, a server that is not current,
     * running and ready or is stopped or shut down, and a level that is not the one this server
     * holds for its dimension.
     */
    public synchronized PrimateNaturalCoordinator coordinator(ServerLevel level) {
        if (phase != Phase.READY || coordinator == null || level == null
                || !server.isSameThread()
                || ServerLifecycleHooks.getCurrentServer() != server || !server.isRunning()
                || !server.isReady() || server.isStopped() || server.isShutdown()
                || level.getServer() != server || server.getLevel(level.dimension()) != level) return null;
        return coordinator;
    }
    public Optional<PrimatePopulationPolicy> policy() { return policy; }
    public Optional<PrimateInteractionPolicy> interactionPolicy() {
        return interactionPolicy;
    }
    /**
     * Returns true as soon as any species has feeding or breeding enabled.
     */
    private static boolean anyInteractionEnabled(PrimateEngine engine) {
        if (engine == null) return false;
        for (final var species : PrimateEngine.Species.values()) {
            final var feeding = engine.configuration().forSpecies(species).feeding();
            if (feeding.feedingEnabled() || feeding.breedingEnabled()) return true;
        }
        return false;
    }
    /**
     * Uses the same gating as coordinator, minus the level checks, and returns null on any
     * failure.
     */
    public synchronized PrimateRightsAuthority authority() {
        return phase == Phase.READY && authority != null && server.isSameThread()
                && ServerLifecycleHooks.getCurrentServer() == server && server.isRunning()
                && server.isReady() && !server.isStopped() && !server.isShutdown()
                ? authority : null;
    }

    @Override
    public synchronized void close() {
        // Only the thread is checked, not the current lifecycle server, so the owner can still
        // close after the server stops being current.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Wrong natural population close thread");
        }
        if (phase == Phase.CLOSED) return;
        // CLOSED is set before teardown, so a throwing coordinator close still leaves the slot
        // closed. The nested finally blocks clear both fields and close the authority even if the
        // coordinator close throws.
        phase = Phase.CLOSED;
        try {
            if (coordinator != null) coordinator.close();
        } finally {
            coordinator = null;
            try { if (authority != null) authority.close(); }
            finally { authority = null; }
        }
    }
}
