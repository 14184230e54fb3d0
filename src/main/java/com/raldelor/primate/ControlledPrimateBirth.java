/*
 * Runs one primate breeding on the live server thread, moving the child through the baby-spawn
 * event, a dimension reservation, an encounter reservation, a guarded level insert and two budget
 * commits. DENIED or CANCELLED is returned only when nothing stays reserved. Any doubt about
 * ownership, re-entry or admission goes through uncertain, which holds this instance permanently
 * and asks both budgets to reconcile. Facts are read before reserving, inside the insert's final
 * check and after the add, and the later reads must keep the first epoch, region and rule.
 */
package com.raldelor.primate;

import com.raldelor.ecology.DimensionPopulationBudget;
import com.raldelor.ecology.EncounterBudget;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.mixin.ServerLevelEntityManagerAccess;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;

/** Active-server birth wrapper separating controlled budget failure from uncertain authority/I/O. */
public final class ControlledPrimateBirth {
    public enum Outcome { HOLD, DENIED, CANCELLED, COMMITTED }
    public enum Stage { BEFORE_RESERVE, FINAL_ADMISSION, AFTER_ADD }
    /** One coherent immutable read; every reference/computed value belongs to the same target epoch. */
    public record Facts(PrimateEngine.GateDecision authority, EncounterBudget.Epoch epoch,
            EncounterBudget.Region region, HabitatRegistry.Result mapping, HabitatRegistry.Id rule,
            HabitatRegistry.Id species, long now) {
        /**
         * Every component must be non-null and now non-negative; later reads are also required not
         * to move now backward.
         */
        public Facts { Objects.requireNonNull(authority); Objects.requireNonNull(epoch); Objects.requireNonNull(region);
            Objects.requireNonNull(mapping); Objects.requireNonNull(rule); Objects.requireNonNull(species);
            if (now < 0) throw new IllegalArgumentException("Trusted monotonic time required"); }
    }
    @FunctionalInterface
    public interface FactSource { Facts inspect(Stage stage, ServerLevel level, PrimateEntity parent,
            PrimateEntity partner, PrimateEntity cachedChild); }

    private final PrimateEngine engine; private final EncounterBudget budget;
    private final DimensionPopulationBudget dimension; private final HabitatRuntime.Stamp stamp;
    private final FactSource source; private final MinecraftServer owner;
    private final Supplier<MinecraftServer> currentOwner;
    /**
     * held is sticky: once uncertain sets it, every later perform returns HOLD. reentered is
     * raised by a nested perform and checked by the outer call after each external callback.
     */
    private boolean inFlight, held, reentered;

    public ControlledPrimateBirth(PrimateEngine engine, EncounterBudget budget, FactSource source,
            MinecraftServer owner, Supplier<MinecraftServer> currentOwner) {
        this.engine = Objects.requireNonNull(engine); this.budget = Objects.requireNonNull(budget);
        // This constructor leaves dimension and stamp null, and perform returns HOLD at once for
        // such an instance.
        this.source = Objects.requireNonNull(source); dimension = null; stamp = null;
        this.owner = Objects.requireNonNull(owner); this.currentOwner = Objects.requireNonNull(currentOwner);
    }

    public ControlledPrimateBirth(PrimateEngine engine, EncounterBudget budget,
            DimensionPopulationBudget dimension, HabitatRuntime.Stamp stamp, FactSource source,
            MinecraftServer owner, Supplier<MinecraftServer> currentOwner) {
        this.engine = Objects.requireNonNull(engine); this.budget = Objects.requireNonNull(budget);
        this.dimension = Objects.requireNonNull(dimension); this.stamp = Objects.requireNonNull(stamp);
        this.source = Objects.requireNonNull(source); this.owner = Objects.requireNonNull(owner);
        this.currentOwner = Objects.requireNonNull(currentOwner);
    }

