/*
 * Coordinates encounter startup in two phases tied to server lifecycle events. prepare, on the
 * about-to-start event, takes the world lock, reads and archives the config, opens or creates the
 * population directory, settles the namespace inventory, derives one Selection per intended UUID,
 * and scans saved entity files for those UUIDs. bindJoinGuard must then run before levels load,
 * and reconcile, on the started event, takes a bounded census of every loaded level twice and
 * requires both censuses to match, either directly or through retirementProof callbacks. All state
 * is confined to the constructing thread, and failures set a sticky failed flag that keeps files()
 * unavailable.
 */
package com.raldelor.ecology;

import com.raldelor.mixin.EntityManagerSectionsAccess;
import com.raldelor.mixin.ServerLevelEntityManagerAccess;
import com.raldelor.storage.DirectoryDurability;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Owns startup agreement between the loaded world, the saved entity scan and the encounter namespace. */
public final class EncounterServerStartup implements AutoCloseable {
	/**
	 * Folder name under the world root's "primalrealms" directory where prepare places the
	 * namespace files.
	 */
	public static final String POPULATION_DIRECTORY = "encounter-population";

	/** Bounds for the loaded-world census taken during startup reconciliation. */
	public record LoadedBounds(int levels, int sections, int entities, int passengerDepth) {
		/**
		 * Each limit is checked inclusively, so levels 0 or passengerDepth 65 throws, while
		 * DEFAULT_BOUNDS uses the maximum allowed sections, entities and depth but only 64 of the
		 * 256 allowed levels.
		 */
		public LoadedBounds {
			if (levels < 1 || levels > 256 || sections < 1 || sections > 65_536 || entities < 1
					|| entities > 100_000 || passengerDepth < 1 || passengerDepth > 64) {
				throw new IllegalArgumentException("Explicit bounded loaded census required");
			}
		}
	}

	/** Default census bounds. */
	public static final LoadedBounds DEFAULT_BOUNDS = new LoadedBounds(64, 65_536, 100_000, 64);

	/**
	 * One intended UUID's scope, profile, member phase and schema, all taken from its inventory
	 * head state.
	 */
	private record Selection(EncounterMembership.Scope scope, EncounterConfig.Profile profile,
			EncounterMembership.Member phase, int schema) {}

	private record LevelCapture(ServerLevel level, PersistentEntitySectionManager<Entity> manager,
			EntitySectionStorage<Entity> storage, int sections, Set<UUID> managerPresent) {
		/**
		 * Copying keeps later changes to the caller's set out of census comparisons.
		 */
		LevelCapture { managerPresent = Set.copyOf(managerPresent); }
	}

	/**
	 * Snapshot of one loaded entity's identity and state; same(Observed, Observed) compares every
	 * field, passengers by reference and in order.
	 */
	private record Observed(Entity entity, ServerLevel level, PersistentEntitySectionManager<Entity> manager,
			UUID uuid, EntityType<?> type, String registeredType, Vec3 position, AABB body, boolean alive,
			boolean added, Entity vehicle, List<Entity> passengers) {
		/**
		 * Copies the passenger list so the snapshot does not follow later mount changes.
		 */
		Observed { passengers = List.copyOf(passengers); }
	}

	/**
	 * One full loaded-world census: the server tick it was taken at, per-level captures, every
	 * visited entity by UUID, and the total section count.
	 */
	private record Loaded(int tick, Map<ResourceKey<Level>, LevelCapture> levels,
		Map<UUID, Observed> entities, int sections) {
		Loaded {
			levels = Map.copyOf(levels);
			entities = Map.copyOf(entities);
		}
	}

