/*
 * Reports the habitat at a player's current block. It captures the level and block, then
 * alternates player checks with runtime calls: currentStamp fixes the expected stamp, queryBatch
 * fetches a one-position answer, and HabitatTravelInspection builds the view. After each runtime
 * call the player is rechecked and the stamp is re-proved with currentPublishedStamp. Any failed
 * check returns describe(null).
 */
package com.raldelor.ecology;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Inspects the habitat at a player's current block. Every boundary proves the
 * owner thread, server, dimension, player, and block are still the same live
 * objects, then revalidates the already-published metadata bundle.
 */
public final class HabitatTravelPlayerQuery {
    private HabitatTravelPlayerQuery() {
    }

    private static boolean ownerLive(MinecraftServer expected) {
        // Unlike the runtime's own live check, this also requires isReady.
        return expected != null
                && expected == ServerLifecycleHooks.getCurrentServer()
                && expected.isSameThread() && expected.isRunning()
                && expected.isReady() && !expected.isStopped()
                && !expected.isShutdown();
    }

    private static boolean playerLive(MinecraftServer expected,
            ServerPlayer expectedPlayer, ServerLevel level, BlockPos block) {
        // The player must still be the object the player list maps its UUID to, in the same
        // registered level, alive, not removed, and on the captured block; moving one block makes
        // every later check fail.
        return ownerLive(expected) && expectedPlayer != null
                && level != null && block != null
                && level.getServer() == expected
                && expected.getLevel(level.dimension()) == level
                && expected.getPlayerList().getPlayer(expectedPlayer.getUUID())
                        == expectedPlayer
                && expectedPlayer.level() == level
                && expectedPlayer.isAlive() && !expectedPlayer.isRemoved()
                && expectedPlayer.blockPosition().equals(block);
    }

    public static HabitatTravelView.View inspect(
            MinecraftServer expectedServer,
            HabitatRuntime runtime,
            ServerPlayer actor) {
        if (!ownerLive(expectedServer) || runtime == null || actor == null) {
            return HabitatTravelView.describe(null);
        }
        ServerLevel level = actor.level();
        // immutable() keeps the captured block fixed for the later equality checks.
        BlockPos block = actor.blockPosition().immutable();
        if (!playerLive(expectedServer, actor, level, block)) {
            return HabitatTravelView.describe(null);
        }
        // The stamp is taken before the query so that the answer can be tied to one published
        // epoch, mode, habitat and catalog revision.
        Optional<HabitatRuntime.Stamp> expected = runtime.currentStamp();
        if (expected.isEmpty() || !playerLive(expectedServer, actor, level, block)) {
            return HabitatTravelView.describe(null);
        }
        MinecraftHabitatQuery.Position position
                = new MinecraftHabitatQuery.Position(level.dimension(), block);
        HabitatRuntime.Answer runtimeAnswer
                = runtime.queryBatch(List.of(position));
        // The query may have retired the bundle or moved the player, so both are proved again
        // before the answer is used.
        if (!playerLive(expectedServer, actor, level, block)
                || !runtime.currentPublishedStamp(expected.get())) {
            return HabitatTravelView.describe(null);
        }
        HabitatTravelView.View result = HabitatTravelInspection.inspect(
                expected.get(), position, runtimeAnswer);
        // One more check after inspection, so a view is returned only if the same stamp is still
        // published.
        return playerLive(expectedServer, actor, level, block)
                && runtime.currentPublishedStamp(expected.get())
                ? result : HabitatTravelView.describe(null);
    }
}
