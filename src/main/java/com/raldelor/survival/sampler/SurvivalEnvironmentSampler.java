/*
 * Takes a one-tick snapshot of the environment around a server player, or returns a typed refusal
 * instead of partial data. sample runs on the server thread and checks that the server, level and
 * player are still the live instances. It then captures the 3x3 loaded chunks around the player,
 * resolves the ecology mode, and reads biome temperature, weather and player state. stillCurrent
 * re-validates the same identities, position and captured chunk objects before and after those
 * reads. The mode revision and server tick count must not change in between, so each accepted
 * sample reflects one consistent moment.
 */
package com.raldelor.survival.sampler;

import com.raldelor.ecology.ConfiguredModeAuthority;
import com.raldelor.ecology.EcologyPolicy;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class SurvivalEnvironmentSampler {
    private SurvivalEnvironmentSampler() {}

    /**
     * Immutable sample; the compact constructor rejects a missing id or mode, the UNKNOWN mode, a
     * non-positive revision, a negative caller tick, and a NaN or infinite base temperature.
     */
    public record EnvironmentFacts(UUID playerId, EcologyPolicy.Mode mode, long modeRevision, long authoritativeLongTick,
            int rawServerTickInt, int blockX, int blockY, int blockZ, float biomeBaseTemperature,
            boolean canSeeSkyFromBelowWater, boolean inWater, boolean inLava, boolean onFire, boolean rainingAtPos,
            boolean thundering, boolean creative, boolean spectator) {
        public EnvironmentFacts {
            Objects.requireNonNull(playerId, "playerId required");
            Objects.requireNonNull(mode, "mode required");
            if (mode == EcologyPolicy.Mode.UNKNOWN) throw new IllegalArgumentException("Mode.UNKNOWN is strictly forbidden");
            if (modeRevision <= 0) throw new IllegalArgumentException("modeRevision must be active");
            if (authoritativeLongTick < 0) throw new IllegalArgumentException("authoritativeLongTick < 0");
            if (!Float.isFinite(biomeBaseTemperature)) throw new IllegalArgumentException("Nonfinite climate");
        }
    }

    public enum RefusalReason {
        THREAD_MISMATCH,
        LIFETIME_OR_SERVER_UNAVAILABLE,
        UNLOADED_CHUNK,
        MODE_REVISION_MISMATCH_OR_UNKNOWN,
        PLAYER_OR_LEVEL_IDENTITY_MISMATCH,
        SAMPLING_FAILED
    }

    public record SampleResult(boolean accepted, RefusalReason refusalReason, EnvironmentFacts facts) {
        public SampleResult {
            // Accepted results carry facts and no reason, refused ones carry a reason and no
            // facts, and any other mix throws.
            if (accepted ? (facts == null || refusalReason != null) : (facts != null || refusalReason == null)) {
                throw new IllegalArgumentException("Inconsistent sample result");
            }
        }
        public static SampleResult success(EnvironmentFacts f) { return new SampleResult(true, null, Objects.requireNonNull(f)); }
        public static SampleResult refused(RefusalReason r) { return new SampleResult(false, Objects.requireNonNull(r), null); }
    }

    public static SampleResult sample(MinecraftServer server, ServerPlayer player, ConfiguredModeAuthority modeAuthority, long authoritativeLongTick) {
        Objects.requireNonNull(server, "server required");
        Objects.requireNonNull(player, "player required");
        Objects.requireNonNull(modeAuthority, "modeAuthority required");
        // Bad arguments throw; the live-state checks below return refusals instead.
        if (authoritativeLongTick < 0) throw new IllegalArgumentException("Negative caller tick");

        if (!server.isSameThread()) return SampleResult.refused(RefusalReason.THREAD_MISMATCH);
        if (ServerLifecycleHooks.getCurrentServer() != server || !server.isRunning() || server.isStopped() || server.isShutdown()) {
            return SampleResult.refused(RefusalReason.LIFETIME_OR_SERVER_UNAVAILABLE);
        }
        ServerLevel level = player.level();
        if (level == null || level.getServer() != server || server.getLevel(level.dimension()) != level || player.isRemoved() || server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return SampleResult.refused(RefusalReason.PLAYER_OR_LEVEL_IDENTITY_MISMATCH);
        }

        long modeRevision = modeAuthority.revision();
        // A non-positive revision is refused here, matching the EnvironmentFacts rule that the
        // revision be at least 1.
        if (modeRevision <= 0) return SampleResult.refused(RefusalReason.LIFETIME_OR_SERVER_UNAVAILABLE);
        BlockPos blockPos = player.blockPosition().immutable();
        if (!level.isInWorldBounds(blockPos)) return SampleResult.refused(RefusalReason.PLAYER_OR_LEVEL_IDENTITY_MISMATCH);

        // The tick count is recorded before any reads; a different value at the end means a tick
        // passed mid-sample.
        int tickCountBefore = server.getTickCount();
        // Capture the 3x3 chunk footprint around the player; refuse if any of it is not loaded.
        Map<Long, LevelChunk> loadedChunks = new HashMap<>();
        // The arithmetic shift floors toward negative infinity, so block x -1 lands in chunk -1
        // and block 37 in chunk 2.
        int cx = blockPos.getX() >> 4;
        int cz = blockPos.getZ() >> 4;
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int z = cz - 1; z <= cz + 1; z++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) return SampleResult.refused(RefusalReason.UNLOADED_CHUNK);
                loadedChunks.put(chunkKey(x, z), chunk);
            }
        }

        EcologyPolicy.Mode resolvedMode = modeAuthority.resolve(level, blockPos);
        long modeRevisionAfter = modeAuthority.revision();
        // The revision is read before and after resolve, so a configuration change during
        // resolution is refused.
        if (resolvedMode == null || resolvedMode == EcologyPolicy.Mode.UNKNOWN || modeRevision != modeRevisionAfter) {
            return SampleResult.refused(RefusalReason.MODE_REVISION_MISMATCH_OR_UNKNOWN);
        }

        if (!stillCurrent(server, player, level, blockPos, loadedChunks) || modeAuthority.revision() != modeRevision) {
            return SampleResult.refused(RefusalReason.PLAYER_OR_LEVEL_IDENTITY_MISMATCH);
        }

        try {
            // Biome lookups take quart coordinates and may only read the captured chunks.
            Holder<Biome> holder = level.getBiomeManager().withDifferentSource((x, y, z) -> {
                // Dividing quart coordinates by 4 gives the chunk: block x 37 is quart 9 and chunk
                // 2. Lookups near an edge can land in a neighbouring chunk, which the 3x3 capture
                // holds, and a lookup outside it throws and becomes SAMPLING_FAILED.
                LevelChunk chunk = loadedChunks.get(chunkKey(x >> 2, z >> 2));
                if (chunk == null) throw new IllegalStateException("Biome escaped captured footprint");
                return chunk.getNoiseBiome(x, y, z);
            }).getBiome(blockPos);
            
            float baseTemp = holder.value().getBaseTemperature();
            boolean skyFromWater = level.canSeeSkyFromBelowWater(blockPos);
            boolean inWater = player.isInWater();
            boolean inLava = player.isInLava();
            boolean onFire = player.isOnFire();
            boolean raining = level.isRainingAt(blockPos);
            boolean thundering = level.isThundering();
            boolean creative = player.isCreative();
            boolean spectator = player.isSpectator();

            int rawServerTickInt = server.getTickCount();
            // Any drift in tick, revision or live state after the reads is reported with the
            // mode-revision reason, not the identity reason.
            if (rawServerTickInt != tickCountBefore || modeAuthority.revision() != modeRevision || !stillCurrent(server, player, level, blockPos, loadedChunks)) {
                return SampleResult.refused(RefusalReason.MODE_REVISION_MISMATCH_OR_UNKNOWN);
            }

            return SampleResult.success(new EnvironmentFacts(
                    player.getUUID(), resolvedMode, modeRevision, authoritativeLongTick, rawServerTickInt,
                    blockPos.getX(), blockPos.getY(), blockPos.getZ(), baseTemp, skyFromWater,
                    inWater, inLava, onFire, raining, thundering, creative, spectator
            ));
        } catch (RuntimeException e) {
            // Only failures during the biome and fact reads land here; an exception from resolve
            // or the chunk checks propagates to the caller.
            return SampleResult.refused(RefusalReason.SAMPLING_FAILED);
        }
    }

    /**
     * Packs x into the high 32 bits and z, masked as unsigned, into the low 32; x -1 and z 2 give
     * 0xFFFFFFFF00000002.
     */
    private static long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Returns false on any thread, lifetime, identity, position or chunk change since the first
     * checks; it never builds a refusal itself, and the caller picks the reason.
     */
    private static boolean stillCurrent(MinecraftServer server, ServerPlayer player, ServerLevel level, BlockPos pos, Map<Long, LevelChunk> chunks) {
        if (!server.isSameThread() || ServerLifecycleHooks.getCurrentServer() != server || !server.isRunning() || server.isStopped() || server.isShutdown()) return false;
        if (player.isRemoved() || player.level() != level || level.getServer() != server || server.getLevel(level.dimension()) != level || server.getPlayerList().getPlayer(player.getUUID()) != player) return false;
        if (!player.blockPosition().equals(pos)) return false;
        for (Map.Entry<Long, LevelChunk> entry : chunks.entrySet()) {
            long key = entry.getKey();
            // The arithmetic right shift restores the signed x, and the int cast keeps the low 32
            // bits as z, reversing chunkKey.
            int x = (int) (key >> 32);
            int z = (int) key;
            // The identity comparison catches a chunk that was unloaded, or unloaded and reloaded
            // as a new object, since capture.
            if (level.getChunkSource().getChunkNow(x, z) != entry.getValue()) return false;
        }
        return true;
    }
}
