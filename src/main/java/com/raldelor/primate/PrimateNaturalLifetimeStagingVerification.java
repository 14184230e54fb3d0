/*
 * Runs a sequence of checks on PrimateNaturalLifetimeSlot against a live, ready server, adding
 * each pass to a returned total. The checks use a scratch directory created inside the world
 * directory and deleted afterwards. They cover a missing policy file, a malformed policy, a valid
 * policy with missing or mismatched components, and a full start. They also check single-use
 * start, repeated close, refusal from a foreign thread, and that the installed slot's coordinator
 * is undisturbed. require and reject throw AssertionError on an unmet expectation, so a failure
 * aborts the run rather than lowering the count.
 */
package com.raldelor.primate;

import com.raldelor.PrimalRealmsMod;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.survival.SurvivalServerClock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.NaturalSpawner;

/** Adversarial fixture for the exact install, restart, duplicate, and close contract. */
public final class PrimateNaturalLifetimeStagingVerification {
    @FunctionalInterface private interface Action { void run() throws IOException; }
    private PrimateNaturalLifetimeStagingVerification() {}
    /**
     * Counts 1 only when the action throws IOException or IllegalStateException. Any other
     * exception propagates, and a normal return is an AssertionError.
     */
    private static int reject(Action action) throws IOException {
        try { action.run(); }
        catch (final IOException | IllegalStateException ignored) { return 1; }
        throw new AssertionError("Unsafe lifetime operation accepted");
    }
    private static int require(boolean condition) {
        if (!condition) throw new AssertionError("Natural lifetime verification failed");
        return 1;
    }

