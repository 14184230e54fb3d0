/*
 * Watches one controlled breeding of two tagged primates on a single fixed server stage and proves
 * it made exactly one baby. before() checks the stage, both parents, both love-cause players, the
 * habitat category and a full spatial census, writes a pending receipt, and returns an Observation
 * token. after() takes that token and the birth outcome, runs the census again, finds the single
 * new child, checks the parents, the untouched entities and at most one new experience orb, then
 * completes the receipt. Context.fence() rechecks the pinned server tick, so before(), the birth
 * and after() must all run in the same tick. reconcile() checks the stored receipt against a fresh
 * census after a restart.
 */
package com.raldelor.primate;

import com.raldelor.PrimalRealmsMod;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.LoadedSectionCensus;
import com.raldelor.ecology.MinecraftHabitatQuery;
import com.raldelor.ecology.PrimateCensusSeedAdapter;
import com.raldelor.ecology.PrimatePopulationCensus;
import com.raldelor.mixin.EntityManagerSectionsAccess;
import com.raldelor.mixin.ServerLevelEntityManagerAccess;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Exact-stage owner of the tagged pair and exact one-baby production proof. */
public final class PrimateBirthObserver {
    /**
     * True from the start of before() until after(), failed(), a failure or the early
     * receipt-exists return clears it, so only one observation can be open at a time.
     */
    private boolean inFlight;
    /**
     * Set by any failure in before() or after() and by failed(), and never cleared here, so from
     * then on before() always throws for this instance on a matching pair.
     */
    private boolean poisoned;
    /**
     * The token returned by before(); after() accepts only this exact object, compared by
     * reference, and clears it when it ends.
     */
    private Observation active;

    /**
     * Stateless pre-check that matches the first guard of before(), so a caller can tell whether
     * before() would proceed or just return null.
     */
    public static boolean observes(ServerLevel level, PrimateEntity parent,
            PrimateEntity partner) {
        return level != null && pair(parent, partner)
                && isStage(level.getServer());
    }

