/*
 * Adds a primate entity to a level only when the server, level, entity and the facts reported for
 * it all agree, and charges it against a dimension budget and a regional budget. perform inspects
 * facts once before reserving, then reserves one slot in the dimension budget and then one in the
 * regional budget. It adds the entity inside a BirthAdmissionScope whose callbacks check freshness
 * and re-inspect facts, inspects again after the add, and then commits the regional budget before
 * the dimension budget. Any state it cannot vouch for once a reservation may exist sets the held
 * flag and asks both budgets to reconcile. The held flag is never cleared in this class, so every
 * later call that is not reentrant returns HOLD.
 */
package com.raldelor.primate;

import com.raldelor.ecology.DimensionPopulationBudget;
import com.raldelor.ecology.EncounterBudget;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.PrimateRegionKey;
import com.raldelor.mixin.ServerLevelEntityManagerAccess;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Performs the final add of a registered primate into a level, reserving and committing the
 * regional and dimension budgets around it.
 */
public final class ControlledPrimateNaturalAdd {
  /**
   * COMMITTED is returned only after both commits succeed. DENIED is returned when a check fails
   * before anything is reserved or when a budget refuses cleanly. HOLD is returned while held or
   * not live, and whenever uncertain runs.
   */
  public enum Outcome {
    HOLD,
    DENIED,
    COMMITTED
  }

  /**
   * Passed to the fact source: BEFORE_RESERVE once, FINAL_ADMISSION from the scope's final check,
   * and AFTER_ADD once the entity has been added.
   */
  public enum Stage {
    BEFORE_RESERVE,
    FINAL_ADMISSION,
    AFTER_ADD
  }

  /** Facts reported by the fact source for one inspection stage. */
  public record Facts(
      PrimateEngine.GateDecision authority,
      HabitatRuntime.Stamp stamp,
      EncounterBudget.Region region,
      HabitatRegistry.Result mapping,
      HabitatRegistry.Id rule,
      HabitatRegistry.Id species,
      HabitatRegistry.Id dimension,
      long now) {
    /**
     * Rejects null components and negative time. sameBinding later requires that this time never
     * decreases between inspections.
     */
    public Facts {
      Objects.requireNonNull(authority);
      Objects.requireNonNull(stamp);
      Objects.requireNonNull(region);
      Objects.requireNonNull(mapping);
      Objects.requireNonNull(rule);
      Objects.requireNonNull(species);
      Objects.requireNonNull(dimension);
      if (now < 0) throw new IllegalArgumentException("Trusted monotonic time required");
    }
  }

  @FunctionalInterface
  public interface FactSource {
    Facts inspect(Stage stage, ServerLevel level, PrimateEntity entity);
  }

  private final PrimateEngine engine;
  private final FactSource source;
  private final EncounterBudget regional;
  private final DimensionPopulationBudget dimension;
  private final MinecraftServer owner;
  /**
   * live requires that this supplier still returns the exact owner instance given at construction.
   */
  private final Supplier<MinecraftServer> currentOwner;
  private final int regionSpanChunks;
  /**
   * Set for the whole of perform. A nested call sees it, marks reentered and gets DENIED.
   */
  private boolean inFlight;
  /**
   * Checked after each inspection and after the add, so a nested perform during a callback turns
   * the outer call into uncertain().
   */
  private boolean reentered;
  private boolean held;

  public ControlledPrimateNaturalAdd(
      PrimateEngine engine,
      FactSource source,
      EncounterBudget regional,
      DimensionPopulationBudget dimension,
      MinecraftServer owner,
      Supplier<MinecraftServer> currentOwner) {
    // Uses a region span of 0 chunks.
    this(engine, source, regional, dimension, owner, currentOwner, 0);
  }

