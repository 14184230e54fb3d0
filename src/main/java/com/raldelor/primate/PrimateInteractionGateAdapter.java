/*
 * Decides whether a player may feed a primate and whether two primates may breed, answering ALLOW,
 * DENY or UNVERIFIED. Each public entry point brackets its work with the shared attempt guard and
 * fetches a fresh Context from the supplier. It turns any RuntimeException, or an attempt that is
 * no longer valid at the end, into UNVERIFIED or null evidence. Feeding records the item,
 * positions and UUIDs up front, consults rights, diet and the habitat stamp, then re-checks every
 * recorded value before allowing. Breeding packs the rights snapshot, love causes, parent
 * snapshots and stamp into Evidence, which current() can validate again later.
 */
package com.raldelor.primate;

import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.MinecraftHabitatQuery;
import com.raldelor.ecology.PrimatePopulationCensus;
import com.raldelor.mixin.AnimalLoveCauseAccess;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Fail-closed feeding and breeding gate for primates; each adapter admits one
 * thread-owned attempt at a time.
 */
public final class PrimateInteractionGateAdapter
        implements PrimateFeedGate, PrimateEngine.BreedingGate, PrimateBirthRights {
    /**
     * Bundles the server, engine, habitat runtime, catalog and rights authority that every check
     * reads; the supplier is asked for it on each call, and only Evidence keeps one beyond a call.
     */
    public record Context(
            MinecraftServer owner,
            PrimateEngine engine,
            HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog,
            PrimateRightsAuthority rights) {
        /**
         * Rejecting nulls here lets every helper dereference the components without its own null
         * tests.
         */
        public Context {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(engine);
            Objects.requireNonNull(runtime);
            Objects.requireNonNull(catalog);
            Objects.requireNonNull(rights);
        }
    }

    /**
     * Evidence is set only on the ALLOW result built at the end of breed; every other outcome
     * carries null.
     */
    private record Check(PrimateEngine.GateDecision decision, Evidence evidence) {}

    private static final Check HOLD = new Check(PrimateEngine.GateDecision.UNVERIFIED, null);
    private static final Check DENIED = new Check(PrimateEngine.GateDecision.DENY, null);

    private final Supplier<Context> supplier;
    /**
     * Shared by all three guarded entry points, so a feeding and a breeding check on one adapter
     * cannot overlap.
     */
    private final PrimateInteractionAttempt attempt = new PrimateInteractionAttempt();

    public PrimateInteractionGateAdapter(Supplier<Context> supplier) {
        this.supplier = Objects.requireNonNull(supplier);
    }

    /**
     * The context's server must be the one NeoForge reports as current, the caller must be on its
     * thread, it must be running, ready and not stopping, and the habitat runtime must still match
     * it and the catalog.
     */
    private static boolean liveOwner(Context value) {
        MinecraftServer server = value.owner();
        return server == ServerLifecycleHooks.getCurrentServer() && server.isSameThread() && server.isRunning()
                && server.isReady() && !server.isStopped() && !server.isShutdown()
                && value.runtime().matches(server, value.catalog());
    }

    /**
     * Requires the exact level instance the server holds for that dimension, so a stale level
     * object with the same dimension key fails.
     */
    private static boolean levelOk(Context value, ServerLevel level) {
        return level != null && level.getServer() == value.owner()
                && value.owner().getLevel(level.dimension()) == level;
    }

    /**
     * Any species other than CAPUCHIN is checked against the gorilla holder; an unbound holder
     * fails instead of throwing from get().
     */
    private static boolean canonical(Context value, PrimateEntity entity) {
        DeferredHolder<?, ?> holder = entity.species() == PrimateEngine.Species.CAPUCHIN
                ? value.engine().capuchin
                : value.engine().gorilla;
        return holder != null && holder.isBound() && entity.getType() == holder.get();
    }

    private static boolean animalOk(Context value, ServerLevel level, PrimateEntity entity) {
        return entity != null && canonical(value, entity) && entity.level() == level
                && entity.isAlive() && !entity.isRemoved() && entity.isAddedToLevel();
    }

    /**
     * Rejects a primate paired with itself, by reference or by UUID, and pairs whose species or
     * entity types differ, before checking each animal.
     */
    private static boolean pairFence(Context value, ServerLevel level, PrimateEntity first, PrimateEntity second) {
        return first != null && second != null && first != second
                && !first.getUUID().equals(second.getUUID())
                && first.species() == second.species()
                && first.getType() == second.getType()
                && animalOk(value, level, first)
                && animalOk(value, level, second);
    }

    /**
     * Looking the UUID up in the player list and comparing by reference rejects a stale player
     * object left over from an earlier login; a null player simply yields false.
     */
    private static boolean playerLive(Context value, ServerLevel level, ServerPlayer player) {
        return player != null && player.level() == level
                && value.owner().getPlayerList().getPlayer(player.getUUID()) == player
                && player.connection != null && !player.hasDisconnected()
                && player.isAlive() && !player.isRemoved() && !player.isSpectator();
    }

    /**
     * Returns null when the authority allows, meaning keep checking. DENY maps to DENY, and any
     * other value, null included, maps to UNVERIFIED.
     */
    private static PrimateEngine.GateDecision veto(PrimateRightsAuthority.Decision decision) {
        if (decision == PrimateRightsAuthority.Decision.ALLOW) return null;
        return decision == PrimateRightsAuthority.Decision.DENY
                ? PrimateEngine.GateDecision.DENY
                : PrimateEngine.GateDecision.UNVERIFIED;
    }

    /**
     * Picks the census key by species, with every non-capuchin species filed as gorilla, and pins
     * the dimension and block position given by the caller.
     */
    private static PrimateLoadedCensusCapture.Located locate(
            ServerLevel level, PrimateEntity entity, UUID uuid, BlockPos position) {
        return new PrimateLoadedCensusCapture.Located(uuid,
                entity.species() == PrimateEngine.Species.CAPUCHIN
                        ? PrimatePopulationCensus.CAPUCHIN : PrimatePopulationCensus.GORILLA,
                new MinecraftHabitatQuery.Position(level.dimension(), position),
                new PrimateLoadedCensusCapture.Identity(entity));
    }

    /**
     * Reads the stamp once and queries each primate's position as its own one-element batch. It
     * fails if any query selects no fact, or if the stamp read again differs. With no primates
     * passed, it returns the stamp only if it stayed unchanged.
     */
    private static HabitatRuntime.Stamp ecology(Context value, PrimateLoadedCensusCapture.Located... located) {
        Optional<HabitatRuntime.Stamp> current = value.runtime().currentStamp();
        if (current.isEmpty()) return null;
        HabitatRuntime.Stamp stamp = current.get();
        for (PrimateLoadedCensusCapture.Located primate : located) {
            if (PrimateNaturalFactSource.select(
                    value.runtime().queryBatch(List.of(primate.position())), stamp, primate) == null)
                return null;
        }
        return value.runtime().currentStamp().filter(stamp::equals).isPresent() ? stamp : null;
    }

    @Override
    public PrimateEngine.GateDecision evaluate(
            PrimateEngine.Species species, ServerLevel level, PrimateEntity entity,
            Player player, InteractionHand hand, ItemStack stack) {
        // A refused entry is reported as UNVERIFIED without fetching the context.
        if (!attempt.enter()) return PrimateEngine.GateDecision.UNVERIFIED;
        try {
            Context value = supplier.get();
            if (value == null || species == null || level == null || entity == null
                    || player == null || hand == null || stack == null)
                return PrimateEngine.GateDecision.UNVERIFIED;
            PrimateEngine.GateDecision result = feed(value, species, level, entity, player, hand, stack);
            // A computed ALLOW or DENY is discarded if the attempt lost validity while the checks
            // ran.
            return attempt.valid() ? result : PrimateEngine.GateDecision.UNVERIFIED;
        } catch (RuntimeException exception) {
            return PrimateEngine.GateDecision.UNVERIFIED;
        } finally {
            attempt.exit();
        }
    }

    private PrimateEngine.GateDecision feed(
            Context value, PrimateEngine.Species species, ServerLevel level, PrimateEntity entity,
            Player player, InteractionHand hand, ItemStack stack) {
        // The held stack must be the very object passed in, so an equal copy fails. A non-server
        // player gives UNVERIFIED, not DENY.
        if (!(player instanceof ServerPlayer serverPlayer) || !liveOwner(value) || !levelOk(value, level)
                || !playerLive(value, level, serverPlayer) || !animalOk(value, level, entity)
                || entity.species() != species || stack.isEmpty()
                || serverPlayer.getItemInHand(hand) != stack) return PrimateEngine.GateDecision.UNVERIFIED;
        PrimateSpeciesConfig.Definition definition = value.engine().configuration().forSpecies(species);
        // Disabled feeding is a firm DENY, reached before rights or diet are consulted.
        if (!definition.feeding().feedingEnabled()) return PrimateEngine.GateDecision.DENY;
        // Records the stack contents, positions and UUIDs before any outside call, so the final
        // check can spot anything those calls or other code changed.
        Item item = stack.getItem();
        int count = stack.getCount();
        ItemStack snapshot = stack.copy();
        BlockPos position = entity.blockPosition();
        UUID entityUuid = entity.getUUID();
        UUID playerUuid = serverPlayer.getUUID();
        PrimateLoadedCensusCapture.Located located = locate(level, entity, entityUuid, position);
        Vec3 playerPosition = serverPlayer.position();
        Vec3 entityPosition = entity.position();

        PrimateRightsAuthority rights = value.rights();
        // The snapshot must belong to this server and still be current; a missing or stale one
        // gives UNVERIFIED.
        PrimateRightsAuthority.Snapshot rightsSnapshot = rights.snapshot();
        if (rightsSnapshot == null || rightsSnapshot.owner() != value.owner()
                || !rights.current(rightsSnapshot)) return PrimateEngine.GateDecision.UNVERIFIED;
        PrimateEngine.GateDecision veto = veto(rights.mayFeed(
                level, serverPlayer, entity, position, rightsSnapshot));
        if (veto != null) return veto;
        // The level's own interaction permission is checked only after the rights authority has
        // allowed.
        if (!level.mayInteract(serverPlayer, position)) return PrimateEngine.GateDecision.DENY;
        PrimateDiet.Result diet = PrimateDiet.evaluate(
                definition.diet(), level.registryAccess(), stack);
        // A diet that cannot yet be resolved gives UNVERIFIED; a resolved mismatch gives DENY.
        if (diet.status() == PrimateDiet.Status.HOLD) return PrimateEngine.GateDecision.UNVERIFIED;
        if (!diet.matches()) return PrimateEngine.GateDecision.DENY;
        // Passes zero extra margin, so the player must be within the standard entity interaction
        // range.
        if (!serverPlayer.isWithinEntityInteractionRange(entity, 0.0)) return PrimateEngine.GateDecision.DENY;
        HabitatRuntime.Stamp stamp = ecology(value, located);
        if (stamp == null) return PrimateEngine.GateDecision.UNVERIFIED;
        // Any drift since the values were recorded gives UNVERIFIED rather than DENY, for example
        // the player stepping from x=10.0 to x=10.5 or the count dropping from 3 to 2.
        return liveOwner(value) && levelOk(value, level) && playerLive(value, level, serverPlayer)
                && animalOk(value, level, entity)
                && serverPlayer.getItemInHand(hand) == stack
                && stack.getItem() == item && stack.getCount() == count
                && ItemStack.matches(stack, snapshot)
                && serverPlayer.position().equals(playerPosition)
                && entity.position().equals(entityPosition)
                && entity.getUUID().equals(entityUuid)
                && serverPlayer.getUUID().equals(playerUuid)
                && entity.blockPosition().equals(position)
                && value.runtime().currentPublishedStamp(stamp)
                && rights.current(rightsSnapshot)
                ? PrimateEngine.GateDecision.ALLOW
                : PrimateEngine.GateDecision.UNVERIFIED;
    }

    @Override
    public PrimateEngine.GateDecision evaluate(PrimateEngine.Species species, ServerLevel level,
                                               PrimateEntity first, PrimateEntity second) {
        if (!attempt.enter()) return PrimateEngine.GateDecision.UNVERIFIED;
        try {
            Context value = supplier.get();
            // Only the first animal is matched against the requested species here; pairFence later
            // requires the second to match the first.
            if (value == null || species == null || first == null || second == null
                    || first.species() != species) return PrimateEngine.GateDecision.UNVERIFIED;
            // The evidence is dropped because this entry point reports only the decision.
            PrimateEngine.GateDecision result = breed(value, level, first, second).decision();
            return attempt.valid() ? result : PrimateEngine.GateDecision.UNVERIFIED;
        } catch (RuntimeException exception) {
            return PrimateEngine.GateDecision.UNVERIFIED;
        } finally {
            attempt.exit();
        }
    }

    @Override
    public Evidence recheck(ServerLevel level, PrimateEntity first, PrimateEntity second) {
        // Yields null for every failure, including DENY outcomes, since those carry no evidence.
        if (!attempt.enter()) return null;
        try {
            Context value = supplier.get();
            Evidence result = value == null ? null : breed(value, level, first, second).evidence();
            return attempt.valid() ? result : null;
        } catch (RuntimeException exception) {
            return null;
        } finally {
            attempt.exit();
        }
    }

    private Check breed(Context value, ServerLevel level, PrimateEntity first, PrimateEntity second) {
        // Checks that the server, level and pair are valid before any entity state is read.
        if (!liveOwner(value) || !levelOk(value, level) || !pairFence(value, level, first, second))
            return HOLD;
        // A parent needs a recorded love-cause reference through the mixin accessor; without one
        // the pair is held.
        Parent firstParent = parentSnapshot(first);
        Parent secondParent = parentSnapshot(second);
        if (firstParent == null || secondParent == null) return HOLD;
        PrimateLoadedCensusCapture.Located firstLocated = locate(
                level, first, firstParent.uuid(), firstParent.position());
        PrimateLoadedCensusCapture.Located secondLocated = locate(
                level, second, secondParent.uuid(), secondParent.position());
        PrimateSpeciesConfig.Definition definition = value.engine().configuration()
                .forSpecies(first.species());
        if (!definition.feeding().breedingEnabled()) return DENIED;
        // Evaluating the empty stack only asks whether the diet configuration can be resolved at
        // all; an unresolved diet holds breeding.
        if (PrimateDiet.evaluate(definition.diet(), level.registryAccess(), ItemStack.EMPTY).status()
                == PrimateDiet.Status.HOLD) return HOLD;
        if (!first.isInLove() || !second.isInLove()) return HOLD;
        // getLoveCause may return null, which playerLive rejects, so an absent or offline cause
        // holds breeding.
        ServerPlayer firstCause = first.getLoveCause();
        ServerPlayer secondCause = second.getLoveCause();
        if (!playerLive(value, level, firstCause) || !playerLive(value, level, secondCause)) return HOLD;
        PrimateRightsAuthority rights = value.rights();
        PrimateRightsAuthority.Snapshot rightsSnapshot = rights.snapshot();
        if (rightsSnapshot == null || rightsSnapshot.owner() != value.owner() || !rights.current(rightsSnapshot))
            return HOLD;
        // Each parent is checked against its own love cause, and the first veto ends the check
        // before the second is asked.
        PrimateEngine.GateDecision firstVeto = veto(rights.mayBreed(
                level, firstCause, first, firstParent.position(), rightsSnapshot));
        if (firstVeto != null) return new Check(firstVeto, null);
        PrimateEngine.GateDecision secondVeto = veto(rights.mayBreed(
                level, secondCause, second, secondParent.position(), rightsSnapshot));
        if (secondVeto != null) return new Check(secondVeto, null);
        if (!level.mayInteract(firstCause, firstParent.position())
                || !level.mayInteract(secondCause, secondParent.position())) return DENIED;
        // Both parents must resolve habitat facts under one unchanged stamp.
        HabitatRuntime.Stamp stamp = ecology(value, firstLocated, secondLocated);
        if (stamp == null) return HOLD;
        // The context is stored as the evidence lifetime, so current() can later validate against
        // the same server and authority.
        Evidence evidence = new Evidence(
                rights, rightsSnapshot, firstCause, secondCause,
                firstParent, secondParent, stamp, value);
        // Passing the fresh evidence through current() means ALLOW is returned only when the
        // evidence already passes the checks a later caller would repeat.
        return current(evidence, level, first, second)
                ? new Check(PrimateEngine.GateDecision.ALLOW, evidence) : HOLD;
    }

    @Override
    public boolean current(Evidence evidence, ServerLevel level, PrimateEntity first, PrimateEntity second) {
        try {
            if (evidence == null || !(evidence.lifetime() instanceof Context value)) return false;
            return value.rights() == evidence.authority()
                    && evidence.snapshot().owner() == value.owner()
                    && parentCurrent(evidence.first(), first, evidence.firstCause())
                    && parentCurrent(evidence.second(), second, evidence.secondCause())
                    && first.isInLove() && second.isInLove()
                    && liveOwner(value) && levelOk(value, level)
                    && pairFence(value, level, first, second)
                    && playerLive(value, level, evidence.firstCause())
                    && playerLive(value, level, evidence.secondCause())
                    && value.runtime().currentPublishedStamp(evidence.stamp())
                    && evidence.authority().current(evidence.snapshot());
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Fails when the entity does not expose the mixin accessor or has no love cause. It records
     * the cause reference together with its UUID.
     */
    private static Parent parentSnapshot(PrimateEntity entity) {
        if (!((Object) entity instanceof AnimalLoveCauseAccess access)) return null;
        EntityReference<ServerPlayer> cause = access.primalrealms$loveCause();
        return cause == null ? null : new Parent(
                entity, entity.getUUID(), entity.blockPosition(), cause, cause.getUUID());
    }

    /**
     * The entity and cause reference must be the same objects as at capture, and the block
     * position unchanged. For example, a parent that moved from 4,64,9 to 5,64,9 fails. The given
     * player must carry the recorded cause UUID.
     */
    private static boolean parentCurrent(Parent parent, PrimateEntity entity, ServerPlayer player) {
        if (parent.entity() != entity || !entity.getUUID().equals(parent.uuid())
                || !entity.blockPosition().equals(parent.position())
                || !player.getUUID().equals(parent.causeUuid())
                || !((Object) entity instanceof AnimalLoveCauseAccess access)) return false;
        EntityReference<ServerPlayer> current = access.primalrealms$loveCause();
        return current == parent.cause() && current.getUUID().equals(parent.causeUuid());
    }
}