	/**
	 * Thread that ran prepare; bindJoinGuard, reconcile, retirementProof and close all refuse any
	 * other thread.
	 */
	private final Thread thread = Thread.currentThread();
	private final EncounterWorldLock lock;
	private final MinecraftServer owner;
	private final EncounterConfig config; private final Map<EncounterMembership.Scope, EncounterConfig.Historical> verifiedHistory;
	private final EncounterWorldFiles files; private final EncounterInventory.LoadedCapture initial;
	private final Map<UUID, Selection> selections; private final Map<UUID, String> selectedTypes;
	private final Map<String, EntityType<?>> expectedEntityTypes;
	private final EncounterSavedEntityScan.Result saved; private final LoadedBounds bounds; private final Set<UUID> eligible;
	private EncounterGuardBindings joinGuard;
	/**
	 * attempted marks that reconcile has started and blocks both a second reconcile and late guard
	 * binding; reconciling and proofBusy detect reentry during reconcile and its proof callback.
	 */
	private boolean attempted, reconciled, closed, reconciling, proofBusy;
	/**
	 * failed is never cleared once set. proofCalls counts completed retirement proofs, and
	 * firstLoaded holds the first census that later ones must equal.
	 */
	private boolean failed; private int proofCalls; private Loaded firstLoaded;

	/**
	 * Cross-checks each selection against the saved scan: the scan must list the UUID, and every
	 * saved match must have the profile's entity type and lie under that profile's dimension
	 * entities directory. A UUID is eligible for retirement reconciliation only when its schema is
	 * 2, its phase is RETIRED, and the scan found no saved copy.
	 */
	private EncounterServerStartup(EncounterWorldLock lock, EncounterConfig config,
		Map<EncounterMembership.Scope, EncounterConfig.Historical> history, EncounterWorldFiles files,
		EncounterInventory.LoadedCapture initial, Map<UUID, Selection> selections,
		EncounterSavedEntityScan.Result saved, LoadedBounds bounds) throws IOException {
		this.lock = lock; this.owner = lock.owner(); this.config = config; this.verifiedHistory = Map.copyOf(history); this.files = files;
		this.initial = initial; this.selections = Map.copyOf(selections);
		this.saved = saved; this.bounds = bounds;
		Map<UUID, String> types = new HashMap<>();
		Set<UUID> eligible = new HashSet<>();
		for (var e : selections.entrySet()) {
			UUID uuid = e.getKey(); Selection s = e.getValue(); types.put(uuid, s.profile().entity());
			// A null entry means the scan never considered the UUID, while an empty list means it
			// looked and found nothing; only the second can make a UUID eligible.
			var matches = saved.matches().get(uuid); need(matches != null, "Saved scan omitted an intended UUID");
			String directory = entityDirectory(lock.root(), s.profile().pool().dimension());
			for (var match : matches) need(match.entityType().equals(s.profile().entity())
				&& match.relativeFile().startsWith(directory + "/"), "Saved selected dimension/type differs");
			if (s.schema() == 2 && s.phase() == EncounterMembership.Member.RETIRED && matches.isEmpty()) eligible.add(uuid);
		}
		selectedTypes = Map.copyOf(types); this.eligible = Set.copyOf(eligible);
		Map<String, EntityType<?>> expected = new HashMap<>();
		var registry = owner.registryAccess().lookupOrThrow(Registries.ENTITY_TYPE);
		// Resolves each distinct type id once; getOrThrow fails the constructor if a configured id
		// is not registered.
		for (String id : new HashSet<>(types.values())) {
			expected.put(id, registry.getOrThrow(ResourceKey.create(Registries.ENTITY_TYPE,
				Identifier.parse(id))).value());
		}
		expectedEntityTypes = Map.copyOf(expected);
		// The scan must have been run for exactly this UUID-to-type map, so a scan taken for a
		// different selection is rejected.
		need(saved.selectedTypes().equals(selectedTypes), "Saved scan selected types differ");
	}

	public static Optional<EncounterServerStartup> prepare(ServerAboutToStartEvent event) throws IOException {
		return prepare(event, DEFAULT_BOUNDS);
	}

