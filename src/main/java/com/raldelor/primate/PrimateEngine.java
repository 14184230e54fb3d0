/*
 * Builds the two primate entity types from per-species settings, registers them with their
 * attributes and spawn rules, and routes each birth to one owner. Construction fills a deferred
 * register; bindToModBus must then be called once to attach it and the event listeners. The birth
 * route is set once by prepareControlledBirth or bindBirthExecutor, never both, and performBirth
 * reads it without locking through volatile fields. Spawning is decided by an injected gate that
 * must answer ALLOW; any other answer blocks.
 */
package com.raldelor.primate;

import com.raldelor.ecology.EncounterBudget;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.IEventBus;

/** Primate entity registration, feeding, and spawn gating shell. Reproduction delegates to the birth path. */
public final class PrimateEngine {
    public static final String MOD_ID = "primalrealms";

    public enum Species { CAPUCHIN, GORILLA }
    /**
     * UNVERIFIED is kept apart from DENY, but every check here treats it as a refusal because only
     * ALLOW passes.
     */
    public enum GateDecision { ALLOW, DENY, UNVERIFIED }
    public record GoalSettings(int floatPriority, int strollPriority, int lookPriority, int idlePriority,
                               double strollSpeedModifier, float lookDistance) {
        public GoalSettings {
            if (floatPriority < 0 || strollPriority < 0 || lookPriority < 0 || idlePriority < 0) throw new IllegalArgumentException("Goal priorities must be nonnegative");
            // Set.of throws IllegalArgumentException on duplicate elements, so two goals with
            // equal priority are rejected; the set itself is discarded.
            Set.of(floatPriority, strollPriority, lookPriority, idlePriority);
            if (!Double.isFinite(strollSpeedModifier) || strollSpeedModifier <= 0.0
                || !Float.isFinite(lookDistance) || lookDistance <= 0.0f) throw new IllegalArgumentException("Finite positive movement/look inputs required");
        }
    }
    public record SpeciesSettings(float width, float height, double maxHealth, double movementSpeed, GoalSettings goals) {
        public SpeciesSettings { Objects.requireNonNull(goals);
            if (!Float.isFinite(width) || width <= 0.0f || !Float.isFinite(height) || height <= 0.0f
            || !Double.isFinite(maxHealth) || maxHealth <= 0.0 || !Double.isFinite(movementSpeed) || movementSpeed <= 0.0) throw new IllegalArgumentException("Finite positive physical/attribute inputs required"); }
    }

    @FunctionalInterface public interface SpawnGate { GateDecision evaluate(Species species, EntityType<PrimateEntity> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random); }
    @FunctionalInterface public interface BreedingGate { GateDecision evaluate(Species species, ServerLevel level, PrimateEntity dam, PrimateEntity sire); }
    @FunctionalInterface public interface BirthExecutor { ControlledPrimateBirth.Outcome perform(ServerLevel level, PrimateEntity dam, PrimateEntity sire); }
    /**
     * Default gates answer UNVERIFIED, so an engine built with them lets no primate spawn through
     * the placement rules and, through PrimateEntity, lets no pair breed.
     */
    public static final SpawnGate NO_SPAWN_POLICY = (species, type, level, reason, pos, random) -> GateDecision.UNVERIFIED;
    public static final BreedingGate NO_BREEDING_POLICY = (species, level, dam, sire) -> GateDecision.UNVERIFIED;

    private final net.neoforged.neoforge.registries.DeferredRegister.Entities types;
    private final PrimateSpeciesConfig configuration;
    public final net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<PrimateEntity>> capuchin;
    public final net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<PrimateEntity>> gorilla;
    private final SpeciesSettings capuchinSettings;
    private final SpeciesSettings gorillaSettings;
    private final SpawnGate spawnGate;
    /**
     * Guarded by the monitor; once set, a second bind throws even if the first one failed partway.
     */
    private boolean bindingAttempted;
    /**
     * Volatile so performBirth, which takes no lock, sees an owner published by the synchronized
     * setters.
     */
    private volatile ControlledPrimateBirth controlledBirth;
    private volatile BirthExecutor birthExecutor;