    /**
     * Runs every check in a fixed order, and each later step depends on the earlier ones: stage
     * and receipt, then configuration and parents, then pinned Context, rights and players,
     * habitat, census coherence, receipt write, and a reread. Any exception poisons the observer.
     */
    public synchronized Observation before(ServerLevel level,
            PrimateEntity parent, PrimateEntity partner,
            PrimateNaturalCoordinator coordinator, PrimateEngine engine,
            HabitatRuntime runtime, HabitatRegistry.CatalogSource source,
            PrimatePopulationPolicy policy, PrimateBirthRights rights)
            throws IOException {
        // Calls that are not for this stage or this tagged pair return null and leave inFlight,
        // poisoned and active untouched, so callers treat null as "not observed".
        if (level == null || !pair(parent, partner)
                || !isStage(level.getServer())) {
            return null;
        }
        // A second before() while one is open, or any call after a failure, fails at once and does
        // not overwrite the open observation.
        if (inFlight || poisoned) {
            throw new IllegalStateException(
                    "Task969 tagged observation already active/uncertain");
        }
        // Set before any server or file access, so the catch block below can clear it on every
        // failure path.
        inFlight = true;
        try {
            MinecraftServer server = level.getServer();
            stage(server);
            Path world = server.getWorldPath(LevelResource.ROOT);
            // A receipt already stored for this species means the proof was made earlier, so this
            // returns null and releases inFlight without poisoning.
            if (PrimateBirthReceipt
                    .read(world, parent.species())
                    .isPresent()) {
                inFlight = false;
                return null;
            }
            Objects.requireNonNull(coordinator);
            Objects.requireNonNull(engine);
            Objects.requireNonNull(runtime);
            Objects.requireNonNull(source);
            Objects.requireNonNull(policy);
            Objects.requireNonNull(rights);
            // The spatial census and the habitat fact selection below both use a span of 8 chunks,
            // so any other configured span is refused here.
            if (policy.regionSpanChunks() != 8) {
                throw new IllegalStateException(
                        "Configured spatial layout8 required");
            }
            // Both parents need feeding and breeding enabled in their species definition, and each
            // must be a live, loaded, unmounted entity of this level.
            for (PrimateEntity animal : List.of(parent, partner)) {
                PrimateSpeciesConfig.Definition definition = engine
                        .configuration()
                        .forSpecies(animal.species());
                if (!definition.feeding().feedingEnabled()
                        || !definition
                        .feeding()
                        .breedingEnabled()) {
                    throw new IllegalStateException(
                            "Task969 real feeding/breeding flags "
                                    + "remain disabled");
                }
                parent(animal, level);
                // Age 0 means an adult that is not on breeding cooldown; the pair must already be
                // in love before the birth runs.
                if (animal.getAge() != 0 || !animal.isInLove()) {
                    throw new IllegalStateException(
                            "Real adult parents must already be in love");
                }
            }
            // Pins the server, level, entity manager, current tick, both UUIDs and both exact
            // coordinates. Each later fence() compares live state against these values.
            Context context = new Context(server, level, engine, runtime,
                    source, policy, rights, coordinator, parent, partner,
                    ((ServerLevelEntityManagerAccess) level)
                            .primalrealms$entityManager(),
                    server.getTickCount(),
                    parent.getUUID(), partner.getUUID(), parent.getX(),
                    parent.getY(), parent.getZ(), partner.getX(),
                    partner.getY(), partner.getZ());
            context.fence();
            // The evidence must come from this server and still be current; its two cause players
            // are then checked as logged-in, non-spectator players in this level.
            PrimateBirthRights.Evidence evidence = rights
                    .recheck(level, parent, partner);
            if (evidence == null
                    || evidence.snapshot().owner() != server
                    || !rights.current(evidence, level, parent, partner)) {
                throw new IllegalStateException(
                        "Task969 real parent/player/rights evidence "
                                + "unavailable");
            }
            player(server, level, evidence.firstCause());
            player(server, level, evidence.secondCause());
            // Each parent's own block position is looked up in the habitat runtime under the
            // evidence stamp, with an 8-chunk span, and must select a rule in the FRIENDLY
            // category.
            for (PrimateEntity animal : List.of(parent, partner)) {
                PrimateLoadedCensusCapture.Located located = located(animal,
                        level);
                PrimateNaturalFactSource
                        .Selection selection = PrimateNaturalFactSource
                        .select(
                                runtime.queryBatch(
                                        List.of(located.position())),
                                evidence.stamp(),
                                located,
                                8);
                if (selection == null || selection.rule()
                        .category() != HabitatRegistry.Category.FRIENDLY) {
                    throw new IllegalStateException(
                            "Task969 actual parent position is not Friendly");
                }
            }
            // The census and the ordinary-entity snapshot must agree. The stamp must match the
            // rights stamp, exactly two census entries must carry the parents' UUIDs, and exactly
            // one entity of this species may carry each of the two tags, so there is no third
            // tagged animal.
            PrimateCensusSeedAdapter.Outcome outcome = context.seed();
            Map<UUID, Seen> beforeEntities = entities(context);
            if (!outcome.stamp().equals(evidence.stamp())
                    || !rights.current(evidence, level, parent, partner)
                    || outcome.primates()
                            .stream()
                            .filter(value -> value.uuid()
                                    .equals(context.firstId())
                                    || value.uuid()
                                            .equals(context.secondId()))
                            .count() != 2
                    || beforeEntities.values()
                            .stream()
                            .filter(value -> value.entity() instanceof PrimateEntity animal
                                    && animal.species() == parent.species()
                                    && value.tags().contains("task969-a"))
                            .count() != 1
                    || beforeEntities.values()
                            .stream()
                            .filter(value -> value.entity() instanceof PrimateEntity animal
                                    && animal.species() == parent.species()
                                    && value.tags().contains("task969-b"))
                            .count() != 1) {
                throw new IllegalStateException(
                        "Task969 coherent complete parent "
                                + "baseline/tag ownership unavailable");
            }
            // Writes the pending receipt with both parent UUIDs, species, dimension, tick, census
            // size and census digest. This file write is the reason for the reread that follows.
            PrimateBirthReceipt receipt = PrimateBirthReceipt
                    .begin(
                            world,
                            context.firstId(),
                            context.secondId(),
                            located(parent, level).species().value(),
                            level.dimension().identifier().toString(),
                            context.tick(),
                            outcome.primates().size(),
                            digest(outcome));
            // Captures again after the file write and fences, so the census, the entity snapshot
            // and the rights must be unchanged by the I/O. Any difference is treated as an
            // uncertain baseline.
            PrimateLoadedCensusCapture.Capture receiptReread = PrimateLoadedCensusCapture
                    .capture(server, engine, policy.bounds());
            context.fence();
            if (!receiptReread.complete()
                    || receiptReread.serverTick() != context.tick()
                    || !receiptReread.dimensions()
                            .equals(outcome.dimensions())
                    || !receiptReread.primates()
                            .equals(outcome.primates())
                    || !beforeEntities.equals(entities(context))
                    || !rights.current(evidence, level, parent, partner)) {
                throw new IllegalStateException(
                        "Task969 pre-birth baseline changed "
                                + "during receipt I/O");
            }
            // Assigned only after every check passes, so on failure active keeps its previous
            // value, which is null at this point.
            active = new Observation(context, outcome, evidence,
                    beforeEntities, receipt);
            return active;
        } catch (IOException | RuntimeException | Error exception) {
            poisoned = true;
            inFlight = false;
            throw exception;
        }
    }