    public static int verify(MinecraftServer server, PrimateEngine engine, HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog, PrimateNaturalLifetimeSlot installed, Path worldDirectory)
            throws IOException {
        if (server == null || !server.isSameThread() || !server.isReady()
                || engine == null || runtime == null || catalog == null
                || installed == null || worldDirectory == null) {
            throw new IllegalStateException("Real ready staging components required");
        }
        // The spawner class must implement PrimateNaturalRootTransformed at runtime.
        int passed = require(PrimateNaturalRootTransformed.class.isAssignableFrom(
                NaturalSpawner.class));
        final var level = server.overworld();
        // The installed slot exposes an overworld coordinator exactly when it loaded a policy.
        // This is checked again at the end to show the scratch slots did not disturb it.
        passed += require((PrimalRealmsMod.naturalCoordinator(level) != null)
                == installed.policy().isPresent());
        // The real path is taken so the startsWith check during cleanup compares resolved paths.
        final var scratch = Files.createTempDirectory(worldDirectory,
                "natural-lifetime-check-").toRealPath();
        try {
            // The name "primalrealms" satisfies the constructor's exact directory-name check.
            final var directory = Files.createDirectory(scratch.resolve("primalrealms"));
            final var policy = directory.resolve(PrimateNaturalLifetimeSlot.POLICY_FILE_NAME);
            try (final var lifetime = new PrimateNaturalLifetimeSlot(server, directory)) {
                passed += require(lifetime.policy().isEmpty() && !Files.exists(policy));
                // With no policy and null components, start builds nothing but still reaches
                // READY, so the lookup returns null.
                lifetime.start(null, null, null, null);
                passed += require(lifetime.coordinator(level) == null);
                // Rejected because the phase is already READY.
                passed += reject(() -> lifetime.start(null, null, null, null));
                lifetime.close();
                // The second close returns early on CLOSED. The later start is rejected by the
                // phase check.
                lifetime.close();
                passed += require(lifetime.coordinator(level) == null);
                passed += reject(() -> lifetime.start(null, null, null, null));
            }
            Files.writeString(policy, "{}");
            // An empty JSON object must make the constructor throw.
            passed += reject(() -> new PrimateNaturalLifetimeSlot(server, directory));
            // This valid policy carries the revision that is checked after the full start.
            Files.writeString(policy,
                    "{\"schemaVersion\":1,\"revision\":\"lifetime-fixture-only\",\n"
                            + "\"dimensionCaps\":{\"minecraft:overworld\":8},\n"
                            + "\"bounds\":{\"levels\":3,\"sections\":4096,\"entities\":8192,"
                            + "\"primates\":64},\n"
                            + "\"limits\":{\"regions\":128,\"totalPerRegion\":32,\"group\":4,"
                            + "\"pending\":8,\n"
                            + "\"attemptsPerWindow\":100,\"window\":1200,\"cooldown\":0}}\n");
            try (final var lifetime = new PrimateNaturalLifetimeSlot(server, directory)) {
                // A null runtime and clock make start throw and leave the slot FAILED. The next
                // start with a constant clock is therefore rejected by the phase check, not by its
                // arguments.
                passed += reject(() -> lifetime.start(engine, null, catalog, null));
                passed += require(lifetime.coordinator(level) == null);
                passed += reject(() -> lifetime.start(engine, runtime, catalog, () -> 0L));
            }
            try (final var lifetime = new PrimateNaturalLifetimeSlot(server, directory)) {
                // The policy was parsed at construction, so overwriting the file here does not
                // affect this slot, and its revision still reads "lifetime-fixture-only".
                Files.writeString(policy, "{}");
                final var clock = new SurvivalServerClock(
                        server,
                        Integer.MAX_VALUE);
                final long liveTick = clock.now().tick();
                // Two successive reads of the clock must not go backward.
                passed += require(clock.now().tick() >= liveTick);
                lifetime.start(engine, runtime, catalog, () -> clock.now().tick());
                final var coordinator = lifetime.coordinator(level);
                // Repeated lookups must return the same coordinator instance.
                passed += require(coordinator != null
                        && lifetime.coordinator(level) == coordinator);
                passed += require(lifetime.coordinator(null) == null);
                passed += require(lifetime.policy().orElseThrow().revision()
                        .equals("lifetime-fixture-only"));
                // A successful start is also single-use, and the rejected second call must leave
                // the existing coordinator in place.
                passed += reject(() -> lifetime.start(engine, runtime, catalog, () ->
                        clock.now().tick()));
                passed += require(lifetime.coordinator(level) == coordinator);
                final var rejectedClose = new AtomicBoolean();
                final var foreignFailure = new AtomicReference<Throwable>();
                // From a non-owner thread, the lookup must return null and close must throw
                // IllegalStateException. Any other throwable is stored in foreignFailure for the
                // owner thread to assert on.
                final var foreign = Thread.ofVirtual().name("primal-natural-owner-check")
                        .start(() -> {
                            try {
                                if (lifetime.coordinator(level) != null) {
                                    throw new AssertionError("Foreign thread lookup granted");
                                }
                                try {
                                    lifetime.close();
                                } catch (final IllegalStateException ignored) {
                                    rejectedClose.set(true);
                                }
                            } catch (final Throwable failure) {
                                foreignFailure.set(failure);
                            }
                        });
                try {
                    // Waits at most 2000 ms. The require below then demands that the thread has
                    // finished.
                    foreign.join(2_000L);
                } catch (final InterruptedException failure) {
                    // Restores the interrupt flag before converting the interruption to an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Owner check interrupted", failure);
                }
                passed += require(!foreign.isAlive() && foreignFailure.get() == null
                        && rejectedClose.get());
                // The refused foreign close must have left the coordinator reachable.
                passed += require(lifetime.coordinator(level) == coordinator);
                lifetime.close();
                // Repeated close by the owner returns early, after which the lookup is null and
                // start stays rejected.
                lifetime.close();
                passed += require(lifetime.coordinator(level) == null);
                passed += reject(() -> lifetime.start(engine, runtime, catalog, () ->
                        clock.now().tick()));
            }
            passed += require((PrimalRealmsMod.naturalCoordinator(level) != null)
                    == installed.policy().isPresent());
            return passed;
        } finally {
            // Runs in finally so the scratch tree is removed on both success and failure.
            try (final var files = Files.walk(scratch)) {
                // Reverse order deletes each directory's entries before the directory itself.
                // Every entry must lie inside scratch before it is deleted.
                for (final var entry : files.sorted(Comparator.reverseOrder()).toList()) {
                    if (!entry.normalize().startsWith(scratch)) {
                        throw new IOException("Scratch cleanup escaped scope");
                    }
                    Files.delete(entry);
                }
            }
        }
    }
}