	/** Returns empty when encounters are disabled; otherwise archives the config, settles the namespace and scans saved entities. */
	public static Optional<EncounterServerStartup> prepare(ServerAboutToStartEvent event,
		LoadedBounds bounds) throws IOException {
		// Bounds are checked before the lock is taken, so a null argument leaves nothing to
		// release.
		Objects.requireNonNull(bounds);
		// On success the lock passes to the returned instance and close releases it; every failure
		// path below closes it here.
		EncounterWorldLock lock = EncounterWorldLock.beforeLevels(event);
		EncounterWorldFiles files = null;
		try {
			var input = EncounterConfig.readInput(lock.root()); lock.verify(lock.root());
			// A missing or disabled config releases the lock and returns before any encounter
			// files are opened.
			if (input.isEmpty() || !input.get().config().enabled()) {
				lock.close(); return Optional.empty();
			}
			EncounterConfig config = input.get().config();
			// The archive prepare returns the historical descriptors it verified; selections()
			// checks non-current scopes against these.
			var history = new EncounterConfigArchive(lock.root(), input.get(), DirectoryDurability::force, lock).prepare();
			lock.verify(lock.root());
			Path directory = lock.root().resolve("primalrealms").resolve(POPULATION_DIRECTORY);
			EncounterFileStore.Opening directoryState = populationRoot(lock, directory);
			files = new EncounterWorldFiles(directory, directoryState, config.worldBinding(),
				config.namespace(), lock.owner(), DirectoryDurability::force, EncounterFileStore.NO_FAULT);
			var inventory = files.settle();
			// The settled inventory must still be the current publication before selections are
			// derived from it.
			need(files.current(inventory), "Initial namespace publication unavailable");
			var selections = selections(config, history, inventory, bounds.entities());
			Map<UUID, String> selectedTypes = new HashMap<>();
			selections.forEach((uuid, selection) -> selectedTypes.put(uuid, selection.profile().entity()));
			// The three vanilla dimensions are always scanned, along with every dimension named by
			// a current or historical profile, so a saved copy in any of them is seen.
			Set<String> dimensions = new HashSet<>(Set.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"));
			config.currentProfiles().forEach(profile -> dimensions.add(profile.pool().dimension()));
			history.values().forEach(value -> dimensions.add(value.profile().pool().dimension()));
			Set<String> prefixes = new HashSet<>();
			for (String dimension : dimensions) prefixes.add(entityDirectory(lock.root(), dimension));
			lock.verify(lock.root());
			var scan = EncounterSavedEntityScan.scan(lock.root(), selectedTypes, prefixes,
				SharedConstants.getCurrentVersion().dataVersion().version());
			lock.verify(lock.root());
			// files.loaded() is compared by reference, so the capture must be the very object
			// settle returned and not just an equal one.
			need(files.current(inventory) && files.loaded() == inventory, "Namespace changed during saved scan");
			return Optional.of(new EncounterServerStartup(lock, config, history, files, inventory,
				selections, scan, bounds));
		} catch (IOException | RuntimeException | Error failure) {
			if (files != null) {
				try { files.close(); } catch (IOException | RuntimeException | Error cleanup) {
					if (cleanup != failure) failure.addSuppressed(cleanup); }
			}
			try { lock.close(); } catch (IOException | RuntimeException | Error cleanup) {
				if (cleanup != failure) failure.addSuppressed(cleanup); }
			throw failure;
		}
	}

	/**
	 * Returns EXISTING when the directory entry is already present and NEW after creating it.
	 * Around each step it rechecks the lock and requires the parent's identity key to stay
	 * unchanged. Creation is bracketed by two parent flushes, and the new directory's own identity
	 * must also hold afterwards.
	 */
	private static EncounterFileStore.Opening populationRoot(EncounterWorldLock lock,
		Path directory) throws IOException {
		lock.verify(lock.root());
		Path parent = directory.getParent();
		Object parentIdentity = EncounterPathIdentity.key(parent, true);
		BasicFileAttributes existing;
		try {
			// NOFOLLOW_LINKS reads the entry itself, so a link placed at this path is not followed
			// here.
			existing = Files.readAttributes(directory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		} catch (NoSuchFileException absent) {
			existing = null;
		}
		if (existing != null) {
			// The identity key is taken for an existing entry only so its failure propagates; the
			// value is not kept.
			EncounterPathIdentity.key(directory, true);
			lock.verify(lock.root());
			need(parentIdentity.equals(EncounterPathIdentity.key(parent, true)), "Population parent changed");
			return EncounterFileStore.Opening.EXISTING;
		}
		DirectoryDurability.force(parent);
		lock.verify(lock.root());
		need(parentIdentity.equals(EncounterPathIdentity.key(parent, true)), "Population parent changed before creation");
		// Files.createDirectory throws if an entry appeared since the attribute read, rather than
		// reusing it.
		Files.createDirectory(directory);
		Object directoryIdentity = EncounterPathIdentity.key(directory, true);
		DirectoryDurability.force(parent);
		lock.verify(lock.root());
		need(parentIdentity.equals(EncounterPathIdentity.key(parent, true))
			&& directoryIdentity.equals(EncounterPathIdentity.key(directory, true)),
			"New population directory identity changed");
		return EncounterFileStore.Opening.NEW;
	}

	/**
	 * Maps a dimension id to its entities folder relative to the world root, using forward slashes
	 * so it compares with the scan's relativeFile strings on any platform. An id that parses but
	 * prints back differently is rejected, as is a storage folder outside the root or not already
	 * normalized.
	 */
	private static String entityDirectory(Path root, String dimension) throws IOException {
		Identifier id = Identifier.parse(dimension);
		need(id.toString().equals(dimension), "Noncanonical dimension identifier");
		var key = ResourceKey.create(Registries.DIMENSION, id);
		Path path = DimensionType.getStorageFolder(key, root);
		need(path.isAbsolute() && path.equals(path.normalize()) && path.startsWith(root),
			"Dimension storage escaped world root");
		return root.relativize(path.resolve("entities")).toString().replace('\\', '/');
	}

	/**
	 * Builds the UUID-to-Selection map from the inventory head states. A scope counts as current
	 * when its config hash equals the running config's and some current profile yields the same
	 * scope; any other scope's mapping must equal its archive-verified descriptor. Each scope's
	 * member count must fall within its profile's group range.
	 */
	private static Map<UUID, Selection> selections(EncounterConfig config,
		Map<EncounterMembership.Scope, EncounterConfig.Historical> history, EncounterInventory.LoadedCapture inventory, int limit) throws IOException {
		need(inventory != null && inventory.manifest().worldBinding().equals(config.worldBinding())
			&& inventory.manifest().namespace().equals(config.namespace())
			&& inventory.heads().keySet().equals(inventory.manifest().intents().keySet()),
			"Initial world/namespace inventory differs");
		Map<UUID, Selection> result = new HashMap<>();
		for (EncounterMembership.State state : inventory.heads().values()) {
			var historical = config.mapping(state.scope()).orElse(null);
			need(historical != null, "Expected encounter scope mapping unavailable");
			boolean current = state.scope().configSha256().equals(config.sha256()) && config.currentProfiles().stream()
				.anyMatch(profile -> profile.scope(config.worldBinding(), config.sha256()).equals(state.scope()));
			need(current || historical.equals(history.get(state.scope())), "Historical descriptor not archive-verified");
			var profile = historical.profile();
			need(state.members().size() >= profile.minGroup() && state.members().size() <= profile.maxGroup(),
				"Saved group/profile differs");
			for (var entry : state.members().entrySet()) {
				// The size check comes before insertion, so at most limit UUIDs are accepted; with
				// limit 100000 the 100001st member fails. A UUID already present under any scope
				// also fails.
				need(result.size() < limit && result.putIfAbsent(entry.getKey(), new Selection(state.scope(),
					profile, entry.getValue(), state.schema())) == null, "Duplicate/excess intended UUID");
			}
		}
		return Map.copyOf(result);
	}

	/**
	 * Allowed once, before reconcile starts. The guard is bound, recorded, then armed with the
	 * eligible UUIDs, and must still match the server afterwards.
	 */
	public void bindJoinGuard(EncounterGuardBindings guard) throws IOException {
		need(!closed && !attempted && !reconciling && joinGuard == null && guard != null
			&& Thread.currentThread() == thread, "Exact pre-level join guard binding required");
		lock.verify(lock.root());
		need(guard.matches(owner), "Actual join guard registration unavailable");
		guard.bindStartup(this);
		joinGuard = guard;
		guard.armStartup(this, eligible);
		lock.verify(lock.root());
		need(joinGuard == guard && guard.matches(owner), "Pre-level join guard enrollment retired");
	}

	/**
	 * Runs once. With no eligible UUIDs it takes two censuses and requires them equal. Otherwise
	 * it retires the prepared capture and hands retirementProof to reconcileRetired, then requires
	 * exactly two completed proofs. Either way the lock, the failed flag and the join guard are
	 * checked again before reconciled is set.
	 */
	public void reconcile(ServerStartedEvent event) throws IOException {
		need(Thread.currentThread() == thread, "Foreign startup reconciliation");
		// A reentrant call makes the failure permanent, so neither the inner nor the outer run can
		// later report success.
		if (reconciling || proofBusy) { failed = true; throw new IOException("Startup reconciliation reentry permanently held"); }
		need(!closed && !attempted && !failed, "Startup reconciliation already held or consumed");
		attempted = true; reconciling = true;
		try {
			lock.loaded(event); need(joinGuard != null && joinGuard.matches(owner), "Startup join guard absent or tripped");
			need(files.current(initial) && files.loaded() == initial, "Prepared namespace capture retired");
			if (eligible.isEmpty()) {
				firstLoaded = captureLoaded(); var second = captureLoaded();
				need(!failed && same(firstLoaded, second) && files.current(initial), "Paired loaded census/namespace changed");
			} else {
				// If invalidate reports false, the prepared capture was not retired and
				// reconciliation stops before any retirement work.
				need(files.invalidate(initial), "Exact prepared capture could not be retired");
				files.reconcileRetired(initial, eligible, this::retirementProof);
				need(proofCalls == 2 && firstLoaded != null, "Complete paired loaded proof was not consumed");
			}
			lock.currentLoaded(); need(!failed && joinGuard.matches(owner), "Startup failure or credited UUID join attempt held activation");
			reconciled = true;
		} catch (IOException | RuntimeException | Error failure) {
			// attempted is already true, so any failure here leaves reconcile unusable for the
			// rest of this instance's life.
			failed = true; throw failure;
		} finally { reconciling = false; }
	}

	/**
	 * Proof callback for retired UUIDs. The arguments must be the exact prepared capture, the
	 * eligible set and the owning server. It rechecks that the saved scan still matches the world
	 * root identity, data version and types, then takes a census showing each eligible UUID
	 * neither loaded nor known to any entity manager. The first call stores that census, and a
	 * later call must reproduce it.
	 */
	private boolean retirementProof(EncounterInventory.LoadedCapture ready,
		Set<UUID> proofEligible, Object proofOwner) throws IOException {
		need(Thread.currentThread() == thread, "Foreign startup reconciliation proof");
		if (proofBusy) {
			failed = true;
			throw new IOException("Startup proof reentry permanently held");
		}
		need(!closed && !failed && reconciling && proofCalls < 2 && ready == initial
			&& proofEligible.equals(eligible) && proofOwner == owner, "Exact startup reconciliation proof unavailable");
		proofBusy = true;
		try {
			lock.currentLoaded();
			need(joinGuard != null && joinGuard.matches(owner), "Startup join guard proof retired");
			need(saved.root().equals(lock.root())
				&& saved.rootIdentity().equals(EncounterPathIdentity.key(lock.root(), true))
				&& saved.dataVersion() == SharedConstants.getCurrentVersion().dataVersion().version()
				&& saved.selectedTypes().equals(selectedTypes), "Saved proof world/type/version binding retired");
			for (UUID uuid : proofEligible) {
				need(selections.get(uuid).schema() == 2 && selections.get(uuid).phase() ==
					EncounterMembership.Member.RETIRED && saved.matches().get(uuid).isEmpty(),
					"Requested UUID lacks saved retirement absence");
			}
			var snapshot = captureLoaded();
			// A reentrant call during the capture can set failed even though captureLoaded
			// returned normally.
			need(!failed, "Startup capture swallowed a reentry failure");
			for (UUID uuid : proofEligible) {
				need(!snapshot.entities().containsKey(uuid), "Retired UUID is loaded again");
				for (LevelCapture level : snapshot.levels().values()) {
					need(!level.managerPresent().contains(uuid), "Retired UUID remains in an entity manager");
				}
			}
			// The first proof supplies the baseline census, and the second proof must match it
			// field for field.
			if (firstLoaded == null) firstLoaded = snapshot;
			else need(same(firstLoaded, snapshot), "Loaded reconciliation capture changed");
			proofCalls++; lock.currentLoaded();
			need(!failed && joinGuard.matches(owner), "Failure or join attempt invalidated retirement proof");
			return true;
		} catch (IOException | RuntimeException | Error failure) {
			failed = true; throw failure;
		} finally { proofBusy = false; }
	}

	/**
	 * Collects started levels in the server's iteration order. Each level must belong to this
	 * server, be the instance registered for its dimension, and appear once, up to bounds.levels()
	 * entries.
	 */
	private Map<ResourceKey<net.minecraft.world.level.Level>, ServerLevel> levels() throws IOException {
		Map<ResourceKey<net.minecraft.world.level.Level>, ServerLevel> result = new LinkedHashMap<>();
		for (ServerLevel level : owner.getAllLevels()) {
			need(level != null && level.getServer() == owner && owner.getLevel(level.dimension()) == level
				&& result.size() < bounds.levels() && result.putIfAbsent(level.dimension(), level) == null,
				"Loaded level set invalid or over bound");
		}
		need(!result.isEmpty(), "No actual started levels");
		return result;
	}

	/**
	 * Takes a census at one server tick. It verifies that registry type identities are unchanged,
	 * walks each level's loaded sections within the remaining bounds, records which selected UUIDs
	 * each manager reports loaded, then re-reads everything to prove nothing moved while the
	 * census ran.
	 */
	private Loaded captureLoaded() throws IOException {
		lock.currentLoaded(); int tick = owner.getTickCount();
		var registry = owner.registryAccess().lookupOrThrow(Registries.ENTITY_TYPE);
		for (Map.Entry<String, EntityType<?>> expected : expectedEntityTypes.entrySet()) {
			need(registry.getOrThrow(ResourceKey.create(Registries.ENTITY_TYPE,
				Identifier.parse(expected.getKey()))).value() == expected.getValue(),
				"Expected registered type identity changed");
		}
		var levels = levels(); Map<ResourceKey<net.minecraft.world.level.Level>, LevelCapture> capturedLevels = new LinkedHashMap<>();
		Map<UUID, Observed> entities = new HashMap<>(); int sections = 0;
		for (var entry : levels.entrySet()) {
			ServerLevel level = entry.getValue();
			need(level instanceof ServerLevelEntityManagerAccess, "Server level census accessor absent");
			PersistentEntitySectionManager<Entity> manager = ((ServerLevelEntityManagerAccess) level).primalrealms$entityManager();
			need(manager instanceof EntityManagerSectionsAccess, "Entity section accessor absent");
			EntitySectionStorage<Entity> storage = ((EntityManagerSectionsAccess) manager).primalrealms$loadedSections();
			// Passes each level the budget left over from earlier levels, never below 1. For
			// example, with 65536 sections allowed and 65000 already used, the next level gets
			// 536; if none are left it gets 1, and the sum check below rejects any overflow.
			var capture = LoadedSectionCensus.capture(storage, Math.max(1, bounds.sections() - sections),
				Math.max(1, bounds.entities() - entities.size()));
			sections += capture.sections(); need(capture.complete() && sections <= bounds.sections(),
				"Loaded sections incomplete or over bound");
			// Each root starts with an empty identity set, which tracks only the current ancestor
			// chain for cycle detection.
			for (Entity root : capture.entities()) visit(root, level, manager, entities, 0,
				Collections.newSetFromMap(new IdentityHashMap<>()));
			Set<UUID> managerLoaded = new HashSet<>();
			for (UUID uuid : selectedTypes.keySet()) {
				if (manager.isLoaded(uuid)) managerLoaded.add(uuid);
			}
			capturedLevels.put(entry.getKey(), new LevelCapture(level, manager, storage,
				capture.sections(), managerLoaded));
		}
		// Comparing the level set and tick again proves that no level was added, replaced or
		// ticked during the walk.
		need(sameLevels(levels, levels()) && owner.getTickCount() == tick, "Loaded level set/tick changed during capture");
		for (Observed observed : entities.values()) {
			need(same(observed, observe(observed.entity(), observed.level(), observed.manager())),
				"Loaded entity identity/state changed during capture");
			// Each rider's vehicle must itself have been captured in the same level and list this
			// rider exactly once.
			if (observed.vehicle() != null) {
				Observed vehicle = entities.get(observed.vehicle().getUUID());
				need(vehicle != null && vehicle.entity() == observed.vehicle() && vehicle.level() == observed.level()
					&& vehicle.passengers().stream().filter(p -> p == observed.entity()).count() == 1,
					"Loaded passenger has an absent/inconsistent vehicle");
			}
		}
		for (LevelCapture capture : capturedLevels.values()) {
			need(((ServerLevelEntityManagerAccess) capture.level()).primalrealms$entityManager() == capture.manager()
				&& ((EntityManagerSectionsAccess) capture.manager()).primalrealms$loadedSections() == capture.storage(),
				"Loaded manager/storage identity changed");
			for (UUID uuid : selectedTypes.keySet()) {
				need(capture.manager().isLoaded(uuid) == capture.managerPresent().contains(uuid),
					"Expected UUID manager flag changed");
			}
		}
		// The final lock check and tick comparison close the capture window; without them, a
		// change after the recheck loops would go unnoticed.
		lock.currentLoaded(); need(owner.getTickCount() == tick, "Loaded tick advanced during capture");
		return new Loaded(tick, capturedLevels, entities, sections);
	}

	/**
	 * Depth-first walk of one passenger tree. Roots are at depth 0, so a passengerDepth of 64
	 * admits 65 levels of riders. path holds only the current ancestors, so a cycle fails, while
	 * an entity reached twice by different routes must yield an identical snapshot.
	 */
	private void visit(Entity entity, ServerLevel level, PersistentEntitySectionManager<Entity> manager,
		Map<UUID, Observed> entities, int depth, Set<Entity> path) throws IOException {
		need(entity != null && depth <= bounds.passengerDepth() && path.add(entity), "Invalid/cyclic passenger tree");
		try {
			Observed observed = observe(entity, level, manager);
			Observed previous = entities.putIfAbsent(observed.uuid(), observed);
			need(previous == null || same(previous, observed), "Duplicate loaded UUID or inconsistent entity reference");
			need(entities.size() <= bounds.entities(), "Loaded entity ceiling");
			Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Entity passenger : observed.passengers()) {
				// Each listed passenger must be distinct and name this entity as its vehicle,
				// otherwise the tree is inconsistent.
				need(passenger != null && seen.add(passenger) && passenger.getVehicle() == entity,
					"Passenger/vehicle identity differs or is duplicated");
				visit(passenger, level, manager, entities, depth + 1, path);
			}
		} finally { path.remove(entity); }
	}

	/**
	 * Snapshots one entity after requiring it to be live, added, loaded in its manager, inside
	 * world bounds, with finite geometry and a registered type name. For an intended UUID it also
	 * requires the profile's type and dimension and an exact class match, so a subclass of the
	 * trader or pillager class is rejected.
	 */
	private Observed observe(Entity entity, ServerLevel level, PersistentEntitySectionManager<Entity> manager) throws IOException {
		UUID uuid = entity.getUUID(); Vec3 position = entity.position(); AABB body = entity.getBoundingBox();
		BlockPos pos = entity.blockPosition().immutable(); String type = entity.typeHolder().getRegisteredNameIfPresent().orElse(null);
		need(uuid != null && entity.level() == level && !entity.isRemoved() && entity.isAddedToLevel()
			&& manager.isLoaded(uuid) && level.isInWorldBounds(pos) && finite(position) && finite(body)
			&& type != null, "Loaded entity/manager/type/position invalid");
		var selection = selections.get(uuid);
		if (selection != null) {
			EncounterConfig.Profile profile = selection.profile();
			need(profile.entity().equals(type)
				&& entity.getType() == expectedEntityTypes.get(profile.entity())
				&& profile.pool().dimension().equals(level.dimension().identifier().toString())
				&& (profile.kind() == EncounterRoutePolicy.Kind.TRAVELLER
					? entity.getClass() == WanderingTrader.class
					: entity.getClass() == Pillager.class), "Intended loaded UUID has wrong type/dimension");
		}
		return new Observed(entity, level, manager, uuid, entity.getType(), type, position, body,
			entity.isAlive(), entity.isAddedToLevel(), entity.getVehicle(), entity.getPassengers());
	}

	private static boolean finite(Vec3 value) { return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z); }
	/**
	 * Beyond finiteness, each minimum must not exceed its maximum, so an inverted box is treated
	 * as invalid.
	 */
	private static boolean finite(AABB value) { return value != null && Double.isFinite(value.minX) && Double.isFinite(value.minY) && Double.isFinite(value.minZ)
		&& Double.isFinite(value.maxX) && Double.isFinite(value.maxY) && Double.isFinite(value.maxZ)
		&& value.minX <= value.maxX && value.minY <= value.maxY && value.minZ <= value.maxZ; }
	/**
	 * Keys must match and every level must be the same instance, not merely an equal one.
	 */
	private static boolean sameLevels(Map<ResourceKey<net.minecraft.world.level.Level>, ServerLevel> a,
		Map<ResourceKey<net.minecraft.world.level.Level>, ServerLevel> b) {
		if (!a.keySet().equals(b.keySet())) return false;
		for (var entry : a.entrySet()) if (b.get(entry.getKey()) != entry.getValue()) return false;
		return true;
	}
	private static boolean same(Observed a, Observed b) {
		return a.entity() == b.entity() && a.level() == b.level() && a.manager() == b.manager()
			&& a.uuid().equals(b.uuid()) && a.type() == b.type() && a.registeredType().equals(b.registeredType())
			&& a.position().equals(b.position()) && a.body().equals(b.body())
			&& a.alive() == b.alive() && a.added() == b.added() && a.vehicle() == b.vehicle()
			&& a.passengers().size() == b.passengers().size()
			/* Ordered direct-child references are compared by identity. */
			&& java.util.stream.IntStream.range(0, a.passengers().size())
				.allMatch(index -> a.passengers().get(index) == b.passengers().get(index));
	}
	/**
	 * Censuses match only with the same tick, section count and key sets, identical level, manager
	 * and storage references, equal manager-present sets, and every entity snapshot equal under
	 * same(Observed, Observed).
	 */
	private static boolean same(Loaded a, Loaded b) {
		if (a.tick() != b.tick() || a.sections() != b.sections() || !a.levels().keySet().equals(b.levels().keySet()) || !a.entities().keySet().equals(b.entities().keySet())) return false;
		for (var entry : a.levels().entrySet()) {
			LevelCapture left = entry.getValue(), right = b.levels().get(entry.getKey());
			if (left.level() != right.level() || left.manager() != right.manager()
				|| left.storage() != right.storage() || left.sections() != right.sections()
				|| !left.managerPresent().equals(right.managerPresent())) return false;
		}
		for (var entry : a.entities().entrySet()) if (!same(entry.getValue(), b.entities().get(entry.getKey()))) return false;
		return true;
	}

