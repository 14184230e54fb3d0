/*
 * Runs mod-managed encounter groups of wandering traders or pillagers on one server: each tick it
 * maintains recorded runs, plans and spawns new groups where the habitat service and per-pool
 * budgets allow, and steers present members along waypoints. Every world decision goes through a
 * Frame, a same-tick snapshot of habitat stamp, inventory view and loaded chunks that current()
 * re-validates after each world read. Writes are bracketed by begin(), which opens a write
 * admission on the published view, and publish(), which closes it and refreshes the view, capacity
 * snapshot and actor order. Static guard methods let external hooks deny targeting, damage,
 * projectiles and movement of managed mobs through the one started instance held in active. Any
 * broken precondition sets held, which stops ticking and makes guards deny managed members while
 * the instance stays active. Calls must come in the order construction, bindJoinGuard, start, tick
 * on each post-tick, then close on stopping.
 */
package com.raldelor.ecology;

import com.mojang.logging.LogUtils;
import com.raldelor.mixin.ProjectileOwnerAccessor;
import com.raldelor.survival.SurvivalServerClock;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.IModInfo;

import org.slf4j.Logger;

/**
 * One instance serves one server, and all mutable state is touched from the server thread captured
 * at construction; guard calls made from any other thread fail live() and therefore deny.
 */
