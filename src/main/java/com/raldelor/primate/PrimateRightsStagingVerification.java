/*
 * Runs a staged self-check of the primate interaction policy file and the vanilla rights authority
 * against the live server, counting each passed check and throwing on the first failed one. Policy
 * checks write candidate files into a throwaway scratch tree under the world's primalrealms
 * directory and require PrimateInteractionPolicy.read to accept or reject each one. Authority
 * checks build VanillaPrimateRightsAuthority instances whose mod and pack suppliers are steered
 * through atomics, so the test can drift, re-enter or fail them mid-session. A snapshot must stop
 * being current once drift, re-entry, a foreign thread or close is seen.
 */
package com.raldelor.primate;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.mixin.AnimalLoveCauseAccess;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.animal.Animal;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.IModInfo;

/** Test-only proof for the interaction persistence and owner-close boundary. */
public final class PrimateRightsStagingVerification {
    /**
     * Counts of passed policy checks and authority checks, plus checks skipped because the
     * platform could not create a symbolic link.
     */
    public record Result(int policyChecks, int authorityChecks, int skipped) {}
    private PrimateRightsStagingVerification() {}

    /**
     * Must be called on the server thread of the current, running, ready server, with a world root
     * that is absolute and already canonical; anything else falls through to the
     * IllegalStateException at the end. Each check adds 1 via require or reject, so a full run on
     * a link-capable file system reports 5 policy checks, 20 authority checks and 0 skipped.
     */
    public static Result verify(MinecraftServer server, HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog, Path worldRoot) throws IOException {
        Objects.requireNonNull(server);
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(catalog);
        // worldRoot.toRealPath throws if the directory does not exist, and the equality rejects a
        // root reached through a link or written in a non-canonical form.
        if (server.isSameThread() && ServerLifecycleHooks.getCurrentServer() == server
                && server.isRunning() && server.isReady() && !server.isStopped()
                && !server.isShutdown() && runtime.matches(server, catalog)
                && worldRoot != null && worldRoot.isAbsolute()
                && worldRoot.equals(worldRoot.normalize())
                && worldRoot.equals(worldRoot.toRealPath())) {
            // The first authority check passes only if the mixin has made Animal implement
            // AnimalLoveCauseAccess.
            int policyChecks = 0, authorityChecks = require(
                    AnimalLoveCauseAccess.class.isAssignableFrom(Animal.class));
            int skipped = 0;
            TreeMap<String, String> actualMods = new TreeMap<>();
            for (IModInfo m : ModList.get().getMods()) {
                // putIfAbsent returns the earlier version when a mod id repeats, which is treated
                // as a broken identity rather than silently overwritten.
                if (actualMods.putIfAbsent(m.getModId(), m.getVersion().toString()) != null) {
                    throw new IllegalStateException("Duplicate actual mod identity");
                }
            }
            Map<String, String> mods = Map.copyOf(actualMods);
            Set<String> packs = Set.copyOf(server.getPackRepository().getSelectedIds());
            // Both sets must be non-empty, which the drift checks below depend on when they remove
            // one entry.
            if (mods.isEmpty() || packs.isEmpty()) {
                throw new IllegalStateException("Actual mod/pack identities required");
            }
            // Scratch.create requires worldRoot/primalrealms to exist as a real directory;
            // everything under the scratch root is deleted when the block exits.
            try (Scratch scratch = Scratch.create(worldRoot.resolve("primalrealms"))) {
                // Lays out world/primalrealms/primate-interactions.json, and the policy below is
                // bound to "world", the name of that scratch directory.
                Path world = Files.createDirectory(scratch.root().resolve("world"));
                Path file = Files.createDirectory(world.resolve("primalrealms"))
                        .resolve("primate-interactions.json");
                PrimateInteractionPolicy policy = new PrimateInteractionPolicy(1, 1L, "world",
                        "VANILLA_ONLY_NO_CLAIMS", mods, packs);
                // With no file present, read must return an empty result instead of throwing.
                policyChecks += require(PrimateInteractionPolicy.read(world, file).isEmpty());
                // CREATE_NEW makes the write fail if a file is already there, so the round trip
                // reads exactly what was just written.
                Files.writeString(file, json(policy), StandardOpenOption.CREATE_NEW);
                policyChecks += require(PrimateInteractionPolicy.read(world, file)
                        .orElseThrow().equals(policy));
                // An empty object lacks every field and must raise IOException.
                Files.writeString(file, "{}");
                policyChecks += reject(() -> PrimateInteractionPolicy.read(world, file));
                // A well-formed policy bound to "other-world" must be refused because it does not
                // match the "world" directory it is read from.
                Files.writeString(file, json(new PrimateInteractionPolicy(1, 1L, "other-world",
                        "VANILLA_ONLY_NO_CLAIMS", mods, packs)));
                policyChecks += reject(() -> PrimateInteractionPolicy.read(world, file));
                Files.delete(file);
                // The link target holds a valid policy, so rejection can only come from the path
                // being a symbolic link.
                Path target = scratch.root().resolve("target.json");
                Files.writeString(target, json(policy), StandardOpenOption.CREATE_NEW);
                boolean linked = true;
                try {
                    Files.createSymbolicLink(file, target);
                } catch (UnsupportedOperationException | FileSystemException | SecurityException e) {
                    linked = false;
                    skipped++;
                }
                if (linked) {
                    policyChecks += reject(() -> PrimateInteractionPolicy.read(world, file));
                }
            }
            String worldName = worldRoot.getFileName().toString();
            PrimateInteractionPolicy policy = new PrimateInteractionPolicy(1, 1L, worldName,
                    "VANILLA_ONLY_NO_CLAIMS", mods, packs);
            // Picks a binding that can never equal the real world name: if the world is already
            // named rights-other-world, the suffix 2 is used.
            String other = worldName.equals("rights-other-world")
                    ? "rights-other-world2" : "rights-other-world";
            PrimateInteractionPolicy wrongPolicy = new PrimateInteractionPolicy(1, 1L,
                    other, "VANILLA_ONLY_NO_CLAIMS", mods, packs);
            boolean wrongWorldRejected = false;
            // The constructor must throw IllegalArgumentException for the mismatched binding; if
            // it succeeds, the AssertionError escapes, since the catch takes only
            // IllegalArgumentException.
            try (VanillaPrimateRightsAuthority ignored = new VanillaPrimateRightsAuthority(
                    server, runtime, catalog, wrongPolicy, () -> mods, () -> packs, worldRoot)) {
                throw new AssertionError("Wrong world authority accepted");
            } catch (IllegalArgumentException expected) {
                wrongWorldRejected = true;
            }
            authorityChecks += require(wrongWorldRejected);
            try (VanillaPrimateRightsAuthority authority = new VanillaPrimateRightsAuthority(
                    server, runtime, catalog, policy, () -> mods, () -> packs, worldRoot)) {
                PrimateRightsAuthority.Snapshot snap = authority.snapshot();
                authorityChecks += require(snap != null && authority.current(snap));
                // The copy is equal by value and shares the token, yet must not be current, so
                // current has to recognise the issued snapshot instance itself.
                PrimateRightsAuthority.Snapshot same = new PrimateRightsAuthority.Snapshot(
                        snap.owner(), snap.scope(), snap.revision(), snap.token());
                authorityChecks += require(same.equals(snap) && !authority.current(same));
                authorityChecks += require(!authority.current(new PrimateRightsAuthority.Snapshot(
                        snap.owner(), snap.scope(), snap.revision(), new Object())));
                // The probe runs off the server thread, where snapshot must be null and the
                // original snapshot must not count as current; any throwable is kept for the check
                // below.
                AtomicReference<Throwable> foreign = new AtomicReference<>();
                Thread probe = Thread.ofVirtual().name("primal-rights-owner-check").start(() -> {
                    try {
                        if (authority.snapshot() != null || authority.current(snap)) {
                            throw new AssertionError("Foreign owner granted");
                        }
                    } catch (Throwable t) {
                        foreign.set(t);
                    }
                });
                try {
                    // Waits up to 2000 ms; a probe still alive afterwards fails the following
                    // require.
                    probe.join(2000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Owner check interrupted", e);
                }
                authorityChecks += require(!probe.isAlive() && foreign.get() == null && authority.current(snap));
                // With null arguments both decisions must come back UNKNOWN rather than a grant or
                // a denial.
                authorityChecks += require(authority.mayFeed(null, null, null, null, snap)
                        == PrimateRightsAuthority.Decision.UNKNOWN
                        && authority.mayBreed(null, null, null, null, snap)
                        == PrimateRightsAuthority.Decision.UNKNOWN);
                // Closing explicitly lets the test observe the closed state; the
                // try-with-resources then closes it again, so close must allow a second call.
                authority.close();
                authorityChecks += require(!authority.current(snap) && authority.snapshot() == null);
            }
            AtomicReference<Map<String, String>> modSupplier = new AtomicReference<>(mods);
            try (VanillaPrimateRightsAuthority authority = new VanillaPrimateRightsAuthority(
                    server, runtime, catalog, policy, modSupplier::get, () -> packs, worldRoot)) {
                PrimateRightsAuthority.Snapshot snap = authority.snapshot();
                authorityChecks += require(snap != null);
                TreeMap<String, String> changed = new TreeMap<>(mods);
                // Removes the alphabetically first mod id; the map is non-empty because of the
                // earlier check.
                changed.remove(changed.firstKey());
                modSupplier.set(Map.copyOf(changed));
                authorityChecks += require(authority.snapshot() == null && !authority.current(snap));
                // Restoring the original mods must not revive the authority: once drift is seen it
                // stays invalid.
                modSupplier.set(mods);
                authorityChecks += require(authority.snapshot() == null && !authority.current(snap));
            }
            AtomicReference<Set<String>> packSupplier = new AtomicReference<>(packs);
            try (VanillaPrimateRightsAuthority authority = new VanillaPrimateRightsAuthority(
                    server, runtime, catalog, policy, () -> mods, packSupplier::get, worldRoot)) {
                PrimateRightsAuthority.Snapshot snap = authority.snapshot();
                authorityChecks += require(snap != null);
                HashSet<String> changed = new HashSet<>(packs);
                // Drops an arbitrary pack id from the non-empty set to simulate a changed pack
                // selection.
                changed.remove(changed.iterator().next());
                packSupplier.set(Set.copyOf(changed));
                authorityChecks += require(authority.snapshot() == null && !authority.current(snap));
                packSupplier.set(packs);
                authorityChecks += require(authority.snapshot() == null && !authority.current(snap));
            }
            // The supplier calls back into snapshot on the same authority while within is set,
            // testing that a re-entrant call yields no snapshot.
            AtomicBoolean within = new AtomicBoolean();
            AtomicReference<VanillaPrimateRightsAuthority> access = new AtomicReference<>();
            try (VanillaPrimateRightsAuthority authority = new VanillaPrimateRightsAuthority(
                    server, runtime, catalog, policy, () -> {
                        if (within.get()) {
                            access.get().snapshot();
                        }
                        return mods;
                    }, () -> packs, worldRoot)) {
                access.set(authority);
                PrimateRightsAuthority.Snapshot snap = authority.snapshot();
                authorityChecks += require(snap != null);
                within.set(true);
                authorityChecks += require(authority.snapshot() == null
                        && !authority.current(snap));
                within.set(false);
                authorityChecks += require(authority.snapshot() == null
                        && !authority.current(snap));
            } finally {
                // Clears the reference in finally so the supplier cannot reach the authority after
                // this block.
                access.set(null);
            }
            AtomicBoolean throwDrift = new AtomicBoolean();
            // A RuntimeException from the supplier must make snapshot return null rather than
            // propagate, and must leave the authority invalid after the supplier recovers.
            RuntimeException drift = new IllegalStateException("Fixture provider failure");
            try (VanillaPrimateRightsAuthority authority = new VanillaPrimateRightsAuthority(
                    server, runtime, catalog, policy, () -> {
                        if (throwDrift.get()) {
                            throw drift;
                        }
                        return mods;
                    }, () -> packs, worldRoot)) {
                PrimateRightsAuthority.Snapshot snap = authority.snapshot();
                authorityChecks += require(snap != null);
                throwDrift.set(true);
                authorityChecks += require(authority.snapshot() == null
                        && !authority.current(snap));
                throwDrift.set(false);
                authorityChecks += require(authority.snapshot() == null
                        && !authority.current(snap));
            }
            AtomicBoolean errorDrift = new AtomicBoolean();
            // An Error from the supplier, unlike a RuntimeException, must propagate out of
            // snapshot as the same instance.
            AssertionError errorFailure = new AssertionError("Fixture provider error");
            try (VanillaPrimateRightsAuthority authority = new VanillaPrimateRightsAuthority(
                    server, runtime, catalog, policy, () -> {
                        if (errorDrift.get()) {
                            throw errorFailure;
                        }
                        return mods;
                    }, () -> packs, worldRoot)) {
                PrimateRightsAuthority.Snapshot snap = authority.snapshot();
                authorityChecks += require(snap != null);
                errorDrift.set(true);
                boolean errorCaught = false;
                try {
                    authority.snapshot();
                } catch (AssertionError caught) {
                    // Any other AssertionError is a real failure and is rethrown untouched.
                    if (caught != errorFailure) {
                        throw caught;
                    }
                    errorCaught = true;
                }
                // After the Error the issued snapshot must no longer be current, and the authority
                // stays invalid once the supplier works again.
                authorityChecks += require(errorCaught && !authority.current(snap));
                errorDrift.set(false);
                authorityChecks += require(authority.snapshot() == null
                        && !authority.current(snap));
            }
            return new Result(policyChecks, authorityChecks, skipped);
        }
        throw new IllegalStateException("Exact ready owner and canonical world required");
    }

    /**
     * Returns 1 so each passed condition can be added straight onto a counter.
     */
    private static int require(boolean condition) {
        if (!condition) {
            throw new AssertionError("Primate rights staging boundary failed");
        }
        return 1;
    }
    /**
     * Only an IOException counts as rejection; other exceptions propagate, and a normal return
     * fails the check.
     */
    private static int reject(IOAction action) throws IOException {
        try {
            action.run();
        } catch (IOException expected) {
            return 1;
        }
        throw new AssertionError("Unsafe interaction policy was accepted");
    }
    /**
     * Builds the JSON form that read is expected to parse, with expectedMods as an object from mod
     * id to version and expectedPacks as an array of pack ids.
     */
    private static String json(PrimateInteractionPolicy policy) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", policy.schemaVersion());
        root.addProperty("revision", policy.revision());
        root.addProperty("worldBinding", policy.worldBinding());
        root.addProperty("scope", policy.scope());
        JsonObject mods = new JsonObject();
        policy.expectedMods().forEach(mods::addProperty);
        root.add("expectedMods", mods);
        JsonArray packs = new JsonArray();
        policy.expectedPacks().forEach(packs::add);
        root.add("expectedPacks", packs);
        return root.toString();
    }
    /**
     * Lets lambdas that throw IOException be passed to reject, which a plain Runnable would not
     * allow.
     */
    @FunctionalInterface private interface IOAction { void run() throws IOException; }
    /**
     * Holds the created directory together with its file-system key, so cleanup can confirm it
     * still faces the same directory before deleting.
     */
    private record Scratch(Path root, Object key) implements AutoCloseable {
        static Scratch create(Path directory) throws IOException {
            // The parent must already be canonical and a real directory, not a link to one.
            if (!directory.equals(directory.toRealPath()) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Canonical existing primate directory required");
            }
            Path root = Files.createTempDirectory(directory, "rights-check-");
            // Stays null until the new directory's identity is read; a null key in the catch means
            // no deletion is attempted.
            Object key = null;
            try {
                BasicFileAttributes attributes = Files.readAttributes(root, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
                key = attributes.fileKey();
                // File systems that report no file key make creation fail, since identity could
                // not be checked later.
                if (!attributes.isDirectory() || key == null || !root.equals(root.toRealPath())) {
                    throw new IOException("Owned scratch identity unavailable");
                }
                return new Scratch(root, key);
            } catch (IOException | RuntimeException | Error e) {
                boolean closed = false;
                // Only remove the scratch directory while its identity is still the one just created.
                if (key != null) {
                    try {
                        BasicFileAttributes current = Files.readAttributes(root, BasicFileAttributes.class,
                                LinkOption.NOFOLLOW_LINKS);
                        if (!current.isDirectory() || !key.equals(current.fileKey())
                                || !root.equals(root.toRealPath())) {
                            throw new IOException("Scratch identity changed");
                        }
                        Files.delete(root);
                        closed = true;
                    } catch (IOException | RuntimeException cleanup) {
                        e.addSuppressed(cleanup);
                    }
                }
                // When the directory could not be removed, its path is attached as a suppressed
                // exception so it can be found and removed by hand.
                if (!closed) {
                    e.addSuppressed(new IOException("Incomplete rights scratch retained for manual cleanup: " + root));
                }
                // The original failure is rethrown with any cleanup problems attached as
                // suppressed.
                throw e;
            }
        }
        @Override
        public void close() throws IOException {
            // Checks identity before touching anything; a replaced or relinked root aborts cleanup
            // with nothing deleted.
            BasicFileAttributes attributes = Files.readAttributes(root, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            if (!attributes.isDirectory() || !key.equals(attributes.fileKey()) || !root.equals(root.toRealPath())) {
                throw new IOException("Owned scratch identity changed; cleanup held");
            }
            List<Path> children;
            try (Stream<Path> walk = Files.walk(root)) {
                // Reverse order puts each entry before its parent, e.g.
                // root/world/primalrealms/primate-interactions.json is deleted before
                // root/world/primalrealms, and root itself comes last.
                children = walk.sorted(Comparator.reverseOrder()).toList();
            }
            for (Path child : children) {
                // Any walked path that does not sit under the scratch root stops cleanup before it
                // is deleted.
                if (!child.normalize().startsWith(root)) {
                    throw new IOException("Scratch cleanup escaped owned root");
                }
                Files.delete(child);
            }
        }
    }
}
