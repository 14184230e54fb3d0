/*
 * Steers a wandering trader or a pillager toward a target block on the server thread, but only
 * after an external Authority captures the policy facts and EncounterRoutePolicy admits the move.
 * route takes a physical snapshot of the mob and asks the authority for a capture. It rechecks
 * that snapshot around every external call, then either sets the trader's wander target or plans
 * and applies a bounded pillager path through routePatrol. The busy, held and closed flags are
 * shared across calls: a reentrant call, a thrown exception or an uncertain write latches held,
 * and close sets closed; either one makes every later route return HELD.
 */
package com.raldelor.ecology;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Adapts wandering traders and pillager patrols to the route policy. This is server-thread only. */
public final class MinecraftEncounterRouteAdapter {

  /**
   * Hard cap on path nodes: routePatrol holds when the authority's limit falls outside 1..16, and
   * nodes rejects any longer path.
   */
  private static final int MAX_PATH_NODES = 16;

  private final MinecraftServer owner;
  /**
   * Recorded at construction; onThread requires both this exact thread and the server's own
   * same-thread check.
   */
  private final Thread physicalThread;
  private final EncounterRoutePolicy.Profile profile;
  private final Authority authority;
  /**
   * True only while a route call is running; a nested call that sees it latches held instead of
   * interleaving.
   */
  private boolean busy;
  /**
   * Never cleared once set, so the adapter keeps answering HELD for the rest of its life.
   */
  private boolean held;
  private boolean closed;

  /**
   * Throws unless profile.lifetime() is this very server object, the caller is on that server's
   * thread, and that server is the current, unstopped server.
   */
  public MinecraftEncounterRouteAdapter(
      final MinecraftServer server,
      final EncounterRoutePolicy.Profile profile,
      final Authority authority) {
    this.owner = Objects.requireNonNull(server);
    this.profile = Objects.requireNonNull(profile);
    this.authority = Objects.requireNonNull(authority);
    this.physicalThread = Thread.currentThread();
    if (profile.lifetime() != server || !this.onThread()
        || ServerLifecycleHooks.getCurrentServer() != server
        || server.isStopped() || server.isShutdown()) {
      throw new IllegalStateException("Exact current server lifetime required");
    }
  }

  private boolean onThread() {
    return Thread.currentThread() == this.physicalThread && this.owner.isSameThread();
  }

  /**
   * Rechecked before and after every authority callback and world write, because those calls can
   * run arbitrary code that stops the server or re-enters.
   */
  private boolean live() {
    return !this.held
        && !this.closed
        && this.onThread()
        && ServerLifecycleHooks.getCurrentServer() == this.owner
        && this.owner.isRunning()
        && this.owner.isReady()
        && !this.owner.isStopped()
        && !this.owner.isShutdown();
  }

  /**
   * Returns null unless the mob is alive and registered under its UUID in a level owned by this
   * server, and the target is in bounds. getChunkNow never loads chunks, and the shift by 4 turns
   * block coordinates into chunk coordinates (x = -17 gives chunk -2). Both chunks must be at
   * least entity ticking. The tick count is stored so snapshots from different ticks never compare
   * equal.
   */
  private Physical physical(final Mob mob, final BlockPos target) {
    if (!this.live() || mob == null || target == null || !mob.isAlive()
        || mob.isRemoved() || !(mob.level() instanceof ServerLevel level)
        || level.getServer() != this.owner
        || this.owner.getLevel(level.dimension()) != level
        || !level.isInWorldBounds(target)
        || level.getEntity(mob.getUUID()) != mob) {
      return null;
    }
    final var position = mob.blockPosition();
    final var source = level.getChunkSource()
        .getChunkNow(position.getX() >> 4, position.getZ() >> 4);
    final var selected = level.getChunkSource()
        .getChunkNow(target.getX() >> 4, target.getZ() >> 4);
    return source == null || selected == null
        || !source.getFullStatus().isOrAfter(FullChunkStatus.ENTITY_TICKING)
        || !selected.getFullStatus().isOrAfter(FullChunkStatus.ENTITY_TICKING)
        || !level.isPositionEntityTicking(position)
        || !level.isPositionEntityTicking(target) ? null
            : new Physical(
                level,
                source,
                selected,
                mob.getUUID(),
                mob.getX(),
                mob.getY(),
                mob.getZ(),
                this.owner.getTickCount());
  }

