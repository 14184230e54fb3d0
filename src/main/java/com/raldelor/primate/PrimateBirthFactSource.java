/*
 * Admits a controlled birth between two parents only while both match a READY census baseline
 * exactly, and only on the server thread and in the server tick where that census was taken. The
 * constructor checks the server, the baseline and both parents. `inspect` wraps `check` in a
 * `BirthFactAttempt` guard. `check` binds the child and builds the natural delegate at
 * BEFORE_RESERVE, then reuses both at FINAL_ADMISSION and AFTER_ADD. Each stage needs rights
 * evidence before it calls the delegate, and rechecks that evidence and the returned facts
 * afterwards.
 */
package com.raldelor.primate;

import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.MinecraftHabitatQuery;
import com.raldelor.ecology.PrimateCensusSeedAdapter;
import com.raldelor.ecology.PrimatePopulationCensus;

import java.util.Objects;
import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Realizes the controlled-birth seam only after exact parents and baseline are
 * revalidated. It delegates the natural final inspection to
 * {@link PrimateNaturalFactSource} for the same freshly spawned child and
 * rechecks live rights before and after it on the same physical server.
 * Every stage fails closed.
 */
public final class PrimateBirthFactSource implements ControlledPrimateBirth.FactSource {
  /**
   * Inclusive upper limit for `regionSpanChunks`, checked in the constructor and passed unchanged
   * to the delegate.
   */
  private static final int MAX_REGION_SPAN_CHUNKS = 1024;

  private final MinecraftServer owner;
  private final PrimateEngine engine;
  private final HabitatRuntime runtime;
  private final HabitatRegistry.CatalogSource catalog;
  private final PrimateCensusSeedAdapter.Outcome baseline;
  private final PrimateLoadedCensusCapture.Bounds bounds;
  private final LongSupplier clock;
  private final PrimateEntity first;
  private final PrimateEntity second;
  private final PrimateBirthRights rights;
  private final PrimateLoadedCensusCapture.Located firstBase;
  private final PrimateLoadedCensusCapture.Located secondBase;
  /**
   * Captured at construction, so `live` rejects any call made from a thread other than the one
   * that built this source.
   */
  private final Thread thread = Thread.currentThread();
  private final int regionSpanChunks;
  /**
   * Set once at BEFORE_RESERVE and never cleared, so later stages can only continue with that same
   * child object.
   */
  private PrimateNaturalFactSource delegate;
  private PrimateEntity child;
  /**
   * Starts at -1, so the first accepted time only has to be non-negative. Each later accepted time
   * must be greater than or equal to the previous one.
   */
  private long lastNow = -1L;

  /** Without rights; every inspection fails. */
  public PrimateBirthFactSource(MinecraftServer owner, PrimateEngine engine,
      HabitatRuntime runtime, HabitatRegistry.CatalogSource catalog,
      PrimateCensusSeedAdapter.Outcome baseline,
      PrimateLoadedCensusCapture.Bounds bounds, LongSupplier clock,
      PrimateEntity first, PrimateEntity second) {
    this(owner, engine, runtime, catalog, baseline, bounds, clock, first, second,
        null);
  }

  /** Uses a region span of zero chunks. */
  public PrimateBirthFactSource(MinecraftServer owner, PrimateEngine engine,
      HabitatRuntime runtime, HabitatRegistry.CatalogSource catalog,
      PrimateCensusSeedAdapter.Outcome baseline,
      PrimateLoadedCensusCapture.Bounds bounds, LongSupplier clock,
      PrimateEntity first, PrimateEntity second, PrimateBirthRights rights) {
    this(owner, engine, runtime, catalog, baseline, bounds, clock, first, second,
        rights, 0);
  }

