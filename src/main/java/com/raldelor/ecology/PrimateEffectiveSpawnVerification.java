/*
 * Checks that the sampled natural-spawn table at four fixed overworld anchors holds exactly one
 * capuchin row and one gorilla row, each with weight 10 and group size 1 to 4, and that every row
 * in every category is bounded and well formed. verify walks the anchors in turn: it confirms each
 * chunk is already loaded, reads the environment-attribute spawn settings there, validates all
 * categories and then the CREATURE rows, and records a PositionReport. fence re-checks the thread,
 * server state, world identity and anchor set before, during and after that loop. Any failed check
 * throws IllegalStateException, so a returned Result means every anchor passed.
 */
package com.raldelor.ecology;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Independent proof of the bounded final natural-spawn rows reported by the environment sampler. */
public final class PrimateEffectiveSpawnVerification {
    public static final String EXPECTED_CAPUCHIN = "primalrealms:capuchin_monkey";
    public static final String EXPECTED_GORILLA = "primalrealms:gorilla";
    /**
     * fence compares these anchors as a set, so their order here does not matter.
     */
    public static final List<BlockPos> EXPECTED_ANCHORS = List.of(
            new BlockPos(4508, 66, 5140),
            new BlockPos(4516, 65, 5140),
            new BlockPos(4504, 68, 5140),
            new BlockPos(4508, 66, 5144));

    /** Independently verified effective rows at a single sampled position. */
    public record PositionReport(BlockPos pos, int totalCreatureRows, int totalCategories, 
                                  int totalSpawnersAllCategories, boolean capuchinVerified, 
                                  boolean gorillaVerified) {}

    /**
     * originalRowsPerPosition is always 2 in the Result that verify builds, matching the capuchin
     * row and the gorilla row each anchor must hold.
     */
    public record Result(int verifiedPositionsCount, int originalRowsPerPosition, 
                          List<PositionReport> positionReports, String disclaimer) {
        public static final String DISCLAIMER = "PROOF OF EFFECTIVE ENVIRONMENT-ATTRIBUTE SPAWN-TABLE ROWS ONLY. "
                + "DOES NOT PROVE NATURAL SPAWN ATTEMPTS, PLAYER RIGHTS ENROLLMENT, POPULATION CAPACITIES, QUIET SANCTUARY, "
                + "OR IN-GAME ENTITY BEHAVIOUR.";
    }

    private PrimateEffectiveSpawnVerification() { }

