/*
 * Decides whether a primate may spawn naturally. It checks the request, the engine's registered
 * entity holder and the owning server's state before asking the custom species admission gate. Any
 * mismatch or runtime exception returns DENY. Engine and context are read through suppliers on
 * every call, so each evaluation sees their current values. The habitat runtime is matched against
 * owner and catalog both before and after the gate runs, and the epoch the gate observed must
 * still be current.
 */
package com.raldelor.primate;

import com.raldelor.ecology.CustomSpeciesAdmissionGate;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.MinecraftHabitatQuery;
import com.raldelor.ecology.OriginalPrimateCatalogVerifier;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Adapter from a habitat runtime and catalog verifier to the synchronous primate spawn gate.
 * Only natural spawns can be allowed.
 */
public final class OriginalPrimateSpawnGateAdapter implements PrimateEngine.SpawnGate {
  /** Owner server with its habitat runtime and catalog source. */
  public record Context(
      MinecraftServer owner, HabitatRuntime runtime, HabitatRegistry.CatalogSource catalog) {
    /**
     * Each component is required, so a built context never holds a null owner, runtime or catalog.
     */
    public Context {
      Objects.requireNonNull(owner);
      Objects.requireNonNull(runtime);
      Objects.requireNonNull(catalog);
    }
  }

  /**
   * Queried at each evaluation; a null result from either supplier yields DENY.
   */
  private final Supplier<PrimateEngine> engine;
  private final Supplier<Context> context;

  public OriginalPrimateSpawnGateAdapter(
      Supplier<PrimateEngine> engine, Supplier<Context> context) {
    this.engine = Objects.requireNonNull(engine);
    this.context = Objects.requireNonNull(context);
  }

  @Override
  public PrimateEngine.GateDecision evaluate(
      PrimateEngine.Species species,
      EntityType<PrimateEntity> type,
      ServerLevelAccessor level,
      EntitySpawnReason reason,
      BlockPos pos,
      RandomSource random) {
    // Only NATURAL spawns pass, so a spawner or command reason is denied, as is any null argument.
    if (species == null
        || type == null
        || level == null
        || reason != EntitySpawnReason.NATURAL
        || pos == null
        || random == null) return PrimateEngine.GateDecision.DENY;
    try {
      var engineNow = engine.get();
      var current = context.get();
      if (engineNow == null || current == null) return PrimateEngine.GateDecision.DENY;

      HabitatRegistry.Id candidate;
      net.neoforged.neoforge.registries.DeferredHolder<?, ?> holder;
      // Maps the species to its catalog id and engine holder; any other species is denied.
      switch (species) {
        case CAPUCHIN -> {
          candidate = OriginalPrimateCatalogVerifier.CAPUCHIN;
          holder = engineNow.capuchin;
        }
        case GORILLA -> {
          candidate = OriginalPrimateCatalogVerifier.GORILLA;
          holder = engineNow.gorilla;
        }
        default -> { return PrimateEngine.GateDecision.DENY; }
      }
      // The holder must be bound, resolve to this exact type instance, and have a registry id
      // string equal to the catalog id's value.
      if (holder == null
          || !holder.isBound()
          || holder.get() != type
          || !holder.getId().toString().equals(candidate.value())) return PrimateEngine.GateDecision.DENY;
      // The level must belong to the running owner server and be used on its thread.
      var serverLevel = level.getLevel();
      // The dimension lookup must return this same level instance, and the owner must be the
      // current lifecycle server, running, and neither stopped nor shut down.
      if (serverLevel == null
          || serverLevel.getServer() != current.owner()
          || !current.owner().isSameThread()
          || net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer() != current.owner()
          || !current.owner().isRunning()
          || current.owner().isStopped()
          || current.owner().isShutdown()
          || current.owner().getLevel(serverLevel.dimension()) != serverLevel) return PrimateEngine.GateDecision.DENY;
      // Out-of-bounds positions are rejected before any habitat query.
      if (!serverLevel.isInWorldBounds(pos)) return PrimateEngine.GateDecision.DENY;
      if (!current.runtime().matches(current.owner(), current.catalog()))
        return PrimateEngine.GateDecision.DENY;
      var position = new MinecraftHabitatQuery.Position(serverLevel.dimension(), pos);
      var verifier = new OriginalPrimateCatalogVerifier(current.catalog());
      var decision =
          CustomSpeciesAdmissionGate.evaluate(candidate, position, current.runtime(), verifier);
      // Admits only a provisional admit with a category, and only if the runtime still matches and
      // the epoch observed during evaluation is still current.
      if (decision.status() != CustomSpeciesAdmissionGate.Status.PROVISIONAL_ADMIT
          || decision.category() == null
          || !current.runtime().matches(current.owner(), current.catalog())
          || !current.runtime().current(decision.observedEpoch()))
        return PrimateEngine.GateDecision.DENY;
      return PrimateEngine.GateDecision.ALLOW;
    } catch (RuntimeException rejected) {
      return PrimateEngine.GateDecision.DENY;
    }
  }
}