  public ControlledPrimateNaturalAdd(
      PrimateEngine engine,
      FactSource source,
      EncounterBudget regional,
      DimensionPopulationBudget dimension,
      MinecraftServer owner,
      Supplier<MinecraftServer> currentOwner,
      int regionSpanChunks) {
    // The span must lie in 0..1024 inclusive. It is passed unchanged to PrimateRegionKey.forBlock.
    if (regionSpanChunks < 0 || regionSpanChunks > 1_024) {
      throw new IllegalArgumentException("Explicit bounded spatial layout required");
    }
    this.regionSpanChunks = regionSpanChunks;
    this.engine = Objects.requireNonNull(engine);
    this.source = Objects.requireNonNull(source);
    this.regional = Objects.requireNonNull(regional);
    this.dimension = Objects.requireNonNull(dimension);
    this.owner = Objects.requireNonNull(owner);
    this.currentOwner = Objects.requireNonNull(currentOwner);
  }

  /**
   * A primate never reaches the vanilla path. If the supplier returns null, the primate is not
   * added at all, and the Outcome is discarded.
   */
  public static void route(
      ServerLevel level,
      Entity entity,
      Supplier<ControlledPrimateNaturalAdd> add,
      Runnable vanilla) {
    if (entity instanceof PrimateEntity primate) {
      var controlled = add.get();
      if (controlled != null) controlled.perform(level, primate);
    } else {
      vanilla.run();
    }
  }

  /**
   * Requires the same server identity, its own thread, a running and ready lifecycle, and that the
   * level is still the one registered for its dimension.
   */
  private boolean live(ServerLevel level) {
    return currentOwner.get() == owner
        && level.getServer() == owner
        && owner.isSameThread()
        && owner.isRunning()
        && owner.isReady()
        && !owner.isStopped()
        && !owner.isShutdown()
        && owner.getLevel(level.dimension()) == level;
  }

  /**
   * The finally block ensures the dimension budget is asked to reconcile even if the regional
   * request throws.
   */
  private Outcome uncertain() {
    held = true;
    try {
      regional.requirePopulationReconciliation();
    } finally {
      dimension.requireReconciliation();
    }
    return Outcome.HOLD;
  }

  /**
   * The switch has no default, so each species is compared with its own registered type from the
   * engine.
   */
  private boolean ownedType(PrimateEntity entity) {
    return switch (entity.species()) {
      case CAPUCHIN -> entity.getType() == engine.capuchin.get();
      case GORILLA -> entity.getType() == engine.gorilla.get();
    };
  }

  /**
   * The entity must not yet be in the level, and no entity with its UUID may already be present
   * there.
   */
  private boolean fresh(ServerLevel level, PrimateEntity entity) {
    return ownedType(entity)
        && entity.level() == level
        && entity.isAlive()
        && !entity.isRemoved()
        && !entity.isAddedToLevel()
        && !entity.isPassenger()
        && entity.getPassengers().isEmpty()
        && level.getEntity(entity.getUUID()) == null;
  }

  // Reads the level's entity manager through the mixin accessor.
  private static Object managerOf(ServerLevel level) {
    return ((ServerLevelEntityManagerAccess) level).primalrealms$entityManager();
  }

  private static boolean loaded(ServerLevel level, java.util.UUID id) {
    return ((ServerLevelEntityManagerAccess) level)
        .primalrealms$entityManager()
        .isLoaded(id);
  }

  /**
   * Any species other than CAPUCHIN maps to the gorilla id.
   */
  private static HabitatRegistry.Id speciesId(PrimateEntity entity) {
    return HabitatRegistry.Id.parse(
        entity.species() == PrimateEngine.Species.CAPUCHIN
            ? "primalrealms:capuchin_monkey"
            : "primalrealms:gorilla");
  }

  /**
   * Recomputes the region key from the entity's block X and Z. If forBlock rejects the input, this
   * counts as a mismatch rather than an error.
   */
  private boolean regionBound(Facts facts, PrimateEntity entity) {
    try {
      return facts.region()
          .key()
          .equals(
              PrimateRegionKey.forBlock(
                  facts.rule(),
                  entity.blockPosition().getX(),
                  entity.blockPosition().getZ(),
                  regionSpanChunks));
    } catch (IllegalArgumentException rejected) {
      return false;
    }
  }

