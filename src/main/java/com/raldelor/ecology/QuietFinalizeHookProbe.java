/*
 * Exercises the NeoForge spawn-finalization hook on a live server twice within one server tick,
 * once expecting the spawn to go ahead and once expecting it to be held back, and reports what it
 * saw. verify resolves the level, runs the positive case and then the held case through run, and
 * finally requires both ids to be gone. Each run creates a counting pig, registers an Observer on
 * the event bus and fires finalizeMobSpawn. It then checks the event, the pig's cancellation flag
 * and the initializer count, tries addFreshEntity, and uses finish to unregister the observer and
 * discard the pig whatever happened. fence and absent are re-run between steps, and any failed
 * check throws IllegalStateException carrying a short code.
 */
package com.raldelor.ecology;

import com.raldelor.mixin.ServerLevelEntityManagerAccess;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class QuietFinalizeHookProbe {
    private QuietFinalizeHookProbe() {
    }

    /**
     * heldRejected is the negation of the held case's addFreshEntity result. cleanupObserved is
     * true only if both cases' cleanup checks passed. tickStable mirrors the same-tick check,
     * which must already have passed for a Report to be built.
     */
    public record Report(int positiveInitializerCalls, int heldInitializerCalls, boolean positiveAdded,
                         boolean heldRejected, boolean cleanupObserved, boolean tickStable) {
    }

    private record CaseResult(int calls, boolean added, boolean cleanupObserved) {
    }

    /**
     * Every probe assertion goes through here, so a failure surfaces as an IllegalStateException
     * whose message is the short code, and nothing after it in the calling method runs.
     */
    private static void check(boolean ok, String code) {
        if (!ok) {
            throw new IllegalStateException(code);
        }
    }

    /**
     * Counts how many times finalizeSpawn reaches the entity, so a case can tell whether the spawn
     * hook skipped the initializer (expected 0 when held) or ran it exactly once.
     */
    private static final class SpyPig extends Pig {
        int calls;

        SpyPig(Level level) {
            super(EntityTypes.PIG, level);
        }

        @Override
        public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                            EntitySpawnReason spawnReason, SpawnGroupData groupData) {
            calls++;
            return super.finalizeSpawn(level, difficulty, spawnReason, groupData);
        }
    }

    /**
     * Listener bound to one pig: events for other entities, or any event after active is cleared,
     * are ignored. It keeps the single event it sees and, when move is set, shifts the pig 0.125
     * along X while the event is being handled.
     */
    private static final class Observer implements java.util.function.Consumer<FinalizeSpawnEvent> {
        final SpyPig target;
        final net.minecraft.server.MinecraftServer server;
        final boolean move;
        final AtomicBoolean active = new AtomicBoolean(true);
        final AtomicBoolean wrongThread = new AtomicBoolean();
        int captures;
        FinalizeSpawnEvent event;

        Observer(net.minecraft.server.MinecraftServer server, SpyPig target, boolean move) {
            this.server = server;
            this.target = target;
            this.move = move;
        }

        @Override
        public void accept(FinalizeSpawnEvent observed) {
            if (!active.get() || observed.getEntity() != target) {
                return;
            }
            // Delivery off the server thread only sets a flag instead of throwing; the later
            // P_EVENT_IDENTITY check in run turns that flag into the failure.
            if (!server.isSameThread()) {
                wrongThread.set(true);
                return;
            }
            check(++captures == 1 && observed.getSpawnType() == EntitySpawnReason.NATURAL, "P_OBSERVER_CAPTURE");
            event = observed;
            // The pig is centred at block x + 0.5, so this shift puts it at x + 0.625, still
            // inside the same block. That is why run can still require blockPosition to equal the
            // target block after the event.
            if (move) {
                target.snapTo(target.getX() + .125D, target.getY(), target.getZ(), 0, 0);
            }
        }
    }

    /**
     * The server must be the current one, running and ready on its own thread, with no players and
     * listening on the exact port. Its world directory must be a non-linked path named
     * QuietHookOwnershipReceipt.WORLD. The level must be the one registered for the position's
     * dimension, with the target chunk loaded.
     */
    private static void fence(net.minecraft.server.MinecraftServer server, ServerLevel level,
                              MinecraftHabitatQuery.Position position) {
        check(server != null
                && server == ServerLifecycleHooks.getCurrentServer()
                && server.isSameThread()
                && server.isRunning()
                && server.isReady()
                && !server.isStopped()
                && !server.isShutdown()
                && server.getPort() == 25566
                && server.getPlayerCount() == 0, "P_LIVE");
        try {
            Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            // toRealPath resolves links, so equality with the normalized absolute path fails if
            // any component of the path is a symbolic link.
            check(world.equals(world.toRealPath())
                    && world.getFileName().toString().equals(QuietHookOwnershipReceipt.WORLD), "P_WORLD");
        } catch (IOException exception) {
            throw new IllegalStateException("Owned quiet hook world unavailable", exception);
        }
        check(level != null
                && level.getServer() == server
                && server.getLevel(position.dimension()) == level
                && level.getChunkSource().hasChunk(position.block().getX() >> 4, position.block().getZ() >> 4),
                "P_LEVEL_CHUNK");
    }

    /**
     * Returns false as soon as any level either resolves the id or reports it loaded in its entity
     * manager, which is read through the mixin accessor. An entity that is tracked but not
     * returned by getEntity therefore still counts as present.
     */
    private static boolean absent(net.minecraft.server.MinecraftServer server, UUID id) {
        for (var level : server.getAllLevels()) {
            check(level.getServer() == server && server.getLevel(level.dimension()) == level, "P_ABSENCE_OWNER");
            var manager = ((ServerLevelEntityManagerAccess) level).primalrealms$entityManager();
            if (level.getEntity(id) != null || manager.isLoaded(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs both unregister and cleanup even if the first throws. With a primary failure, anything
     * they throw is attached to it as suppressed, and the caller rethrows the primary. Without
     * one, the first thrown becomes the failure, a second is suppressed onto it, and it is
     * rethrown here.
     */
    static void finish(Throwable primary, Runnable unregister, Runnable cleanup) {
        Throwable failure = primary;
        try {
            unregister.run();
        } catch (RuntimeException | Error thrown) {
            if (failure == null) {
                failure = thrown;
            } else if (failure != thrown) {
                failure.addSuppressed(thrown);
            }
        }
        try {
            cleanup.run();
        } catch (RuntimeException | Error thrown) {
            if (failure == null) {
                failure = thrown;
            } else if (failure != thrown) {
                failure.addSuppressed(thrown);
            }
        }
        if (primary == null && failure != null) {
            if (failure instanceof RuntimeException thrown) {
                throw thrown;
            }
            // Only a RuntimeException or an Error can be stored in failure, so this cast cannot
            // fail.
            throw (Error) failure;
        }
    }

    /**
     * Runs one case for a fresh pig with the given id. held decides whether the observer moves the
     * pig and whether cancellation, a skipped initializer and a rejected insert are expected.
     * drain runs between steps, and each drain is followed by a fence.
     */
    private static CaseResult run(net.minecraft.server.MinecraftServer server, ServerLevel level,
                                 MinecraftHabitatQuery.Position position, UUID id, boolean held, Runnable drain) {
        drain.run();
        fence(server, level, position);
        check(absent(server, id), "P_ID_FRESH");
        SpyPig pig = new SpyPig(level);
        pig.setUUID(id);
        pig.snapTo(position.block().getX() + .5D, position.block().getY(), position.block().getZ() + .5D, 0, 0);
        check(!pig.isAddedToLevel() && !pig.isRemoved() && pig.getVehicle() == null && pig.getPassengers().isEmpty(),
                "P_NEW_ENTITY");
        Observer observer = new Observer(server, pig, held);
        // A one-element array lets the cleanup lambda hand its result back to the CaseResult built
        // after finish.
        boolean[] cleaned = {false};
        Throwable primary = null;
        boolean added;
        try {
            // The true argument makes the listener receive the event even when it is already
            // cancelled, so captures is counted in both cases.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, FinalizeSpawnEvent.class, observer);
            drain.run();
            fence(server, level, position);
            EventHooks.finalizeMobSpawn(pig, level, level.getCurrentDifficultyAt(position.block()),
                    EntitySpawnReason.NATURAL, null);
            drain.run();
            fence(server, level, position);
            check(observer.captures == 1 && !observer.wrongThread.get()
                            && observer.event != null
                            && observer.event.getEntity() == pig
                            && observer.event.getLevel() == level
                            && pig.level() == level
                            && pig.getUUID().equals(id)
                            && pig.getVehicle() == null
                            && pig.getPassengers().isEmpty(),
                    "P_EVENT_IDENTITY");
            String code = held ? "HELD" : "POSITIVE";
            // These three checks compare each cancellation flag with held: the positive case
            // expects false from the event and the pig, and the held case expects true from all
            // three.
            check(observer.event.isSpawnCancelled() == held, "P_" + code + "_EVENT_SPAWN_CANCELLED");
            check(observer.event.isCanceled() == held, "P_" + code + "_EVENT_CANCELLED");
            check(pig.isSpawnCancelled() == held, "P_" + code + "_ENTITY_SPAWN_CANCELLED");
            check(pig.calls == (held ? 0 : 1), "P_" + code + "_INITIALIZER_COUNT");
            check(pig.blockPosition().equals(position.block()) && !pig.isAddedToLevel() && !pig.isRemoved(),
                    "P_EVENT_POSITION");
            // In the held case the insert must return false and the pig must then be absent from
            // every level; in the positive case the level must resolve the id to this exact pig.
            added = level.addFreshEntity(pig);
            check(added != held, "P_INSERT_RESULT");
            drain.run();
            if (held) {
                check(absent(server, id) && !pig.isAddedToLevel(), "P_REJECTED_ABSENCE");
            } else {
                check(level.getEntity(id) == pig
                                && pig.isAddedToLevel()
                                && pig.level() == level
                                && pig.blockPosition().equals(position.block())
                                && pig.getPassengers().isEmpty()
                                && pig.getVehicle() == null,
                        "P_POSITIVE_IDENTITY");
            }
            fence(server, level, position);
        } catch (RuntimeException | Error thrown) {
            // Recorded so that finish attaches its own unregister or cleanup failures to this one
            // instead of replacing it.
            primary = thrown;
            throw thrown;
        } finally {
            finish(primary, () -> {
                observer.active.set(false);
                NeoForge.EVENT_BUS.unregister(observer);
            }, () -> {
                // Cleanup runs in both cases, including for a pig that was never added. Its check
                // throws P_CLEANUP_MANAGER if the id is still tracked in any level.
                pig.discard();
                cleaned[0] = absent(server, id) && !pig.isAddedToLevel();
                check(cleaned[0], "P_CLEANUP_MANAGER");
            });
        }
        return new CaseResult(pig.calls, added, cleaned[0]);
    }

    /**
     * Requires distinct ids that are absent everywhere, then runs the positive case before the
     * held case. It then requires both ids to be absent again and the server tick count to be
     * unchanged since the start, so the whole sequence must finish within one tick.
     */
    static Report verify(net.minecraft.server.MinecraftServer server, MinecraftHabitatQuery.Position position,
                         UUID positiveId, UUID heldId, Runnable drain) {
        java.util.Objects.requireNonNull(server);
        java.util.Objects.requireNonNull(position);
        java.util.Objects.requireNonNull(position.block());
        java.util.Objects.requireNonNull(position.dimension());
        java.util.Objects.requireNonNull(positiveId);
        java.util.Objects.requireNonNull(heldId);
        java.util.Objects.requireNonNull(drain);
        check(!positiveId.equals(heldId), "P_DISTINCT_IDS");
        ServerLevel level = server.getLevel(position.dimension());
        fence(server, level, position);
        check(absent(server, positiveId) && absent(server, heldId), "P_INITIAL_ABSENCE");
        long tick = server.getTickCount();
        CaseResult positive = run(server, level, position, positiveId, false, drain);
        CaseResult held = run(server, level, position, heldId, true, drain);
        drain.run();
        fence(server, level, position);
        check(absent(server, positiveId) && absent(server, heldId), "P_FINAL_ABSENCE");
        boolean sameTick = server.getTickCount() == tick;
        check(sameTick, "P_SAME_TICK");
        return new Report(positive.calls(), held.calls(), positive.added(), !held.added(),
                positive.cleanupObserved() && held.cleanupObserved(), sameTick);
    }
}
