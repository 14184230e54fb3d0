/*
 * Runs a one-shot check on a live server that sampling the primate census through the coordinator
 * records timing metrics without disturbing loaded primates. It first confirms the caller is on
 * the thread of the current running server, with no players and the expected world folder. It then
 * takes an independent loaded capture, samples once with a null context and three times on the
 * overworld, and captures again to compare. A separately built coordinator is closed to confirm it
 * refuses metrics and holds samples. Any failed check throws, so a returned Report means every
 * check passed.
 */
package com.raldelor.primate;

import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.PrimateCensusSeedAdapter;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Verification of census timing observations on the hosted staging server.
 */
public final class PrimateCensusMetricsStagingVerification {
  /**
   * The three later booleans and samples = 3 are fixed on return, because any failed check throws
   * before the Report is built.
   */
  public record Report(
      int samples,
      int windowReady,
      int windowHold,
      int window,
      long totalNanos,
      long maxNanos,
      int primates,
      boolean loadedIdentityStable,
      boolean nullContextHeld,
      boolean closedSnapshotRefused,
      boolean closedSampleHeld
  ) {}

  private PrimateCensusMetricsStagingVerification() {}

  /**
   * Every failed check throws IllegalStateException with this common prefix, which ends
   * verification at the first failure.
   */
  private static void require(boolean condition, String failure) {
    if (!condition) throw new IllegalStateException(
        "Census timing verification: " + failure);
  }

  /**
   * Observes exactly three loaded scans, then checks the raw sample, metrics
   * invariants, unchanged immutable snapshot and loaded-primate identity,
   * null-context behaviour, and closed unavailability.
   */
  public static Report verify(MinecraftServer owner, PrimateEngine engine,
      HabitatRuntime runtime, HabitatRegistry.CatalogSource catalog,
      PrimatePopulationPolicy policy, PrimateNaturalCoordinator coordinator)
      throws IOException {
    // Identity with ServerLifecycleHooks and isSameThread ensure the scans run on the server
    // thread of the server that is actually current.
    require(owner != null && owner == ServerLifecycleHooks.getCurrentServer()
        && owner.isSameThread() && owner.isRunning() && owner.isReady()
        && !owner.isStopped() && !owner.isShutdown(), "live owner");
    require(owner.getPort() == 25566
        && owner.getPlayerCount() == 0
        && owner.getWorldPath(LevelResource.ROOT)
            .toRealPath().getFileName()
            .toString().equals("v101-biomes004-jungle-seed"),
        "exact empty hosted staging");
    require(engine != null && runtime != null && catalog != null
        && policy != null && coordinator != null, "actual enrolled dependencies");
    require(policy.regionSpanChunks() == 8,
        "actual staged spatial layout");

    // The snapshot is kept from before any sampling, so a later check can prove that new samples
    // did not mutate it.
    var before = PrimateLoadedCensusCapture.capture(owner, engine, policy.bounds());
    require(before.complete(), "independent loaded baseline complete");
    var snapshot = coordinator.censusMetrics();
    int previousCount = snapshot.count();
    // A null context must return HOLD with zero counts and leave the metrics equal to the earlier
    // snapshot.
    var nullSample = coordinator.sampleCensus(null);
    require(!nullSample.coherent()
        && nullSample.rawStatus() == PrimateCensusSeedAdapter.Status.HOLD
        && nullSample.rawEntities() == 0 && nullSample.rawSeeds() == 0
        && snapshot.equals(coordinator.censusMetrics()),
        "null context does not scan or alter metrics");

    int primates = 0;
    for (int round = 1; round <= 3; round++) {
      var sample = coordinator.sampleCensus(owner.overworld());
      require(sample.coherent()
          && sample.rawStatus() == PrimateCensusSeedAdapter.Status.READY
              && sample.rawEntities() == before.primates().size()
          && sample.rawSeeds() >= 0, "coherent raw loaded sample");
      // Retained count is capped at 128. From previousCount 0 the rounds give 1, 2, 3; from 126
      // they give 127, 128, 128.
      require(sample.metrics().count()
          == Math.min(128, previousCount + round)
          && sample.metrics().readyCount() >= round
          && sample.metrics().readyCount()
              + sample.metrics().holdCount()
          == sample.metrics().count(),
          "bounded retained observations include the deliberate seeds");
      primates = sample.rawEntities();
    }

    var after = PrimateLoadedCensusCapture.capture(owner, engine, policy.bounds());
    // An equal server tick means no tick ran between the captures, so unchanged primates show that
    // sampling itself did not move or replace them.
    require(after.complete() && before.serverTick() == after.serverTick()
        && before.dimensions().equals(after.dimensions())
        && before.primates().equals(after.primates()),
        "loaded primate identities/positions unchanged");
    require(snapshot.count() == previousCount,
        "previous immutable snapshot unchanged");
    var metrics = coordinator.censusMetrics();
    // Each of the three retained samples added primates entities, hence the primates * 3 floor.
    // The long literal keeps the multiplication from overflowing int.
    require(metrics.count()
        == Math.min(128, previousCount + 3)
        && metrics.readyCount() >= 3
        && metrics.readyCount() + metrics.holdCount() == metrics.count()
        && metrics.elapsedTotalNanos() >= metrics.elapsedMaxNanos()
        && metrics.entityTotal() >= primates * 3L,
        "retained sample totals including earlier history");

    // This second coordinator is closed before it ever samples, so its retained count must be 0.
    var closed = new PrimateNaturalCoordinator(owner, engine, runtime, catalog,
        policy.bounds(), policy.limits(), policy.dimensionCaps(),
        owner::getTickCount, null, null, policy.regionSpanChunks());
    closed.close();
    boolean refused = false;
    // Only IllegalStateException counts as a refusal; any other exception propagates out of
    // verify.
    try {
      closed.censusMetrics();
    } catch (IllegalStateException ignored) {
      refused = true;
    }
    require(refused, "closed snapshot refused");
    var closedSample = closed.sampleCensus(owner.overworld());
    require(!closedSample.coherent()
        && closedSample.rawStatus() == PrimateCensusSeedAdapter.Status.HOLD
        && closedSample.rawEntities() == 0 && closedSample.rawSeeds() == 0
        && closedSample.metrics().count() == 0, "closed sample held without scan");
    // The figures come from the snapshot taken after the three rounds, so they include earlier
    // retained history.
    return new Report(3, metrics.readyCount(), metrics.holdCount(), metrics.count(),
        metrics.elapsedTotalNanos(), metrics.elapsedMaxNanos(), primates,
        true, true, refused, true);
  }
}
