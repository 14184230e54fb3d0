/*
 * Confirms that the running server is the single expected staging world, then drives a
 * StageBiomeSearchCursor from its spawn column in bounded steps. The constructor refuses to build
 * unless it runs on the server thread against the exact folder, port and seed with no players
 * online. The cursor calls back through a Port that re-checks the thread, liveness and players,
 * and reads noise biomes. The caller must call tick() from the server thread within 1200 ticks of
 * construction and can read progress through the getters.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Server-owner bounded biome search for the one admitted seed world.  It
 * rejects any other or changed world before searching and runs the search
 * cursor a bounded amount per tick.
 */
public final class JungleSeedStagingSearch
{
	public static final String WORLD = "v101-biomes004-jungle-seed";
	private final MinecraftServer owner;
	private final ServerLevel level;
	private final Path root;
	private final StageBiomeSearchCursor cursor;
	/**
	 * Server tick count at construction; it is the zero point for the timeout in tick().
	 */
	private final int initialTick;

	public JungleSeedStagingSearch(MinecraftServer owner) throws IOException
	{
		this.owner = owner;
		level = owner.overworld();
		if (!owner.isSameThread())
		{
			throw new IllegalStateException("Owner thread required");
		}
		// Resolved before the check below, because liveOwner() compares the current world root
		// against this path.
		root = owner.getWorldPath(LevelResource.ROOT).toRealPath();
		if (owner.getPort() != 25566 || !WORLD.equals(root.getFileName().toString()) || level.getSeed() != 3480036149116470230L || !liveOwner() || owner.getPlayerCount() != 0)
		{
			throw new IllegalStateException("Exact empty staging seed world required");
		}
		GlobalPos spawn = level.getRespawnData().globalPos();
		if (!spawn.dimension().equals(level.dimension()))
		{
			throw new IllegalStateException("Overworld spawn required");
		}
		// Each of these heights must lie inside the real level bounds at the spawn column, or
		// construction fails before any cursor exists.
		for (int y : new int[]{64, 96, 128})
		{
			if (!level.isInWorldBounds(new BlockPos(spawn.pos().getX(), y, spawn.pos().getZ())))
			{
				throw new IllegalStateException("Search heights outside actual level bounds");
			}
		}
		// The deadline is measured in server ticks from here.
		initialTick = owner.getTickCount();
		cursor = new StageBiomeSearchCursor(new StageBiomeSearchCursor.Port()
		{
			@Override
			public boolean ownerThread()
			{
				return owner.isSameThread();
			}

			@Override
			public boolean liveOwner()
			{
				return JungleSeedStagingSearch.this.liveOwner();
			}

			@Override
			public boolean hasPlayers()
			{
				return owner.getPlayerCount() != 0;
			}

			@Override
			// Revalidate the actual level bounds before touching data for each read.
			public String noiseBiome(int x, int y, int z)
			{
				if (!level.isInWorldBounds(new BlockPos(x, y, z)))
				{
					throw new IllegalStateException("Outside actual world bounds");
				}
				// Block coordinates become biome-cell coordinates by dividing by four, so x = 37
				// maps to cell 9; a biome without a registry key throws instead of returning a
				// name.
				return level.getUncachedNoiseBiome(x >> 2, y >> 2, z >> 2)
					.unwrapKey()
					.orElseThrow()
					.identifier()
					.toString();
			}
		}, spawn.pos().getX(), spawn.pos().getZ(), 32, 512);
	}

	private boolean liveOwner()
	{
		// Every condition must hold; this is checked once in the constructor and is also exposed
		// to the cursor through the Port.
		return ServerLifecycleHooks.getCurrentServer() == owner
			&& owner.isSameThread()
			&& owner.isReady()
			&& owner.isRunning()
			&& !owner.isStopped()
			&& !owner.isShutdown()
			&& owner.overworld() == level
			&& owner.getLevel(level.dimension()) == level
			&& level.getServer() == owner
			// The world root must still match the path resolved at construction.
			&& owner.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().equals(root);
	}

	public void tick()
	{
		if (!owner.isSameThread())
		{
			throw new IllegalStateException("Foreign thread");
		}
		// A negative age means the tick counter is behind the construction value, and it is
		// rejected the same way as an overrun.
		int age = owner.getTickCount() - initialTick;
		// Up to 1200 server ticks after construction are allowed.
		if (age < 0 || age > 1200)
		{
			throw new IllegalStateException("Bounded seed search timed out");
		}
		// Each call hands the cursor the same fixed limits; results are read back through the
		// accessors below.
		cursor.tick(32, 5000000L);
	}

	public StageBiomeSearchCursor.State state()
	{
		return cursor.state();
	}

	public StageBiomeSearchCursor.Candidate candidate()
	{
		return cursor.candidate();
	}

	public int queries()
	{
		return cursor.queries();
	}

	/**
	 * These accessors only delegate to the cursor and do no thread or owner checks of their own.
	 */
	public String reason()
	{
		return cursor.reason();
	}
}