    /**
     * Must be called in the same server tick as before(), because every fence() compares the
     * current tick with the pinned one. The finally block always clears active and inFlight.
     */
    public synchronized LiveReport after(Observation observation,
            ControlledPrimateBirth.Outcome result) throws IOException {
        // Mirrors before() returning null: a call for an unobserved birth does nothing.
        if (observation == null) {
            return null;
        }
        if (!inFlight || observation != active) {
            throw new IllegalStateException(
                    "Task969 observation owner mismatch");
        }
        try {
            Context context = observation.context;
            context.fence();
            // Any outcome other than COMMITTED throws, which poisons the observer and leaves the
            // receipt pending instead of completing it.
            if (result != ControlledPrimateBirth.Outcome.COMMITTED) {
                throw new IllegalStateException(
                        "Task969 real birth did not COMMIT; retain "
                                + "pending evidence");
            }
            PrimateCensusSeedAdapter.Outcome after = context.seed();
            // The post-birth census must carry the same stamp as the baseline, and the rights
            // authority must still accept its snapshot.
            if (!observation.baseline.stamp()
                    .equals(after.stamp())
                    || !observation.rights
                            .authority()
                            .current(observation.rights.snapshot())) {
                throw new IllegalStateException(
                        "Task969 post-birth stamp/authority changed");
            }
            Set<UUID> beforeIds = new HashSet<>();
            observation.baseline
                    .primates()
                    .forEach(value -> beforeIds.add(value.uuid()));
            // The child is the set difference of UUIDs. For example, a baseline of 10 primates
            // needs 11 afterward with one new UUID. If one old primate vanished and one appeared,
            // the size stays 10 and the check fails. Two new ones fail the single-child check.
            List<PrimateLoadedCensusCapture.Located> children = after
                    .primates()
                    .stream()
                    .filter(value -> !beforeIds
                            .contains(value.uuid()))
                    .toList();
            if (children.size() != 1
                    || after.primates().size() != beforeIds.size() + 1) {
                throw new IllegalStateException(
                        "Task969 expected exactly one original child");
            }
            PrimateLoadedCensusCapture.Located childFact = children
                    .get(0);
            // The census fact must resolve to a live PrimateEntity in the observed level before
            // its properties can be checked.
            if (!(context.level().getEntity(childFact.uuid()) instanceof PrimateEntity child)) {
                throw new IllegalStateException(
                        "Task969 child identity/age/manager/"
                                + "position proof failed");
            }
            // The child must match its census identity and the population transition, share the
            // first parent's type and species, and be live, loaded, unmounted and a fresh baby at
            // age -24000. It must also sit at the first parent's exact pinned coordinates,
            // compared bit for bit with Double.compare.
            if (!childFact.identity().matches(child)
                    || !PrimatePopulationTransition.matches(
                            capture(observation.baseline),
                            capture(after), childFact, true)
                    || child.getType() != context.first().getType()
                    || child.species() != context.first().species()
                    || child.level() != context.level()
                    || !child.isAlive() || child.isRemoved()
                    || !child.isAddedToLevel() || !child.isBaby()
                    || child.getAge() != -24000
                    || child.isPassenger()
                    || !child.getPassengers().isEmpty()
                    || !((ServerLevelEntityManagerAccess) context
                            .level()).primalrealms$entityManager()
                            .isLoaded(childFact.uuid())
                    || Double.compare(child.getX(),
                            context.firstX()) != 0
                    || Double.compare(child.getY(),
                            context.firstY()) != 0
                    || Double.compare(child.getZ(),
                            context.firstZ()) != 0) {
                throw new IllegalStateException(
                        "Task969 child identity/age/manager/"
                                + "position proof failed");
            }
            // Breeding must have put both parents on cooldown age 6000 and cleared love mode; each
            // is checked again for loaded identity.
            for (PrimateEntity parent : List.of(context.first(),
                    context.second())) {
                parent(parent, context.level());
                if (parent.getAge() != 6000
                        || parent.isInLove()) {
                    throw new IllegalStateException(
                            "Task969 parent cooldown/love effects "
                                    + "missing");
                }
            }
            // Seen is a record, so equals compares the entity reference, identity, type, level,
            // manager, coordinates, flags and tags. Any pre-existing entity that moved, changed or
            // vanished fails here.
            Map<UUID, Seen> afterEntities = entities(context);
            for (Map.Entry<UUID, Seen> old : observation.entities
                    .entrySet()) {
                if (!old.getValue().equals(afterEntities
                        .get(old.getKey()))) {
                    throw new IllegalStateException(
                            "Task969 existing entity identity/type/"
                                    + "position changed");
                }
            }
            // Every new entity other than the child must be an experience orb added at the first
            // parent's exact position. The pre-increment lets one orb through, and a second one
            // throws, so xp ends as 0 or 1.
            int xp = 0;
            for (Map.Entry<UUID, Seen> after2 : afterEntities
                    .entrySet()) {
                if (observation.entities
                        .containsKey(after2.getKey())
                        || after2.getKey()
                                .equals(childFact.uuid())) {
                    continue;
                }
                Seen value = after2.getValue();
                if (!(value.entity() instanceof ExperienceOrb)
                        || value.level() != context.level()
                        || !value.alive() || value.removed()
                        || !value.added()
                        || Double.compare(value.x(),
                                context.firstX()) != 0
                        || Double.compare(value.y(),
                                context.firstY()) != 0
                        || Double.compare(value.z(),
                                context.firstZ()) != 0
                        || ++xp > 1) {
                    throw new IllegalStateException(
                            "Task969 unexpected additional world "
                                    + "entity");
                }
            }
            // Fences on both sides of the receipt completion, so the completed receipt describes a
            // tick and pair that were still the same when it was written.
            context.fence();
            observation.receipt
                    .complete(childFact.uuid(),
                            after.primates()
                                    .size(),
                            digest(after),
                            xp);
            context.fence();
            // The last two report flags are always false on this path.
            return new LiveReport(observation.receipt.run(),
                    context.firstId(), context.secondId(),
                    childFact.uuid(), beforeIds.size(),
                    after.primates()
                            .size(),
                    context.first().getAge(),
                    context.second().getAge(), child.getAge(),
                    xp, false, false);
        } catch (IOException | RuntimeException
                | Error exception) {
            poisoned = true;
            throw exception;
        } finally {
            active = null;
            inFlight = false;
        }
    }