    private boolean live(ServerLevel level) {
        // The server must be the one captured at construction and currently active, running and
        // ready, be called on its own thread, and still map this level's dimension to this exact
        // level object.
        return currentOwner.get() == owner && level.getServer() == owner && owner.isSameThread()
                && owner.isRunning() && owner.isReady() && !owner.isStopped()
                && !owner.isShutdown() && owner.getLevel(level.dimension()) == level;
    }
    /**
     * Used wherever state may be partly applied: the instance stops accepting work, and both
     * budgets are told their counts need reconciling.
     */
    private Outcome uncertain() { held = true;
        budget.requirePopulationReconciliation();
        if (dimension != null) dimension.requireReconciliation(); return Outcome.HOLD; }
    private boolean ownedType(PrimateEntity entity) {
        return switch (entity.species()) {
            case CAPUCHIN -> entity.getType() == engine.capuchin.get();
            case GORILLA -> entity.getType() == engine.gorilla.get();
        };
    }
    private boolean fresh(ServerLevel level, PrimateEntity parent, PrimateEntity partner, PrimateEntity child) {
        // A fresh child is a distinct, unregistered, unmounted entity of the parents' owned type
        // whose UUID no entity in this level already uses.
        return child != parent && child != partner && child.level() == level
                && child.getType() == parent.getType() && child.species() == parent.species()
                && ownedType(child) && child.isAlive() && !child.isRemoved()
                && !child.isAddedToLevel() && !child.isPassenger() && child.getPassengers().isEmpty()
                && !child.getUUID().equals(parent.getUUID()) && !child.getUUID().equals(partner.getUUID())
                && level.getEntity(child.getUUID()) == null;
    }
    private static HabitatRegistry.Id speciesId(PrimateEntity primate) {
        // Any species other than CAPUCHIN maps to the gorilla id.
        return HabitatRegistry.Id.parse(primate.species() == PrimateEngine.Species.CAPUCHIN
                ? "primalrealms:capuchin_monkey" : "primalrealms:gorilla");
    }
    private static HabitatRegistry.Id dimensionId(ServerLevel level) {
        return HabitatRegistry.Id.parse(level.dimension().identifier().toString());
    }
    /**
     * Facts count only when authority allows, the species matches the child, and the mapping's
     * config and catalog revisions equal the epoch's.
     */
    private static boolean coherent(Facts facts, PrimateEntity primate) {
        return facts != null && facts.authority() == PrimateEngine.GateDecision.ALLOW
                && facts.species().equals(speciesId(primate))
                && facts.mapping().configRevision() == facts.epoch().config()
                && facts.mapping().catalogRevision() == facts.epoch().catalog();
    }

