/*
 * Guards a single server's encounter entities by listening for entity joins, target changes and
 * incoming damage on the NeoForge event bus. Setup runs on the constructing thread in a fixed
 * order: register, then bindStartup, optionally armStartup, then bindController, with armOnline
 * only after that. Each step checks matches, so nothing can bind or arm once an armed join has
 * been recorded or the guard is closed. The first join of an armed UUID is stored once and passed
 * to the enrolled controller. Target and damage decisions come from static checks on
 * EncounterServerController.
 */
package com.raldelor.ecology;

import com.raldelor.mixin.ProjectileOwnerAccessor;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class EncounterGuardBindings implements AutoCloseable {
    /**
     * Snapshot of one join by an armed UUID: whether the entity came from disk, whether an earlier
     * handler had already canceled the join, and whether it ran on the guard's thread.
     */
    public record JoinAttempt(UUID uuid, Entity incoming, boolean loadedFromDisk, boolean alreadyCanceled,
            boolean ownerThread) {
        public JoinAttempt {
            Objects.requireNonNull(uuid);
            Objects.requireNonNull(incoming);
        }
    }

    /**
     * Proof of enrollment, created only by bindController; exact compares each field by identity
     * with the guard's live state.
     */
    public static final class Enrollment {
        private final EncounterGuardBindings guard;
        private final EncounterServerStartup startup;
        private final EncounterServerController controller;
        private final MinecraftServer owner;

        private Enrollment(EncounterGuardBindings guard, EncounterServerStartup startup,
                EncounterServerController controller, MinecraftServer owner) {
            this.guard = guard;
            this.startup = startup;
            this.controller = controller;
            this.owner = owner;
        }
    }

    /**
     * Ceiling on distinct armed UUIDs, summed over every arm call; duplicates do not count toward
     * it.
     */
    private static final long MAX_ARMED = 65536L;

    private final MinecraftServer owner;
    /**
     * Captured at construction; setup calls and close must come from this same thread.
     */
    private final Thread thread = Thread.currentThread();
    /**
     * Written at most once, by compareAndSet in join; once it is set, matches is false and no
     * further binding or arming succeeds.
     */
    private final AtomicReference<JoinAttempt> firstJoin = new AtomicReference<>();
    private volatile boolean closed;
    private volatile boolean registered;
    /**
     * Always replaced by a new immutable set rather than mutated, so join can read it from any
     * thread without locking.
     */
    private volatile Set<UUID> armed = Set.of();
    /**
     * Not volatile: it is written only by bindStartup, which already requires the owner thread.
     */
    private EncounterServerStartup startup;
    private volatile Enrollment enrollment;

    public EncounterGuardBindings(MinecraftServer server) {
        owner = Objects.requireNonNull(server);
    }

    private boolean onThread() {
        // True only when the caller is both the thread that built the guard and the server's own
        // thread.
        return Thread.currentThread() == thread && owner.isSameThread();
    }

    private boolean sameOwner() {
        // Also requires that the lifecycle hooks still report this exact server and that it has
        // neither stopped nor begun shutting down.
        return onThread() && ServerLifecycleHooks.getCurrentServer() == owner && !owner.isStopped()
                && !owner.isShutdown();
    }

    public void register() {
        // Registration can succeed only once; a repeat call, a call after close or a call from
        // another thread throws.
        if (registered || closed || !sameOwner()) {
            throw new IllegalStateException("Exact single guard registration required");
        }
        try {
            NeoForge.EVENT_BUS.register(this);
            registered = true;
        } catch (RuntimeException | Error failure) {
            // A failed registration closes the guard for good, and unregister is still attempted;
            // a second failure is attached to the first instead of replacing it.
            closed = true;
            try {
                NeoForge.EVENT_BUS.unregister(this);
            } catch (RuntimeException | Error suppressed) {
                if (suppressed != failure) {
                    failure.addSuppressed(suppressed);
                }
            }
            throw failure;
        }
    }

    public boolean matches(MinecraftServer candidate) {
        // Holds only for the identical server instance, and only until the first armed join is
        // recorded.
        return candidate == owner && registered && !closed && sameOwner() && firstJoin.get() == null;
    }

    void bindStartup(EncounterServerStartup candidate) {
        // Accepts exactly one startup, only before enrollment, and only when that startup reports
        // the same owner.
        if (!matches(owner) || startup != null || enrollment != null || candidate == null
                || candidate.owner() != owner) {
            throw new IllegalStateException("Exact startup/registered guard binding required");
        }
        startup = candidate;
    }

    void armStartup(EncounterServerStartup candidate, Set<UUID> uuids) {
        // Only the startup already bound may arm, and only before a controller enrolls; after
        // that, arming goes through armOnline.
        if (!matches(owner) || startup != candidate || enrollment != null) {
            throw new IllegalStateException("Startup credit guard unavailable");
        }
        arm(uuids);
    }

    Enrollment bindController(EncounterServerStartup bound, EncounterServerController controller) {
        // The bound startup must report itself reconciled; once enrollment is set, bindStartup,
        // armStartup and a second bindController all throw.
        if (!matches(owner) || startup != bound || bound == null || bound.owner() != owner
                || !bound.reconciled() || enrollment != null || controller == null) {
            throw new IllegalStateException("Exact reconciled controller enrollment required");
        }
        Enrollment result = new Enrollment(this, bound, controller, owner);
        enrollment = result;
        return result;
    }

    private boolean exact(MinecraftServer candidate, EncounterServerController controller,
            Enrollment proof) {
        Enrollment published = enrollment;
        // Checks identity only and ignores registration, thread and join state; current adds those
        // checks through matches.
        return candidate == owner && proof != null && proof == published
                && proof.guard == this && proof.startup == startup
                && proof.controller == controller && proof.owner == owner;
    }

    public boolean current(MinecraftServer candidate, EncounterServerController controller,
            Enrollment proof) {
        return exact(candidate, controller, proof) && matches(candidate);
    }

    void armOnline(EncounterServerController controller, Enrollment proof, UUID uuid) {
        if (!current(owner, controller, proof)) {
            throw new IllegalStateException("Online retirement guard unavailable");
        }
        arm(Set.of(Objects.requireNonNull(uuid)));
    }

    /**
     * Builds the union in a new set and publishes it only if it stays under the ceiling. For
     * example, 65535 armed plus two new UUIDs gives 65537 and throws, leaving armed unchanged.
     * Set.copyOf rejects null elements.
     */
    private void arm(Set<UUID> uuids) {
        if (!matches(owner)) {
            throw new IllegalStateException("Guard arming owner/registration held");
        }
        Set<UUID> next = new HashSet<>(armed);
        next.addAll(Set.copyOf(uuids));
        if (next.size() > MAX_ARMED) {
            throw new IllegalStateException("Retirement UUID guard ceiling");
        }
        armed = Set.copyOf(next);
    }

    public JoinAttempt firstJoinAttempt() {
        return firstJoin.get();
    }

    public boolean ownsTrip(MinecraftServer candidate, EncounterServerController controller,
            Enrollment proof, JoinAttempt attempt) {
        // Unlike current, this skips matches, which is already false once a join is recorded; it
        // requires the given attempt to be the recorded one and its UUID to be armed.
        return exact(candidate, controller, proof) && registered && !closed && sameOwner()
                && attempt != null && firstJoin.get() == attempt && armed.contains(attempt.uuid());
    }

    /**
     * Runs first and also receives canceled joins, so every armed join is seen; alreadyCanceled in
     * the attempt records an earlier cancellation.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void join(EntityJoinLevelEvent event) {
        if (closed || !registered || !(event.getLevel() instanceof ServerLevel level)
                || level.getServer() != owner) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity == null) {
            return;
        }
        UUID uuid = entity.getUUID();
        if (uuid == null || !armed.contains(uuid)) {
            return;
        }
        // A join on a foreign thread is still recorded, but the controller is only called on the
        // owner thread.
        boolean sameThread = onThread();
        JoinAttempt attempt = new JoinAttempt(uuid, entity, event.loadedFromDisk(),
                event.isCanceled(), sameThread);
        // Only the first armed join is recorded; later ones see the stored attempt.
        firstJoin.compareAndSet(null, attempt);
        // For any join after the first, the controller receives the earlier stored attempt, not
        // the one just built.
        JoinAttempt provenAttempt = firstJoin.get();
        // Reads the volatile enrollment once, so the null check and the call use the same value.
        Enrollment proof = enrollment;
        if (sameThread && proof != null && sameOwner()) {
            proof.controller.holdForCreditedJoin(this, proof, provenAttempt);
        }
    }

    @SubscribeEvent
    public void target(LivingChangeTargetEvent event) {
        if (closed || !(event.getEntity() instanceof Mob mob)
                || !(mob.level() instanceof ServerLevel level) || level.getServer() != owner) {
            return;
        }
        if (EncounterServerController.blocksManagedTarget(mob,
                event.getNewAboutToBeSetTarget())) {
            // The pending target is replaced with null, so the mob ends up with no target; the
            // event is not canceled.
            event.setNewAboutToBeSetTarget(null);
        }
    }

    @SubscribeEvent
    public void damage(LivingIncomingDamageEvent event) {
        if (closed || !(event.getEntity().level() instanceof ServerLevel level)
                || level.getServer() != owner) {
            return;
        }
        DamageSource source = event.getSource();
        if (source == null) {
            return;
        }
        // Projectile hits are judged by the projectile's owner; all other hits are judged by the
        // causing and direct entities below.
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile projectile) {
            if (projectile instanceof ProjectileOwnerAccessor access) {
                EntityReference before = access.primalrealms$ownerReference();
                // A missing owner reference becomes a null owner UUID for the check.
                UUID beforeUuid = before == null ? null : before.getUUID();
                boolean blocked = EncounterServerController.blocksOwnedProjectile(beforeUuid,
                        projectile,
                        event.getEntity());
                // The owner may have changed during the first check; check the new owner as well.
                EntityReference after = access.primalrealms$ownerReference();
                UUID afterUuid = after == null ? null : after.getUUID();
                // Example: if owner A is read before and owner B after, the hit is canceled if
                // either check blocks; an unchanged owner means only one check runs.
                if (!Objects.equals(beforeUuid, afterUuid)) {
                    blocked |= EncounterServerController.blocksOwnedProjectile(afterUuid,
                            projectile, event.getEntity());
                }
                if (blocked) {
                    event.setCanceled(true);
                }
            } else {
                // A projectile lacking the accessor interface makes the handler throw instead of
                // letting the hit pass unchecked.
                throw new IllegalStateException(
                        "Required encounter projectile accessor was not applied; enrollment invalid");
            }
            return;
        }
        // The hit is canceled if either the causing entity or the direct entity is blocked.
        if (EncounterServerController.blocksManagedDamage(source.getEntity(),
                event.getEntity())
                || EncounterServerController.blocksManagedDamage(direct,
                        event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @Override
    public void close() {
        // Close checks only the thread and not the server state, so it still works after shutdown.
        if (!onThread()) {
            throw new IllegalStateException("Foreign guard close");
        }
        // Closed is set first, so handlers stop acting even if unregister throws. Registered is
        // cleared before unregistering, so a second close does nothing more.
        closed = true;
        if (registered) {
            registered = false;
            NeoForge.EVENT_BUS.unregister(this);
        }
    }
}
