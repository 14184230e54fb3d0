/*
 * Works out, on the server thread, what decision a pending natural spawn from a finalize-spawn
 * event should get. inspect checks the server, level, mob and coordinates, takes the runtime's
 * current stamp, queries the habitat answer for the spawn block, builds a travel view and asks
 * QuietNaturalSpawnPolicy.decide. Between these steps it runs live again, and at two points also
 * checks that the stamp is still published. Any change there, any null and any RuntimeException
 * give HOLD.
 */
package com.raldelor.ecology;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class QuietNaturalSpawnQuery {
	private QuietNaturalSpawnQuery() {}

	public static QuietNaturalSpawnPolicy.Decision inspect(
			MinecraftServer server,
			HabitatRuntime runtime,
			FinalizeSpawnEvent event) {
		try {
			if (!ownerLive(server) || runtime == null || event == null) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			if (event.getSpawnType() != EntitySpawnReason.NATURAL) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			if (!(event.getLevel() instanceof ServerLevel level)) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			Mob entity = event.getEntity();
			if (entity == null) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			UUID identity = entity.getUUID();
			if (identity == null) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			double eventX = event.getX();
			double eventY = event.getY();
			double eventZ = event.getZ();
			// The coordinates are read once, so every later live check compares the mob with
			// exactly the values the event gave.
			BlockPos block = eventBlock(eventX, eventY, eventZ);
			if (block == null) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			if (!live(server, level, entity, identity, eventX, eventY, eventZ, block)) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			Optional<HabitatRuntime.Stamp> stampSlot = runtime.currentStamp();
			if (stampSlot == null || stampSlot.isEmpty()) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			// Checked again after currentStamp, so the stamp is used only while the same mob is
			// still at the same spot.
			if (!live(server, level, entity, identity, eventX, eventY, eventZ, block)) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			HabitatRuntime.Stamp stamp = stampSlot.get();
			MinecraftHabitatQuery.Position position =
					new MinecraftHabitatQuery.Position(level.dimension(), block);
			HabitatRuntime.Answer answer = runtime.queryBatch(List.of(position));
			if (answer == null || !live(server, level, entity, identity, eventX, eventY,
					eventZ, block)) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			// The answer counts only if the stamp taken before the query is still the published
			// one.
			if (!runtime.currentPublishedStamp(stamp)
					|| !live(server, level, entity, identity, eventX, eventY, eventZ,
					block)) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			HabitatTravelView.View view = HabitatTravelInspection.inspect(stamp, position, answer);
			if (view == null || !live(server, level, entity, identity, eventX, eventY, eventZ,
					block)) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			QuietNaturalSpawnPolicy.Decision decision = QuietNaturalSpawnPolicy.decide(view);
			if (decision == null || !runtime.currentPublishedStamp(stamp)
					|| !live(server, level, entity, identity, eventX, eventY, eventZ,
					block)) {
				return QuietNaturalSpawnPolicy.Decision.HOLD;
			}
			return decision;
		} catch (RuntimeException exception) {
			return QuietNaturalSpawnPolicy.Decision.HOLD;
		}
	}

	/**
	 * Returns null for NaN, infinite values or a floor outside the int range, e.g. x = 3.0e9
	 * floors above 2147483647. Otherwise it returns the containing block, e.g. (-0.5, 64.2, 7.9)
	 * gives (-1, 64, 7).
	 */
	static BlockPos eventBlock(double x, double y, double z) {
		for (double value : new double[] {x, y, z}) {
			if (!Double.isFinite(value)
					|| Math.floor(value) < Integer.MIN_VALUE
					|| Math.floor(value) > Integer.MAX_VALUE) {
				return null;
			}
		}
		return BlockPos.containing(x, y, z).immutable();
	}

	private static boolean ownerLive(MinecraftServer server) {
		// This exact server must be the current one, the caller must be on its thread, and the
		// server must be running, ready and neither stopped nor shut down.
		return server != null
				&& server == ServerLifecycleHooks.getCurrentServer()
				&& server.isSameThread()
				&& server.isRunning()
				&& server.isReady()
				&& !server.isStopped()
				&& !server.isShutdown();
	}

	private static boolean live(
			MinecraftServer server,
			ServerLevel level,
			Mob entity,
			UUID identity,
			double eventX,
			double eventY,
			double eventZ,
			BlockPos block) {
		// ownerLive is checked both first and last, so a server that stops partway through still
		// fails. isAddedToLevel must be false, so the mob must still be pending. Double.compare
		// needs an exact match, so even a tiny move fails.
		return ownerLive(server)
				&& level != null
				&& level.getServer() == server
				&& server.getLevel(level.dimension()) == level
				&& entity != null
				&& entity.level() == level
				&& identity.equals(entity.getUUID())
				&& entity.isAlive()
				&& !entity.isRemoved()
				&& !entity.isAddedToLevel()
				&& Double.compare(entity.getX(), eventX) == 0
				&& Double.compare(entity.getY(), eventY) == 0
				&& Double.compare(entity.getZ(), eventZ) == 0
				&& block.equals(entity.blockPosition())
				&& ownerLive(server);
	}
}