    /**
     * Abandons an open observation and poisons the observer; a null token, as returned for
     * unobserved births, is ignored.
     */
    public synchronized void failed(Observation observation) {
        if (observation != null) {
            poisoned = true;
            active = null;
            inFlight = false;
        }
    }

    /**
     * Static and independent of any observer instance. It returns empty off-stage or when this
     * species has no stored receipt; otherwise it reports how many of the three recorded UUIDs are
     * loaded now.
     */
    public static Optional<RestartReport> reconcile(
            MinecraftServer server, PrimateEngine engine,
            HabitatRuntime runtime,
            HabitatRegistry.CatalogSource source,
            PrimatePopulationPolicy policy,
            PrimateEngine.Species species) throws IOException {
        if (!isStage(server)) {
            return Optional.empty();
        }
        // Requires the server thread and binds the canonical world path before the receipt is
        // read.
        stage(server);
        Optional<PrimateBirthReceipt.Stored> stored = PrimateBirthReceipt
                .read(server.getWorldPath(LevelResource.ROOT),
                        species);
        if (stored.isEmpty()) {
            return Optional.empty();
        }
        PrimateBirthReceipt.Stored value = stored.get();
        // The same 8-chunk layout as before(), and a runtime that still matches this server and
        // catalog, are needed before the census can be compared.
        if (policy.regionSpanChunks() != 8
                || !runtime.matches(server, source)) {
            throw new IllegalStateException(
                    "Task969 reconciliation layout/lifetime "
                            + "mismatch");
        }
        PrimateCensusSeedAdapter.Outcome outcome = PrimateCensusSeedAdapter.seed(server,
                engine, runtime, source, policy.bounds(),
                policy.limits(), 8);
        stage(server);
        // The census must be READY, taken in the current tick, under the currently published
        // stamp; otherwise the counts below would not describe the current state.
        if (outcome.status() != PrimateCensusSeedAdapter.Status.READY
                || server.getTickCount() != outcome.serverTick()
                || !runtime
                        .currentPublishedStamp(outcome.stamp())) {
            throw new IllegalStateException(
                    "Task969 restart complete census held");
        }
        int first = 0, second = 0, child = 0;
        Integer ageObserved = null;
        for (PrimateLoadedCensusCapture.Located located : outcome
                .primates()) {
            // Only the three UUIDs named in the receipt are checked; every other primate in the
            // census is skipped.
            boolean owned = located.uuid().equals(value.first())
                    || located.uuid()
                            .equals(value.second())
                    || located.uuid().equals(value.child());
            if (!owned) {
                continue;
            }
            // Species and dimension are compared as the strings stored in the receipt, so a saved
            // entity that comes back as another species or in another dimension fails.
            if (!located.species()
                    .value()
                    .equals(value.species())
                    || !located.position()
                            .dimension()
                            .identifier()
                            .toString()
                            .equals(value.dimension())) {
                throw new IllegalStateException(
                        "Task969 saved owned entity type/dimension "
                                + "mismatch");
            }
            // A missing level gives null, which fails the instanceof test, so an unloaded
            // dimension throws instead of counting as absent.
            ServerLevel level = server
                    .getLevel(located.position().dimension());
            if (!((level == null ? null
                    : level.getEntity(located.uuid())) instanceof PrimateEntity animal)
                    || !located.identity().matches(animal)) {
                throw new IllegalStateException(
                        "Task969 restart loaded identity mismatch");
            }
            // Three separate ifs, so each UUID is counted on its own; any count above 1 also makes
            // the result incomplete.
            if (located.uuid().equals(value.first())) {
                first++;
            }
            if (located.uuid().equals(value.second())) {
                second++;
            }
            if (located.uuid().equals(value.child())) {
                child++;
                ageObserved = animal.getAge();
            }
        }
        stage(server);
        // Any count other than exactly 1 gives the incomplete status. For example, an unloaded
        // child leaves child at 0 and currentChildAge null, while both parents may still count 1.
        boolean complete = first == 1 && second == 1 && child == 1;
        return Optional.of(new RestartReport(
                complete ? "CURRENT_LOADED_3"
                        : "CURRENT_LOADED_INCOMPLETE",
                value.run(), value.first(), value.second(),
                value.child(), first, second, child,
                ageObserved));
    }