  /** @param regionSpanChunks region span in chunks, from {@code 0} to {@code 1024}. */
  public PrimateBirthFactSource(MinecraftServer owner, PrimateEngine engine,
      HabitatRuntime runtime, HabitatRegistry.CatalogSource catalog,
      PrimateCensusSeedAdapter.Outcome baseline,
      PrimateLoadedCensusCapture.Bounds bounds, LongSupplier clock,
      PrimateEntity first, PrimateEntity second,
      PrimateBirthRights rights, int regionSpanChunks) {
    // Both ends are allowed: 0 and 1024 pass, while -1 or 1025 throw before any field is set.
    if (regionSpanChunks < 0 || regionSpanChunks > MAX_REGION_SPAN_CHUNKS) {
      throw new IllegalArgumentException("Explicit bounded spatial layout required");
    }
    this.regionSpanChunks = regionSpanChunks;
    this.owner = Objects.requireNonNull(owner);
    this.engine = Objects.requireNonNull(engine);
    this.runtime = Objects.requireNonNull(runtime);
    this.catalog = Objects.requireNonNull(catalog);
    this.baseline = Objects.requireNonNull(baseline);
    this.bounds = Objects.requireNonNull(bounds);
    this.clock = Objects.requireNonNull(clock);
    this.first = Objects.requireNonNull(first);
    this.second = Objects.requireNonNull(second);
    this.rights = rights;
    // Construction must run on the owner's own thread, and the owner must be the server that the
    // lifecycle hooks currently report.
    if (!owner.isSameThread()
        || ServerLifecycleHooks.getCurrentServer() != owner) {
      throw new IllegalStateException(
          "Exact live owner physical thread required");
    }
    // The epoch's config and catalog are compared with the stamp's revisions by reference, not by
    // equals.
    if (baseline.status() != PrimateCensusSeedAdapter.Status.READY
        || baseline.stamp() == null
        || baseline.epoch() == null
        || baseline.primates().isEmpty()
        || baseline.epoch().config() != baseline.stamp().habitatRevision()
        || baseline.epoch().catalog() != baseline.stamp().catalogRevision()) {
      throw new IllegalArgumentException(
          "Baseline not READY or epoch/stamp mismatch");
    }
    // The parents must be two different objects with different UUIDs, of the same species and
    // type, and each must have exactly the type the engine holds for its species.
    if (first == second
        || first.getUUID().equals(second.getUUID())
        || first.species() != second.species()
        || first.getType() != second.getType()
        || !ownedType(first) || !ownedType(second)) {
      throw new IllegalArgumentException("Parents");
    }
    PrimateLoadedCensusCapture.Located firstFound = null;
    PrimateLoadedCensusCapture.Located secondFound = null;
    // Scans the baseline once. If a UUID appeared twice, the later entry would be the one kept.
    for (PrimateLoadedCensusCapture.Located located : baseline.primates()) {
      if (located.uuid().equals(first.getUUID())) {
        firstFound = located;
      } else if (located.uuid().equals(second.getUUID())) {
        secondFound = located;
      }
    }
    if (firstFound == null || secondFound == null
        || !firstFound.identity().matches(first)
        || !secondFound.identity().matches(second)
        || !firstFound.species().equals(speciesId(first))
        || !secondFound.species().equals(speciesId(second))) {
      throw new IllegalArgumentException("Parents not in baseline");
    }
    firstBase = firstFound;
    secondBase = secondFound;
    // The parents must still stand on their baseline blocks, and the current tick must equal the
    // baseline's `serverTick`. So construction only succeeds in the same tick the census was
    // taken.
    if (!(first.level() instanceof ServerLevel sl)
        || !live(sl) || !parentsExact(sl)
        || owner.getTickCount() != baseline.serverTick()
        || !runtime.matches(owner, catalog)
        || !runtime.currentPublishedStamp(baseline.stamp())) {
      throw new IllegalArgumentException("Stale owner/parents/baseline");
    }
  }

  private boolean ownedType(PrimateEntity entity) {
    // The entity type must be the exact object returned by the engine's supplier for that species.
    return switch (entity.species()) {
      case CAPUCHIN -> entity.getType() == engine.capuchin.get();
      case GORILLA -> entity.getType() == engine.gorilla.get();
    };
  }

  /**
   * Any species other than CAPUCHIN maps to the GORILLA id.
   */
  private static HabitatRegistry.Id speciesId(PrimateEntity entity) {
    return entity.species() == PrimateEngine.Species.CAPUCHIN
        ? PrimatePopulationCensus.CAPUCHIN : PrimatePopulationCensus.GORILLA;
  }

  /**
   * Also requires that the owner still holds this exact level for the dimension, so a level the
   * server no longer holds for that dimension fails.
   */
  private boolean live(ServerLevel level) {
    return Thread.currentThread() == thread
        && owner == ServerLifecycleHooks.getCurrentServer()
        && level.getServer() == owner && owner.isSameThread()
        && owner.isRunning() && owner.isReady() && !owner.isStopped()
        && !owner.isShutdown() && owner.getLevel(level.dimension()) == level;
  }

  private boolean parentExact(ServerLevel level, PrimateEntity entity,
      PrimateLoadedCensusCapture.Located base) {
    // A parent counts as exact only if it has not moved from its baseline block, is alive and in
    // the level, and neither rides nor carries anything.
    return entity.level() == level && base.identity().matches(entity)
        && entity.getUUID().equals(base.uuid())
        && base.position().dimension().equals(level.dimension())
        && ownedType(entity) && !entity.isRemoved() && entity.isAlive()
        && entity.isAddedToLevel() && !entity.isPassenger()
        && entity.getPassengers().isEmpty()
        && entity.blockPosition().equals(base.position().block());
  }

  private boolean parentsExact(ServerLevel level) {
    return parentExact(level, first, firstBase)
        && parentExact(level, second, secondBase);
  }