  /**
   * Level and chunks are compared by identity, so a reloaded chunk counts as a change. Coordinates
   * are compared by bit pattern, so any movement at all, even 0.0 versus -0.0, breaks equality.
   */
  private static boolean same(final Physical left, final Physical right) {
    return left != null && right != null
        && left.level() == right.level()
        && left.sourceChunk() == right.sourceChunk()
        && left.targetChunk() == right.targetChunk()
        && left.entity().equals(right.entity())
        && left.tick() == right.tick()
        && Double.doubleToLongBits(left.x()) == Double.doubleToLongBits(right.x())
        && Double.doubleToLongBits(left.y()) == Double.doubleToLongBits(right.y())
        && Double.doubleToLongBits(left.z()) == Double.doubleToLongBits(right.z());
  }

  /**
   * The point's dimension string must equal the level's dimension identifier text, and its integer
   * coordinates must match the block exactly.
   */
  private static boolean exact(
      final EncounterRoutePolicy.Point point,
      final ServerLevel level,
      final BlockPos position) {
    return point != null
        && point.dimension().equals(level.dimension().identifier().toString())
        && point.x() == position.getX()
        && point.y() == position.getY()
        && point.z() == position.getZ();
  }

  /**
   * Both the exact runtime class and the registered type name must match, so subclasses or
   * re-registered types yield null and the mob is later held as a mismatch.
   */
  private static EncounterRoutePolicy.Kind kind(final Mob mob) {
    final var type = mob.typeHolder().getRegisteredNameIfPresent().orElse(null);
    if (mob.getClass() == WanderingTrader.class
        && "minecraft:wandering_trader".equals(type)) {
      return EncounterRoutePolicy.Kind.TRAVELLER;
    }
    if (mob.getClass() == Pillager.class && "minecraft:pillager".equals(type)) {
      return EncounterRoutePolicy.Kind.PATROL;
    }
    return null;
  }

  /**
   * Refuses foreign threads, reentry and dead lifetimes before doing anything. It then captures,
   * rechecks, decides, and cross-checks the facts against the live mob. Only after all of that
   * does it write: a trader's wander target directly, a pillager through routePatrol. HELD means
   * nothing was written.
   */
  public Result route(final Mob mob, final BlockPos pos) {
    if (!this.onThread()) {
      return hold(EncounterRoutePolicy.Reason.LIFETIME_UNAVAILABLE);
    }
    if (this.busy) {
      this.held = true;
      return hold(EncounterRoutePolicy.Reason.LIFETIME_UNAVAILABLE);
    }
    if (!this.live()) {
      return hold(EncounterRoutePolicy.Reason.LIFETIME_UNAVAILABLE);
    }
    this.busy = true;
    try {
      // Copying to an immutable position keeps a caller's mutable position from shifting between
      // checks and the write.
      final var target = pos == null ? null : pos.immutable();
      final var before = this.physical(mob, target);
      if (before == null) {
        return hold(EncounterRoutePolicy.Reason.TARGET_UNLOADED);
      }
      final Capture capture;
      final boolean current;
      try {
        // The capture is trusted only if the snapshot taken after it equals the one taken before,
        // proving the callback left the mob and chunks untouched.
        capture = this.authority.capture(mob, this.profile, target);
        if (!this.live() || capture == null || capture.profile() != this.profile
            || !same(before, this.physical(mob, target))) {
          return hold(EncounterRoutePolicy.Reason.STALE_FACTS);
        }
        current = this.authority.current(capture);
      } catch (final RuntimeException exception) {
        this.held = true;
        return hold(EncounterRoutePolicy.Reason.STALE_FACTS);
      }
      if (!current || !this.live() || !same(before, this.physical(mob, target))) {
        return hold(EncounterRoutePolicy.Reason.STALE_FACTS);
      }
      final var decision = EncounterRoutePolicy.decide(
          this.profile, capture.owned(), capture.facts());
      if (decision.action() == EncounterRoutePolicy.Action.UNCHANGED) {
        return new Result(Status.UNCHANGED, decision.reason());
      }
      if (decision.action() == EncounterRoutePolicy.Action.HOLD) {
        return hold(decision.reason());
      }
      if (decision.action() == EncounterRoutePolicy.Action.DENY) {
        return new Result(Status.DENIED, decision.reason());
      }
      // Even an admitted decision is held unless the facts name this mob's kind and UUID, its
      // current block and the exact target.
      final var facts = capture.facts();
      final var kind = kind(mob);
      if (kind == null || kind != facts.kind()
          || !before.entity().equals(facts.entity())
          || !exact(facts.source(), before.level(), mob.blockPosition())
          || !exact(facts.target(), before.level(), target)) {
        return hold(EncounterRoutePolicy.Reason.ENTITY_MISMATCH);
      }
      // A pillager already in a raid or chasing a target is not rerouted.
      if (mob instanceof final Pillager patrol
          && (patrol.getCurrentRaid() != null || patrol.getTarget() != null)) {
        return hold(EncounterRoutePolicy.Reason.INVALID_INPUT);
      }
      // Arrival writes nothing, yet it is reported only if the capture is still current and the
      // snapshot is unchanged.
      if (this.authority.arrived(capture)) {
        return this.authority.current(capture) && this.live()
            && same(before, this.physical(mob, target))
                ? new Result(Status.ARRIVED, EncounterRoutePolicy.Reason.ADMITTED)
                : hold(EncounterRoutePolicy.Reason.STALE_FACTS);
      }
      try {
        if (mob instanceof final WanderingTrader trader) {
          // After this write, a changed snapshot means the move may already be in effect, so the
          // result is UNCERTAIN and held is latched rather than a plain HELD.
          trader.setWanderTarget(target);
          if (!this.live() || !same(before, this.physical(mob, target))) {
            this.held = true;
            return new Result(Status.UNCERTAIN, EncounterRoutePolicy.Reason.STALE_FACTS);
          }
          return new Result(Status.APPLIED, EncounterRoutePolicy.Reason.ADMITTED);
        }
        if (mob instanceof final Pillager patrol) {
          return this.routePatrol(patrol, target, capture, before);
        }
        return hold(EncounterRoutePolicy.Reason.ENTITY_MISMATCH);
      } catch (final RuntimeException exception) {
        this.held = true;
        return new Result(Status.UNCERTAIN, EncounterRoutePolicy.Reason.STALE_FACTS);
      } catch (final Error error) {
        this.held = true;
        throw error;
      }
    } catch (final RuntimeException exception) {
      this.held = true;
      return hold(EncounterRoutePolicy.Reason.STALE_FACTS);
    } catch (final Error error) {
      this.held = true;
      throw error;
    } finally {
      // busy is cleared on every exit, including errors, while held keeps any latch set above.
      this.busy = false;
    }
  }