	public EncounterConfig config() { return config; }
	MinecraftServer owner() { return owner; }
	/** Archive-verified historical scope mappings. */
	public Map<EncounterMembership.Scope, EncounterConfig.Historical> verifiedHistory() { return verifiedHistory; }
	/** Available only after startup reconciliation has succeeded. */
	public EncounterWorldFiles files() { if (!reconciled()) throw new IllegalStateException("Encounter startup not reconciled"); return files; }
	/**
	 * Recomputed on every call, so it turns false after close, after any failure, or once the join
	 * guard stops matching the server.
	 */
	public boolean reconciled() { return reconciled && !closed && !failed && joinGuard != null && joinGuard.matches(owner); }
	/**
	 * Every failed check surfaces as an IOException carrying the given message.
	 */
	private static void need(boolean condition, String message) throws IOException { if (!condition) throw new IOException(message); }
	/**
	 * closed is set before anything is released, so a second call returns at once even if the
	 * first threw. Files close before the lock, the first failure is rethrown with its original
	 * type, and a later one is added as suppressed.
	 */
	@Override public void close() throws IOException {
		need(Thread.currentThread() == thread, "Foreign encounter startup close"); if (closed) return; closed = true;
		Throwable thrown = null;
		try {
			files.close();
		} catch (IOException | RuntimeException | Error failure) {
			thrown = failure;
		}
		try {
			lock.close();
		} catch (IOException | RuntimeException | Error failure) {
			if (thrown == null) thrown = failure; else if (thrown != failure) thrown.addSuppressed(failure);
		}
		if (thrown instanceof IOException io) throw io;
		if (thrown instanceof RuntimeException runtime) throw runtime;
		if (thrown instanceof Error error) throw error;
	}
}