  /**
   * The child must not yet be added to the level, must share the first parent's species and type,
   * and must not reuse a parent's or any baseline UUID.
   */
  private boolean freshChild(ServerLevel level, PrimateEntity entity) {
    if (entity == null || entity == first || entity == second
        || entity.level() != level || !ownedType(entity)
        || entity.species() != first.species()
        || entity.getType() != first.getType()
        || !entity.isAlive() || entity.isRemoved()
        || entity.isAddedToLevel() || entity.isPassenger()
        || !entity.getPassengers().isEmpty()
        || entity.getUUID().equals(first.getUUID())
        || entity.getUUID().equals(second.getUUID())) {
      return false;
    }
    for (PrimateLoadedCensusCapture.Located location : baseline.primates()) {
      if (location.uuid().equals(entity.getUUID())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public synchronized ControlledPrimateBirth.Facts inspect(
      ControlledPrimateBirth.Stage stage, ServerLevel level,
      PrimateEntity firstParent, PrimateEntity secondParent,
      PrimateEntity child) {
    // When the guard refuses entry, the call returns null without running `check`. A runtime
    // failure aborts the attempt and yields null, while an Error aborts it and propagates.
    if (!attempt.enter(stage, child)) return null;
    try {
      return attempt.finish(check(stage, level, firstParent, secondParent, child));
    } catch (RuntimeException exception) {
      attempt.abort();
      return null;
    } catch (Error error) {
      attempt.abort();
      throw error;
    }
  }

  private final BirthFactAttempt attempt = new BirthFactAttempt();

  private ControlledPrimateBirth.Facts fail() { return null; }

  private ControlledPrimateBirth.Facts check(ControlledPrimateBirth.Stage stage,
      ServerLevel level, PrimateEntity firstParent, PrimateEntity secondParent,
      PrimateEntity child) {
    // With no rights object every stage returns null. The caller's parents must be the same
    // objects given at construction.
    if (rights == null || attempt.held() || level == null
        || firstParent != first || secondParent != second
        || child == null || !live(level) || !parentsExact(level)
        || !child.isAlive()) {
      return fail();
    }
    ControlledPrimateNaturalAdd.Stage natural;
    switch (stage) {
      case BEFORE_RESERVE -> {
        if (this.child != null || delegate != null
            || !freshChild(level, child)) {
          return fail();
        }
        // The child's location is taken from its block position at this stage and passed to the
        // delegate inside the Located record.
        var childLocation = new MinecraftHabitatQuery.Position(
            level.dimension(), child.blockPosition());
        var identity = new PrimateLoadedCensusCapture.Located(
            child.getUUID(), speciesId(child), childLocation,
            new PrimateLoadedCensusCapture.Identity(child));
        // The child and delegate are bound before rights are checked. If this stage then fails, a
        // second BEFORE_RESERVE is still refused because `this.child` is already set.
        this.child = child;
        delegate = new PrimateNaturalFactSource(
            owner, engine, runtime, catalog, baseline, identity, bounds, clock,
            regionSpanChunks);
        natural = ControlledPrimateNaturalAdd.Stage.BEFORE_RESERVE;
      }
      case FINAL_ADMISSION -> {
        if (this.child != child || delegate == null) return fail();
        natural = ControlledPrimateNaturalAdd.Stage.FINAL_ADMISSION;
      }
      case AFTER_ADD -> {
        if (this.child != child || delegate == null) return fail();
        natural = ControlledPrimateNaturalAdd.Stage.AFTER_ADD;
      }
      default -> { return fail(); }
    }
    // Evidence is taken before delegating; it must come from this owner and carry the same stamp
    // as the baseline.
    var before = rights.recheck(level, this.first, this.second);
    if (before == null
        || before.snapshot().owner() != owner
        || !before.stamp().equals(baseline.stamp())
        || attempt.held()) return fail();
    // Forwards the mapped stage for the bound child, which at BEFORE_RESERVE is the argument
    // itself.
    var facts = delegate.inspect(natural, level, this.child);
    // Everything is rechecked after the delegate runs. Rights must still hold against the evidence
    // taken before, and the authority must be ALLOW. The dimension id must equal the level's
    // dimension identifier parsed as a habitat id. Time may not go back: with `lastNow` at 100, a
    // value of 99 fails and 100 passes.
    if (facts == null || attempt.held() || !live(level)
        || !parentsExact(level) || !this.child.isAlive()
        || !rights.current(before, level, this.first, this.second)
        || facts.authority() != PrimateEngine.GateDecision.ALLOW
        || !facts.stamp().equals(baseline.stamp())
        || !facts.dimension().equals(HabitatRegistry.Id.parse(
            level.dimension().identifier().toString()))
        || !facts.species().equals(speciesId(this.child))
        || facts.now() < 0 || facts.now() < lastNow) {
      return fail();
    }
    // Advanced only after every check has passed, so failed stages never move the clock floor.
    lastNow = facts.now();
    // The epoch comes from the baseline; all other values are copied from the delegate's facts.
    return new ControlledPrimateBirth.Facts(facts.authority(),
        baseline.epoch(), facts.region(), facts.mapping(), facts.rule(),
        facts.species(), facts.now());
  }
}