    /**
     * True only for two distinct entities of the same type and species that carry opposite tags.
     * One must have only the first tag and the other only the second, in either order. A pair
     * where one animal has both tags, or neither, is rejected.
     */
    private static boolean pair(PrimateEntity parent,
            PrimateEntity second) {
        if (parent == null || second == null || parent == second
                || parent.getUUID()
                        .equals(second.getUUID())
                || parent.getType() != second.getType()
                || parent.species() != second.species()) {
            return false;
        }
        boolean firstA = parent.entityTags()
                .contains("task969-a");
        boolean firstB = parent.entityTags()
                .contains("task969-b");
        boolean secondA = second.entityTags()
                .contains("task969-a");
        boolean secondB = second.entityTags()
                .contains("task969-b");
        return firstA && !firstB && secondB && !secondA
                || firstB && !firstA && secondA && !secondB;
    }

    /**
     * Matches the stage by the server's port and the normalized world folder name; any other
     * server or world returns false.
     */
    private static boolean isStage(MinecraftServer server) {
        return server != null && server.getPort() == 25566
                && server.getWorldPath(LevelResource.ROOT)
                        .toAbsolutePath()
                        .normalize()
                        .getFileName()
                        .toString()
                        .equals("v101-biomes004-jungle-seed");
    }

