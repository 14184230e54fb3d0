/*
 * Wraps another fact source for ControlledPrimateNaturalAdd, counts each stage it is asked about
 * and, depending on Mode, injects one disturbance before forwarding to the delegate. In a reentry
 * mode the disturbance is a nested perform on the sibling entity, which must return DENIED. In the
 * drift mode it shifts the primary by a small amount along x, inside its block. The constructor
 * requires two distinct, fresh, detached entities bound to one level. Every later call must come
 * from the constructing thread and reads or updates the shared stage counts, injection count and
 * nested outcome.
 */
package com.raldelor.primate;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class PrimateAdmissionScenarioSource implements ControlledPrimateNaturalAdd.FactSource {

    /**
     * PASS_THROUGH only counts. BEFORE_REENTRY injects at BEFORE_RESERVE, and the other two modes
     * inject at FINAL_ADMISSION.
     */
    public enum Mode {
        PASS_THROUGH,
        BEFORE_REENTRY,
        FINAL_REENTRY,
        FINAL_POSITION_DRIFT
    }

    private final ControlledPrimateNaturalAdd.FactSource delegate;
    private final Mode mode;
    private final ServerLevel exactLevel;
    private final PrimateEntity primary;
    private final PrimateEntity sibling;
    /**
     * Captured at construction, so a later UUID change on either entity is detected.
     */
    private final UUID primaryUuid;
    private final UUID siblingUuid;
    /**
     * Resolved only when a reentry injection runs, so the controller can be built after this
     * source.
     */
    private final Supplier<ControlledPrimateNaturalAdd> controllerSupplier;
    /**
     * inspect and all three accessors compare the current thread with this one and throw on a
     * mismatch.
     */
    private final Thread ownerServerThread;
    /**
     * A stage that was never inspected has no entry, rather than a zero count.
     */
    private final Map<ControlledPrimateNaturalAdd.Stage, Integer> stageCounts =
        new EnumMap<>(ControlledPrimateNaturalAdd.Stage.class);

    /**
     * Stays at 0 or 1, because a second injection throws.
     */
    private int injectionCount;
    /**
     * Null until a reentry injection runs. It is stored before the DENIED check, so an unexpected
     * outcome is still readable after the throw.
     */
    private ControlledPrimateNaturalAdd.Outcome nestedOutcome;

    public PrimateAdmissionScenarioSource(
        final Mode mode,
        final ControlledPrimateNaturalAdd.FactSource delegate,
        final ServerLevel exactLevel,
        final PrimateEntity primary,
        final PrimateEntity sibling,
        final Supplier<ControlledPrimateNaturalAdd> controllerSupplier
    ) {
        this.mode = Objects.requireNonNull(mode, "mode required");
        this.delegate = Objects.requireNonNull(delegate, "delegate required");
        this.exactLevel = Objects.requireNonNull(exactLevel, "exactLevel required");
        this.primary = Objects.requireNonNull(primary, "primary required");
        this.sibling = Objects.requireNonNull(sibling, "sibling required");
        this.controllerSupplier = Objects.requireNonNull(controllerSupplier, "controllerSupplier required");
        this.ownerServerThread = Thread.currentThread();
        this.primaryUuid = primary.getUUID();
        this.siblingUuid = sibling.getUUID();

        // Checks both the references and the UUIDs, so two objects carrying the same UUID are
        // rejected too.
        if (primary == sibling) {
            throw new IllegalArgumentException("Primary and sibling must be distinct references");
        }
        if (primary.getUUID().equals(sibling.getUUID())) {
            throw new IllegalArgumentException("Primary and sibling must have distinct UUIDs");
        }
        // Compares level references, not equality.
        if (primary.level() != exactLevel || sibling.level() != exactLevel) {
            throw new IllegalArgumentException("Primary and sibling must be bound to exactLevel");
        }
        validateFreshDetached(primary, exactLevel, "primary (construction)");
        validateFreshDetached(sibling, exactLevel, "sibling (construction)");
    }

    private void verifyExactIdentities() {
        if (!primary.getUUID().equals(primaryUuid) || !sibling.getUUID().equals(siblingUuid)) {
            throw new IllegalStateException("Original scenario identities changed");
        }
        if (primary.level() != exactLevel || sibling.level() != exactLevel) {
            throw new IllegalStateException("Original scenario identities changed");
        }
    }

    private void checkOwnerThread() {
        if (Thread.currentThread() != ownerServerThread) {
            throw new IllegalStateException(
                "Illegal cross-thread access from " + Thread.currentThread()
            );
        }
    }

    /**
     * Fresh and detached means alive, not removed, not yet added to a level, neither riding nor
     * carrying passengers, and with no entity under its UUID already in the level.
     */
    private static void validateFreshDetached(
        final PrimateEntity entity,
        final ServerLevel exactLevel,
        final String role
    ) {
        if (
            !entity.isAlive()
            || entity.isRemoved()
            || entity.isAddedToLevel()
            || entity.isPassenger()
            || !entity.getPassengers().isEmpty()
            || exactLevel.getEntity(entity.getUUID()) != null
        ) {
            throw new IllegalStateException(
                "Entity " + role + " is not fresh and detached"
            );
        }
    }

    @Override
    public ControlledPrimateNaturalAdd.Facts inspect(
        final ControlledPrimateNaturalAdd.Stage stage,
        final ServerLevel level,
        final PrimateEntity entity
    ) {
        checkOwnerThread();
        Objects.requireNonNull(stage, "stage required");

        // Only the exact level and the primary entity are accepted; a call for any other entity,
        // the sibling included, throws.
        if (level != exactLevel) {
            throw new IllegalStateException(
                "Level mismatch: expected exactLevel=" + exactLevel + ", got=" + level
            );
        }
        if (entity != primary) {
            throw new IllegalStateException(
                "Entity mismatch: expected primary=" + primary + ", got=" + entity
            );
        }
        verifyExactIdentities();

        // The stage is counted before any injection, so the stage that triggers one is counted
        // even if the injection throws.
        stageCounts.merge(stage, 1, Integer::sum);

        final boolean injectNow = switch (mode) {
            case PASS_THROUGH -> false;
            case BEFORE_REENTRY ->
                stage == ControlledPrimateNaturalAdd.Stage.BEFORE_RESERVE;
            case FINAL_REENTRY,
                 FINAL_POSITION_DRIFT ->
                stage == ControlledPrimateNaturalAdd.Stage.FINAL_ADMISSION;
        };

        if (injectNow) {
            // In FINAL_REENTRY mode, for example, a second FINAL_ADMISSION inspect throws here
            // instead of injecting again.
            if (injectionCount > 0) {
                throw new IllegalStateException(
                    "Duplicate injection attempt for mode=" + mode + " at stage=" + stage
                );
            }
            // The count rises before the injected action, so a failed attempt still counts and
            // cannot be retried.
            injectionCount++;

            switch (mode) {
                case BEFORE_REENTRY,
                     FINAL_REENTRY -> {
                    final ControlledPrimateNaturalAdd controller =
                        controllerSupplier.get();
                    if (controller == null) {
                        throw new IllegalStateException(
                            "Controller supplier returned null during reentry injection"
                        );
                    }
                    verifyExactIdentities();
                    validateFreshDetached(
                        primary,
                        exactLevel,
                        "primary (pre-reentry)"
                    );
                    validateFreshDetached(
                        sibling,
                        exactLevel,
                        "sibling (pre-reentry)"
                    );

                    // The nested call runs on this thread inside this inspect, before the delegate
                    // sees the current stage.
                    final ControlledPrimateNaturalAdd.Outcome outcome =
                        controller.perform(exactLevel, sibling);
                    nestedOutcome = outcome;

                    if (outcome != ControlledPrimateNaturalAdd.Outcome.DENIED) {
                        throw new IllegalStateException(
                            "Nested perform expected DENIED, got " + outcome
                        );
                    }
                    // The denied nested call must leave both entities with the same UUIDs, the
                    // same level and still fresh and detached.
                    if (!primary.getUUID().equals(primaryUuid) || !sibling.getUUID().equals(siblingUuid)) {
                        throw new IllegalStateException("UUID altered during nested perform");
                    }
                    if (primary.level() != exactLevel || sibling.level() != exactLevel) {
                        throw new IllegalStateException("Level altered during nested perform");
                    }
                    validateFreshDetached(
                        primary,
                        exactLevel,
                        "primary (post-reentry)"
                    );
                    validateFreshDetached(
                        sibling,
                        exactLevel,
                        "sibling (post-reentry)"
                    );
                }
                case FINAL_POSITION_DRIFT -> {
                    validateFreshDetached(
                        primary,
                        exactLevel,
                        "primary (pre-drift)"
                    );
                    final double x = primary.getX();
                    final double y = primary.getY();
                    final double z = primary.getZ();
                    // Example: x = 10.5 moves to 10.625 and stays in block 10, but x = 10.9 would
                    // give 11.025, cross into block 11 and throw below.
                    final double nx = x + 0.125d;
                    if (!Double.isFinite(nx) || !Double.isFinite(y)
                        || !Double.isFinite(z)) {
                        throw new IllegalStateException(
                            "Non-finite coordinates during position drift"
                        );
                    }
                    final BlockPos beforeBlock = primary.blockPosition();
                    // The equality test catches values so large that adding 0.125 leaves x
                    // unchanged, since then no drift would happen.
                    if (Double.compare(x, nx) == 0
                        || !BlockPos.containing(nx, y, z).equals(beforeBlock)) {
                        throw new IllegalStateException(
                            "Drift must stay in the same measured block"
                        );
                    }
                    primary.setPos(nx, y, z);
                    // The block is checked again after setPos, against the entity's own computed
                    // block position.
                    if (!primary.blockPosition().equals(beforeBlock)) {
                        throw new IllegalStateException(
                            "Position drift crossed block boundary: "
                                + beforeBlock
                                + " vs "
                                + primary.blockPosition()
                        );
                    }
                }
            }
        }

        // The delegate gets the original arguments after any injection, so in drift mode it sees
        // the shifted position.
        return delegate.inspect(stage, level, entity);
    }

    public Map<ControlledPrimateNaturalAdd.Stage, Integer> stageCounts() {
        checkOwnerThread();
        // Returns a read-only snapshot, so later inspect calls do not change a map already handed
        // out.
        return Collections.unmodifiableMap(new EnumMap<>(stageCounts));
    }

    public int injectionCount() {
        checkOwnerThread();
        return injectionCount;
    }

    public ControlledPrimateNaturalAdd.Outcome nestedOutcome() {
        checkOwnerThread();
        // Stays null in PASS_THROUGH and FINAL_POSITION_DRIFT modes, and before a reentry
        // injection runs.
        return nestedOutcome;
    }

}
