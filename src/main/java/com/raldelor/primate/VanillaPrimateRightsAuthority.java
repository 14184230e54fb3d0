/*
 * Answers whether a player may feed or breed a primate by asking the level's own interaction
 * check, but only while the server, runtime stamp, mod list and pack set still match what was
 * fixed at construction. The constructor runs on the server thread of a started server. It
 * validates the policy and world root, compares the current mods and packs to the declared ones,
 * and captures one runtime stamp and one Snapshot. snapshot() re-checks all of that and hands out
 * that same stored Snapshot, and mayFeed and mayBreed accept only that exact instance. Any failed
 * recheck or runtime exception sets held, after which snapshot() yields null and both decisions
 * yield UNKNOWN.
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
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class VanillaPrimateRightsAuthority implements PrimateRightsAuthority, AutoCloseable {
    private final MinecraftServer owner;
    private final HabitatRuntime runtime;
    private final HabitatRegistry.CatalogSource catalog;
    private final Map<String, String> expectedMods;
    private final Set<String> expectedPacks;
    private final Supplier<Map<String, String>> currentMods;
    private final Supplier<Set<String>> currentPacks;
    /**
     * Captured during field initialisation, so it is the constructing thread; every later call
     * must come from this thread, and close() throws otherwise.
     */
    private final Thread physicalThread = Thread.currentThread();
    private final HabitatRuntime.Stamp initialStamp;
    /**
     * Identity object placed inside the stored Snapshot; current() compares it by reference, so a
     * Snapshot with equal fields but a different token is rejected.
     */
    private final Object token = new Object();
    private final Snapshot stored;
    /**
     * Both flags only ever move from false to true; nothing in this class resets them, so a closed
     * or held instance must be replaced, not reused.
     */
    private volatile boolean held, closed;
    private final PrimateInteractionAttempt attempt = new PrimateInteractionAttempt();

    public VanillaPrimateRightsAuthority(MinecraftServer server, HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog, PrimateInteractionPolicy policy,
            Supplier<Map<String, String>> currentMods, Supplier<Set<String>> currentPacks,
            Path trustedWorldRoot) {
        this.owner = Objects.requireNonNull(server); this.runtime = Objects.requireNonNull(runtime);
        this.catalog = Objects.requireNonNull(catalog); Objects.requireNonNull(policy);
        this.currentMods = Objects.requireNonNull(currentMods); this.currentPacks = Objects.requireNonNull(currentPacks);
        Path trustedRoot = Objects.requireNonNull(trustedWorldRoot);
        // The constructor must run where owner.isSameThread() holds, and owner must be the
        // current, running, not stopped and not shut down server.
        if (!onOwnerThread() || !startupOwnerLive()) throw new IllegalStateException("Exact started owner physical thread required");
        // The policy must have schema exactly 1, a revision of at least 1, exactly this scope
        // string, a nonblank world binding, and nonempty mod and pack declarations.
        if (policy.schemaVersion() != 1 || policy.revision() < 1
                || !"VANILLA_ONLY_NO_CLAIMS".equals(policy.scope())
                || policy.worldBinding() == null || policy.worldBinding().isBlank()
                || policy.expectedMods() == null || policy.expectedMods().isEmpty()
                || policy.expectedPacks() == null || policy.expectedPacks().isEmpty())
            throw new IllegalArgumentException("Policy is not the exact declared contract");
        try {
            // The path must be absolute, already normalized and equal to its real path, so a
            // relative path, a ".." segment or a symlinked root is rejected; a missing path makes
            // toRealPath throw, which is reported as an IllegalArgumentException.
            if (!trustedRoot.isAbsolute() || !trustedRoot.equals(trustedRoot.normalize())
                    || !trustedRoot.equals(trustedRoot.toRealPath()))
                throw new IllegalArgumentException("Canonical trusted world root required");
        } catch (IOException e) {
            throw new IllegalArgumentException("Trusted world root unavailable");
        }
        Path rootName = trustedRoot.getFileName();
        // The last path segment must equal the binding: a root of /srv/worlds/alpha needs the
        // binding "alpha"; a filesystem root has no file name and fails.
        if (rootName == null || !rootName.toString().equals(policy.worldBinding()))
            throw new IllegalArgumentException("World binding mismatch");
        // Map.copyOf and Set.copyOf give unmodifiable copies, so later changes to the policy's
        // collections do not alter what is enforced here.
        this.expectedMods = Map.copyOf(policy.expectedMods()); this.expectedPacks = Set.copyOf(policy.expectedPacks());
        Map<String, String> mods = currentMods.get(); Set<String> packs = currentPacks.get();
        // Equality is exact, so one mod at a different version string, or one extra pack, rejects
        // construction.
        if (mods == null || packs == null || mods.isEmpty() || packs.isEmpty()
                || !this.expectedMods.equals(mods) || !this.expectedPacks.equals(packs))
            throw new IllegalArgumentException("Mods or packs differ from the declaration");
        // Every later liveness check compares against this stamp, so a runtime republish after
        // this point disables the authority.
        initialStamp = runtime.currentStamp().orElseThrow(() -> new IllegalStateException("No current runtime stamp"));
        stored = new Snapshot(server, Scope.VANILLA_ONLY_NO_CLAIMS, policy.revision(), token);
        // The liveness checks are repeated after the suppliers and the stamp lookup have run, and
        // the runtime must still match the catalog and publish initialStamp.
        if (!onOwnerThread() || !startupOwnerLive() || !runtime.matches(server, catalog)
                || !runtime.currentPublishedStamp(initialStamp))
            throw new IllegalStateException("Final constructor fence failed");
    }

    private boolean startupOwnerLive() { return owner == ServerLifecycleHooks.getCurrentServer() && owner.isSameThread() && owner.isRunning() && !owner.isStopped() && !owner.isShutdown(); }
    private boolean onOwnerThread() { return Thread.currentThread() == physicalThread && owner.isSameThread(); }
    /**
     * Unlike the constructor's checks, this also requires owner.isReady().
     */
    private boolean liveCore() { return !closed && !held && onOwnerThread() && startupOwnerLive() && owner.isReady() && runtime.matches(owner, catalog) && runtime.currentPublishedStamp(initialStamp); }

    /**
     * All checks are by reference plus liveCore, so even the genuine snapshot stops being current
     * once held or closed is set or the call comes from another thread.
     */
    @Override public boolean current(Snapshot snapshot) {
        return snapshot != null && snapshot == stored && snapshot.token() == token
                && snapshot.owner() == owner && liveCore();
    }
    // Permanently disables the authority and yields no snapshot.
    private Snapshot latch() { held = true; return null; }

    /**
     * Unlike the cheap early return below, every later failure latches permanently; a
     * RuntimeException latches and returns null, an Error latches and propagates, and
     * attempt.exit() runs on every path after a successful enter.
     */
    @Override public synchronized Snapshot snapshot() {
        if (closed || held || !onOwnerThread()) return null;
        if (!attempt.enter()) return latch();
        try {
            if (!liveCore()) return latch();
            // The suppliers are re-read on each call, so drift in mods, packs or the stamp since
            // construction permanently disables the authority.
            Map<String, String> mods = currentMods.get(); Set<String> packs = currentPacks.get();
            Optional<HabitatRuntime.Stamp> stamp = runtime.currentStamp();
            if (mods == null || packs == null || !expectedMods.equals(mods) || !expectedPacks.equals(packs)
                    || stamp.isEmpty() || !stamp.get().equals(initialStamp)) return latch();
            // liveCore is re-run because the supplier and runtime calls above could have changed
            // server or runtime state.
            return liveCore() && attempt.valid() ? stored : latch();
        } catch (RuntimeException e) { held = true; return null; }
        catch (Error e) { held = true; throw e; }
        finally { attempt.exit(); }
    }

    /**
     * Feeding and breeding share one check, so they always give the same answer for the same
     * inputs.
     */
    @Override public Decision mayFeed(ServerLevel level, ServerPlayer player, PrimateEntity animal,
            BlockPos pos, Snapshot snapshot) { return vanilla(level, player, animal, pos, snapshot); }
    @Override public Decision mayBreed(ServerLevel level, ServerPlayer player, PrimateEntity animal,
            BlockPos pos, Snapshot snapshot) { return vanilla(level, player, animal, pos, snapshot); }

    /**
     * The player must be in this level and be the very instance the player list holds for its
     * UUID, connected, alive, not removed and not a spectator.
     */
    private boolean actorOk(ServerLevel level, ServerPlayer player) {
        return player.level() == level && owner.getPlayerList().getPlayer(player.getUUID()) == player
                && player.connection != null && !player.hasDisconnected() && player.isAlive()
                && !player.isRemoved() && !player.isSpectator();
    }
    /**
     * The entity must be added to this level and stand exactly in the block pos.
     */
    private boolean animalOk(ServerLevel level, PrimateEntity entity, BlockPos pos) {
        return entity.level() == level && entity.isAlive() && !entity.isRemoved()
                && entity.isAddedToLevel() && entity.blockPosition().equals(pos);
    }

    private synchronized Decision vanilla(ServerLevel level, ServerPlayer player, PrimateEntity entity,
            BlockPos pos, Snapshot snapshot) {
        // Failing this guard or the first check returns UNKNOWN without latching; only a failed
        // enter, a change seen after mayInteract, or an exception latches.
        if (closed || held || !onOwnerThread()) return Decision.UNKNOWN;
        if (!attempt.enter()) { held = true; return Decision.UNKNOWN; }
        try {
            // The level must be the owner's own level for its dimension, not another server's
            // level with the same dimension key.
            if (!current(snapshot) || level == null || player == null || entity == null || pos == null
                    || level.getServer() != owner || owner.getLevel(level.dimension()) != level
                    || !actorOk(level, player) || !animalOk(level, entity, pos)) return Decision.UNKNOWN;
            // UUIDs and exact positions are captured before mayInteract so the recheck can detect
            // a player or animal that moved or was replaced during that call.
            UUID p = player.getUUID(), a = entity.getUUID(); Vec3 pv = player.position(); Vec3 av = entity.position();
            boolean allowed = level.mayInteract(player, pos);
            // Re-verify that nothing changed while the vanilla check ran.
            if (!current(snapshot) || !attempt.valid() || !actorOk(level, player) || !animalOk(level, entity, pos)
                    || !player.getUUID().equals(p) || !entity.getUUID().equals(a)
                    || !player.position().equals(pv) || !entity.position().equals(av)
                    || owner.getPlayerList().getPlayer(p) != player || level.getEntity(a) != entity) {
                held = true; return Decision.UNKNOWN;
            }
            // ALLOW or DENY reflects only level.mayInteract for pos.
            return allowed ? Decision.ALLOW : Decision.DENY;
        } catch (RuntimeException ignored) { held = true; return Decision.UNKNOWN; }
        catch (Error e) { held = true; throw e; }
        finally { attempt.exit(); }
    }

    /**
     * Only sets closed; calling it again is harmless, but it must run on the constructing thread.
     */
    @Override public void close() {
        if (Thread.currentThread() != physicalThread) throw new IllegalStateException("Wrong authority close thread");
        closed = true;
    }
}