    public PrimateEngine(PrimateSpeciesConfig configuration, SpawnGate spawnGate, BreedingGate breedingGate, PrimateFeedGate feedGate) {
        this.configuration = Objects.requireNonNull(configuration);
        PrimateSpeciesConfig.Definition capuchinDefinition = configuration.forSpecies(Species.CAPUCHIN);
        PrimateSpeciesConfig.Definition gorillaDefinition = configuration.forSpecies(Species.GORILLA);
        // Settings are read from both definitions up front; the factories below also capture each
        // whole definition for every entity they create.
        this.capuchinSettings = capuchinDefinition.engine(); this.gorillaSettings = gorillaDefinition.engine(); this.spawnGate = Objects.requireNonNull(spawnGate); Objects.requireNonNull(breedingGate); Objects.requireNonNull(feedGate);
        this.types = net.neoforged.neoforge.registries.DeferredRegister.createEntities(MOD_ID);
        // The factory captures this engine, the species, its definition and both gates, so every
        // entity built from this type shares them; the hitbox comes from the species settings.
        capuchin = types.registerEntityType("capuchin_monkey", (type, level) -> new PrimateEntity(type, level, this, Species.CAPUCHIN, capuchinDefinition, breedingGate, feedGate), net.minecraft.world.entity.MobCategory.CREATURE, b -> b.sized(capuchinSettings.width(), capuchinSettings.height()));
        gorilla = types.registerEntityType("gorilla", (type, level) -> new PrimateEntity(type, level, this, Species.GORILLA, gorillaDefinition, breedingGate, feedGate), net.minecraft.world.entity.MobCategory.CREATURE, b -> b.sized(gorillaSettings.width(), gorillaSettings.height()));
    }

    public PrimateSpeciesConfig configuration() {
        return configuration;
    }

    /**
     * Allowed once, and only if no executor was bound; the controller gets this engine as its
     * back-reference.
     */
    public synchronized void prepareControlledBirth(EncounterBudget encounterBudget, ControlledPrimateBirth.FactSource factSource, MinecraftServer server, Supplier<MinecraftServer> freshServerSource) {
        if (controlledBirth != null || birthExecutor != null) throw new IllegalStateException("Birth path already owned; no replacement/retry");
        controlledBirth = new ControlledPrimateBirth(this, encounterBudget, factSource, server, freshServerSource);
    }
    ControlledPrimateBirth controlledBirth() { return controlledBirth; }
    /**
     * Mirror of prepareControlledBirth: whichever is called first owns the birth route and the
     * other then throws.
     */
    public synchronized void bindBirthExecutor(BirthExecutor executor) {
        Objects.requireNonNull(executor);
        if (birthExecutor != null || controlledBirth != null) throw new IllegalStateException("Birth route already owned; no competing controller");
        birthExecutor = executor;
    }

    /**
     * An executor is preferred over a controller, though the setters keep both from existing; with
     * neither bound the birth is HOLD. An executor returning null raises NullPointerException.
     */
    ControlledPrimateBirth.Outcome performBirth(ServerLevel level, PrimateEntity dam, PrimateEntity sire) {
        Objects.requireNonNull(level); Objects.requireNonNull(dam); Objects.requireNonNull(sire);
        BirthExecutor executor = birthExecutor;
        if (executor != null) return Objects.requireNonNull(executor.perform(level, dam, sire));
        ControlledPrimateBirth controller = controlledBirth;
        return controller == null ? ControlledPrimateBirth.Outcome.HOLD : controller.perform(level, dam, sire);
    }

    public synchronized void bindToModBus(IEventBus modBus) {
        Objects.requireNonNull(modBus);
        if (bindingAttempted) throw new IllegalStateException("Binding already attempted");
        // The flag is set before registering, so an exception from register still leaves the
        // engine marked as bound.
        bindingAttempted = true; types.register(modBus);
        modBus.addListener(net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent.class, this::attributes);
        modBus.addListener(net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent.class, this::placements);
    }

    /**
     * Starts from the vanilla animal attribute set and overrides maximum health and movement speed
     * per species; get() on the holders needs the types registered before this event fires.
     */
    private void attributes(net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent event) {
        event.put(capuchin.get(), net.minecraft.world.entity.animal.Animal.createAnimalAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, capuchinSettings.maxHealth()).add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, capuchinSettings.movementSpeed()).build());
        event.put(gorilla.get(), net.minecraft.world.entity.animal.Animal.createAnimalAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, gorillaSettings.maxHealth()).add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, gorillaSettings.movementSpeed()).build());
    }
    private void placements(net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent event) {
        // REPLACE drops any predicate registered earlier for these types, so spawns are judged
        // only by allowed, placed on ground at the motion-blocking heightmap that ignores leaves.
        event.register(capuchin.get(), net.minecraft.world.entity.SpawnPlacementTypes.ON_GROUND, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, level, reason, pos, random) -> allowed(Species.CAPUCHIN, type, level, reason, pos, random), net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(gorilla.get(), net.minecraft.world.entity.SpawnPlacementTypes.ON_GROUND, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, level, reason, pos, random) -> allowed(Species.GORILLA, type, level, reason, pos, random), net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
    private boolean allowed(Species species, EntityType<PrimateEntity> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // The gate is asked first and short-circuits; only an ALLOW reaches the vanilla animal
        // spawn rules, which must also pass.
        return spawnGate.evaluate(species, type, level, reason, pos, random) == GateDecision.ALLOW && net.minecraft.world.entity.animal.Animal.checkAnimalSpawnRules(type, level, reason, pos, random);
    }
}