  /**
   * Null facts fail. The mapping's revisions must equal the stamp's, so a mapping computed for
   * another habitat or catalog revision is refused.
   */
  private boolean coherent(Facts facts, PrimateEntity entity, ServerLevel level) {
    return facts != null
        && facts.authority() == PrimateEngine.GateDecision.ALLOW
        && facts.species().equals(speciesId(entity))
        && facts.dimension()
            .equals(HabitatRegistry.Id.parse(level.dimension().identifier().toString()))
        && facts.region().dimension().equals(facts.dimension())
        && regionBound(facts, entity)
        && facts.mapping().status() == HabitatRegistry.Match.MATCH
        && facts.mapping().configRevision() == facts.stamp().habitatRevision()
        && facts.mapping().catalogRevision() == facts.stamp().catalogRevision();
  }

  /**
   * Authority and match status are not compared here, because coherent already checks them on each
   * inspection.
   */
  private static boolean sameBinding(Facts expected, Facts actual) {
    return expected.stamp().equals(actual.stamp())
        && expected.region().equals(actual.region())
        && expected.rule().equals(actual.rule())
        && expected.species().equals(actual.species())
        && expected.dimension().equals(actual.dimension())
        && expected.mapping().rules().equals(actual.mapping().rules())
        && actual.now() >= expected.now();
  }

  private static EncounterBudget.Epoch epoch(Facts facts) {
    return new EncounterBudget.Epoch(
        facts.stamp().habitatRevision(), facts.stamp().catalogRevision());
  }

  /**
   * Double.compare makes this exact: -0.0 and 0.0 differ, so any movement at all fails the check.
   */
  private boolean samePlace(PrimateEntity entity, double x, double y, double z) {
    return Double.compare(entity.getX(), x) == 0
        && Double.compare(entity.getY(), y) == 0
        && Double.compare(entity.getZ(), z) == 0;
  }

