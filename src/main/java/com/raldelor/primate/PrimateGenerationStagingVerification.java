/*
 * Runs a fixed series of checks on an empty server's thread, adding one to the returned count for
 * each check that passes; any failed check throws instead. It first checks that NaturalSpawner
 * implements two generation interfaces. It then creates two primates and a pig in the overworld
 * without adding them, and routes each through PrimateGenerationRootDispatch.route. Last, it asks
 * OriginalPrimateSpawnGateAdapter about a capuchin for every spawn reason.
 */
package com.raldelor.primate;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.NaturalSpawner;

/** Verifies the generation root dispatch and the original spawn gate on an empty server without adding entities. */
public final class PrimateGenerationStagingVerification {
    private PrimateGenerationStagingVerification() {}

    /**
     * Returns 1 so that each passing check adds exactly one to the count; a failed check throws
     * AssertionError rather than returning.
     */
    private static int require(boolean condition) {
        if (!condition) throw new AssertionError("Generation admission SDK fixture failed");
        return 1;
    }

    public static int verify(MinecraftServer server, PrimateEngine engine) {
        if (server == null || engine == null || !server.isSameThread() || server.getPlayerCount() != 0)
            throw new IllegalStateException("Owned empty staging verification required");
        int count = 0;
        count += require(PrimateNaturalRootTransformed.class.isAssignableFrom(NaturalSpawner.class));
        count += require(PrimateGenerationRootDispatch.Transformed.class.isAssignableFrom(NaturalSpawner.class));
        ServerLevel level = server.overworld();
        Entity capuchin = engine.capuchin.get().create(level, EntitySpawnReason.NATURAL);
        Entity gorilla = engine.gorilla.get().create(level, EntitySpawnReason.NATURAL);
        Entity ordinary = EntityTypes.PIG.create(level, EntitySpawnReason.NATURAL);
        count += require(capuchin instanceof PrimateEntity && gorilla instanceof PrimateEntity && ordinary != null);
        AtomicInteger ordinaryCalls = new AtomicInteger();
        PrimateGenerationRootDispatch.route(level, capuchin, ordinaryCalls::incrementAndGet);
        PrimateGenerationRootDispatch.route(level, gorilla, ordinaryCalls::incrementAndGet);
        // Routing either primate must not invoke the fallback callback, so the counter is still 0.
        count += require(ordinaryCalls.get() == 0);
        PrimateGenerationRootDispatch.route(level, ordinary, ordinaryCalls::incrementAndGet);
        // The pig is not a PrimateEntity, so route runs the fallback callback once and the counter
        // moves from 0 to 1.
        count += require(ordinaryCalls.get() == 1);
        try {
            PrimateGenerationRootDispatch.route(level, ordinary, () -> {
                            throw new IllegalStateException("fixture");
                        });
            // Reached only if route did not rethrow the callback's IllegalStateException; the
            // catch counts the rethrow as one passing check.
            throw new AssertionError("Original exception swallowed");
        } catch (IllegalStateException expected) {
            count++;
        }
        count += require(!capuchin.isAddedToLevel() && !gorilla.isAddedToLevel() && !ordinary.isAddedToLevel());
        AtomicInteger naturalCalls = new AtomicInteger();
        AtomicInteger spawnerCalls = new AtomicInteger();
        OriginalPrimateSpawnGateAdapter originalGate = new OriginalPrimateSpawnGateAdapter(
                () -> { naturalCalls.incrementAndGet(); return null; }, () -> { spawnerCalls.incrementAndGet(); return null; });
        // The counters are reset for each reason, so the suppliers must run once for NATURAL and
        // never for any other reason, and the gate must deny the capuchin every time.
        for (EntitySpawnReason reason : EntitySpawnReason.values()) {
            naturalCalls.set(0); spawnerCalls.set(0);
            count += require(originalGate.evaluate(PrimateEngine.Species.CAPUCHIN, engine.capuchin.get(), level, reason,
                    BlockPos.ZERO, level.getRandom()) == PrimateEngine.GateDecision.DENY);
            int expected = reason == EntitySpawnReason.NATURAL ? 1 : 0;
            count += require(naturalCalls.get() == expected && spawnerCalls.get() == expected);
        }
        // The total is 7 plus 2 for each EntitySpawnReason value.
        return count;
    }
}