  /**
   * Projects a path into its block nodes and the feet positions from the next node onward. It
   * returns null if the path is unreachable, finished, aimed at a different block, outside
   * 1..maximum nodes, has its next index out of range, or yields a non-finite position. For
   * example, count 5 with next 2 gives 5 blocks and 3 feet. The lists are copied so record
   * equality compares contents.
   */
  private static PathNodes nodes(
      final Path path,
      final Mob mob,
      final BlockPos target,
      final int maximum) {
    if (path == null || !path.canReach() || path.isDone() || !target.equals(path.getTarget())) {
      return null;
    }
    final var count = path.getNodeCount();
    final var next = path.getNextNodeIndex();
    if (count < 1 || count > maximum || next < 0 || next >= count) {
      return null;
    }
    final List<BlockPos> blocks = new ArrayList<>(count);
    final List<Vec3> future = new ArrayList<>(count);
    for (var index = 0; index < count; index++) {
      blocks.add(path.getNodePos(index).immutable());
      final var location = path.getEntityPosAtNode(mob, index);
      if (location == null || !Double.isFinite(location.x)
          || !Double.isFinite(location.y) || !Double.isFinite(location.z)) {
        return null;
      }
      if (index >= next) {
        future.add(location);
      }
    }
    return new PathNodes(List.copyOf(blocks), List.copyOf(future), next);
  }

  /**
   * Latches held and stops the live navigation, so a path that may be half installed does not keep
   * driving the patrol.
   */
  private Result uncertain(
      final PathNavigation navigation,
      final EncounterRoutePolicy.Reason reason) {
    this.held = true;
    navigation.stop();
    return new Result(Status.UNCERTAIN, reason);
  }

  private static Result hold(final EncounterRoutePolicy.Reason reason) {
    return new Result(Status.HELD, reason);
  }

  /**
   * These four capabilities are copied onto the scratch planner and compared later, which detects
   * any change to the live evaluator during planning.
   */
  private static PlanningFlags flags(final PathNavigation navigation) {
    final var evaluator = navigation.getNodeEvaluator();
    return new PlanningFlags(
        evaluator.canPassDoors(),
        evaluator.canOpenDoors(),
        evaluator.canFloat(),
        evaluator.canWalkOverFences());
  }

