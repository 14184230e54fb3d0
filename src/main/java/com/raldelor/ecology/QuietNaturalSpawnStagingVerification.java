/*
 * Exercises the quiet natural-spawn adapter, query and scope against a live server using pigs that
 * are created but never added to a level. Every step builds a FinalizeSpawnEvent and applies a
 * real or fixture dispatcher through QuietNaturalSpawnEventAdapter.accept, then checks the event's
 * cancellation flag. The steps cover friendly anchors, every spawn reason, events whose stored
 * position is stale, events already cancelled, throwing dispatchers, a null server and unmanaged
 * dimensions. Any failed check throws an AssertionError, so a returned Report means every step
 * passed.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class QuietNaturalSpawnStagingVerification {
	private QuietNaturalSpawnStagingVerification() {
	}

	/**
	 * The boolean fields carry no measured values; they are constant true because reaching the
	 * return already proves each condition.
	 */
	public record Report(
			int friendly,
			int reasons,
			int suppressed,
			int skipped,
			boolean staleHeld,
			boolean priorCancelledPreserved,
			boolean exceptionsHeld,
			boolean tickStable,
			int scopeChecks,
			boolean unmanagedPreserved) {}

	private static void check(boolean condition) {
		if (!condition) {
			throw new AssertionError("Quiet natural SDK fixture");
		}
	}

	/**
	 * The pig is created without being added to the level and is centred on the anchor block; for
	 * block x 10, z 4 it sits at 10.5, 4.5.
	 */
	private static Mob mob(ServerLevel level, MinecraftHabitatQuery.Position position) {
		Mob entity = EntityTypes.PIG.create(
				level, EntitySpawnReason.NATURAL);
		check(entity != null);
		entity.snapTo(position.block().getX() + 0.5,
				position.block().getY(), position.block().getZ() + 0.5, 0.0F, 0.0F);
		return entity;
	}

	private static FinalizeSpawnEvent event(
			ServerLevel level,
			Mob entity,
			EntitySpawnReason reason) {
		return new FinalizeSpawnEvent(entity, level, entity.getX(), entity.getY(), entity.getZ(),
				level.getCurrentDifficultyAt(entity.blockPosition()), reason, null, null);
	}

	/**
	 * Confirms the fixture entity never entered the level, so no step leaves a spawned mob behind.
	 */
	private static void detached(ServerLevel level, Mob entity) {
		check(!entity.isAddedToLevel() && !entity.isRemoved()
				&& level.getEntity(entity.getUUID()) == null);
	}

	public static Report verify(
			MinecraftServer server,
			HabitatRuntime runtime,
			List<MinecraftHabitatQuery.Position> anchors,
			QuietNaturalSpawnScope reviewedScope,
			Function<FinalizeSpawnEvent, QuietNaturalSpawnPolicy.Decision> listenerDispatch)
			throws IOException {
		// The checks mirror the hook fence: server thread, running and ready, the fixed port, no
		// players, and the world folder resolved through symlinks.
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
				&& reviewedScope != null
				&& listenerDispatch != null
				&& anchors != null
				&& anchors.size() == 4
				&& server.getWorldPath(LevelResource.ROOT).toRealPath()
				.getFileName().toString().equals("v101-biomes004-jungle-seed"));
		// The overworld game time is captured here so the final check can prove no tick passed
		// during the run.
		long tick = server.overworld().getGameTime();
		int friendly = 0;
		// Every anchor must query as UNCHANGED, and running the real query through the adapter
		// must leave the event uncancelled.
		for (MinecraftHabitatQuery.Position anchor : List.copyOf(anchors)) {
			ServerLevel level = server.getLevel(anchor.dimension());
			check(level != null);
			Mob entity = mob(level, anchor);
			FinalizeSpawnEvent live = event(level, entity, EntitySpawnReason.NATURAL);
			check(QuietNaturalSpawnQuery.inspect(server, runtime, live)
					== QuietNaturalSpawnPolicy.Decision.UNCHANGED);
			QuietNaturalSpawnEventAdapter.accept(live,
					event -> QuietNaturalSpawnQuery.inspect(server, runtime, event));
			check(!live.isSpawnCancelled());
			detached(level, entity);
			friendly++;
		}
		MinecraftHabitatQuery.Position quiet = anchors.get(0);
		ServerLevel level = server.getLevel(quiet.dimension());
		check(level != null);
		int suppressed = 0;
		int skipped = 0;
		int reasons = 0;
		// With a dispatcher that always answers SUPPRESS, only NATURAL must reach it, exactly
		// once, and end cancelled. Every other reason must bypass the dispatcher and stay
		// uncancelled. The anchor's real habitat does not matter here.
		for (EntitySpawnReason reason : EntitySpawnReason.values()) {
			Mob entity = mob(level, quiet);
			FinalizeSpawnEvent live = event(level, entity, reason);
			// A one-element array is used because the lambda cannot reassign a captured local.
			int[] calls = new int[1];
			QuietNaturalSpawnEventAdapter.accept(live, event -> {
				calls[0]++;
				return QuietNaturalSpawnPolicy.Decision.SUPPRESS;
			});
			if (reason == EntitySpawnReason.NATURAL) {
				check(live.isSpawnCancelled() && calls[0] == 1);
				suppressed++;
			} else {
				check(!live.isSpawnCancelled() && calls[0] == 0);
				skipped++;
			}
			detached(level, entity);
			reasons++;
		}
		// The event copies the pig's coordinates when it is built, and the pig then moves 0.125
		// along x. For anchor x 10 the event keeps 10.5 while the entity is at 10.625. The query
		// must return HOLD, and the adapter must cancel.
		Mob stale = mob(level, quiet);
		FinalizeSpawnEvent staleEvent = event(level, stale, EntitySpawnReason.NATURAL);
		stale.setPos(stale.getX() + 0.125, stale.getY(), stale.getZ());
		check(QuietNaturalSpawnQuery.inspect(server, runtime, staleEvent)
				== QuietNaturalSpawnPolicy.Decision.HOLD);
		QuietNaturalSpawnEventAdapter.accept(staleEvent,
				event -> QuietNaturalSpawnQuery.inspect(server, runtime, event));
		check(staleEvent.isSpawnCancelled());
		detached(level, stale);
		// An event that is already cancelled must stay cancelled without the adapter calling the
		// dispatcher, which would throw.
		Mob prior = mob(level, quiet);
		FinalizeSpawnEvent priorEvent = event(level, prior, EntitySpawnReason.NATURAL);
		priorEvent.setSpawnCancelled(true);
		QuietNaturalSpawnEventAdapter.accept(priorEvent, event -> {
			throw new AssertionError("Prior cancellation queried");
		});
		check(priorEvent.isSpawnCancelled());
		detached(level, prior);
		// A dispatcher that throws must leave the event cancelled rather than propagate the
		// exception.
		Mob thrown = mob(level, quiet);
		FinalizeSpawnEvent throwEvent = event(level, thrown, EntitySpawnReason.NATURAL);
		QuietNaturalSpawnEventAdapter.accept(throwEvent, event -> {
			throw new IllegalStateException("isolated fixture");
		});
		check(throwEvent.isSpawnCancelled());
		detached(level, thrown);
		// A null server must also yield HOLD.
		check(QuietNaturalSpawnQuery.inspect(null, runtime, staleEvent)
				== QuietNaturalSpawnPolicy.Decision.HOLD);
		HabitatRuntime.Stamp current = runtime.currentStamp().orElseThrow();
		int scopeChecks = 0;
		// The overworld must be MANAGED and the nether and end UNMANAGED under the current stamp;
		// each confirmed classification adds to scopeChecks, reaching 3.
		check(reviewedScope.classify(current, HabitatRegistry.Id.parse(
				"minecraft:overworld"))
				== QuietNaturalSpawnScope.Scope.MANAGED);
		scopeChecks++;
		DifficultyInstance difficulty = level.getCurrentDifficultyAt(quiet.block());
		for (String dimensionId : List.of("minecraft:the_nether", "minecraft:the_end")) {
			check(reviewedScope.classify(current, HabitatRegistry.Id.parse(dimensionId))
					== QuietNaturalSpawnScope.Scope.UNMANAGED);
			scopeChecks++;
			ServerLevel other = server.getLevel(ResourceKey.create(
					Registries.DIMENSION, Identifier.parse(dimensionId)));
			check(other != null);
			Mob unmanaged = EntityTypes.PIG.create(
					other, EntitySpawnReason.NATURAL);
			check(unmanaged != null);
			// The unmanaged pigs sit at a fixed point and reuse the overworld difficulty computed
			// above.
			unmanaged.snapTo(0.5, 80.0, 0.5, 0.0F, 0.0F);
			FinalizeSpawnEvent unmanagedEvent = new FinalizeSpawnEvent(unmanaged, other,
					unmanaged.getX(), unmanaged.getY(), unmanaged.getZ(), difficulty,
					EntitySpawnReason.NATURAL, null, null);
			// In unmanaged dimensions the supplied listener dispatch must answer UNCHANGED, and
			// applying it through the adapter must not cancel.
			check(listenerDispatch.apply(unmanagedEvent)
					== QuietNaturalSpawnPolicy.Decision.UNCHANGED);
			QuietNaturalSpawnEventAdapter.accept(unmanagedEvent, listenerDispatch);
			check(!unmanagedEvent.isSpawnCancelled());
			detached(other, unmanaged);
		}
		// An unchanged overworld game time and a zero player count show the run completed within
		// one tick.
		check(server.overworld().getGameTime() == tick && server.getPlayerCount() == 0);
		return new Report(friendly, reasons, suppressed, skipped, true, true, true, true,
				scopeChecks, true);
	}
}