    /**
     * Stricter than isStage: the server must be the current lifecycle server, and the call must
     * run on its thread while it is running, ready and not stopping. Then the canonical world path
     * is bound for receipt I/O.
     */
    private static void stage(MinecraftServer server) {
        if (!isStage(server)
                || server != ServerLifecycleHooks
                        .getCurrentServer()
                || !server.isSameThread() || !server.isRunning()
                || !server.isReady() || server.isStopped()
                || server.isShutdown()) {
            throw new IllegalStateException(
                    "Task969 exact current stage thread required");
        }
        try {
            PrimateBirthReceipt.world(server
                    .getWorldPath(LevelResource.ROOT)
                    .toAbsolutePath()
                    .normalize());
        } catch (IOException exception) {
            // The checked IOException is wrapped, so callers of this void helper only see
            // IllegalStateException.
            throw new IllegalStateException(
                    "Task969 canonical world binding",
                    exception);
        }
    }

    /**
     * Rejects a parent that is in another level, dead, removed, not added, not the entity the
     * level returns for its UUID, mounted or carrying passengers, or not loaded in the entity
     * manager.
     */
    private static void parent(PrimateEntity parent,
            ServerLevel level) {
        if (parent.level() != level || !parent.isAlive()
                || parent.isRemoved()
                || !parent.isAddedToLevel()
                || level.getEntity(parent.getUUID()) != parent
                || parent.isPassenger()
                || !parent.getPassengers().isEmpty()
                || !((ServerLevelEntityManagerAccess) level)
                        .primalrealms$entityManager()
                        .isLoaded(parent.getUUID())) {
            throw new IllegalStateException(
                    "Task969 actual loaded parent identity "
                            + "required");
        }
    }

    /**
     * Rejects a love-cause player who is null, in another level, not the player list's entry for
     * that UUID, without a connection, disconnected, dead, removed, or a spectator.
     */
    private static void player(MinecraftServer server,
            ServerLevel level, ServerPlayer player) {
        if (player == null || player.level() != level
                || server.getPlayerList()
                        .getPlayer(player.getUUID())
                        != player
                || player.connection == null
                || player.hasDisconnected() || !player.isAlive()
                || player.isRemoved() || player.isSpectator()) {
            throw new IllegalStateException(
                    "Task969 actual logged-in love-cause player "
                            + "required");
        }
    }

    /**
     * Builds a census fact for a parent at its block position. Any species other than CAPUCHIN
     * maps to the GORILLA census id.
     */
    private static PrimateLoadedCensusCapture.Located located(
            PrimateEntity parent, ServerLevel level) {
        return new PrimateLoadedCensusCapture.Located(
                parent.getUUID(),
                parent.species() == PrimateEngine.Species.CAPUCHIN
                        ? PrimatePopulationCensus.CAPUCHIN
                        : PrimatePopulationCensus.GORILLA,
                new MinecraftHabitatQuery.Position(
                        level.dimension(), parent.blockPosition()),
                new PrimateLoadedCensusCapture.Identity(parent));
    }

    /**
     * Wraps a ready seed outcome as a complete capture at its own tick, in the form the population
     * transition check expects.
     */
    private static PrimateLoadedCensusCapture.Capture capture(
            PrimateCensusSeedAdapter.Outcome seed) {
        return new PrimateLoadedCensusCapture.Capture(true,
                seed.serverTick(), seed.dimensions(),
                seed.primates(), "Task969 actual census");
    }