  /**
   * Gathers every chunk within maximum + 8 blocks of the source. For source x = 100 and maximum
   * 16, the margin is 24, so chunk x runs from 76 >> 4 = 4 to 124 >> 4 = 7: four columns per axis,
   * sixteen chunks in all. A missing or not-yet-FULL chunk returns null.
   */
  private static List<CachedChunk> planningCache(
      final ServerLevel level,
      final BlockPos source,
      final int maximum) {
    final var margin = maximum + 8;
    final List<CachedChunk> chunks = new ArrayList<>();
    for (var x = source.getX() - margin >> 4; x <= source.getX() + margin >> 4; x++) {
      for (var z = source.getZ() - margin >> 4; z <= source.getZ() + margin >> 4; z++) {
        final var chunk = level.getChunkSource().getChunkNow(x, z);
        if (chunk == null || !chunk.getFullStatus().isOrAfter(FullChunkStatus.FULL)) {
          return null;
        }
        chunks.add(new CachedChunk(x, z, chunk));
      }
    }
    return List.copyOf(chunks);
  }

  /**
   * Identity comparison means any chunk unloaded and reloaded since planningCache ran makes the
   * cache stale.
   */
  private static boolean cacheCurrent(
      final ServerLevel level,
      final List<CachedChunk> chunks) {
    for (final var chunk : chunks) {
      final var current = level.getChunkSource().getChunkNow(chunk.x(), chunk.z());
      if (current != chunk.value()
          || !current.getFullStatus().isOrAfter(FullChunkStatus.FULL)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The patrol is planned on a scratch navigation with the live movement flags. The planned feet
   * go to the authority, and the path is installed with moveTo. The installed path is then
   * re-projected and recaptured. Staleness found before any live write gives HELD; staleness after
   * stopping or installing gives UNCERTAIN.
   */
  private Result routePatrol(
      final Pillager patrol,
      final BlockPos target,
      final Capture capture,
      final Physical physical) {
    if (patrol.getCurrentRaid() != null || patrol.getTarget() != null) {
      return hold(EncounterRoutePolicy.Reason.INVALID_INPUT);
    }
    // The authority's limit serves both as the planning range and as the node cap, and it must lie
    // in 1..MAX_PATH_NODES.
    final var range = this.authority.pathNodeLimit(capture);
    if (range < 1 || range > MAX_PATH_NODES) {
      return hold(EncounterRoutePolicy.Reason.INVALID_INPUT);
    }
    final var navigation = patrol.getNavigation();
    // Only plain ground navigation is accepted, since the scratch planner is built as exactly that
    // class.
    if (navigation.getClass() != GroundPathNavigation.class) {
      return hold(EncounterRoutePolicy.Reason.INVALID_INPUT);
    }
    if (!this.authority.current(capture) || !this.live()
        || !same(physical, this.physical(patrol, target))) {
      return hold(EncounterRoutePolicy.Reason.STALE_FACTS);
    }
    // The live path and flags are recorded by identity and value, so any change made during
    // planning or authority callbacks can be noticed.
    final var unchangedPath = navigation.getPath();
    final var unchangedMoveFlags = flags(navigation);
    final var cache = planningCache(
        physical.level(), patrol.blockPosition(), range);
    if (cache == null) {
      return hold(EncounterRoutePolicy.Reason.TARGET_UNLOADED);
    }
    try {
      // Plan on a scratch navigation so the live one is untouched until every check passes.
      final var scratch = new GroundPathNavigation(patrol, physical.level());
      final var evaluator = scratch.getNodeEvaluator();
      evaluator.setCanPassDoors(unchangedMoveFlags.doors());
      evaluator.setCanOpenDoors(unchangedMoveFlags.open());
      evaluator.setCanFloat(unchangedMoveFlags.floating());
      evaluator.setCanWalkOverFences(unchangedMoveFlags.fences());
      // The range goes to the scratch planner as its third argument, so the search is bounded by
      // the same limit nodes enforces afterwards.
      final var planned = scratch.createPath(target, 0, range);
      if (!this.authority.current(capture) || !this.live()
          || !same(physical, this.physical(patrol, target))
          || patrol.getNavigation() != navigation
          || navigation.getPath() != unchangedPath
          || !unchangedMoveFlags.equals(flags(navigation))
          || !cacheCurrent(physical.level(), cache)) {
        return this.uncertain(navigation, EncounterRoutePolicy.Reason.STALE_FACTS);
      }
      // A path that fails projection was never installed, so this case stays a plain HELD.
      final var projected = nodes(planned, patrol, target, range);
      if (projected == null) {
        return hold(EncounterRoutePolicy.Reason.INVALID_INPUT);
      }
      final var routeCapture = this.authority.capturePath(
          capture, patrol, target, projected.feet());
      // A refused path is a safe HELD only when the live navigation, flags, chunks and snapshot
      // are provably untouched; otherwise the patrol is stopped as uncertain.
      if (routeCapture == null) {
        final var unchanged = this.live()
            && same(physical, this.physical(patrol, target))
            && patrol.getNavigation() == navigation
            && navigation.getPath() == unchangedPath
            && unchangedMoveFlags.equals(flags(navigation))
            && cacheCurrent(physical.level(), cache);
        return unchanged
            ? hold(EncounterRoutePolicy.Reason.STALE_FACTS)
            : this.uncertain(navigation, EncounterRoutePolicy.Reason.STALE_FACTS);
      }
      // The recapture must carry the same profile and the identical owned and facts objects, so
      // the authority cannot swap the inputs the decision was made on.
      if (routeCapture.profile() != this.profile
          || routeCapture.owned() != capture.owned()
          || routeCapture.facts() != capture.facts()) {
        return this.uncertain(navigation, EncounterRoutePolicy.Reason.STALE_FACTS);
      }
      // Re-projecting the planned path and requiring equality detects a callback that mutated the
      // path object in place.
      if (!this.live() || patrol.getNavigation() != navigation
          || navigation.getPath() != unchangedPath
          || !unchangedMoveFlags.equals(flags(navigation))
          || !cacheCurrent(physical.level(), cache)
          || !projected.equals(nodes(planned, patrol, target, range))
          || !same(physical, this.physical(patrol, target))) {
        return this.uncertain(navigation, EncounterRoutePolicy.Reason.STALE_FACTS);
      }
      if (!this.authority.current(routeCapture) || !this.live()
          || !same(physical, this.physical(patrol, target))
          || patrol.getCurrentRaid() != null || patrol.getTarget() != null
          || patrol.getNavigation() != navigation
          || navigation.getPath() != unchangedPath
          || !projected.equals(nodes(planned, patrol, target, range))) {
        return this.uncertain(navigation, EncounterRoutePolicy.Reason.STALE_FACTS);
      }
      // The raid flag and patrol target are saved so they can be restored if moveTo installs
      // nothing.
      final var couldJoinRaid = patrol.canJoinRaid();
      final var previousPatrolTarget = patrol.getPatrolTarget();
      patrol.setCanJoinRaid(false);
      patrol.setPatrolTarget(target);
      // On failure, the saved values are restored only when the navigation is otherwise unchanged
      // and holds no active path. Any other outcome stops it as uncertain.
      if (!navigation.moveTo(planned, 0.7)) {
        final var pathAfterMove = navigation.getPath();
        final var unchangedAfterMove = this.authority.current(routeCapture)
            && this.live()
            && same(physical, this.physical(patrol, target))
            && patrol.getNavigation() == navigation
            && unchangedMoveFlags.equals(flags(navigation))
            && cacheCurrent(physical.level(), cache)
            && (pathAfterMove == null || pathAfterMove.isDone());
        if (unchangedAfterMove) {
          patrol.setCanJoinRaid(couldJoinRaid);
          patrol.setPatrolTarget(previousPatrolTarget);
        }
        return unchangedAfterMove
            ? hold(EncounterRoutePolicy.Reason.INVALID_INPUT)
            : this.uncertain(navigation, EncounterRoutePolicy.Reason.STALE_FACTS);
      }
      // The installed path is read back rather than assumed to be the planned one, then projected
      // and recaptured so the authority approves what is actually running.
      final var active = navigation.getPath();
      final var moved = nodes(active, patrol, target, range);
      if (moved == null) {
        return this.uncertain(navigation, EncounterRoutePolicy.Reason.INVALID_INPUT);
      }
      final var applied = this.authority.capturePath(
          routeCapture, patrol, target, moved.feet());
      if (applied == null || applied.profile() != this.profile
          || applied.owned() != capture.owned()
          || applied.facts() != capture.facts()) {
        return this.uncertain(navigation, EncounterRoutePolicy.Reason.STALE_FACTS);
      }
      if (patrol.getNavigation() != navigation
          || navigation.getPath() != active
          || !moved.equals(nodes(active, patrol, target, range))
          || !this.live() || !same(physical, this.physical(patrol, target))) {
        return this.uncertain(navigation, EncounterRoutePolicy.Reason.STALE_FACTS);
      }
      // A final full recheck after the last callback; APPLIED is returned only if nothing moved,
      // loaded, changed navigation or joined a raid.
      return this.authority.current(applied)
          && this.live()
          && same(physical, this.physical(patrol, target))
          && patrol.getCurrentRaid() == null
          && patrol.getTarget() == null
          && patrol.getNavigation() == navigation
          && navigation.getPath() == active
          && unchangedMoveFlags.equals(flags(navigation))
          && cacheCurrent(physical.level(), cache)
          && moved.equals(nodes(active, patrol, target, range))
              ? new Result(Status.APPLIED, EncounterRoutePolicy.Reason.ADMITTED)
              : this.uncertain(navigation, EncounterRoutePolicy.Reason.STALE_FACTS);
    } catch (final RuntimeException exception) {
      // Any runtime failure after planning begins stops the live navigation and latches held.
      return this.uncertain(navigation, EncounterRoutePolicy.Reason.STALE_FACTS);
    } catch (final Error error) {
      // The Error is rethrown after a best-effort stop, with any failure from the stop attached as
      // suppressed.
      this.held = true;
      try {
        navigation.stop();
      } catch (final Throwable suppressed) {
        error.addSuppressed(suppressed);
      }
      throw error;
    }
  }

  /**
   * Only the owning server, on its thread, may close the adapter, and nothing reopens it.
   */
  public void close(final MinecraftServer server) {
    if (server != this.owner || !this.onThread()) {
      throw new IllegalStateException("Foreign encounter close");
    }
    this.closed = true;
  }

  /**
   * HELD means no world write happened; UNCERTAIN always comes with held latched, because a write
   * or a stop may have taken effect.
   */
  public enum Status { UNCHANGED, HELD, DENIED, ARRIVED, APPLIED, UNCERTAIN }

  public record Result(Status status, EncounterRoutePolicy.Reason reason) {}

  /** Policy inputs captured by the authority, with an opaque token. */
  public record Capture(
      EncounterRoutePolicy.Profile profile,
      EncounterRoutePolicy.Owned owned,
      EncounterRoutePolicy.Facts facts,
      Object token) {
    /**
     * Only profile and token are required; owned and facts may be null and are compared by
     * identity later on.
     */
    public Capture {
      Objects.requireNonNull(profile);
      Objects.requireNonNull(token);
    }
  }

  /** Supplies and revalidates the captured route facts. */
  public interface Authority {
    /**
     * The returned capture must carry this adapter's profile, otherwise route treats it as stale.
     */
    Capture capture(Mob mob, EncounterRoutePolicy.Profile profile, BlockPos target);

    boolean current(Capture capture);

    /**
     * By default nothing ever counts as arrived, so every admitted route goes on to a write.
     */
    default boolean arrived(final Capture capture) {
      return false;
    }

    /**
     * The default 0 is outside 1..MAX_PATH_NODES, so an authority that does not override this
     * holds every pillager with INVALID_INPUT.
     */
    default int pathNodeLimit(final Capture capture) {
      return 0;
    }

    /** Recaptures the facts for the planned foot positions; null refuses the path. */
    default Capture capturePath(
        final Capture original,
        final Mob mob,
        final BlockPos target,
        final java.util.List<net.minecraft.world.phys.Vec3> nodes) {
      return null;
    }
  }

  /**
   * Compared by value between projections; next is included so a path that advanced a node no
   * longer matches.
   */
  private record PathNodes(
      java.util.List<BlockPos> blocks,
      java.util.List<Vec3> feet,
      int next) {}

  /**
   * Pairs chunk coordinates with the chunk object seen at planning time, for the identity checks
   * in cacheCurrent.
   */
  private record CachedChunk(int x, int z, LevelChunk value) {}

  private record PlanningFlags(
      boolean doors,
      boolean open,
      boolean floating,
      boolean fences) {}

  /**
   * The chunks are kept only for identity comparison in same, never for reading.
   */
  private record Physical(
      ServerLevel level,
      Object sourceChunk,
      Object targetChunk,
      UUID entity,
      double x,
      double y,
      double z,
      int tick) {}
}