    /**
     * Works only on the thread that calls it; that thread is captured first so each later fence
     * call can confirm nothing moved off it.
     */
    public static Result verify(MinecraftServer server, List<MinecraftHabitatQuery.Position> positions) {
        Thread serverThread = Thread.currentThread();
        fence(server, serverThread, positions);
        // Taken after the first fence, so the list is known to be non-null and to hold four
        // entries; List.copyOf also rejects null elements, and the loop and later fences then all
        // see the same snapshot.
        List<MinecraftHabitatQuery.Position> sourcePositions = List.copyOf(positions);
        ServerLevel overworld = server.overworld();

        List<PositionReport> reports = new ArrayList<>(sourcePositions.size());

        for (MinecraftHabitatQuery.Position anchor : sourcePositions) {
            fence(server, serverThread, sourcePositions);
            BlockPos pos = anchor.block();
            // Block-to-chunk shift, for example 4508 >> 4 = 281 and 5140 >> 4 = 321, so the four
            // anchors fall in chunks (281, 321) and (282, 321).
            int chunkX = pos.getX() >> 4;
            int chunkZ = pos.getZ() >> 4;

            // The anchor must already be loaded
            if (!overworld.hasChunk(chunkX, chunkZ) || !overworld.hasChunkAt(pos)) {
                throw new IllegalStateException("Anchor position is not loaded in memory: " + pos);
            }

            // Resolve loaded chunk directly from server source (without forcing creation or generation)
            LevelChunk chunk = overworld.getChunkSource().getChunkNow(chunkX, chunkZ);
            if (chunk == null || chunk.getLevel() != overworld) {
                throw new IllegalStateException("Anchor chunk is absent or invalid: " + pos);
            }

            // Sample the effective spawn table from the environment attributes
            MobSpawnSettings settings = overworld.environmentAttributes().getValue(EnvironmentAttributes.NATURAL_MOB_SPAWNS, pos);
            // Rechecked straight after the sampler call, which might run other code, before its
            // result is trusted.
            fence(server, serverThread, sourcePositions);
            if (overworld.getChunkSource().getChunkNow(chunkX, chunkZ) != chunk) {
                throw new IllegalStateException("Anchor chunk identity changed during sampler call");
            }
            if (settings == null) {
                throw new IllegalStateException("EnvironmentAttributeSystem returned null MobSpawnSettings at " + pos);
            }

            // Categories and limits check
            Set<MobCategory> categories = settings.definedCategories();
            int categoryCount = categories.size();
            int totalSpawnersAllCategories = 0;

            // Validates every defined category, not only CREATURE, so a malformed row anywhere
            // fails the whole position.
            for (MobCategory cat : categories) {
                WeightedList<MobSpawnSettings.SpawnerData> catList = settings.getMobsInCategory(cat);
                if (catList == null) continue;

                // Summed as a long so the running total can pass Integer.MAX_VALUE without
                // wrapping; the check below then reports the overflow instead of letting the sum
                // go negative.
                long totalWeight = 0;
                List<Weighted<MobSpawnSettings.SpawnerData>> rows = catList.unwrap();
                
                // Hard bound of 4096 rows per category.
                if (rows.size() > 4096) {
                    throw new IllegalStateException("Category row overflow (>4096) at " + pos + " in " + cat);
                }

                for (Weighted<MobSpawnSettings.SpawnerData> w : rows) {
                    if (w.weight() < 0) {
                        throw new IllegalStateException("Negative upstream spawn row weight: " + w.weight());
                    }
                    totalWeight += w.weight();
                    if (totalWeight > Integer.MAX_VALUE) {
                        throw new IllegalStateException("Category weight total overflow at " + pos + " in " + cat);
                    }

                    // Every row must name a real entity type outside the MISC category.
                    MobSpawnSettings.SpawnerData data = w.value();
                    EntityType<?> type = data.type();
                    if (type == null) {
                        throw new IllegalStateException("Null EntityType in spawner row at " + pos);
                    }
                    // Every row's entity type must be outside the MISC category, or the check
                    // fails.
                    if (type.getCategory() == MobCategory.MISC) {
                        throw new IllegalStateException("MISC category entity found in natural spawn table: " + BuiltInRegistries.ENTITY_TYPE.getKey(type));
                    }

                    // Counts rows across all categories at this position, resetting for each
                    // anchor; the limit of 4096 applies to that cross-category total as well as to
                    // each single category.
                    totalSpawnersAllCategories++;

                    if (totalSpawnersAllCategories > 4096) {
                        throw new IllegalStateException("Total effective spawn-table rows exceed4096");
                    }
                }
            }

            // Creature category row verification.
            WeightedList<MobSpawnSettings.SpawnerData> creatureList = settings.getMobsInCategory(MobCategory.CREATURE);
            if (creatureList == null) {
                throw new IllegalStateException("CREATURE category missing in MobSpawnSettings at " + pos);
            }

            List<Weighted<MobSpawnSettings.SpawnerData>> creatureItems = creatureList.unwrap();
            int creatureRows = creatureItems.size();
            int capuchinRows = 0;
            int gorillaRows = 0;

            // Matches rows by registry id string; rows for other entities are ignored here, having
            // been bounds-checked in the loop above.
            for (Weighted<MobSpawnSettings.SpawnerData> w : creatureItems) {
                MobSpawnSettings.SpawnerData data = w.value();
                String id = BuiltInRegistries.ENTITY_TYPE.getKey(data.type()).toString();
                if (EXPECTED_CAPUCHIN.equals(id)) {
                    capuchinRows++;
                    int minGroup = data.count().minInclusive();
                    int maxGroup = data.count().maxInclusive();
                    // Any capuchin row must have weight 10 and a group count range of exactly 1 to
                    // 4; the capuchin and gorilla checks apply the same values.
                    if (w.weight() != 10 || minGroup != 1 || maxGroup != 4) {
                        throw new IllegalStateException(
                                "Capuchin row parameters invalid at " + pos 
                                        + ": weight=" + w.weight() + ", min=" + minGroup + ", max=" + maxGroup);
                    }
                } else if (EXPECTED_GORILLA.equals(id)) {
                    gorillaRows++;
                    int minGroup = data.count().minInclusive();
                    int maxGroup = data.count().maxInclusive();
                    if (w.weight() != 10 || minGroup != 1 || maxGroup != 4) {
                        throw new IllegalStateException(
                                "Gorilla row parameters invalid at " + pos 
                                        + ": weight=" + w.weight() + ", min=" + minGroup + ", max=" + maxGroup);
                    }
                }
            }

            // Counts are checked only after the loop, so a missing row and a duplicate row both
            // fail here, for example with found: 0 or found: 2.
            if (capuchinRows != 1) {
                throw new IllegalStateException("Expected exactly 1 capuchin row at " + pos + ", found: " + capuchinRows);
            }
            if (gorillaRows != 1) {
                throw new IllegalStateException("Expected exactly 1 gorilla row at " + pos + ", found: " + gorillaRows);
            }

            // Both flags are always true, because any failed check has already thrown.
            reports.add(new PositionReport(pos, creatureRows, categoryCount, totalSpawnersAllCategories, true, true));
        }

        // A final fence confirms the server and anchors still meet every condition after the last
        // position has been sampled.
        fence(server, serverThread, sourcePositions);
        return new Result(reports.size(), 2, List.copyOf(reports), Result.DISCLAIMER);
    }

