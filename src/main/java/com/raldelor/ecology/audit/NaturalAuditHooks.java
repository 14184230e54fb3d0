/*
 * Static hooks that wrap steps of the spawn pipeline so that one installed Observer sees each
 * step's inputs before it runs, and its result or thrown failure after. With no observer
 * installed, every hook just runs the wrapped operation. The observer sits in an atomic slot. If
 * the observer throws a runtime exception or assertion error, the failure is recorded and the
 * observer is removed if it is still current. The wrapped operation still runs, and its own
 * failures are rethrown unchanged. The event, policy and decision hooks skip observation when
 * their argument is a FinalizeSpawnEvent with a spawn reason other than NATURAL.
 */
package com.raldelor.ecology.audit;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public final class NaturalAuditHooks {

    private NaturalAuditHooks() {}

    public enum Step {
        CHUNK,
        CATEGORY,
        EVENT,
        INITIALIZER,
        INSERTION,
        POLICY,
        DECISION
    }

    /** @param inputs the values passed to the hooked step. */
    public record Call(Step step, Object[] inputs) {
        public Call {
            // The array is copied so later changes by the caller cannot alter what the observer
            // sees; a null array makes this throw.
            inputs = inputs.clone();
        }

        @Override
        public Object[] inputs() {
            // A fresh copy is returned on each call, so an observer cannot modify the stored
            // inputs.
            return inputs.clone();
        }
    }

    public interface Observer {
        void before(Call call);

        /**
         * Called only if before returned normally for the same call; result is null whenever
         * failure is non-null.
         */
        void after(Call call, Object result, Throwable failure);
    }

    private static final AtomicReference<Observer> OBSERVER = new AtomicReference<>();
    /**
     * Holds the most recent observer failure; it is overwritten on each failure and never cleared
     * here.
     */
    private static volatile Throwable observationFailure;

    public static boolean install(Observer observer) {
        // Succeeds only when the slot is empty and returns false otherwise; a null observer
        // throws.
        return OBSERVER.compareAndSet(null, Objects.requireNonNull(observer));
    }

    public static boolean uninstall(Observer observer) {
        // Removes the observer only if this exact instance is still installed, compared by
        // reference.
        return OBSERVER.compareAndSet(Objects.requireNonNull(observer), null);
    }

    public static Throwable observationFailure() {
        return observationFailure;
    }

    private static void failed(Observer observer, Throwable failure) {
        observationFailure = failure;
        // Compare-and-set means an observer installed after the failing one is left in place.
        OBSERVER.compareAndSet(observer, null);
    }

    static <T> T observe(Step step, Object[] inputs, Supplier<T> operation) {
        Observer observer = OBSERVER.get();
        if (observer == null) return operation.get();

        Call call = new Call(step, inputs);
        // Tracks whether before completed, because after must not be called for a call that was
        // never opened.
        boolean opened = false;
        try {
            observer.before(call);
            opened = true;
        } catch (RuntimeException | AssertionError failure) {
            // The observer's failure is recorded rather than propagated, so the operation still
            // runs, but without an after callback.
            failed(observer, failure);
        }

        T result;
        try {
            result = operation.get();
        } catch (RuntimeException | Error failure) {
            if (opened) {
                try {
                    observer.after(call, null, failure);
                } catch (RuntimeException | AssertionError observationFailure) {
                    failed(observer, observationFailure);
                }
            }
            // The operation's own failure is rethrown after notifying the observer, even if the
            // observer itself failed.
            throw failure;
        }

        if (opened) {
            try {
                observer.after(call, result, null);
            } catch (RuntimeException | AssertionError failure) {
                failed(observer, failure);
            }
        }
        return result;
    }

    private static boolean outsideNaturalReason(EntitySpawnReason reason) {
        // A null reason is treated like NATURAL, so such calls are still observed.
        return reason != null && reason != EntitySpawnReason.NATURAL;
    }

    private static <T> T observeEvent(Step step, Object[] inputs, Object event, Supplier<T> operation) {
        Observer observer = OBSERVER.get();
        if (observer == null) return operation.get();
        boolean outside;
        try {
            // Any argument that is not a FinalizeSpawnEvent, such as the entity passed by policy,
            // is always observed.
            outside = event instanceof FinalizeSpawnEvent finalizeEvent
                    && outsideNaturalReason(finalizeEvent.getSpawnType());
        } catch (RuntimeException | AssertionError failure) {
            failed(observer, failure);
            // If reading the spawn type fails, the observer is dropped and the operation runs
            // unobserved.
            return operation.get();
        }
        if (outside) {
            // Typed scope: this event cannot contain a natural audit attempt.
            return operation.get();
        }
        return observe(step, inputs, operation);
    }

    public static void chunk(ServerLevel level, LevelChunk chunk, Runnable original) {
        // Checking the slot first avoids building the inputs array and lambda when nothing is
        // observing.
        if (OBSERVER.get() == null) {
            original.run();
            return;
        }
        observe(Step.CHUNK, new Object[]{level, chunk}, () -> {
            original.run();
            return null;
        });
    }

    public static void category(ServerLevel level, ChunkAccess chunk, Runnable original) {
        if (OBSERVER.get() == null) {
            original.run();
            return;
        }
        observe(Step.CATEGORY, new Object[]{level, chunk}, () -> {
            original.run();
            return null;
        });
    }

    public static Event event(Event originalEvent, Supplier<Event> operation) {
        if (OBSERVER.get() == null) return operation.get();
        return observeEvent(Step.EVENT, new Object[]{originalEvent}, originalEvent, operation);
    }

    public static SpawnGroupData initializer(
            Mob mob,
            EntitySpawnReason reason,
            Supplier<SpawnGroupData> operation
    ) {
        // Non-natural reasons bypass observation; for example, reason NATURAL or null goes on to
        // the INITIALIZER step.
        if (OBSERVER.get() == null || outsideNaturalReason(reason)) return operation.get();
        return initializer(mob, operation);
    }

    public static SpawnGroupData initializer(Mob mob, Supplier<SpawnGroupData> operation) {
        if (OBSERVER.get() == null) return operation.get();
        return observe(Step.INITIALIZER, new Object[]{mob}, operation);
    }

    public static void insertion(ServerLevel level, Entity entity, Runnable original) {
        if (OBSERVER.get() == null) {
            original.run();
            return;
        }
        observe(Step.INSERTION, new Object[]{level, entity}, () -> {
            original.run();
            return null;
        });
    }

    public static <T> T policy(Object context, Object first, Object second, Object entity, Supplier<T> operation) {
        if (OBSERVER.get() == null) return operation.get();
        // Passes the entity argument as the event, so the FinalizeSpawnEvent scope check applies
        // to it.
        return observeEvent(
                Step.POLICY,
                new Object[]{context, first, second, entity},
                entity,
                operation
        );
    }

    public static <T> T decision(Object context, Object entity, Supplier<T> operation) {
        if (OBSERVER.get() == null) return operation.get();
        return observeEvent(Step.DECISION, new Object[]{context, entity}, entity, operation);
    }
}