    /**
     * Serializes the census for the receipt hash as tick|stamp, then the dimension ids sorted,
     * then one line per primate in census order, as uuid|species|dimension|x,y,z. The primate
     * lines are not sorted, so the same set in another order gives a different digest.
     */
    private static String digest(
            PrimateCensusSeedAdapter.Outcome seed) {
        StringBuilder value = new StringBuilder()
                .append(seed.serverTick())
                .append('|')
                .append(seed.stamp())
                .append('\n');
        seed.dimensions()
                .stream()
                .map(HabitatRegistry.Id::value)
                .sorted()
                .forEach(item -> value
                        .append(item)
                        .append('\n'));
        for (PrimateLoadedCensusCapture.Located located : seed
                .primates()) {
            value.append(located.uuid())
                    .append('|')
                    .append(located
                            .species()
                            .value())
                    .append('|')
                    .append(located.position()
                            .dimension()
                            .identifier())
                    .append('|')
                    .append(located.position()
                            .block()
                            .getX())
                    .append(',')
                    .append(located.position()
                            .block()
                            .getY())
                    .append(',')
                    .append(located.position()
                            .block()
                            .getZ())
                    .append('\n');
        }
        return PrimateBirthReceipt.sha(value.toString());
    }

    /**
     * Snapshots every loaded ordinary entity in every level of the server under shared bounds,
     * fencing before and after. The result is keyed by UUID and immutable, and it is compared as a
     * whole in before() and after().
     */
    private static Map<UUID, Seen> entities(Context context) {
        context.fence();
        HashMap<UUID, Seen> values = new HashMap<>();
        int levels = 0;
        int sections = 0;
        int entities = 0;
        for (ServerLevel level : context.owner()
                .getAllLevels()) {
            levels++;
            // The level count is checked against the bound as it grows. Each level must belong to
            // this server and be the one registered for its dimension.
            if (levels > context.policy().bounds().levels()
                    || level.getServer() != context.owner()
                    || context.owner()
                            .getLevel(level.dimension())
                            != level) {
                throw new IllegalStateException(
                        "Task969 entity level identity/bound");
            }
            PersistentEntitySectionManager<Entity> manager = ((ServerLevelEntityManagerAccess) level)
                    .primalrealms$entityManager();
            // Remaining section/entity budget is shared across all levels.
            LoadedSectionCensus.Capture<Entity> capture = LoadedSectionCensus
                    .capture(((EntityManagerSectionsAccess) manager)
                            .primalrealms$loadedSections(),
                            Math.max(1,
                                    context.policy()
                                            .bounds()
                                            .sections()
                                            - sections),
                            Math.max(1,
                                    context.policy()
                                            .bounds()
                                            .entities()
                                            - entities));
            // The budget passed in is never below 1. For example, if the sections bound is 100 and
            // earlier levels used all 100, this level still gets 1, and any section it uses pushes
            // the total to 101 and throws.
            sections += capture.sections();
            entities += capture.entities().size();
            if (!capture.complete() || sections > context.policy()
                    .bounds()
                    .sections()
                    || entities > context.policy()
                            .bounds()
                            .entities()) {
                throw new IllegalStateException(
                        "Task969 complete ordinary-entity capture "
                                + "held");
            }
            // Each captured entity must be in this level and loaded in its manager. putIfAbsent
            // makes a UUID seen twice, even across levels, throw instead of overwriting.
            for (Entity entity : capture.entities()) {
                if (entity.level() != level
                        || !manager.isLoaded(entity.getUUID())
                        || values.putIfAbsent(entity.getUUID(),
                                new Seen(entity,
                                        new PrimateLoadedCensusCapture.Identity(entity),
                                        entity.getType(), level,
                                        manager,
                                        entity.getUUID(),
                                        entity.getX(),
                                        entity.getY(),
                                        entity.getZ(),
                                        entity.isAlive(),
                                        entity.isRemoved(),
                                        entity.isAddedToLevel(),
                                        Set.copyOf(
                                                entity.entityTags())))
                                != null) {
                    throw new IllegalStateException(
                            "Task969 duplicate/foreign ordinary "
                                    + "entity");
                }
            }
        }
        context.fence();
        return Map.copyOf(values);
    }

    /**
     * Result of a proven birth: run id, the three UUIDs, census sizes before and after, the three
     * ages read at report time, and the orb count.
     */
    public record LiveReport(UUID run, UUID first, UUID second,
            UUID child, int before, int after,
            int firstAge, int secondAge,
            int childAge, int addedXpOrbs,
            boolean feedingConsumptionObserved,
            boolean reservationCountersVerified) {
    }