    private static void fence(
            MinecraftServer server, Thread serverThread, List<MinecraftHabitatQuery.Position> positions) {
        Objects.requireNonNull(server, "server required");
        // Both conditions must hold: the thread that entered verify and the server's own main
        // thread.
        if (Thread.currentThread() != serverThread || !server.isSameThread()) {
            throw new IllegalStateException("Owner physical server thread required");
        }
        if (ServerLifecycleHooks.getCurrentServer() != server) {
            throw new IllegalStateException("Server instance must match ServerLifecycleHooks.getCurrentServer()");
        }
        // All four lifecycle flags are checked, so a server that is still starting or is shutting
        // down is rejected.
        if (!server.isReady() || !server.isRunning() || server.isStopped() || server.isShutdown()) {
            throw new IllegalStateException("Server must be running, ready, not stopped, and not shutdown");
        }
        if (server.getPlayerCount() != 0) {
            throw new IllegalStateException("Player count must be zero (empty stage required)");
        }
        if (server.getPort() != 25566) {
            throw new IllegalStateException("Staging port must be 25566, found: " + server.getPort());
        }
        // Normalized to an absolute path so that only the last path element is compared with the
        // expected world folder name.
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        if (!"v101-biomes004-jungle-seed".equals(world.getFileName().toString())) {
            throw new IllegalStateException("World root must be 'v101-biomes004-jungle-seed', found: " + world.getFileName());
        }
        ServerLevel overworld = server.overworld();
        // The overworld's seed must equal this exact constant; a null overworld is rejected here
        // before it is used below.
        if (overworld == null || overworld.getSeed() != 3480036149116470230L) {
            throw new IllegalStateException("World seed mismatch for World 004");
        }
        // Confirms the overworld is the level the server lists for its dimension and that it
        // points back to this same server.
        if (server.getLevel(overworld.dimension()) != overworld || overworld.getServer() != server) {
            throw new IllegalStateException("Level identity mismatch with server overworld");
        }
        if (positions == null || positions.size() != 4) {
            throw new IllegalStateException("Expected exactly 4 anchor positions, got: " + (positions == null ? 0 : positions.size()));
        }
        // Collected into a HashSet, so duplicate anchors collapse; with exactly four inputs
        // required above, any duplicate leaves fewer than four entries and fails the equality
        // below, and input order does not matter.
        Set<BlockPos> parsedAnchors = new HashSet<>();
        for (MinecraftHabitatQuery.Position p : positions) {
            // Each anchor must lie in the overworld's dimension, or the check fails.
            if (!overworld.dimension().equals(p.dimension())) {
                throw new IllegalStateException("Anchor dimension mismatch: " + p.dimension());
            }
            parsedAnchors.add(p.block());
        }
        if (!parsedAnchors.equals(Set.copyOf(EXPECTED_ANCHORS))) {
            throw new IllegalStateException("Anchors list does not match canonical 4 rainforest positions");
        }
    }
}