public final class EncounterServerController implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Caps the per-kind member observation keys and the number of members tracked in
     * arrivalObservations, so diagnostic logging state stays bounded however many members a long
     * session spawns.
     */
    private static final long MAX_OBSERVED_MEMBERS = 65536L;

    /**
     * Milestones logged at most once per member: the committed insert, the first applied route
     * target and the first observed arrival.
     */
    private enum MemberObservation {
        COMMITTED_INSERT,
        FIRST_TARGET_APPLIED,
        FIRST_PHYSICAL_ARRIVAL
    }

    /**
     * Tags the path that asked for a habitat inspection; PLAN comes from planning a run, ROUTE
     * from route captures, and MOVE, TARGET, DAMAGE and PROJECTILE from the static guards.
     */
    private enum ObservedAction {
        PLAN,
        ROUTE,
        MOVE,
        TARGET,
        DAMAGE,
        PROJECTILE
    }

    /**
     * Why an inspection was refused when the refusal is worth logging: a sanctuary block among the
     * queried cells, or a quiet habitat rule matched alongside the profile's own rule.
     */
    private enum ObservedDenial {
        QUIET,
        SANCTUARY
    }

    /**
     * Context passed into inspect for denial logging; member is null for PLAN, and observeDenial
     * ignores a null member on any other action.
     */
    private record InspectObservation(ObservedAction action, UUID member) {
    }

    private record MemberObservationKey(MemberObservation kind, UUID member) {
    }

    /**
     * Deduplication key, so each combination of reason, action and scope is logged once.
     */
    private record DenialObservationKey(ObservedDenial reason, ObservedAction action, EncounterMembership.Scope scope) {
    }

    /**
     * Last position recorded outside the arrival radius for one target, with the tick it was seen;
     * an arrival is only logged against such an earlier, different observation.
     */
    private record ArrivalObservation(BlockPos target, Vec3 outside, long tick) {
    }

    /**
     * The check in proof() is made against Entity.class itself, so it holds for all entities or
     * for none.
     */
    public interface MovementApplied {
        // Marker a mixin applies to Entity; proof() requires it.
    }

    /**
     * Supplied by the caller and asked again inside every proof() call, so a false answer stops
     * starting, ticking, write admission and frame validation alike.
     */
    public interface IntegrationProof {
        boolean current(MinecraftServer owner, EncounterServerController controller);
    }

    /**
     * 65536 members times three milestone kinds gives room for 196608 keys.
     */
    private static final long MAX_MEMBER_OBSERVATIONS = MAX_OBSERVED_MEMBERS
            * MemberObservation.values().length;
    /**
     * 160 times six actions times two reasons allows 1920 distinct denial keys before denial
     * logging stops.
     */
    private static final long MAX_DENIAL_OBSERVATIONS =
            160L * ObservedAction.values().length
                    * ObservedDenial.values().length;
    /**
     * Set only at the end of a successful start and cleared by close; the static guard entry
     * points read it once and do nothing when it is null.
     */
    private static volatile EncounterServerController active;
    private final MinecraftServer owner;
    /**
     * Captured during construction; the constructor's onThread check then pins it to the server's
     * own thread.
     */
    private final Thread thread = Thread.currentThread();
    private final EncounterConfig config;
    private final HabitatRuntime habitat;
    private final HabitatRegistry.CatalogSource catalog;
    private final EncounterWorldFiles files;
    private final EncounterInventory inventory;
    private final IntegrationProof integration;
    /**
     * Set once by bindJoinGuard; until then proof() is false, so start cannot succeed.
     */
    private EncounterGuardBindings joinGuard;
    private EncounterGuardBindings.Enrollment joinEnrollment;
    /**
     * Immutable copy of the verified historical descriptors; descriptor() accepts a non-current
     * scope only when its mapping equals the entry here.
     */
    private final Map<EncounterMembership.Scope, EncounterConfig.Historical> acceptedHistory;
    private final SurvivalServerClock clock;
    /**
     * Per-scope cache filled by descriptor() and emptied by each publish, so descriptors are
     * verified again against every new view.
     */
    private final Map<EncounterMembership.Scope, EncounterConfig.Historical> descriptors = new HashMap<>();
    /**
     * One route adapter per scope, created on the first route for that scope and closed in
     * close().
     */
    private final Map<EncounterMembership.Scope, MinecraftEncounterRouteAdapter> routes = new HashMap<>();
    /**
     * Mob handles for members, keyed by member UUID; actor() rebuilds an entry after the mob was
     * unloaded and loaded again.
     */
    private final Map<UUID, Actor> actors = new HashMap<>();
    /**
     * For runs that existed at start: ticks of cooldown already consumed before this session,
     * which age() adds to now.
     */
    private final Map<UUID, Long> bootAges = new HashMap<>();
    /**
     * Tick at which this controller registered each run; age() prefers it over bootAges.
     */
    private final Map<UUID, Long> attemptAt = new HashMap<>();
    /**
     * Last tick each run was maintained and each member was routed, and each member's next
     * waypoint index, which grows without bound and is wrapped with floorMod on use.
     */
    private final Map<UUID, Long> maintenanceAt = new HashMap<>();
    private final Map<UUID, Long> routeAt = new HashMap<>();
    private final Map<UUID, Integer> waypointAt = new HashMap<>();
    /**
     * Spawns for the run planned in the current tick; tick() drains it straight after planning and
     * requires it empty before the next planning phase.
     */
    private final Deque<Spawn> queued = new ArrayDeque<>();
    /**
     * Members and denial keys already logged, so each milestone or denial combination is logged
     * once.
     */
    private final Set<MemberObservationKey> memberObservations = new HashSet<>();
    private final Set<DenialObservationKey> denialObservations = new HashSet<>();
    /**
     * Per member, the last outside observation for its current route target; removed once an
     * arrival is logged.
     */
    private final Map<UUID, ArrivalObservation> arrivalObservations = new HashMap<>();
    /**
     * Run UUIDs visited round-robin by maintenance; seeded sorted at start and appended by plan,
     * and nothing in this class removes entries.
     */
    private final List<UUID> runOrder = new ArrayList<>();
    /**
     * Member UUIDs of the published view, sorted by string form and rebuilt on every publish,
     * visited round-robin by routing.
     */
    private List<UUID> actorOrder = List.of();
    /**
     * Published inventory view; replaced only by publish(), and read by the static projectile
     * guard as well as by tick code.
     */
    private volatile EncounterInventory.View view;
    /**
     * View a write admission was opened on; non-null only between begin() and the next publish(),
     * and during that window frames must carry exactly this view.
     */
    private EncounterInventory.View writeView;
    /**
     * Fresh identity token created at start; frames capture it and are rejected if it differs.
     */
    private Object enrollment;
    /**
     * Habitat stamp accepted at start; inspect holds the controller if the current stamp ever
     * differs from it.
     */
    private HabitatRuntime.Stamp enrolledStamp;
    /**
     * Round-robin cursors for runs, members, profiles, candidate rotation and players; floorMod
     * keeps each derived index in range even after the int wraps.
     */
    private int runCursor;
    private int actorCursor;
    private int profileCursor;
    private int pointCursor;
    private int playerCursor;
    /**
     * Sticky stop flag: nothing in this class clears it, so once set live() stays false and only
     * close() remains useful.
     */
    private boolean held;
    /**
     * Reentry markers for the tick body and for a guard inspection; a tick that finds either set
     * holds the controller, and a guard that finds either denies.
     */
    private boolean busy;
    private boolean closed;
    private boolean started;
    private boolean guardBusy;
    /**
     * Owner tick and positions consumed by guard inspections in that tick, bounding guard queries
     * to queryPositions per tick.
     */
    private int guardTick;
    private int guardUsed;
    /**
     * Clock tick read at the start of each tick body; ages and intervals are measured against it.
     */
    private long now;
    private String status = "not started";
    /**
     * First cause of a hold; later failures never overwrite it.
     */
    private Throwable firstFailure;
    /**
     * Capacity snapshot from the last publish; observeCapacity logs when its immediate stop reason
     * changes.
     */
    private EncounterCapacityPolicy.Snapshot capacity;
    private EncounterCapacityPolicy.Stop lastCapacityStop = EncounterCapacityPolicy.Stop.NONE;
    private boolean capacityReported;

    /**
     * Field initializers run before this body, so thread already holds the calling thread; the
     * checks then reject a disabled config or a caller that is not the server's own thread.
     */
    public EncounterServerController(MinecraftServer owner, EncounterConfig config, HabitatRuntime habitat,
                                     HabitatRegistry.CatalogSource catalog, EncounterWorldFiles files,
                                     IntegrationProof integration,
                                     Map<EncounterMembership.Scope, EncounterConfig.Historical> acceptedHistory) {
        this.owner = Objects.requireNonNull(owner);
        this.config = Objects.requireNonNull(config);
        this.habitat = Objects.requireNonNull(habitat);
        this.catalog = Objects.requireNonNull(catalog);
        this.files = Objects.requireNonNull(files);
        this.integration = Objects.requireNonNull(integration);
        // Map.copyOf rejects null keys or values and freezes the history, so later equality checks
        // in descriptor() and bindJoinGuard compare against this exact content.
        this.acceptedHistory = Map.copyOf(acceptedHistory);
        if (!config.enabled() || !onThread()) {
            throw new IllegalStateException("Exact enabled encounter owner required");
        }
        this.inventory = new EncounterInventory(config.worldBinding(), config.namespace(), owner, files);
        this.clock = new SurvivalServerClock(owner, Integer.MAX_VALUE);
    }

    /**
     * True only on the captured thread when the server also reports it as its own thread.
     */
    private boolean onThread() {
        return Thread.currentThread() == thread && owner.isSameThread();
    }

    /**
     * Adds that the lifecycle hooks report this owner as the current server and that it is running
     * and not stopping.
     */
    private boolean ownerLive() {
        return onThread() && ServerLifecycleHooks.getCurrentServer() == owner && owner.isRunning()
                && !owner.isStopped() && !owner.isShutdown();
    }

    /**
     * Full gate for acting: started, neither closed nor held, still the active instance, on the
     * owner thread, and the server ready.
     */
    private boolean live() {
        return started && !closed && !held && active == this && ownerLive() && owner.isReady();
    }

    /**
     * Evaluated again at each decision point: the join guard enrollment must still be current,
     * both mixin marker types must be applied to their target classes, and the integration proof
     * must agree.
     */
    private boolean proof() {
        return joinGuard != null && joinGuard.current(owner, this, joinEnrollment)
                && MovementApplied.class.isAssignableFrom(Entity.class)
                && ProjectileOwnerAccessor.class.isAssignableFrom(Projectile.class)
                && integration.current(owner, this);
    }

    /**
     * Must run after construction and before start. The startup object has to be reconciled and
     * built from the same owner, config, files and history; after binding, the returned enrollment
     * is checked at once, and any failing require holds the controller for good.
     */
    public void bindJoinGuard(EncounterServerStartup startup, EncounterGuardBindings joinGuard) throws IOException {
        require(onThread() && !started && !closed && !held && this.joinGuard == null && startup != null
                && startup.reconciled() && startup.owner() == owner && startup.config() == config
                && startup.files() == files && startup.verifiedHistory().equals(acceptedHistory)
                && joinGuard != null && joinGuard.matches(owner),
                "exact reconciled retirement join guard required");
        EncounterGuardBindings.Enrollment bound = joinGuard.bindController(startup, this);
        this.joinGuard = joinGuard;
        joinEnrollment = bound;
        require(joinGuard.current(owner, this, bound), "retirement join guard enrollment retired");
    }

    /**
     * Called by the join guard when a credited UUID join trips it. The caller must be the exact
     * bound guard and enrollment and must own the trip, or this throws; a genuine trip holds the
     * controller and records the cause without throwing.
     */
    void holdForCreditedJoin(EncounterGuardBindings bindings, EncounterGuardBindings.Enrollment bound,
                             EncounterGuardBindings.JoinAttempt attempt) {
        if (!onThread() || joinGuard != bindings || joinEnrollment != bound
                || !bindings.ownsTrip(owner, this, bound, attempt)) {
            throw new IllegalStateException("Foreign retirement join guard trip");
        }
        held = true;
        if (firstFailure == null) {
            firstFailure = new IOException("Credited UUID join attempt invalidated encounter admission");
        }
        status = "encounter credited UUID join attempt; admission held";
    }

    /**
     * Every failed precondition both holds the controller and throws, so callers never continue
     * past a failed check and tick() records the exception as the cause.
     */
    private void require(boolean condition, String reason) throws IOException {
        if (!condition) {
            held = true;
            status = reason;
            throw new IOException(reason);
        }
    }

    /**
     * Builds a mod id to version map, and a duplicate mod id holds at once. Otherwise the rights
     * scope string, the full mod map and the set of selected packs must equal the configured
     * expectations; one extra installed mod makes the maps unequal and holds the controller.
     */
    private boolean environment() {
        Map<String, String> actual = new HashMap<>();
        for (IModInfo info : ModList.get().getMods()) {
            if (actual.putIfAbsent(info.getModId(), info.getVersion().toString()) != null) {
                held = true;
                return false;
            }
        }
        boolean ok = "VANILLA_ONLY_NO_CLAIMS".equals(config.rightsScope())
                && actual.equals(config.expectedMods())
                && Set.copyOf(owner.getPackRepository().getSelectedIds()).equals(config.expectedPacks());
        if (!ok) {
            held = true;
            status = "exact no-claims environment changed";
        }
        return ok;
    }

    public void start(ServerStartedEvent event) throws IOException {
        require(event.getServer() == owner && !started && !closed && !held && ownerLive() && active == null
                && proof(), "encounter startup/enrollment unavailable");
        require(habitat.matches(owner, catalog) && environment(), "encounter habitat/environment unavailable");
        // toRealPath resolves links and throws if the world root is missing, so the compared
        // folder name is that of the actual directory.
        require(owner.getWorldPath(LevelResource.ROOT).toRealPath().getFileName().toString()
                .equals(config.worldBinding()), "encounter actual world binding differs");
        HabitatRuntime.Stamp stamp = habitat.currentStamp()
                .orElseThrow(() -> new IOException("encounter habitat held"));
        // Files settle before the first publish so the view reflects them; publish runs before
        // started is set, which suppresses its capacity report.
        files.settle();
        publish();
        // Boot age is intent cooldown minus remaining head cooldown, clamped at zero: intent 1200
        // and head 200 give 1000, so age() at now 50 returns 1050.
        for (Map.Entry<UUID, EncounterMembership.State> entry : view.heads().entrySet()) {
            EncounterMembership.State intent = view.manifest().intents().get(entry.getKey());
            bootAges.put(entry.getKey(), Math.max(0L, intent.cooldownRemainingTicks()
                    - entry.getValue().cooldownRemainingTicks()));
            runOrder.add(entry.getKey());
        }
        // Sorting by string form makes the maintenance order independent of map iteration order.
        runOrder.sort(Comparator.comparing(UUID::toString));
        // Checked again after publication so that the stamp, token and active flag are only set
        // when environment, proof, owner, habitat stamp and the freshly published view all still
        // agree.
        require(environment() && proof() && ownerLive() && habitat.currentPublishedStamp(stamp)
                && inventory.current(view, owner), "encounter startup evidence retired");
        enrolledStamp = stamp;
        enrollment = new Object();
        started = true;
        active = this;
        status = "running";
        // publish() skipped its report because started was false, so the first capacity state is
        // logged here.
        observeCapacity(capacity.immediateStop());
    }

    /**
     * Closes any write admission by clearing writeView, refreshes the inventory and takes its
     * diagnostic view. Each head's member count must fit its profile's group range; minGroup 2 and
     * maxGroup 4 reject a head with 5 members. Capacity is recomputed from the new view with the
     * previous snapshot passed in, and a changed stop reason is reported once running.
     */
    private void publish() throws IOException {
        require(!held && !closed && onThread(), "encounter publication owner held");
        writeView = null;
        require(inventory.refresh(null, owner), "encounter inventory publication failed");
        view = inventory.diagnostic();
        require(view != null && inventory.current(view, owner), "encounter inventory unavailable");
        // The cache is cleared before the loop, so descriptor() verifies every head scope again
        // against this view.
        descriptors.clear();
        for (EncounterMembership.State state : view.heads().values()) {
            EncounterConfig.Profile properties = descriptor(state.scope()).profile();
            require(state.members().size() >= properties.minGroup()
                    && state.members().size() <= properties.maxGroup(), "encounter group/profile mismatch");
        }
        // Derived from the new view every time, so routing only visits members the inventory
        // currently claims.
        actorOrder = view.byEntity().keySet().stream().sorted(Comparator.comparing(UUID::toString)).toList();
        EncounterCapacityPolicy.Snapshot candidate = capacity;
        capacity = EncounterCapacityPolicy.inspect(view, config.limits().storedRuns(), candidate);
        if (started && (candidate == null
                || candidate.immediateStop() != capacity.immediateStop())) {
            observeCapacity(capacity.immediateStop());
        }
    }

    /**
     * A scope's descriptor is accepted when the scope belongs to the current config, meaning the
     * same config hash and produced by some current profile, or when it equals the verified
     * history entry; otherwise the controller holds. Accepted descriptors are cached until the
     * next publish.
     */
    private EncounterConfig.Historical descriptor(EncounterMembership.Scope scope) throws IOException {
        EncounterConfig.Historical existing = descriptors.get(scope);
        if (existing != null) {
            return existing;
        }
        EncounterConfig.Historical descriptor = config.mapping(scope).orElse(null);
        require(descriptor != null, "historical encounter mapping unavailable");
        boolean currentEntry = scope.configSha256().equals(config.sha256())
                && config.currentProfiles().stream()
                .anyMatch(profile -> profile.scope(config.worldBinding(), config.sha256()).equals(scope));
        require(currentEntry || descriptor.equals(acceptedHistory.get(scope)),
                "historical encounter descriptor unverified");
        descriptors.put(scope, descriptor);
        return descriptor;
    }

    /**
     * Opens a write admission: the controller must be live and proven, no other write open, and
     * the view current. The loaded file capture must be current and the inventory must accept the
     * write for this view; writeView then pins frames to it until publish() closes the admission,
     * so a second begin() before publish() fails.
     */
    private EncounterInventory.LoadedCapture begin() throws IOException {
        require(live() && proof() && writeView == null && inventory.current(view, owner),
                "encounter write admission retired");
        EncounterInventory.LoadedCapture capture = files.loaded();
        EncounterInventory.View stamp = view;
        require(capture != null && files.current(capture) && inventory.beginWrite(stamp, owner),
                "encounter namespace unavailable");
        writeView = stamp;
        return capture;
    }

    /**
     * Ticks since the run was registered in this session, or boot age plus now for runs found at
     * start; attemptAt 500 and now 800 give 300. addExact throws on overflow, which tick() turns
     * into a hold.
     */
    private long age(UUID run) {
        Long attempt = attemptAt.get(run);
        return attempt != null
                ? now - attempt
                : Math.addExact(bootAges.getOrDefault(run, 0L), now);
    }

    /**
     * Admission test for adding members to a pool. runs counts every head with a planned or
     * attempted member, in any pool. For heads in the same pool, occupied and pending count
     * members without retirement credit, recent counts runs younger than the window, and a run
     * younger than the pool cooldown, or of the same profile younger than its attempt interval,
     * refuses at once. Example: maxOccupied 8, occupied 6 and added 3 give 9, so false.
     */
    private boolean available(EncounterConfig.Profile profile, int added) throws IOException {
        EncounterConfig.PoolBudget budget = config.budgets().get(profile.pool());
        long occupied = 0;
        long pending = 0;
        long recent = 0;
        int runs = 0;
        for (Map.Entry<UUID, EncounterMembership.State> entry : view.heads().entrySet()) {
            EncounterMembership.State state = entry.getValue();
            EncounterConfig.Profile targetProperties = descriptor(state.scope()).profile();
            if (state.members().values().stream().anyMatch(value -> value
                    == EncounterMembership.Member.PLANNED
                    || value == EncounterMembership.Member.ATTEMPTED)) {
                runs++;
            }
            if (!targetProperties.pool().equals(profile.pool())) {
                continue;
            }
            for (Map.Entry<UUID, EncounterMembership.Member> member : state.members().entrySet()) {
                if (view.retirementCredits().contains(member.getKey())) {
                    continue;
                }
                occupied++;
                if (member.getValue() == EncounterMembership.Member.PLANNED
                        || member.getValue() == EncounterMembership.Member.ATTEMPTED) {
                    pending++;
                }
            }
            long age = age(entry.getKey());
            if (age < budget.windowTicks()) {
                recent++;
            }
            if (age < budget.cooldownTicks()) {
                return false;
            }
            if (state.scope().profileId().equals(profile.id())
                    && age < profile.attemptIntervalTicks()) {
                return false;
            }
        }
        // Reached only when no cooldown or interval refused; the snapshot must come from this very
        // view, and a stop other than NONE is reported before refusing.
        require(capacity != null && capacity.source() == view, "encounter capacity view differs");
        EncounterCapacityPolicy.Stop stop = capacity.immediateStop();
        if (stop != EncounterCapacityPolicy.Stop.NONE) {
            observeCapacity(stop);
        }
        return occupied + added <= budget.maxOccupied()
                && pending + added <= budget.maxPending()
                && recent < budget.attemptsPerWindow()
                && runs < config.limits().pendingRuns()
                && stop == EncounterCapacityPolicy.Stop.NONE;
    }

    /**
     * Linear match on the dimension identifier string; null when no loaded level matches, which
     * callers treat as nothing to do.
     */
    private ServerLevel level(EncounterConfig.Profile profile) {
        for (ServerLevel candidate : owner.getAllLevels()) {
            if (candidate.dimension().identifier().toString().equals(profile.pool().dimension())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * FIXED profiles never anchor. Otherwise one player is taken round-robin: with 3 players and
     * cursor 4 the player at index 1 is tried, and if that player is elsewhere, dead or
     * spectating, null is returned without trying others.
     */
    private Anchor anchor(EncounterConfig.Profile profile, ServerLevel level) {
        if (profile.sampling() == EncounterConfig.Sampling.FIXED) {
            return null;
        }
        List<ServerPlayer> players = owner.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            return null;
        }
        ServerPlayer player = players.get(Math.floorMod(playerCursor++, players.size()));
        return player.level() == level && player.isAlive() && !player.isSpectator()
                ? new Anchor(player, player.blockPosition().immutable()) : null;
    }

    /**
     * Offsets are added to the anchor block with exact arithmetic; without an anchor the
     * configured position is used as absolute, except that PLAYER_RELATIVE then yields null.
     * Positions outside the profile bounds, and any overflow or invalid argument, also give null.
     */
    private BlockPos resolve(EncounterConfig.Profile profile, EncounterConfig.Position position,
                             Anchor anchor) {
        if (profile.sampling() == EncounterConfig.Sampling.PLAYER_RELATIVE && anchor == null) {
            return null;
        }
        try {
            EncounterConfig.Position target = anchor == null ? position
                    : new EncounterConfig.Position(
                    Math.addExact(anchor.block().getX(), position.x()),
                    Math.addExact(anchor.block().getY(), position.y()),
                    Math.addExact(anchor.block().getZ(), position.z()));
            return profile.bounds().contains(target)
                    ? new BlockPos(target.x(), target.y(), target.z()) : null;
        } catch (ArithmeticException | IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * A null anchor always passes. Otherwise the player must still be in this level, alive, not
     * spectating, be the entity the level holds for its UUID, and stand on the captured block, so
     * moving one block invalidates frames built with it.
     */
    private static boolean anchorCurrent(Anchor anchor, ServerLevel level) {
        return anchor == null || (anchor.player().level() == level && anchor.player().isAlive()
                && !anchor.player().isSpectator() && level.getEntity(anchor.player().getUUID()) == anchor.player()
                && anchor.player().blockPosition().equals(anchor.block()));
    }

    /**
     * A frame is valid only in the tick it was made, with the same enrollment token and habitat
     * stamp. While a write is open the frame must carry writeView itself; otherwise the inventory
     * must still call its view current. Every captured chunk must still be the instance the chunk
     * source holds, and the anchor is checked against the level of the first chunk, since inspect
     * takes all chunks from one level.
     */
    private boolean current(Frame frame) {
        if (frame == null || !live() || frame.enrollment() != enrollment
                || owner.getTickCount() != frame.tick() || !proof()
                || !frame.stamp().equals(enrolledStamp)
                || !habitat.currentPublishedStamp(frame.stamp())
                || (writeView == null ? !inventory.current(frame.view(), owner) : writeView != frame.view())) {
            return false;
        }
        for (Map.Entry<Chunk, LevelChunk> chunk : frame.chunks().entrySet()) {
            if (owner.getLevel(chunk.getKey().level().dimension()) != chunk.getKey().level()
                    || chunk.getKey().level().getChunkSource().getChunkNow(
                    chunk.getKey().x(), chunk.getKey().z()) != chunk.getValue()) {
                return false;
            }
        }
        return frame.chunks().isEmpty()
                || anchorCurrent(frame.anchor(), frame.chunks().keySet().iterator().next().level());
    }

    private Frame inspect(EncounterConfig.Profile profile, ServerLevel level, Collection<BlockPos> inputs,
                          Anchor anchor) {
        // No observation, so refusals on this path, used by insert, are not logged.
        return inspect(profile, level, inputs, anchor, null);
    }

    /**
     * Builds a Frame for a set of positions or returns null. Steps: gates, de-duplication and size
     * caps, stamp match, bounds and entity-ticking checks, a chunk scan, a sanctuary check, then
     * one batched habitat query whose reply must give one sample and one result per position. A
     * stamp change is the only failure here that holds the controller; the rest just refuse.
     */
    private Frame inspect(EncounterConfig.Profile profile, ServerLevel level, Collection<BlockPos> inputs,
                          Anchor anchor, InspectObservation observation) {
        if (!live() || level == null || !environment() || !proof() || !habitat.matches(owner, catalog)) {
            return null;
        }
        // LinkedHashSet drops duplicate positions while keeping first-seen order, which the batch
        // results are later matched against by index.
        List<BlockPos> positions = List.copyOf(new LinkedHashSet<>(inputs));
        if (positions.isEmpty() || positions.size() > config.limits().queryPositions()
                || !anchorCurrent(anchor, level)) {
            return null;
        }
        HabitatRuntime.Stamp stamp = habitat.currentStamp().orElse(null);
        if (stamp == null || !stamp.equals(enrolledStamp)) {
            held = true;
            status = "encounter habitat enrollment changed";
            return null;
        }
        if (positions.size() > habitat.queryCapacity(stamp)) {
            return null;
        }
        Map<Chunk, LevelChunk> chunks = new HashMap<>();
        for (BlockPos position : positions) {
            if (!profile.bounds().contains(new EncounterConfig.Position(
                    position.getX(), position.getY(), position.getZ()))
                    || !level.isInWorldBounds(position) || !level.isPositionEntityTicking(position)) {
                return null;
            }
            // Each position needs its own chunk and all eight neighbours at entity-ticking status
            // or beyond; x 35 maps to chunk 2, so chunks 1 to 3 are checked, and x -1 maps to
            // chunk -1 because the shift floors.
            for (int x = (position.getX() >> 4) - 1; x <= (position.getX() >> 4) + 1; x++) {
                for (int z = (position.getZ() >> 4) - 1; z <= (position.getZ() >> 4) + 1; z++) {
                    LevelChunk candidate = level.getChunkSource().getChunkNow(x, z);
                    if (candidate == null || !candidate.getFullStatus().isOrAfter(
                            FullChunkStatus.ENTITY_TICKING)) {
                        return null;
                    }
                    // The same chunk key giving a different chunk object means it was replaced
                    // during the scan, so the frame is refused.
                    LevelChunk previous = chunks.putIfAbsent(new Chunk(level, x, z), candidate);
                    if (previous != null && previous != candidate) {
                        return null;
                    }
                }
            }
            // Refused when a sanctuary protects the block; the denial is logged only when an
            // observation was supplied.
            if (SanctuaryRuntime.protectsBlock(level, position)) {
                observeDenial(profile, observation, ObservedDenial.SANCTUARY, position, stamp, false);
                return null;
            }
        }
        HabitatRuntime.Answer answer = habitat.queryBatch(positions.stream()
                .map(position -> new MinecraftHabitatQuery.Position(level.dimension(), position))
                .toList());
        // The reply must not hold, must come from the stamp's epoch, and must carry batch metadata
        // with one sample per position.
        if (answer.hold() || answer.epoch() != stamp.epoch() || answer.metadata() == null
                || answer.metadata().metadata() == null
                || answer.metadata().samples().size() != positions.size()) {
            return null;
        }
        HabitatRegistry.Batch batch = answer.metadata().metadata();
        // The batch must match the stamp's habitat and catalog revisions and hold one result per
        // position, so index i of samples and of results both describe positions[i].
        if (batch.hold() || batch.configRevision() != stamp.habitatRevision()
                || batch.catalogRevision() != stamp.catalogRevision()
                || batch.results().size() != positions.size()) {
            return null;
        }
        for (int index = 0; index < positions.size(); index++) {
            HabitatRegistry.Query query = answer.metadata().samples().get(index);
            HabitatRegistry.Result result = batch.results().get(index);
            // Each position needs the pool's mode and dimension, a MATCH status, no QUIET rule,
            // and a rule with the profile's rule id, category and entity.
            if (query.mode() != profile.pool().mode()
                    || !query.dimension().value().equals(profile.pool().dimension())
                    || result.status() != HabitatRegistry.Match.MATCH
                    || result.rules().stream().anyMatch(rule
                    -> rule.category() == HabitatRegistry.Category.QUIET)
                    || result.rules().stream().noneMatch(rule
                    -> rule.id().value().equals(profile.rule())
                    && rule.category() == profile.category()
                    && rule.entities().contains(HabitatRegistry.Id.parse(profile.entity())))) {
                // Logged as a QUIET denial only when everything else matched and the QUIET rule
                // was the sole reason; other mismatches refuse silently.
                if (query.mode() == profile.pool().mode()
                        && query.dimension().value().equals(profile.pool().dimension())
                        && result.status() == HabitatRegistry.Match.MATCH
                        && result.rules().stream().anyMatch(rule
                        -> rule.category() == HabitatRegistry.Category.QUIET)
                        && result.rules().stream().anyMatch(rule
                        -> rule.id().value().equals(profile.rule())
                        && rule.category() == profile.category()
                        && rule.entities().contains(HabitatRegistry.Id.parse(profile.entity())))) {
                    observeDenial(profile, observation, ObservedDenial.QUIET,
                            positions.get(index), stamp, true);
                }
                return null;
            }
        }
        // The chunk map is copied immutably, and the new frame is validated once more, so only an
        // already current frame is returned.
        Frame frame = new Frame(stamp, view, Map.copyOf(chunks), owner.getTickCount(),
                anchor, enrollment);
        return current(frame) ? frame : null;
    }

    /**
     * Block cells overlapped by a box, plus one layer below for ground checks. Non-finite or
     * out-of-range boxes give an empty list, and nextDown keeps a box ending exactly on a block
     * boundary out of the next block. Example: a 0.6 by 1.95 body at (10.5, 64, 10.5) spans x 10,
     * z 10 and y 63 to 65, so three cells.
     */
    private List<BlockPos> cells(AABB box) {
        if (!Double.isFinite(box.minX) || !Double.isFinite(box.minY)
                || !Double.isFinite(box.minZ) || !Double.isFinite(box.maxX)
                || !Double.isFinite(box.maxY) || !Double.isFinite(box.maxZ)
                || box.minX < -30_000_000 || box.maxX > 30_000_000
                || box.minZ < -30_000_000 || box.maxZ > 30_000_000
                || box.minY < -4095 || box.maxY > 4096) {
            return List.of();
        }
        int minX = (int) Math.floor(box.minX);
        int maxX = (int) Math.floor(Math.nextDown(box.maxX));
        int minZ = (int) Math.floor(box.minZ);
        int maxZ = (int) Math.floor(Math.nextDown(box.maxZ));
        int minY = (int) Math.floor(box.minY) - 1;
        int maxY = (int) Math.floor(Math.nextDown(box.maxY));
        // Each span is checked against the limit before multiplying, which keeps the volume
        // product small; an empty result tells callers the box is unusable.
        long spanX = (long) maxX - minX + 1;
        long spanY = (long) maxY - minY + 1;
        long spanZ = (long) maxZ - minZ + 1;
        long maxSpan = config.limits().queryPositions();
        if (spanX <= 0 || spanY <= 0 || spanZ <= 0
                || spanX > maxSpan || spanY > maxSpan || spanZ > maxSpan) {
            return List.of();
        }
        long volume = spanX * spanY * spanZ;
        if (volume <= 0 || volume > config.limits().queryPositions()) {
            return List.of();
        }
        List<BlockPos> positions = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    /**
     * No cell may hold fluid, and each cell of the layer below the box must have a sturdy top
     * face. Block states come from the frame's captured chunks, a cell whose chunk the frame lacks
     * fails, and the frame is validated again after reading.
     */
    private boolean ground(ServerLevel level, AABB box, Frame frame) {
        List<BlockPos> positions = cells(box);
        if (positions.isEmpty() || !current(frame)) {
            return false;
        }
        int floor = (int) Math.floor(box.minY) - 1;
        for (BlockPos position : positions) {
            LevelChunk chunk = frame.chunks().get(new Chunk(
                    level, position.getX() >> 4, position.getZ() >> 4));
            if (chunk == null) {
                return false;
            }
            BlockState state = chunk.getBlockState(position);
            if (!state.getFluidState().isEmpty() || (position.getY() == floor
                    && !state.isFaceSturdy(level, position, Direction.UP))) {
                return false;
            }
        }
        return current(frame);
    }

    /**
     * Both the registered type name and the exact Java class must match the profile kind, so
     * subclasses are rejected.
     */
    private boolean kind(Mob entity, EncounterConfig.Profile profile) {
        String type = entity.typeHolder().getRegisteredNameIfPresent().orElse(null);
        return profile.entity().equals(type) && (profile.kind()
                == EncounterRoutePolicy.Kind.TRAVELLER
                ? entity.getClass() == WanderingTrader.class
                : entity.getClass() == Pillager.class);
    }

    /**
     * No level may hold a different entity under this UUID; with allowed null, no entity may hold
     * it at all.
     */
    private boolean uniqueLoaded(UUID id, Entity allowed) {
        for (ServerLevel level : owner.getAllLevels()) {
            Entity loaded = level.getEntity(id);
            if (loaded != null && loaded != allowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exact double comparison: snapTo places the mob at block center for x and z and at block y,
     * and any drift fails.
     */
    private static boolean positioned(Mob entity, Spawn reservation, ServerLevel level) {
        return entity.level() == level && entity.getUUID().equals(reservation.id())
                && Double.compare(entity.getX(), reservation.at().getX() + .5) == 0
                && Double.compare(entity.getY(), reservation.at().getY()) == 0
                && Double.compare(entity.getZ(), reservation.at().getZ() + .5) == 0;
    }

    /**
     * Plans one run for a profile. Cheap refusals return silently: disabled profile, non-empty
     * queue, budget, missing level or anchor, a candidate outside bounds, an unusable body, or
     * overlapping bodies. After the world checks, a reservation is preflighted against capacity,
     * registered inside a write admission and published, and one Spawn per member is queued for
     * insert() later in the same tick.
     */
    private void plan(EncounterConfig.Profile profile) throws IOException {
        if (!profile.enabled() || !queued.isEmpty() || !available(profile, profile.minGroup())) {
            return;
        }
        ServerLevel level = level(profile);
        if (level == null) {
            return;
        }
        Anchor anchor = anchor(profile, level);
        if (profile.sampling() == EncounterConfig.Sampling.PLAYER_RELATIVE && anchor == null) {
            return;
        }
        EntityDimensions dimensions = owner.registryAccess().lookupOrThrow(Registries.ENTITY_TYPE)
                .getOrThrow(ResourceKey.create(Registries.ENTITY_TYPE,
                        Identifier.parse(profile.entity()))).value().getDimensions();
        int rotation = pointCursor++;
        List<BlockPos> positions = new ArrayList<>();
        List<BlockPos> query = new ArrayList<>();
        List<AABB> bodies = new ArrayList<>();
        // Candidates rotate with pointCursor: 4 candidates, cursor 6 and minGroup 2 use candidates
        // 2 and 3, so successive plans try different spots.
        for (int index = 0; index < profile.minGroup(); index++) {
            BlockPos candidate = resolve(profile, profile.candidates()
                    .get(Math.floorMod(rotation + index, profile.candidates().size())), anchor);
            if (candidate == null) {
                return;
            }
            AABB body = dimensions.makeBoundingBox(candidate.getX() + .5,
                    candidate.getY(), candidate.getZ() + .5);
            List<BlockPos> cells = cells(body);
            if (cells.isEmpty()) {
                return;
            }
            // Bodies of the same group may not overlap one another.
            if (bodies.stream().anyMatch(body::intersects)) {
                return;
            }
            positions.add(candidate);
            bodies.add(body);
            query.addAll(cells);
        }
        // One inspection covers all bodies' cells, and each later world read is followed by
        // another current() check so the frame cannot go stale between reads.
        Frame frame = inspect(profile, level, query, anchor,
                new InspectObservation(ObservedAction.PLAN, null));
        if (frame == null || !current(frame)) {
            return;
        }
        for (AABB body : bodies) {
            if (!ground(level, body, frame) || !current(frame)
                    || !level.getWorldBorder().isWithinBounds(body) || !current(frame)
                    || !level.noCollision(body) || !current(frame)) {
                return;
            }
        }
        EncounterConfig.PoolBudget budget = config.budgets().get(profile.pool());
        // Retention is the longest of window, cooldown, attempt interval and lifetime; 6000, 1200,
        // 2400 and 48000 give 48000.
        long retention = Math.max(Math.max(budget.windowTicks(), budget.cooldownTicks()),
                Math.max(profile.attemptIntervalTicks(), profile.lifetimeTicks()));
        UUID run = UUID.randomUUID();
        List<UUID> ids = new ArrayList<>();
        for (int index = 0; index < positions.size(); index++) {
            ids.add(UUID.randomUUID());
        }
        EncounterMembership.State reservation = EncounterMembership.lifecycleIntent(
                profile.scope(config.worldBinding(), config.sha256()), run, ids, retention);
        // Availability is checked again with the actual member count once the reservation is
        // built.
        require(current(frame), "encounter reservation authority changed");
        if (!available(profile, ids.size())) {
            return;
        }
        // Preflight runs against the snapshot taken here; the requires then prove neither the
        // snapshot nor the view changed and that the loaded manifest is the one the snapshot came
        // from, before files.register writes.
        EncounterCapacityPolicy.Snapshot before = capacity;
        EncounterCapacityPolicy.Append prospective =
                EncounterCapacityPolicy.preflight(before, reservation);
        if (!prospective.allowed()) {
            observeCapacity(prospective.stop());
            return;
        }
        require(current(frame) && capacity == before && before.source() == view,
                "encounter prospective append authority changed");
        EncounterInventory.LoadedCapture capture = begin();
        require(capture.manifest() == before.source().manifest() && view == before.source(),
                "encounter prospective append manifest changed");
        files.register(capture, reservation);
        // publish closes the admission and refreshes view and capacity; the attempt tick and run
        // order are recorded only after registration returned.
        publish();
        attemptAt.put(run, now);
        runOrder.add(run);
        observeCapacity(capacity.immediateStop());
        for (int index = 0; index < ids.size(); index++) {
            queued.addLast(new Spawn(run, ids.get(index), profile, positions.get(index), anchor));
        }
    }

    /**
     * Spawns one queued member. The lease is the run's lifetime measured by age(). The spawn block
     * and the blocks above and below are inspected, a write is opened, and files.insert drives the
     * callback that creates and adds the entity. publish runs before the added check, so the
     * admission is closed and the view refreshed even when the add is refused; a refusal then
     * holds the controller.
     */
    private void insert(Spawn reservation) throws IOException {
        EncounterConfig.Profile profile = reservation.profile();
        ServerLevel level = level(profile);
        require(age(reservation.run()) < profile.lifetimeTicks(),
                "encounter queued lease expired; retain reservation without add");
        Frame spawnFrame = inspect(profile, level, List.of(reservation.at(), reservation.at().above(),
                reservation.at().below()), reservation.anchor());
        require(spawnFrame != null && current(spawnFrame), "encounter candidate changed after reservation");
        EncounterInventory.LoadedCapture capture = begin();
        boolean added = files.insert(capture, reservation.run(), reservation.id(), id -> {
            // The callback refuses when the spawn frame went stale or any loaded entity already
            // uses the reserved id.
            if (!current(spawnFrame) || !uniqueLoaded(id, null)) {
                return false;
            }
            Entity candidate = owner.registryAccess().lookupOrThrow(Registries.ENTITY_TYPE)
                    .getOrThrow(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse(profile.entity()))).value()
                    .create(level, null, reservation.at(), EntitySpawnReason.EVENT, false, false);
            // The created entity must be a living, unadded, unridden Mob of the exact profile
            // kind.
            if (!(candidate instanceof Mob entity) || !kind(entity, profile)
                    || entity.isRemoved() || !entity.isAlive() || entity.isAddedToLevel()
                    || entity.isPassenger() || !entity.getPassengers().isEmpty()) {
                return false;
            }
            // The reserved UUID replaces the generated one before placement, so the inventory
            // claim and the entity agree.
            entity.setUUID(id);
            entity.snapTo(reservation.at().getX() + .5, reservation.at().getY(),
                    reservation.at().getZ() + .5, 0f, 0f);
            if (entity instanceof WanderingTrader trader) {
                trader.setDespawnDelay(profile.lifetimeTicks());
            }
            // A pillager already in a raid is refused, and raid joining is switched off for the
            // rest.
            if (entity instanceof Pillager pillager) {
                if (pillager.getCurrentRaid() != null) {
                    return false;
                }
                pillager.setCanJoinRaid(false);
            }
            AABB body = entity.getBoundingBox();
            // Second inspection over the placed body's cells, followed by ground, collision,
            // position and uniqueness checks immediately before adding.
            Frame entityFrame = inspect(profile, level, cells(body), reservation.anchor());
            if (entityFrame == null || !ground(level, body, entityFrame)
                    || !level.noCollision(entity, body) || !current(entityFrame)
                    || !positioned(entity, reservation, level)
                    || !body.equals(entity.getBoundingBox()) || !uniqueLoaded(id, null)
                    || entity.isSpawnCancelled() || entity.isAddedToLevel()
                    || !entity.isAlive() || entity.isRemoved() || entity.isPassenger()
                    || !entity.getPassengers().isEmpty()) {
                return false;
            }
            boolean inserted = level.addFreshEntity(entity);
            // The actor is recorded whenever the level holds this entity, even if addFreshEntity
            // returned false, so a mob that did appear is still tracked; the callback only returns
            // true when every post-add check holds.
            if (inserted || level.getEntity(id) == entity) {
                actors.put(id, new Actor(reservation.run(),
                        capture.heads().get(reservation.run()).scope(), profile, entity, level));
            }
            return inserted && level.getEntity(id) == entity && uniqueLoaded(id, entity)
                    && positioned(entity, reservation, level)
                    && body.equals(entity.getBoundingBox())
                    && entity.isAddedToLevel() && entity.isAlive() && !entity.isRemoved()
                    && current(entityFrame);
        });
        publish();
        require(added, "encounter insertion uncertain; preserve receipt and actor");
        observeCommitted(reservation);
    }

    /**
     * Resolves the live Mob for a member. A cached actor is reused unless its mob was unloaded to
     * a chunk or with a player. Only then, and only for a PRESENT claim, is the level searched: a
     * loaded mob of the right kind and unique UUID replaces the entry, a type or UUID conflict
     * holds, and an absent or dead mob returns the stale cache, which may be null.
     */
    private Actor actor(UUID id, EncounterInventory.Claim claim) throws IOException {
        Actor current = actors.get(id);
        if (current != null && (!current.mob().isRemoved() || current.mob().getRemovalReason()
                == Entity.RemovalReason.KILLED || current.mob().getRemovalReason()
                == Entity.RemovalReason.DISCARDED)) {
            return current;
        }
        if (current != null && current.mob().getRemovalReason()
                != Entity.RemovalReason.UNLOADED_TO_CHUNK
                && current.mob().getRemovalReason() != Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
            return current;
        }
        if (claim.phase() != EncounterMembership.Member.PRESENT) {
            return null;
        }
        EncounterConfig.Profile profile = descriptor(claim.scope()).profile();
        ServerLevel level = level(profile);
        if (level == null) {
            return null;
        }
        Entity loaded = level.getEntity(id);
        if (loaded == null) {
            return current;
        }
        require(loaded instanceof Mob entity && kind(entity, profile) && uniqueLoaded(id, loaded),
                "encounter loaded UUID/type conflict");
        Mob entity = (Mob) loaded;
        if (!entity.isAlive() || entity.isRemoved()) {
            return current;
        }
        Actor rebuilt = new Actor(claim.run(), claim.scope(), profile, entity, level);
        actors.put(id, rebuilt);
        return rebuilt;
    }

    /**
     * A member is terminal only when its cached mob was removed as killed or discarded, still
     * reports the actor's level, that level is the owner's, the actor is the cached one, and no
     * other entity holds its UUID in any level.
     */
    private boolean terminal(Actor actor) {
        Mob mob = actor.mob();
        Entity.RemovalReason reason = mob.getRemovalReason();
        if (!onThread() || !ownerLive() || closed || mob.level() != actor.level()
                || actor.level().getServer() != owner || owner.getLevel(actor.level().dimension()) != actor.level()
                || actors.get(mob.getUUID()) != actor || !mob.isRemoved() || reason == null
                || !reason.shouldDestroy()
                || (reason != Entity.RemovalReason.KILLED
                && reason != Entity.RemovalReason.DISCARDED)) {
            return false;
        }
        for (ServerLevel level : owner.getAllLevels()) {
            Entity loaded = level.getEntity(mob.getUUID());
            if (loaded != null && loaded != mob) {
                return false;
            }
        }
        return true;
    }

    /**
     * Periodic upkeep per run, only for schema 2 heads and at most once per route interval. For
     * PRESENT members it resolves actors, discards mobs past the run lifetime after proving
     * authority again, and stops at the first terminal member. With no remaining cooldown and no
     * terminal member only the timestamp moves; otherwise files.maintain records progress inside a
     * write admission.
     */
    private void maintain(UUID run) throws IOException {
        EncounterMembership.State existing = view.heads().get(run);
        if (existing == null || existing.schema() != 2) {
            return;
        }
        EncounterConfig.Profile profile = descriptor(existing.scope()).profile();
        // A run never maintained uses a far-past default, so its first check passes; with last
        // 950, now 1000 and interval 100 the run is skipped.
        if (now - maintenanceAt.getOrDefault(run, -4611686018427387904L)
                < profile.routeIntervalTicks()) {
            return;
        }
        Actor terminal = null;
        UUID terminalId = null;
        for (Map.Entry<UUID, EncounterMembership.Member> entry : existing.members().entrySet()) {
            if (entry.getValue() != EncounterMembership.Member.PRESENT) {
                continue;
            }
            EncounterInventory.Claim claim = view.byEntity().get(entry.getKey());
            Actor actor = actor(entry.getKey(), claim);
            if (actor == null) {
                continue;
            }
            // A member discarded here can satisfy terminal() in the same pass and end the loop, so
            // expired members are discarded and proposed for retirement one per maintenance call.
            if (!actor.mob().isRemoved() && age(run) >= profile.lifetimeTicks()) {
                HabitatRuntime.Stamp stamp = habitat.currentStamp().orElse(null);
                require(environment() && proof() && live() && stamp != null
                        && stamp.equals(enrolledStamp) && habitat.currentPublishedStamp(stamp)
                        && inventory.current(view, owner), "encounter expiry authority retired");
                // Discarded only if the level still holds this exact mob under the member UUID.
                if (owner.getLevel(actor.level().dimension()) == actor.level()
                        && actor.level().getEntity(entry.getKey()) == actor.mob()
                        && actor.mob().getUUID().equals(entry.getKey())) {
                    actor.mob().discard();
                }
            }
            if (terminal(actor)) {
                terminal = actor;
                terminalId = entry.getKey();
                break;
            }
        }
        if (existing.cooldownRemainingTicks() == 0 && terminalId == null) {
            maintenanceAt.put(run, now);
            return;
        }
        Actor proposedTerminal = terminal;
        UUID proposedTerminalId = terminalId;
        // The retirement callback checks every condition again at the moment files.maintain asks,
        // including that the write admission is open on the published view and that the state
        // still lists the member as PRESENT.
        EncounterMembership.ConfirmedRetirement retirement = terminal == null
                ? null
                : (state, id, terminalOwner) -> terminalOwner == owner && live() && proof()
                && writeView == view && state.run().equals(run)
                && state.scope().equals(proposedTerminal.scope()) && id.equals(proposedTerminalId)
                && proposedTerminal.mob().getUUID().equals(id)
                && state.members().get(id) == EncounterMembership.Member.PRESENT
                && terminal(proposedTerminal);
        // The join guard is armed for the retiring UUID before the write starts.
        if (terminalId != null) {
            joinGuard.armOnline(this, joinEnrollment, terminalId);
        }
        EncounterInventory.LoadedCapture capture = begin();
        files.maintain(capture, run, now, terminalId, retirement);
        publish();
        maintenanceAt.put(run, now);
    }

    /**
     * One adapter per scope, built with the route policy of the first profile that reaches it. Its
     * Authority decides what the adapter may do: capture builds a RouteFrame for owned present
     * members, pathNodeLimit and capturePath vet a proposed path, arrived measures distance, and
     * current validates a capture again.
     */
    private MinecraftEncounterRouteAdapter adapter(EncounterMembership.Scope scope,
                                                   EncounterConfig.Profile profile) {
        return routes.computeIfAbsent(scope, ignored -> {
            EncounterRoutePolicy.Profile policy = new EncounterRoutePolicy.Profile(profile.controller(),
                    owner, profile.id(), profile.revision(), profile.kind(),
                    profile.pool().dimension(), profile.pool().mode(), profile.bounds().territory(),
                    profile.enabled());
            return new MinecraftEncounterRouteAdapter(owner, policy, new MinecraftEncounterRouteAdapter.Authority() {
                @Override
                public MinecraftEncounterRouteAdapter.Capture capture(
                        Mob entity, EncounterRoutePolicy.Profile routeProfile, BlockPos target) {
                    // Unknown lookups refuse. Entities not in the inventory, or owned by another
                    // controller, get a Minimal token valid only for this view and tick and carry
                    // no facts, so pathNodeLimit, arrived and capturePath all reject them.
                    EncounterInventory.View route = view;
                    EncounterInventory.Lookup lookup = inventory.lookup(route, entity.getUUID(), owner);
                    if (lookup.status() == EncounterInventory.LookupStatus.UNKNOWN) {
                        return null;
                    }
                    if (lookup.status() == EncounterInventory.LookupStatus.ABSENT) {
                        return new MinecraftEncounterRouteAdapter.Capture(routeProfile, null, null,
                                new Minimal(route, owner.getTickCount()));
                    }
                    EncounterInventory.Claim claim = lookup.claim();
                    EncounterRoutePolicy.Owned ownedContext = new EncounterRoutePolicy.Owned(
                            claim.scope().controller(), entity.getUUID(), owner,
                            claim.scope().profileId(), claim.scope().profileRevision(),
                            claim.scope().kind());
                    if (!claim.scope().controller().equals(profile.controller())) {
                        return new MinecraftEncounterRouteAdapter.Capture(routeProfile, ownedContext, null,
                                new Minimal(route, owner.getTickCount()));
                    }
                    // For this controller's members the claim must be PRESENT without retirement
                    // credit and the mob must be in a server level.
                    if (claim.phase() != EncounterMembership.Member.PRESENT
                            || view.retirementCredits().contains(entity.getUUID())
                            || !(entity.level() instanceof ServerLevel level)) {
                        return null;
                    }
                    AABB expected = entity.getBoundingBox();
                    Vec3 expectedPosition = entity.position();
                    // The target block is queried together with the body's cells, so an unmatched
                    // or protected target refuses the capture.
                    List<BlockPos> named = new ArrayList<>(cells(expected));
                    if (named.isEmpty()) {
                        return null;
                    }
                    named.add(target);
                    Frame frame = inspect(profile, level, named, null,
                            new InspectObservation(ObservedAction.ROUTE, entity.getUUID()));
                    if (frame == null) {
                        return null;
                    }
                    // The mob must not have moved or changed level during the inspection.
                    if (entity.level() != level || !expected.equals(entity.getBoundingBox())
                            || !expectedPosition.equals(entity.position())) {
                        return null;
                    }
                    EncounterRoutePolicy.Point observed = new EncounterRoutePolicy.Point(
                            profile.pool().dimension(), profile.pool().mode(),
                            entity.blockPosition().getX(), entity.blockPosition().getY(),
                            entity.blockPosition().getZ());
                    EncounterRoutePolicy.Point aim = new EncounterRoutePolicy.Point(
                            profile.pool().dimension(), profile.pool().mode(),
                            target.getX(), target.getY(), target.getZ());
                    EncounterRoutePolicy.Facts facts = new EncounterRoutePolicy.Facts(
                            entity.getUUID(), profile.kind(), owner, profile.revision(),
                            true, true, observed, aim, true, EncounterRoutePolicy.Rights.ALLOW,
                            EncounterRoutePolicy.Knowledge.NO, EncounterRoutePolicy.Knowledge.NO);
                    RouteFrame capturedRoute = new RouteFrame(frame, entity, level,
                            expectedPosition, expected, List.copyOf(named));
                    return new MinecraftEncounterRouteAdapter.Capture(routeProfile, ownedContext,
                            facts, capturedRoute);
                }

                // Sixteen nodes at most, fewer when queryPositions is smaller: a limit of 12
                // allows 12 nodes. Anything but a current owned capture with facts and a
                // RouteFrame gets 0.
                @Override
                public int pathNodeLimit(MinecraftEncounterRouteAdapter.Capture capture) {
                    return capture != null && capture.profile() == policy
                            && capture.owned() != null && capture.facts() != null
                            && capture.token() instanceof RouteFrame
                            && current(capture)
                            ? Math.min(16, config.limits().queryPositions()) : 0;
                }

                // Measured from the position captured in the frame, not the mob's live position,
                // to the target block center: radius 2, frame at (10.5, 64, 12.5) and target (10,
                // 64, 10) give a squared distance of 4, which is within 4.
                @Override
                public boolean arrived(MinecraftEncounterRouteAdapter.Capture capture) {
                    if (capture == null || capture.profile() != policy || capture.facts() == null
                            || !(capture.token() instanceof RouteFrame frame)
                            || !current(capture)) {
                        return false;
                    }
                    EncounterRoutePolicy.Point goal = capture.facts().target();
                    double dx = frame.position().x - (goal.x() + .5);
                    double dy = frame.position().y - goal.y();
                    double dz = frame.position().z - (goal.z() + .5);
                    return dx * dx + dy * dy + dz * dz
                            <= (double) profile.arrivalRadiusBlocks() * profile.arrivalRadiusBlocks();
                }

                // Vets a proposed path for a captured mob. Each node moves the captured body by
                // node minus captured position; the node body's cells and the hull between
                // consecutive bodies join one de-duplicated set. From (10.5, 64, 10.5) to (10.5,
                // 64, 11.5) the hull spans z 10.2 to 11.8. The set is inspected once, each node
                // body must be grounded and collision-free, and a fresh capture is returned only
                // if the mob stayed put.
                @Override
                public MinecraftEncounterRouteAdapter.Capture capturePath(
                        MinecraftEncounterRouteAdapter.Capture capture, Mob entity, BlockPos target,
                        List<Vec3> path) {
                    if (capture == null || capture.profile() != policy || capture.owned() == null
                            || capture.facts() == null
                            || !(capture.token() instanceof RouteFrame frame)
                            || frame.mob() != entity || target == null || path == null
                            || !current(capture)) {
                        return null;
                    }
                    int limit = pathNodeLimit(capture);
                    if (limit < 1 || path.isEmpty() || path.size() > limit) {
                        return null;
                    }
                    EncounterRoutePolicy.Point requested = capture.facts().target();
                    // The path must lead to the exact target the capture was made for.
                    if (requested.x() != target.getX() || requested.y() != target.getY()
                            || requested.z() != target.getZ()) {
                        return null;
                    }
                    ServerLevel level = frame.level();
                    Vec3 expectedPosition = frame.position();
                    AABB body = frame.body();
                    LinkedHashSet<BlockPos> cells = new LinkedHashSet<>(cells(body));
                    if (cells.isEmpty()) {
                        return null;
                    }
                    List<AABB> swept = new ArrayList<>();
                    swept.add(body);
                    AABB previous = body;
                    for (Vec3 position : path) {
                        if (position == null || !Double.isFinite(position.x)
                                || !Double.isFinite(position.y) || !Double.isFinite(position.z)) {
                            return null;
                        }
                        AABB next = body.move(position.subtract(expectedPosition));
                        List<BlockPos> nextCells = cells(next);
                        List<BlockPos> currentCells = cells(previous.minmax(next));
                        if (nextCells.isEmpty() || currentCells.isEmpty()) {
                            return null;
                        }
                        cells.addAll(nextCells);
                        cells.addAll(currentCells);
                        swept.add(next);
                        previous = next;
                        // Checked after each node so an oversized path stops early instead of
                        // after collecting every cell.
                        if (cells.size() > config.limits().queryPositions()) {
                            return null;
                        }
                    }
                    Frame candidate = inspect(profile, level, cells, null,
                            new InspectObservation(ObservedAction.ROUTE, entity.getUUID()));
                    if (candidate == null || !current(capture)
                            || entity.level() != level || !body.equals(entity.getBoundingBox())
                            || !expectedPosition.equals(entity.position())) {
                        return null;
                    }
                    // Only node bodies are tested for ground and collision; hulls only widen the
                    // inspected area.
                    for (AABB segment : swept) {
                        if (!ground(level, segment, candidate)
                                || !level.noCollision(entity, segment)) {
                            return null;
                        }
                    }
                    if (!current(capture) || !EncounterServerController.this.current(candidate)
                            || entity.level() != level
                            || !body.equals(entity.getBoundingBox())
                            || !expectedPosition.equals(entity.position())) {
                        return null;
                    }
                    return new MinecraftEncounterRouteAdapter.Capture(policy,
                            capture.owned(), capture.facts(),
                            new RouteFrame(candidate, entity, level, expectedPosition, body,
                                    List.copyOf(cells)));
                }

                // A RouteFrame capture stays valid while its frame is current, the mob keeps
                // level, position and box, and every queried position and captured chunk is still
                // entity-ticking. Minimal tokens need only liveness, proof, the same tick and a
                // current view.
                @Override
                public boolean current(MinecraftEncounterRouteAdapter.Capture capture) {
                    if (capture.token() instanceof RouteFrame frame) {
                        if (!EncounterServerController.this.current(frame.frame())
                                || frame.mob().level() != frame.level()
                                || !frame.position().equals(frame.mob().position())
                                || !frame.body().equals(frame.mob().getBoundingBox())) {
                            return false;
                        }
                        for (BlockPos position : frame.positions()) {
                            if (!frame.level().isPositionEntityTicking(position)) {
                                return false;
                            }
                        }
                        // Every chunk captured by the frame must still be entity-ticking.
                        for (LevelChunk chunk : frame.frame().chunks().values()) {
                            if (!chunk.getFullStatus().isOrAfter(FullChunkStatus.ENTITY_TICKING)) {
                                return false;
                            }
                        }
                        return true;
                    }
                    return capture.token() instanceof Minimal minimal
                            && EncounterServerController.this.live()
                            && EncounterServerController.this.proof()
                            && minimal.tick() == owner.getTickCount()
                            && inventory.current(minimal.view(), owner);
                }
            });
        });
    }

    /**
     * Routes one member toward its next waypoint. The member must be PRESENT, uncredited and
     * alive, with at most one attempt per route interval. Waypoints wrap: 3 waypoints and index 7
     * give waypoint 1. The index advances only on ARRIVED or APPLIED with the mob's live position
     * inside the radius, and UNCERTAIN holds the controller.
     */
    private void route(UUID id) throws IOException {
        EncounterInventory.Claim claim = view.byEntity().get(id);
        if (claim == null || claim.phase() != EncounterMembership.Member.PRESENT
                || view.retirementCredits().contains(id)) {
            return;
        }
        Actor actor = actor(id, claim);
        if (actor == null || actor.mob().isRemoved() || !actor.mob().isAlive()) {
            return;
        }
        EncounterConfig.Profile profile = actor.profile();
        if (now - routeAt.getOrDefault(id, -4611686018427387904L) < profile.routeIntervalTicks()) {
            return;
        }
        Anchor anchor = anchor(profile, actor.level());
        if (profile.sampling() == EncounterConfig.Sampling.PLAYER_RELATIVE && anchor == null) {
            return;
        }
        int waypoint = waypointAt.getOrDefault(id, 0);
        BlockPos target = resolve(profile, profile.waypoints()
                .get(Math.floorMod(waypoint, profile.waypoints().size())), anchor);
        if (target == null) {
            return;
        }
        if (!anchorCurrent(anchor, actor.level())) {
            return;
        }
        MinecraftEncounterRouteAdapter.Result result = adapter(claim.scope(), profile).route(actor.mob(), target);
        // Recorded before the status is judged, so a refused route still waits a full interval
        // before the next attempt.
        routeAt.put(id, now);
        double dx = actor.mob().getX() - (target.getX() + .5);
        double dy = actor.mob().getY() - target.getY();
        double dz = actor.mob().getZ() - (target.getZ() + .5);
        boolean arrivedNow = result.status() == MinecraftEncounterRouteAdapter.Status.ARRIVED;
        if (arrivedNow || result.status() == MinecraftEncounterRouteAdapter.Status.APPLIED) {
            if (dx * dx + dy * dy + dz * dz <= (double) profile.arrivalRadiusBlocks()
                    * profile.arrivalRadiusBlocks()) {
                waypointAt.put(id, waypoint + 1);
            }
        }
        if (result.status() == MinecraftEncounterRouteAdapter.Status.UNCERTAIN) {
            require(false, "encounter route mutation uncertain");
        }
        // Logging receives targetApplied true for APPLIED and false for ARRIVED, and runs after
        // the hold check, so uncertain results are never logged.
        if (arrivedNow || result.status() == MinecraftEncounterRouteAdapter.Status.APPLIED) {
            observeRoute(id, profile, waypoint, target,
                    new Vec3(actor.mob().getX(), actor.mob().getY(), actor.mob().getZ()), !arrivedNow);
        }
    }

    /**
     * Per-tick work, in order: maintenance of up to routesPerTick runs, planning and inserting new
     * members within the candidate budget, then routing up to routesPerTick members. Any
     * IOException or RuntimeException holds the controller and keeps the first cause; an Error is
     * recorded, holds and is rethrown, and busy is cleared in every case.
     */
    public void tick(ServerTickEvent.Post event) {
        if (event.getServer() != owner || closed || !started || held || !owner.isReady()
                || !owner.isRunning() || owner.isStopped() || owner.isShutdown()) {
            return;
        }
        // Reentry from a guard or a nested tick holds the controller rather than running a second
        // body.
        if (busy || guardBusy) {
            if (firstFailure == null) {
                firstFailure = new IOException("Encounter tick/provider reentry");
            }
            held = true;
            status = "encounter tick reentry held";
            return;
        }
        busy = true;
        try {
            require(live() && proof() && environment(), "encounter lifetime/enrollment held");
            now = clock.now().tick();
            // Shares the routesPerTick limit; with fewer runs than the limit a run is visited
            // again in the same tick, and when routeIntervalTicks is positive the timestamp
            // written by the first visit makes the repeat return early.
            for (int index = 0; index < config.limits().routesPerTick() && !runOrder.isEmpty(); index++) {
                maintain(runOrder.get(Math.floorMod(runCursor++, runOrder.size())));
            }
            // plan() queues and insert() drains within one iteration, so a reservation left from
            // another tick is refused here.
            require(queued.isEmpty(), "encounter unexpected cross-tick reservation");
            // Counts inserted members: with candidatesPerTick 4, a profile of minGroup 3 uses 3
            // and leaves 1, so a following profile with minGroup 2 is skipped this tick.
            int candidateBudget = config.limits().candidatesPerTick();
            for (int index = 0; index < config.limits().candidatesPerTick()
                    && !config.currentProfiles().isEmpty() && candidateBudget > 0; index++) {
                EncounterConfig.Profile profile = config.currentProfiles().get(
                        Math.floorMod(profileCursor++, config.currentProfiles().size()));
                if (profile.minGroup() > candidateBudget) {
                    continue;
                }
                plan(profile);
                while (!queued.isEmpty()) {
                    insert(queued.removeFirst());
                    candidateBudget--;
                }
            }
            for (int index = 0; index < config.limits().routesPerTick() && !actorOrder.isEmpty(); index++) {
                route(actorOrder.get(Math.floorMod(actorCursor++, actorOrder.size())));
            }
        } catch (IOException | RuntimeException failure) {
            if (firstFailure == null) {
                firstFailure = failure;
            }
            held = true;
            status = "encounter controller held; preserve first cause/namespace";
        } catch (Error error) {
            if (firstFailure == null) {
                firstFailure = error;
            }
            held = true;
            status = "encounter controller error held";
            throw error;
        } finally {
            busy = false;
        }
    }

    /**
     * The claim counts only for the exact vanilla class and registered name matching the claim's
     * kind; any other entity, or one in another server's level, is not managed and guards ignore
     * it.
     */
    private EncounterInventory.Claim managed(Entity entity) {
        EncounterInventory.View published = view;
        if (!(entity instanceof Mob mob) || published == null
                || !(entity.level() instanceof ServerLevel level) || level.getServer() != owner) {
            return null;
        }
        EncounterInventory.Claim claim = published.byEntity().get(entity.getUUID());
        if (claim == null) {
            return null;
        }
        String registered = mob.typeHolder().getRegisteredNameIfPresent().orElse(null);
        boolean exact = claim.scope().kind() == EncounterRoutePolicy.Kind.TRAVELLER
                ? mob.getClass() == WanderingTrader.class
                && "minecraft:wandering_trader".equals(registered)
                : mob.getClass() == Pillager.class && "minecraft:pillager".equals(registered);
        return exact ? claim : null;
    }

    /**
     * Guards apply only to managed subjects; unmanaged ones are never denied here.
     */
    private boolean denyGuard(Entity subject, Entity target, AABB requestedBox, ObservedAction action) {
        EncounterInventory.Claim claim = managed(subject);
        if (claim == null) {
            return false;
        }
        return denyClaim(claim, subject, target, requestedBox,
                new InspectObservation(action, subject.getUUID()));
    }

    /**
     * Denies by default: when the controller is not live, its tick or another guard is running, or
     * the member is not PRESENT, the action is denied. Otherwise the subject's block or requested
     * box, plus the target's cells, are inspected within the per-tick guard budget, and the action
     * is denied unless the frame is current and neither entity moved during the inspection.
     */
    private boolean denyClaim(EncounterInventory.Claim claim, Entity subject, Entity target,
                              AABB requestedBox, InspectObservation observation) {
        if (!live() || busy || guardBusy || claim.phase() != EncounterMembership.Member.PRESENT) {
            return true;
        }
        guardBusy = true;
        try {
            // The budget resets on each new owner tick: with queryPositions 64 and 60 already
            // used, a 6-cell request makes 66 and is denied.
            int guardOwnerTick = owner.getTickCount();
            if (guardTick != guardOwnerTick) {
                guardTick = guardOwnerTick;
                guardUsed = 0;
            }
            // Uses the descriptor publish cached for this scope; a runtime exception anywhere
            // below is caught, holds the controller and denies.
            EncounterConfig.Profile profile = descriptors.get(claim.scope()).profile();
            List<BlockPos> guard = requestedBox == null
                    ? new ArrayList<>(List.of(subject.blockPosition()))
                    : cells(requestedBox);
            if (target != null) {
                // A target in another level, or with an unusable box, is denied outright.
                if (target.level() != subject.level()) {
                    return true;
                }
                List<BlockPos> targetCells = cells(target.getBoundingBox());
                if (targetCells.isEmpty()) {
                    return true;
                }
                guard.addAll(targetCells);
            }
            if (guard.isEmpty() || (long) guardUsed + guard.size()
                    > config.limits().queryPositions()) {
                return true;
            }
            guardUsed += guard.size();
            Level level = subject.level();
            BlockPos subjectPosition = subject.blockPosition().immutable();
            AABB subjectBox = subject.getBoundingBox();
            BlockPos targetPosition = target == null
                    ? null : target.blockPosition().immutable();
            AABB targetBox = target == null
                    ? null : target.getBoundingBox();
            // Both entry paths have already confirmed that the subject's level is a ServerLevel
            // before this cast.
            Frame frame = inspect(profile, (ServerLevel) level, guard, null, observation);
            return frame == null || !current(frame) || subject.level() != level
                    || !subject.blockPosition().equals(subjectPosition)
                    || !subjectBox.equals(subject.getBoundingBox())
                    || (target != null && (target.level() != level
                    || !target.blockPosition().equals(targetPosition)
                    || !targetBox.equals(target.getBoundingBox())));
        } catch (RuntimeException failure) {
            held = true;
            status = "encounter protection capture held";
            return true;
        } finally {
            guardBusy = false;
        }
    }

    // True when a managed mob may not take the requested target.
    public static boolean blocksManagedTarget(Mob subject, LivingEntity requestedTarget) {
        // Reads active once so the null check and the call use the same controller.
        EncounterServerController controller = active;
        return requestedTarget != null && controller != null && controller.denyGuard(
                subject, requestedTarget, null, ObservedAction.TARGET);
    }

    // True when damage between a managed entity and the other entity must be blocked.
    public static boolean blocksManagedDamage(Entity target, Entity source) {
        // The damaged entity is the guarded subject and the source only adds its cells, so damage
        // is checked only when the target is managed.
        EncounterServerController controller = active;
        return target != null && source != null && controller != null
                && controller.denyGuard(target, source, null, ObservedAction.DAMAGE);
    }

    // Guards a projectile whose owner UUID belongs to a managed member.
    public static boolean blocksOwnedProjectile(UUID owner, Entity projectile,
                                                Entity target) {
        // The claim is found from the owner UUID alone, without managed()'s class check, and the
        // projectile is the guarded subject; projectile and target must share a server level of
        // this controller's owner.
        EncounterServerController controller = active;
        if (controller == null || owner == null || projectile == null || target == null
                || controller.view == null
                || !(projectile.level() instanceof ServerLevel level)
                || level.getServer() != controller.owner || target.level() != level) {
            return false;
        }
        EncounterInventory.Claim claim = controller.view.byEntity().get(owner);
        return claim != null && controller.denyClaim(claim, projectile, target, null,
                new InspectObservation(ObservedAction.PROJECTILE, owner));
    }

    // Guards the swept box of a managed mob's movement; non-finite movement is blocked.
    public static boolean blocksManagedMovement(Entity entity, Vec3 movement) {
        // Unmanaged entities pass. The swept box covers the current and moved boxes: a box from x
        // 0 to 0.6 moved by 0.3 sweeps x 0 to 0.9.
        EncounterServerController controller = active;
        if (controller == null || controller.managed(entity) == null) {
            return false;
        }
        if (!Double.isFinite(movement.x) || !Double.isFinite(movement.y)
                || !Double.isFinite(movement.z)) {
            return true;
        }
        AABB current = entity.getBoundingBox();
        AABB next = current.move(movement);
        AABB sweep = new AABB(Math.min(current.minX, next.minX), Math.min(current.minY, next.minY),
                Math.min(current.minZ, next.minZ), Math.max(current.maxX, next.maxX),
                Math.max(current.maxY, next.maxY), Math.max(current.maxZ, next.maxZ));
        return controller.denyGuard(entity, null, sweep, ObservedAction.MOVE);
    }

    /**
     * Logs an inspection refusal once per reason, action and scope. PLAN takes the current profile
     * scope; member actions log only for a PRESENT, uncredited member whose claim scope matches
     * this profile's controller, id, revision and kind. Null observations and other null-member
     * actions log nothing, and runtime failures are swallowed because the log is diagnostic.
     */
    private void observeDenial(EncounterConfig.Profile profile, InspectObservation observation,
                               ObservedDenial reason, BlockPos representative,
                               HabitatRuntime.Stamp stamp, boolean namedQuietRule) {
        if (observation == null) {
            return;
        }
        try {
            EncounterMembership.Scope scope;
            if (observation.member() == null) {
                if (observation.action() != ObservedAction.PLAN) {
                    return;
                }
                scope = profile.scope(config.worldBinding(), config.sha256());
            } else {
                EncounterInventory.Claim claim = view == null
                        ? null : view.byEntity().get(observation.member());
                if (claim == null || claim.phase() != EncounterMembership.Member.PRESENT
                        || view.retirementCredits().contains(observation.member())
                        || !claim.scope().controller().equals(profile.controller())
                        || !claim.scope().profileId().equals(profile.id())
                        || claim.scope().profileRevision() != profile.revision()
                        || claim.scope().kind() != profile.kind()) {
                    return;
                }
                scope = claim.scope();
            }
            DenialObservationKey key = new DenialObservationKey(reason,
                    observation.action(), scope);
            // Stops adding keys at the cap, so new combinations go unlogged rather than growing
            // memory.
            if (denialObservations.size() >= MAX_DENIAL_OBSERVATIONS
                    || !denialObservations.add(key)) {
                return;
            }
            LOGGER.info("Encounter observed inspect denial: action={} reason={} profile={} "
                            + "revision={} controller={} scopeSha={} member={} managedMember={} "
                            + "dimension={} mode={} cell={},{},{} epoch={} habitatRevision={} "
                            + "catalogRevision={} namedRuleInSameReply={}; observed guard reason "
                            + "only, eligibility/currentness acceptance requires independent "
                            + "evidence; PLAN has no add/member claim",
                    observation.action(), reason, profile.id(), profile.revision(),
                    profile.controller(), scope.configSha256(),
                    observation.member() == null ? "NONE" : observation.member(),
                    observation.member() != null, profile.pool().dimension(),
                    profile.pool().mode(), representative.getX(), representative.getY(),
                    representative.getZ(), stamp.epoch(), stamp.habitatRevision(),
                    stamp.catalogRevision(), namedQuietRule);
        } catch (RuntimeException contextRace) {
            return;
        }
    }

    /**
     * True exactly once per kind and member, and false for every new key once the cap is reached.
     */
    private boolean firstMemberObservation(MemberObservation kind, UUID member) {
        return memberObservations.size() < MAX_MEMBER_OBSERVATIONS
                && memberObservations.add(new MemberObservationKey(kind, member));
    }

    /**
     * Reads the freshly published view, so the line is logged only when the inventory shows the
     * member PRESENT in the same run.
     */
    private void observeCommitted(Spawn reservation) {
        try {
            EncounterInventory.Claim claim = view == null
                    ? null : view.byEntity().get(reservation.id());
            if (claim == null || claim.phase() != EncounterMembership.Member.PRESENT
                    || !claim.run().equals(reservation.run())
                    || !firstMemberObservation(MemberObservation.COMMITTED_INSERT,
                    reservation.id())) {
                return;
            }
            LOGGER.info("Encounter committed insert: run={} member={} kind={} profile={} "
                            + "revision={} scopeSha={} phase=PRESENT dimension={} cell={},{},{}; "
                            + "one actual add callback and durable receipt publication returned "
                            + "successfully",
                    reservation.run(), reservation.id(), reservation.profile().kind(),
                    reservation.profile().id(), reservation.profile().revision(),
                    claim.scope().configSha256(), reservation.profile().pool().dimension(),
                    reservation.at().getX(), reservation.at().getY(), reservation.at().getZ());
        } catch (RuntimeException contextRace) {
            // The insertion outcome/receipt is already authoritative; observation is optional.
        }
    }

    /**
     * Logs the first applied target per member, then tracks arrival. An outside observation is
     * stored per target, keeping the earliest one while the target is unchanged. Arrival is logged
     * once, when a later tick finds the mob inside the radius at a different position for the same
     * target: outside at tick 100 and inside at tick 140 logs onlineTicks 40 and drops the record.
     */
    private void observeRoute(UUID member, EncounterConfig.Profile profile, int waypoint,
                              BlockPos target, Vec3 observedPosition,
                              boolean targetApplied) {
        try {
            if (targetApplied
                    && firstMemberObservation(MemberObservation.FIRST_TARGET_APPLIED, member)) {
                LOGGER.info("Encounter first route target applied: member={} kind={} profile={} "
                                + "waypoint={} target={},{},{} observedPosition={},{},{}; "
                                + "setter/final checks only, no movement or arrival claim",
                        member, profile.kind(), profile.id(), waypoint, target.getX(),
                        target.getY(), target.getZ(), observedPosition.x, observedPosition.y,
                        observedPosition.z);
            }
            if (memberObservations.contains(new MemberObservationKey(
                    MemberObservation.FIRST_PHYSICAL_ARRIVAL, member))) {
                return;
            }
            double dx = observedPosition.x - (target.getX() + .5);
            double dy = observedPosition.y - target.getY();
            double dz = observedPosition.z - (target.getZ() + .5);
            boolean inside = dx * dx + dy * dy + dz * dz
                    <= (double) profile.arrivalRadiusBlocks() * profile.arrivalRadiusBlocks();
            ArrivalObservation prior = arrivalObservations.get(member);
            if (!inside) {
                // Grouped as: a prior for the same target exists, or there is no prior and the map
                // is full; either way nothing new is stored.
                if (prior != null && prior.target().equals(target)
                        || prior == null && arrivalObservations.size() >= MAX_OBSERVED_MEMBERS) {
                    return;
                }
                arrivalObservations.put(member, new ArrivalObservation(
                        target.immutable(), observedPosition, now));
                return;
            }
            if (prior != null && prior.target().equals(target) && now > prior.tick()
                    && !observedPosition.equals(prior.outside())
                    && firstMemberObservation(MemberObservation.FIRST_PHYSICAL_ARRIVAL, member)) {
                LOGGER.info("Encounter first physical arrival observed: member={} kind={} "
                                + "profile={} waypoint={} target={},{},{} radius={} "
                                + "priorOutsidePosition={},{},{} observedInsidePosition={},{},{} "
                                + "onlineTicks={}; two observed positions with the same target, "
                                + "visual navigation/cause remains separate",
                        member, profile.kind(), profile.id(), waypoint, target.getX(),
                        target.getY(), target.getZ(), profile.arrivalRadiusBlocks(),
                        prior.outside().x, prior.outside().y, prior.outside().z,
                        observedPosition.x, observedPosition.y, observedPosition.z,
                        now - prior.tick());
                arrivalObservations.remove(member);
            }
        } catch (RuntimeException contextRace) {
            // Logging only; failures are ignored.
        }
    }

    /**
     * Logs the first report and afterwards only changes of stop reason; nothing is logged before a
     * snapshot exists.
     */
    private void observeCapacity(EncounterCapacityPolicy.Stop reason) {
        if (capacity == null || (capacityReported && lastCapacityStop == reason)) {
            return;
        }
        lastCapacityStop = reason;
        capacityReported = true;
        try {
            LOGGER.info("Encounter new-run capacity transition: reason={} workingRuns={}/{} "
                            + "historicalRuns={}/{} historicalMembers={}/{} "
                            + "manifestFileBytes={}/{} namespace={}; retained records/UUID claims "
                            + "unchanged; capacity refusal pauses new registration only, routes/"
                            + "maintenance remain eligible",
                    reason, capacity.workingUsed(), capacity.workingLimit(),
                    capacity.historicalUsed(), EncounterRunManifest.MAX_RUNS,
                    capacity.historicalMembers(), EncounterRunManifest.MAX_TOTAL_MEMBERS,
                    capacity.manifestFileBytes(), EncounterRunManifest.MAX_FILE,
                    config.namespace());
        } catch (RuntimeException observerRace) {
            // Logging only; failures are ignored.
        }
    }

    public String status() {
        return status;
    }

    /**
     * Adds capacity figures only while running; otherwise the plain status is returned.
     */
    public String capacityStatus() {
        EncounterCapacityPolicy.Snapshot snapshot = capacity;
        if (!started || closed || held || snapshot == null) {
            return status;
        }
        return status + "; workingRuns=" + snapshot.workingUsed() + "/"
                + snapshot.workingLimit() + "; historicalRuns="
                + snapshot.historicalUsed() + "/4096; historicalMembers="
                + snapshot.historicalMembers() + "/100000; manifestFileBytes="
                + snapshot.manifestFileBytes() + "/8388652; lastCapacityReason="
                + lastCapacityStop;
    }

    public Throwable firstFailure() {
        return firstFailure;
    }

    /**
     * Ignores stopping events for other servers.
     */
    public void stop(ServerStoppingEvent event) throws IOException {
        if (event.getServer() == owner) {
            close();
        }
    }

    /**
     * Must run on the server thread, and repeated calls return at once. closed and held are set
     * and active cleared first, so guards and ticks stop before resources close. Every adapter and
     * the files are closed even if one fails; the first failure is thrown with later ones
     * suppressed.
     */
    @Override
    public void close() throws IOException {
        if (!onThread()) {
            throw new IOException("Foreign encounter close");
        }
        if (closed) {
            return;
        }
        closed = true;
        held = true;
        status = "closed";
        if (active == this) {
            active = null;
        }
        IOException first = null;
        for (MinecraftEncounterRouteAdapter route : routes.values()) {
            try {
                route.close(owner);
            } catch (RuntimeException failure) {
                if (first == null) {
                    first = new IOException("Encounter route close failed", failure);
                } else {
                    first.addSuppressed(failure);
                }
            }
        }
        // Pending spawns are dropped without insertion.
        queued.clear();
        try {
            files.close();
        } catch (IOException failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        if (first != null) {
            throw first;
        }
    }

    /**
     * Chunk map key: level plus chunk coordinates.
     */
    private record Chunk(ServerLevel level, int x, int z) {
    }

    private record Anchor(ServerPlayer player, BlockPos block) {
    }

    /**
     * Snapshot for one tick: habitat stamp, inventory view, the chunk instances read, owner tick,
     * anchor and enrollment token; current() validates every part again.
     */
    private record Frame(HabitatRuntime.Stamp stamp, EncounterInventory.View view,
                         Map<Chunk, LevelChunk> chunks, int tick, Anchor anchor, Object enrollment) {
    }

    /**
     * Token for captures without facts; valid only in its tick while its view is current.
     */
    private record Minimal(EncounterInventory.View view, int tick) {
    }

    /**
     * Route capture token: the frame plus the mob, its level, position and box when captured, and
     * every position inspected.
     */
    private record RouteFrame(Frame frame, Mob mob, ServerLevel level, Vec3 position, AABB body,
                              List<BlockPos> positions) {
    }

    /**
     * One member awaiting insertion: run, reserved member UUID, profile, spawn block and the
     * anchor used while planning.
     */
    private record Spawn(UUID run, UUID id, EncounterConfig.Profile profile, BlockPos at,
                         Anchor anchor) {
    }

    /**
     * Cached handle of a member mob with its run, scope, profile and the level it was added to or
     * found in.
     */
    private record Actor(UUID run, EncounterMembership.Scope scope,
                         EncounterConfig.Profile profile, Mob mob, ServerLevel level) {
    }
}
