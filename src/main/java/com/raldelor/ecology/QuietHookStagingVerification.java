/*
 * Runs a one-shot live check that the quiet finalize hook adds an owned entity, rejects a held one
 * and cleans both up, or instead confirms that an earlier run's entities are gone. fence checks
 * the live server, the habitat stamp and the tick, and returns the canonical world root. absent
 * scans every level for a UUID. verify reads the receipts under that root and takes one of two
 * paths. If exactly one prior run is on record, it checks both of that run's UUIDs are absent and
 * stops. Otherwise it records a pending receipt for two fresh UUIDs, runs QuietFinalizeHookProbe
 * and marks cleanup observed.
 */
package com.raldelor.ecology;

import com.raldelor.mixin.ServerLevelEntityManagerAccess;
import com.raldelor.npc.storage.NpcFileStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class QuietHookStagingVerification {
	private QuietHookStagingVerification() {}

	/**
	 * execution is PRIOR_RECONCILED with the number of prior runs and a null probe, or RUN_ONCE
	 * with zero prior runs and the probe's report.
	 */
	public record Report(
			String execution,
			int priorRuns,
			QuietFinalizeHookProbe.Report probe) {}

	private static void check(boolean condition, String code) {
		if (!condition) {
			throw new IllegalStateException(code);
		}
	}

	/**
	 * Each call also requires the tick count to still equal the value captured when verify
	 * started, so the whole run must finish on the server thread without a tick passing.
	 */
	private static Path fence(
			MinecraftServer server,
			HabitatRuntime runtime,
			HabitatRegistry.CatalogSource source,
			HabitatRuntime.Stamp stamp,
			long ticks) {
		check(server != null
				&& server == ServerLifecycleHooks.getCurrentServer()
				&& server.isSameThread()
				&& server.isRunning()
				&& server.isReady()
				&& !server.isStopped()
				&& !server.isShutdown()
				&& server.getPort() == 25566
				&& server.getPlayerCount() == 0
				&& runtime != null
				&& runtime.matches(server, source)
				&& runtime.currentPublishedStamp(stamp)
				&& server.getTickCount() == ticks,
				"W_LIVE_STAMP_TICK");
		// toRealPath resolves symlinks and fails if the directory is missing, so the equality
		// holds only when the normalized path is already canonical; an IOException becomes an
		// IllegalStateException.
		try {
			Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
			check(root.equals(root.toRealPath())
					&& root.getFileName().toString().equals(
							"v101-biomes004-jungle-seed"),
					"W_WORLD");
			return root;
		} catch (IOException exception) {
			throw new IllegalStateException("Owned quiet hook world unavailable", exception);
		}
	}

	/**
	 * Checks each level's ownership, then rejects the id if the level can look it up or its entity
	 * section manager reports it loaded.
	 */
	private static void absent(MinecraftServer server, UUID id) {
		for (ServerLevel level : server.getAllLevels()) {
			check(level.getServer() == server && server.getLevel(level.dimension()) == level,
					"W_LEVEL_OWNER");
			PersistentEntitySectionManager manager = ((ServerLevelEntityManagerAccess) level)
					.primalrealms$entityManager();
			check(level.getEntity(id) == null && !manager.isLoaded(id), "W_OWNED_UUID_PRESENT");
		}
	}

	public static Report verify(
			MinecraftServer server,
			HabitatRuntime runtime,
			HabitatRegistry.CatalogSource source,
			List<MinecraftHabitatQuery.Position> anchors) throws IOException {
		// Exactly four anchors are required, but only the first is used below.
		check(server != null && runtime != null && source != null && anchors != null
				&& anchors.size() == 4, "W_ARGUMENTS");
		long ticks = server.getTickCount();
		HabitatRuntime.Stamp stamp = runtime.currentStamp().orElseThrow();
		Path root = fence(server, runtime, source, stamp, ticks);
		List<QuietHookOwnershipReceipt.Owned> prior =
				QuietHookOwnershipReceipt.reconciledOwned(root);
		// A single prior owned pair ends the run without probing; two or more fail with
		// W_PRIOR_RUNS.
		if (!prior.isEmpty()) {
			check(prior.size() == 1, "W_PRIOR_RUNS");
			absent(server, prior.get(0).first());
			absent(server, prior.get(0).second());
			check(root.equals(fence(server, runtime, source, stamp, ticks)), "W_ROOT_STABLE");
			return new Report("PRIOR_RECONCILED", prior.size(), null);
		}
		MinecraftHabitatQuery.Position anchor = List.copyOf(anchors).get(0);
		check(anchor != null && anchor.dimension().identifier().toString()
				.equals("minecraft:overworld"),
				"W_ANCHOR_KIND");
		// Fences both before and after the batch query, so a stamp change or tick during the query
		// fails the check; the anchor must read as FRIENDLY with FRIENDLY as its only category.
		Runnable checkAnchor = () -> {
			check(root.equals(fence(server, runtime, source, stamp, ticks)), "W_ROOT_STABLE");
			HabitatTravelView.View view = HabitatTravelInspection.inspect(
					stamp,
					anchor,
					runtime.queryBatch(List.of(anchor)));
			check(root.equals(fence(server, runtime, source, stamp, ticks)), "W_ROOT_STABLE");
			check(view != null
					&& view.state() == HabitatTravelView.State.FRIENDLY
					&& view.categories().equals(Set.of(HabitatRegistry.Category.FRIENDLY)),
					"W_ANCHOR_FRIENDLY");
		};
		checkAnchor.run();
		UUID first = UUID.randomUUID();
		UUID second = UUID.randomUUID();
		// Fails the run on a collision, so the receipt and probe always hold two distinct ids.
		check(!first.equals(second), "W_DISTINCT_IDS");
		absent(server, first);
		absent(server, second);
		// The pending receipt records the run id, both entity ids and the start tick before the
		// probe can spawn anything; the directory-sync callback is passed in for the store to use.
		QuietHookOwnershipReceipt receipt = QuietHookOwnershipReceipt.createPending(
				root,
				UUID.randomUUID(),
				first,
				second,
				ticks,
				NpcFileStore.PLATFORM_DIRECTORY_SYNC::force);
		checkAnchor.run();
		QuietFinalizeHookProbe.Report probe = QuietFinalizeHookProbe.verify(
				server, anchor, first, second, checkAnchor);
		// The positive path must call the initializer exactly once and add its entity, while the
		// held path must not call it and must be rejected.
		check(probe.positiveInitializerCalls() == 1
				&& probe.heldInitializerCalls() == 0
				&& probe.positiveAdded()
				&& probe.heldRejected()
				&& probe.cleanupObserved()
				&& probe.tickStable(),
				"W_PROBE_RESULT");
		absent(server, first);
		absent(server, second);
		checkAnchor.run();
		// Cleanup is marked only after both ids are confirmed absent and the anchor rechecked, and
		// absence is checked again afterwards.
		receipt.markCleanupObserved(server.getTickCount());
		absent(server, first);
		absent(server, second);
		checkAnchor.run();
		return new Report("RUN_ONCE", 0, probe);
	}
}