    public synchronized Outcome perform(ServerLevel level, PrimateEntity parent, PrimateEntity partner) {
        Objects.requireNonNull(level); Objects.requireNonNull(parent); Objects.requireNonNull(partner);
        // Because synchronized is re-entrant, a nested call on the same thread reaches here; it
        // flags the outer call and holds without touching the budgets.
        if (inFlight) { reentered = true; return Outcome.HOLD; }
        if (held || dimension == null || stamp == null || !live(level)) return Outcome.HOLD;
        // Mismatched or foreign-typed parents are a definite refusal, made before anything is
        // reserved.
        if (parent == partner || parent.level() != level || partner.level() != level
                || parent.getType() != partner.getType() || parent.species() != partner.species()
                || !ownedType(parent) || !ownedType(partner)) return Outcome.DENIED;
        inFlight = true; reentered = false;
        try {
            // From here on, external code has run or will run, so an unexpected state goes to
            // uncertain rather than a plain HOLD.
            if (!parent.canMate(partner) || reentered || !live(level)) return uncertain();
            AgeableMob intended = parent.getBreedOffspring(level, partner);
            if (reentered) return uncertain();
            if (!(intended instanceof PrimateEntity offspring) || !fresh(level, parent, partner, offspring))
                return Outcome.HOLD;
            BabyEntitySpawnEvent lifecycle = new BabyEntitySpawnEvent(parent, partner, offspring);
            // Event handlers may cancel the birth or replace the child, so the child is read back
            // from the event.
            NeoForge.EVENT_BUS.post(lifecycle);
            if (reentered || !live(level)) return uncertain();
            AgeableMob vanilla = lifecycle.getChild();
            // Cancelled, or no child: CANCELLED is returned only if neither candidate was added or
            // removed, and the cooldown applies only to a real cancellation, not to a null child.
            if (lifecycle.isCanceled() || vanilla == null) {
                if (offspring.isAddedToLevel() || offspring.isRemoved()
                        || (vanilla != null && (vanilla.isAddedToLevel() || vanilla.isRemoved())))
                    return uncertain();
                if (lifecycle.isCanceled()) parent.cancelledBirthCooldown(partner);
                return Outcome.CANCELLED;
            }
            if (!(vanilla instanceof PrimateEntity vanillaPrimate)
                    || !fresh(level, parent, partner, vanillaPrimate)) return uncertain();
            // When a handler swapped in another child, the discarded original must also be
            // untouched.
            if (offspring != vanillaPrimate
                    && (offspring.isAddedToLevel() || offspring.isRemoved())) return uncertain();
            vanillaPrimate.setBaby(true);
            vanillaPrimate.snapTo(parent.getX(), parent.getY(), parent.getZ(), 0.0F, 0.0F);
            if (reentered || !fresh(level, parent, partner, vanillaPrimate)
                    || !parent.canMate(partner)) return uncertain();
            // The UUID and the position after snapTo are frozen here; finalAdmission and admitted
            // require exact equality with them, so any later move of the child fails admission.
            UUID childId = vanillaPrimate.getUUID();
            double x = vanillaPrimate.getX(); double y = vanillaPrimate.getY(); double z = vanillaPrimate.getZ();
            // A non-finite coordinate returns plain HOLD, since neither budget has been reserved
            // yet.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return Outcome.HOLD;

            HabitatRegistry.Id dimension = dimensionId(level);
            Facts initial = source.inspect(Stage.BEFORE_RESERVE, level, parent, partner, vanillaPrimate);
            if (reentered) return uncertain();
            if (!coherent(initial, vanillaPrimate) || !live(level)
                    || !initial.region().dimension().equals(dimension)) return Outcome.HOLD;
            // One dimension slot is reserved first: DENIED maps to DENIED, and any other failed
            // reply or missing token maps to HOLD with nothing reserved.
            DimensionPopulationBudget.Reply dimensionReply = this.dimension.reserve(dimension, 1, stamp);
            if (dimensionReply.status() != DimensionPopulationBudget.Status.RESERVED
                    || dimensionReply.token() == null)
                return dimensionReply.status() == DimensionPopulationBudget.Status.DENIED
                        ? Outcome.DENIED : Outcome.HOLD;
            DimensionPopulationBudget.Token dimensionToken = dimensionReply.token();
            EncounterBudget.Reply reply = budget.reserveIndividualBirth(initial.region(), initial.mapping(),
                    initial.rule(), initial.species(), initial.now());
            if (reply.status() != EncounterBudget.Status.RESERVED || reply.token() == null) {
                // A clean encounter denial releases the dimension slot so DENIED leaves nothing
                // reserved; if that release fails, or the reply is anything else, the slot may
                // still be held, so the instance reconciles.
                if (reply.status() == EncounterBudget.Status.DENIED && !reentered) {
                    if (this.dimension.release(dimensionToken)
                            != DimensionPopulationBudget.Status.RELEASED) return uncertain();
                    return Outcome.DENIED;
                }
                return uncertain();
            }
            PersistentEntitySectionManager<?> manager = ((ServerLevelEntityManagerAccess) level).primalrealms$entityManager();
            boolean added; boolean exact;
            // The scope binds this entity manager and child. The first lambda is the freshness
            // test beforeInsert runs around the final check, and the second makes finalAdmission
            // the final authority. exact is true only if addFreshEntity reached exactly one
            // approved insert of this child.
            try (BirthAdmissionScope scope = BirthAdmissionScope.open(manager, vanillaPrimate,
                    () -> vanillaPrimate.level() == level && ownedType(vanillaPrimate)
                            && vanillaPrimate.isAlive() && !vanillaPrimate.isRemoved()
                            && !vanillaPrimate.isAddedToLevel() && !manager.isLoaded(vanillaPrimate.getUUID()),
                    () -> finalAdmission(level, parent, partner, vanillaPrimate, childId, x, y, z, initial))) {
                added = level.addFreshEntity(vanillaPrimate); exact = scope.approvedOnce();
            }
            if (reentered || !added || !exact || !admitted(level, vanillaPrimate, childId, x, y, z))
                return uncertain();
            // The after-add read must keep the first epoch, region and rule and must not move time
            // backward, or the child is not committed.
            Facts admitted = source.inspect(Stage.AFTER_ADD, level, parent, partner, vanillaPrimate);
            if (reentered || !coherent(admitted, vanillaPrimate)
                    || !admitted.epoch().equals(initial.epoch()) || !admitted.region().equals(initial.region())
                    || !admitted.rule().equals(initial.rule())
                    || admitted.now() < initial.now()
                    || !admitted(level, vanillaPrimate, childId, x, y, z)) return uncertain();
            // For both budgets DUPLICATE is accepted like COMMITTED, so a commit already recorded
            // for the token counts as success.
            EncounterBudget.Reply commitBudget = budget.commit(reply.token(), admitted.epoch(), List.of(childId), admitted.now());
            if (commitBudget.status() != EncounterBudget.Status.COMMITTED
                    && commitBudget.status() != EncounterBudget.Status.DUPLICATE) return uncertain();
            DimensionPopulationBudget.Status dimensionCommit =
                    this.dimension.commit(dimensionToken, stamp);
            if (dimensionCommit != DimensionPopulationBudget.Status.COMMITTED
                    && dimensionCommit != DimensionPopulationBudget.Status.DUPLICATE) return uncertain();
            // Side effects only; the admitted child is re-checked afterwards.
            parent.finalizeSpawnChildFromBreeding(level, partner, vanillaPrimate);
            if (reentered || !admitted(level, vanillaPrimate, childId, x, y, z)) return uncertain();
            return Outcome.COMMITTED;
        } catch (RuntimeException | Error fail) { uncertain(); throw fail; } finally {
            inFlight = false;
        }
    }
    /**
     * Runs inside beforeInsert as the scope's final authority, and returning false makes the scope
     * refuse the insert. Besides rechecking both parents and the child, it needs a MATCH mapping
     * with unchanged rules. Position uses Double.compare, which treats 0.0 and -0.0 as different,
     * so the child must sit at exactly the recorded coordinates.
     */
    private boolean finalAdmission(ServerLevel level, PrimateEntity parent, PrimateEntity partner,
            PrimateEntity child, UUID childId, double x, double y, double z, Facts initial) {
        if (!parent.canMate(partner)) return false;
        Facts fact = source.inspect(Stage.FINAL_ADMISSION, level, parent, partner, child);
        return !reentered && live(level) && ownedType(parent) && ownedType(partner) && ownedType(child)
                && parent.level() == level && partner.level() == level
                && parent.isAlive() && partner.isAlive() && !parent.isRemoved() && !partner.isRemoved()
                && parent.isAddedToLevel() && partner.isAddedToLevel()
                && child.level() == level && child.getType() == parent.getType()
                && child.species() == parent.species() && child.isBaby() && child.isAlive()
                && child.getUUID().equals(childId) && !child.isPassenger() && child.getPassengers().isEmpty()
                && Double.compare(child.getX(), x) == 0 && Double.compare(child.getY(), y) == 0
                && Double.compare(child.getZ(), z) == 0
                && coherent(fact, child) && fact.epoch().equals(initial.epoch())
                && fact.region().equals(initial.region()) && fact.rule().equals(initial.rule())
                && fact.mapping().status() == HabitatRegistry.Match.MATCH
                && fact.mapping().rules().equals(initial.mapping().rules())
                && fact.now() >= initial.now();
    }
    /**
     * The post-add counterpart of fresh: the child must now be added, be the entity the level
     * returns for its UUID, and still sit at the frozen position.
     */
    private boolean admitted(ServerLevel level, PrimateEntity child, UUID childId, double x, double y, double z) {
        return live(level) && ownedType(child) && child.level() == level && child.isAlive()
                && !child.isRemoved() && child.isAddedToLevel() && child.isBaby()
                && child.getUUID().equals(childId) && level.getEntity(childId) == child
                && !child.isPassenger() && child.getPassengers().isEmpty()
                && Double.compare(child.getX(), x) == 0 && Double.compare(child.getY(), y) == 0
                && Double.compare(child.getZ(), z) == 0;
    }
}