    /**
     * currentChildAge stays null unless the child's UUID was found loaded during reconciliation.
     */
    public record RestartReport(String status, UUID run,
            UUID first, UUID second, UUID child,
            int loadedFirst, int loadedSecond, int loadedChild,
            Integer currentChildAge) {
    }

    /**
     * Snapshot of one entity at capture time. The live entity reference is kept beside the copied
     * values, so record equality fails both when the object is replaced and when its position,
     * flags or tags change.
     */
    private record Seen(Entity entity,
            PrimateLoadedCensusCapture.Identity identity,
            Object type, ServerLevel level, Object manager,
            UUID uuid, double x, double y, double z,
            boolean alive, boolean removed, boolean added,
            Set<String> tags) {
    }

    /**
     * Pins everything before() checked. fence() rejects any change, and seed() runs a fenced
     * census at the pinned tick.
     */
    private record Context(MinecraftServer owner,
            ServerLevel level, PrimateEngine engine,
            HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog,
            PrimatePopulationPolicy policy,
            PrimateBirthRights birthRights,
            PrimateNaturalCoordinator coordinator,
            PrimateEntity first, PrimateEntity second,
            Object manager,
            int tick, UUID firstId, UUID secondId,
            double firstX, double firstY, double firstZ,
            double secondX, double secondY, double secondZ) {

        /**
         * Runs the stage check, then requires the same tick, level registration, coordinator,
         * entity manager, runtime binding, tagged pair, UUIDs and exact coordinates of both
         * parents. A tick advance alone is enough to throw.
         */
        void fence() {
            stage(owner);
            if (owner.getTickCount() != tick
                    || level.getServer() != owner
                    || owner.getLevel(level.dimension())
                            != level
                    || PrimalRealmsMod
                            .naturalCoordinator(level)
                            != coordinator
                    || ((ServerLevelEntityManagerAccess) level)
                            .primalrealms$entityManager()
                            != manager
                    || !runtime.matches(owner, catalog)
                    || !pair(first, second)
                    || !first.getUUID().equals(firstId)
                    || !second.getUUID().equals(secondId)
                    || Double.compare(first.getX(),
                            firstX) != 0
                    || Double.compare(first.getY(),
                            firstY) != 0
                    || Double.compare(first.getZ(),
                            firstZ) != 0
                    || Double.compare(second.getX(),
                            secondX) != 0
                    || Double.compare(second.getY(),
                            secondY) != 0
                    || Double.compare(second.getZ(),
                            secondZ) != 0) {
                throw new IllegalStateException(
                        "Task969 exact lifetime/tick/"
                                + "manager/tagged pair changed");
            }
        }

        /**
         * Fences on both sides of the census so no tick or binding change can happen around it.
         * The result must be READY, from the pinned tick and under the published stamp.
         */
        PrimateCensusSeedAdapter.Outcome seed() {
            fence();
            PrimateCensusSeedAdapter.Outcome value = PrimateCensusSeedAdapter.seed(
                    owner, engine, runtime, catalog,
                    policy.bounds(), policy.limits(),
                    policy.regionSpanChunks());
            fence();
            if (value.status() != PrimateCensusSeedAdapter.Status.READY
                    || value.serverTick() != tick
                    || !runtime
                            .currentPublishedStamp(
                                    value.stamp())) {
                throw new IllegalStateException(
                        "Task969 complete spatial census held");
            }
            return value;
        }
    }

    /**
     * Opaque token from before() to after() or failed(). Its fields are read only by the outer
     * class, and after() accepts it only while it is the active observation.
     */
    public static final class Observation {
        private final Context context;
        private final PrimateCensusSeedAdapter.Outcome baseline;
        private final PrimateBirthRights.Evidence
                rights;
        private final Map<UUID, Seen> entities;
        private final PrimateBirthReceipt receipt;

        private Observation(Context context,
                PrimateCensusSeedAdapter.Outcome baseline,
                PrimateBirthRights.Evidence rights,
                Map<UUID, Seen> entities,
                PrimateBirthReceipt receipt) {
            this.context = context;
            this.baseline = baseline;
            this.rights = rights;
            this.entities = entities;
            this.receipt = receipt;
        }
    }
}
