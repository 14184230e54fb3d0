/*
 * Runs an in-server verification pass against the staging world and returns a Report only if every
 * check passes. It first confirms the live server, its thread, port, empty player list and world
 * folder. It then checks each of four friendly positions through HabitatRuntime and
 * HabitatTravelInspection. Last, it probes the registered command tree, a throwaway dispatcher and
 * a null-player query.
 */
package com.raldelor.ecology;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

// Staged proof for the habitat travel guide; runs only on the server thread of the empty staging world.
public final class HabitatTravelStagingVerification
{
	private HabitatTravelStagingVerification()
	{}

	/**
	 * Only verify builds this record, and it always sets commandChecks to 3 and every boolean to
	 * true, because any failed check throws before the return.
	 */
	public static record Report(int positions, int friendly, int commandChecks, boolean unrestrictedTree, boolean consoleHeld, boolean nullPlayerHeld, boolean staleReplyHeld, boolean tickStable)
	{}

	/**
	 * Throws directly instead of using the assert keyword, so the checks still run when JVM
	 * assertions are disabled.
	 */
	private static void check(boolean condition)
	{
		if (!condition)
		{
			throw new AssertionError("Habitat travel staging check");
		}
	}

	public static Report verify(MinecraftServer server, HabitatRuntime runtime, List<MinecraftHabitatQuery.Position> friendlyPositions) throws IOException
	{
		check(server != null && server == ServerLifecycleHooks.getCurrentServer() && server.isSameThread() && server.isReady() && server.isRunning() && !server.isStopped() && !server.isShutdown() && server.getPort() == 25566 && server.getPlayerCount() == 0 && server.getWorldPath(LevelResource.ROOT).toRealPath().getFileName().toString().equals(JungleSeedStagingSearch.WORLD) && runtime != null && friendlyPositions != null && friendlyPositions.size() == 4);
		// Captured so the final check can prove that no server tick ran during the pass.
		long gameTime = server.overworld().getGameTime();
		int friendly = 0;
		// Iterates an immutable copy, so the loop does not depend on later changes to the caller's
		// list.
		for (MinecraftHabitatQuery.Position position : List.copyOf(friendlyPositions))
		{
			// Each iteration takes a fresh stamp and a single-position query; the stamp must still
			// be the published one afterwards, so a republish during the check fails it.
			HabitatRuntime.Stamp stamp = runtime.currentStamp().orElseThrow();
			HabitatRuntime.Answer answer = runtime.queryBatch(List.of(position));
			HabitatTravelView.View view = HabitatTravelInspection.inspect(stamp, position, answer);
			check(runtime.currentPublishedStamp(stamp) && view.state() == HabitatTravelView.State.FRIENDLY && view.categories().equals(Set.of(HabitatRegistry.Category.FRIENDLY)));
			// Gives the same stamp a forged answer with its flag false and its epoch one ahead;
			// inspection must turn this into HOLD rather than repeat the friendly result.
			check(HabitatTravelInspection.inspect(stamp, position, new HabitatRuntime.Answer(false, answer.epoch() + 1L, answer.metadata(), answer.reason())).state() == HabitatTravelView.State.HOLD);
			friendly++;
		}
		CommandNode<CommandSourceStack> root = server.getCommands().getDispatcher().getRoot();
		CommandNode<CommandSourceStack> branch = root.getChild("primalrealms");
		// The live registration must accept a null source on both nodes and must have an
		// executable habitat node.
		check(branch != null && branch.getChild("habitat") != null && branch.getRequirement().test(null) && branch.getChild("habitat").getRequirement().test(null) && branch.getChild("habitat").getCommand() != null);
		CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
		int[] provider = {0};
		HabitatTravelCommand.register(dispatcher, player -> { provider[0]++; return HabitatTravelView.describe(null); });
		try
		{
			// A console source has no player, so the command must return 0 without ever calling
			// the counting provider.
			check(dispatcher.execute("primalrealms habitat", server.createCommandSourceStack()) == 0 && provider[0] == 0);
		}
		catch (CommandSyntaxException e)
		{
			throw new IllegalStateException("Habitat command rejection fixture failed", e);
		}
		try
		{
			// Registering the same root twice on one dispatcher must throw IllegalStateException;
			// if the call returns normally, the AssertionError below is raised and this catch does
			// not swallow it.
			HabitatTravelCommand.register(dispatcher, player -> HabitatTravelView.describe(null));
			throw new AssertionError("Namespace takeover accepted");
		}
		catch (IllegalStateException ok)
		{
			// Expected: a second registration of the same namespace must be rejected.
		}
		check(provider[0] == 0);
		check(HabitatTravelPlayerQuery.inspect(server, runtime, null).state() == HabitatTravelView.State.HOLD);
		// Fails if the pass let a tick run or a player join.
		check(server.overworld().getGameTime() == gameTime && server.getPlayerCount() == 0);
		return new Report(friendlyPositions.size(), friendly, 3, true, true, true, true, true);
	}
}