  public synchronized Outcome perform(ServerLevel level, PrimateEntity entity) {
    Objects.requireNonNull(level);
    Objects.requireNonNull(entity);
    if (inFlight) {
      reentered = true;
      return Outcome.DENIED;
    }
    // Returns before inFlight is set, so no budget is touched.
    if (held || !live(level)) return Outcome.HOLD;
    inFlight = true;
    reentered = false;
    // Flipped to true just before the first reserve, so an exception from that point on triggers
    // reconciliation.
    boolean reserved = false;
    try {
      if (!fresh(level, entity)) return Outcome.DENIED;
      var id = entity.getUUID();
      double x = entity.getX(), y = entity.getY(), z = entity.getZ();
      // Non-finite coordinates or a position outside the build bounds are denied before the fact
      // source is consulted.
      if (!Double.isFinite(x)
          || !Double.isFinite(y)
          || !Double.isFinite(z)
          || !level.isInWorldBounds(entity.blockPosition())) return Outcome.DENIED;

      var firstFacts = source.inspect(Stage.BEFORE_RESERVE, level, entity);
      if (!coherent(firstFacts, entity, level) || !live(level)) return Outcome.DENIED;
      // Any change to the entity during inspection holds further adds until reconciliation.
      if (reentered
          || !fresh(level, entity)
          || !entity.getUUID().equals(id)
          || !samePlace(entity, x, y, z)) return uncertain();
      reserved = true;
      // The dimension budget is reserved first, so a regional refusal can hand that token back.
      var dimensionReply = dimension.reserve(firstFacts.dimension(), 1, firstFacts.stamp());
      if (dimensionReply.status() == DimensionPopulationBudget.Status.DENIED) return Outcome.DENIED;
      // Any status other than DENIED or RESERVED, or a missing token, leaves the reservation state
      // unknown.
      if (dimensionReply.status() != DimensionPopulationBudget.Status.RESERVED
          || dimensionReply.token() == null) return uncertain();
      var dimensionToken = dimensionReply.token();

      var regionalReply =
          regional.reserve(
              firstFacts.region(),
              firstFacts.mapping(),
              firstFacts.rule(),
              firstFacts.species(),
              1,
              firstFacts.now());
      if (regionalReply.status() == EncounterBudget.Status.DENIED) {
        // Return the dimension reservation when the regional budget refuses.
        if (dimension.release(dimensionToken) != DimensionPopulationBudget.Status.RELEASED) return uncertain();
        return Outcome.DENIED;
      }
      if (regionalReply.status() != EncounterBudget.Status.RESERVED
          || regionalReply.token() == null) return uncertain();
      var regionalToken = regionalReply.token();

      boolean accepted;
      boolean receipt;
      var manager = managerOf(level);
      // The scope takes a freshness predicate and a final admission check. approvedOnce is read as
      // a receipt that admission was granted exactly once.
      try (var scope =
          BirthAdmissionScope.open(
              manager,
              entity,
              () -> fresh(level, entity) && !loaded(level, id),
              () -> {
                var currentFacts =
                    source.inspect(Stage.FINAL_ADMISSION, level, entity);
                return live(level)
                    && entity.getUUID().equals(id)
                    && fresh(level, entity)
                    && samePlace(entity, x, y, z)
                    && coherent(currentFacts, entity, level)
                    && sameBinding(firstFacts, currentFacts)
                    && !reentered;
              })) {
        // This add routes through the scope's callbacks, where facts are inspected at
        // FINAL_ADMISSION.
        accepted = level.addFreshEntity(entity);
        receipt = scope.approvedOnce();
      }
      // From here on the entity may already be in the level while both reservations are open, so
      // any failure holds instead of denying.
      if (!accepted || !receipt || reentered || !admitted(level, manager, entity, id, x, y, z))
        return uncertain();

      var afterFacts = source.inspect(Stage.AFTER_ADD, level, entity);
      if (reentered || !coherent(afterFacts, entity, level) || !sameBinding(firstFacts, afterFacts)
          || !admitted(level, manager, entity, id, x, y, z)) return uncertain();
      // The regional commit records the entity's UUID. If the dimension commit then fails, the
      // regional commit already stands, so the call holds.
      if (regional.commit(regionalToken, epoch(afterFacts), List.of(id), afterFacts.now()).status()
          != EncounterBudget.Status.COMMITTED) return uncertain();
      if (dimension.commit(dimensionToken, afterFacts.stamp()) != DimensionPopulationBudget.Status.COMMITTED)
        return uncertain();
      // Rechecks after the commits, because the commit calls could have disturbed the entity or
      // the level.
      if (reentered || !admitted(level, manager, entity, id, x, y, z)) return uncertain();
      return Outcome.COMMITTED;
    } catch (RuntimeException | Error thrown) {
      // Reconciliation is requested only once a reservation may exist. The throwable is always
      // rethrown.
      if (reserved) uncertain();
      throw thrown;
    } finally {
      // reentered is not reset here. The next perform resets it.
      inFlight = false;
    }
  }

  /**
   * The reverse of fresh: the entity must now be added and loaded, be the exact object the level
   * returns for its UUID, sit under the same entity manager, and be at the same position.
   */
  private boolean admitted(
      ServerLevel level,
      Object manager,
      PrimateEntity entity,
      java.util.UUID id,
      double x,
      double y,
      double z) {
    return live(level)
        && managerOf(level) == manager
        && ownedType(entity)
        && entity.level() == level
        && entity.isAlive()
        && !entity.isRemoved()
        && entity.isAddedToLevel()
        && entity.getUUID().equals(id)
        && level.getEntity(id) == entity
        && loaded(level, id)
        && !entity.isPassenger()
        && entity.getPassengers().isEmpty()
        && samePlace(entity, x, y, z);
  }
}
