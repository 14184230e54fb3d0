/*
 * Checks on a running server that the biome modifier loaded from the registry under a fixed id is
 * a PrimalSpawnBiomeModifier with exactly one expected target biome and exactly two spawn
 * additions with fixed values. It then decodes a literal JSON candidate through the same codec and
 * compares the result field by field with the loaded entry. verify runs the registry checks, the
 * codec decode and the Result construction between three calls to fence. fence rejects the call
 * unless the thread, the current server, the server state, an empty player list, the port, the
 * world folder name and the overworld seed all match. Every failed check throws
 * IllegalStateException instead of returning a partial Result.
 */
package com.raldelor.ecology;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Bounded runtime-side verification for the isolated World 004 PrimalRealms additive rainforest primate biome modifier.
 *
 * <p>This verifies the registry-loaded {@link net.neoforged.neoforge.common.world.BiomeModifier} exists for the rainforest
 * target and contains exactly the two expected primate spawn additions, and proves codec decoding equivalence for the candidate.</p>
 *
 * <p>It does not verify applied spawn-table effect, natural spawning, rights enrollment, capacity limits, or sanctuary quiet.</p>
 */
public final class PrimateBiomeEnrollmentVerification {
    /**
     * JSON decoded in step 4; its biome and its additions, in order, repeat EXPECTED_BIOME, the
     * two EXPECTED_PRIMATE_* ids and the weight 10, minimum 1 and maximum 4 that verify requires
     * of the loaded entry.
     */
    public static final String CANDIDATE_JSON = "{\"type\":\"primalrealms:bounded_spawns\",\"biomes\":[\"biomesoplenty:rainforest\"],\"additions\":[{\"type\":\"primalrealms:capuchin_monkey\",\"weight\":10,\"minimum\":1,\"maximum\":4},{\"type\":\"primalrealms:gorilla\",\"weight\":10,\"minimum\":1,\"maximum\":4}]}";

    /**
     * Only copied into the Result; the registry lookup builds its Identifier from the same
     * namespace and path as separate literals, so both must change together.
     */
    public static final String MODIFIER_ID = "primalrealms:rainforest_primate_spawns";
    public static final String EXPECTED_BIOME = "biomesoplenty:rainforest";
    public static final String EXPECTED_PRIMATE_CAPUCHIN = "primalrealms:capuchin_monkey";
    public static final String EXPECTED_PRIMATE_GORILLA = "primalrealms:gorilla";

    private PrimateBiomeEnrollmentVerification() {}

    /**
     * verify fills additionsCount from the loaded list (2 on success), targetBiome with the loaded
     * biome id string, and report with DISCLAIMER.
     */
    public record Result(
            int additionsCount,
            String modifierId,
            String targetBiome,
            boolean codecMatch,
            String report) {
        public static final String DISCLAIMER = "PROOF OF REGISTRY/CODEC DEFINITION ONLY. DOES NOT PROVE APPLIED SPAWN-TABLE EFFECT, NATURAL SPAWNING, RIGHTS ENROLLMENT, CAPACITY LIMITS, OR QUIET SANCTUARY.";
    }

    /**
     * Captures the calling thread once; each later fence requires the current thread to still be
     * this one and also the server's own thread.
     */
    public static Result verify(MinecraftServer server) {
        // Enforce execution on server thread
        Thread serverThread = Thread.currentThread();
        // The first fence also rejects a null server before registryAccess is called on it.
        fence(server, serverThread);

        // 1. Load Registry Entry
        var registry = server.registryAccess().lookupOrThrow(NeoForgeRegistries.Keys.BIOME_MODIFIERS);
        Identifier modifierId = Identifier.fromNamespaceAndPath("primalrealms", "rainforest_primate_spawns");
        var holderOpt = registry.get(modifierId);

        if (holderOpt.isEmpty()) {
            throw new IllegalStateException("Biome modifier not found in registry: " + modifierId);
        }

        BiomeModifier modifier = holderOpt.get().value();
        // The pattern match is false for a null value as well, so a null entry takes this branch.
        if (!(modifier instanceof PrimalSpawnBiomeModifier primalModifier)) {
            throw new IllegalStateException("Registry entry is not PrimalSpawnBiomeModifier: " + (modifier == null ? "null" : modifier.getClass().getName()));
        }

        // 2. Verify Biome Holder Set
        HolderSet<Biome> biomes = primalModifier.biomes();
        if (biomes.size() != 1) {
            throw new IllegalStateException("Expected exactly 1 target biome, found: " + biomes.size());
        }
        // unwrapKey is empty for a direct holder that has no registry key, so an inline biome
        // fails here instead of being compared by id.
        ResourceKey<Biome> biomeKey = biomes.iterator().next().unwrapKey().orElseThrow(() ->
                new IllegalStateException("Target biome holder has no resolvable key"));
        String loadedBiome = biomeKey.identifier().toString();
        if (!EXPECTED_BIOME.equals(loadedBiome)) {
            throw new IllegalStateException("Expected target biome " + EXPECTED_BIOME + ", found: " + loadedBiome);
        }

        // 3. Verify Additions
        List<OverrideSpawnCompatibility.Addition> additions = primalModifier.additions();
        if (additions.size() != 2) {
            throw new IllegalStateException("Expected exactly 2 additions, found: " + additions.size());
        }

        OverrideSpawnCompatibility.Addition add1 = additions.get(0);
        // getKey maps the entity type back to its registry id; order matters, because index 0 must
        // be the capuchin and index 1 the gorilla.
        String type1 = BuiltInRegistries.ENTITY_TYPE.getKey(add1.type()).toString();
        if (!EXPECTED_PRIMATE_CAPUCHIN.equals(type1) || add1.weight() != 10 || add1.minimum() != 1 || add1.maximum() != 4) {
            throw new IllegalStateException("Addition 0 invalid: " + type1 + " (w=" + add1.weight() + ", min=" + add1.minimum() + ", max=" + add1.maximum() + ")");
        }

        OverrideSpawnCompatibility.Addition add2 = additions.get(1);
        String type2 = BuiltInRegistries.ENTITY_TYPE.getKey(add2.type()).toString();
        if (!EXPECTED_PRIMATE_GORILLA.equals(type2) || add2.weight() != 10 || add2.minimum() != 1 || add2.maximum() != 4) {
            throw new IllegalStateException("Addition 1 invalid: " + type2 + " (w=" + add2.weight() + ", min=" + add2.minimum() + ", max=" + add2.maximum() + ")");
        }

        // Re-fences between the registry phase and the codec phase, so a player joining or the
        // server stopping during the checks still aborts.
        fence(server, serverThread);

        // 4. Verify Codec Decoding Equivalence
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        JsonElement candidateElem = JsonParser.parseString(CANDIDATE_JSON);

        DataResult<PrimalSpawnBiomeModifier> result = PrimalSpawnBiomeModifier.CODEC.codec().parse(ops, candidateElem);
        if (result.error().isPresent()) {
            // The error message comes from the DataResult, so a decode failure throws before
            // getOrThrow is reached.
            throw new IllegalStateException("Failed to decode candidate JSON via CODEC: " + result.error().get().message());
        }

        PrimalSpawnBiomeModifier candidateModifier = result.getOrThrow();

        // Verify decoded candidate equals literal target and additions
        if (candidateModifier.biomes().size() != 1) {
            throw new IllegalStateException("Decoded candidate has invalid biome count: " + candidateModifier.biomes().size());
        }
        String candidateBiome = candidateModifier.biomes().iterator().next().unwrapKey()
                .map(k -> k.identifier().toString())
                .orElseThrow(() -> new IllegalStateException("Decoded candidate biome has no key"));

        if (!loadedBiome.equals(candidateBiome)) {
            throw new IllegalStateException("Decoded biome (" + candidateBiome + ") does not match loaded (" + loadedBiome + ")");
        }

        if (candidateModifier.additions().size() != additions.size()) {
            throw new IllegalStateException("Decoded additions size mismatch: " + candidateModifier.additions().size());
        }

        for (int i = 0; i < additions.size(); i++) {
            OverrideSpawnCompatibility.Addition decoded = candidateModifier.additions().get(i);
            OverrideSpawnCompatibility.Addition loaded = additions.get(i);
            // Entity types are compared by reference, so both sides must resolve to the same
            // registered instance.
            if (decoded.type() != loaded.type() || decoded.weight() != loaded.weight() || decoded.minimum() != loaded.minimum() || decoded.maximum() != loaded.maximum()) {
                throw new IllegalStateException("Decoded addition at index " + i + " differs from loaded addition");
            }
        }

        boolean codecMatchVal = candidateModifier.equals(primalModifier) ||
                (loadedBiome.equals(candidateBiome) && candidateModifier.additions().equals(additions));

        // Final fence before the Result is built; the Result is returned only if all fixed
        // conditions still hold.
        fence(server, serverThread);

        return new Result(additions.size(), MODIFIER_ID, loadedBiome, codecMatchVal, Result.DISCLAIMER);
    }

    /**
     * Each check throws IllegalStateException, and the checks run in order, so the first unmet
     * condition names the failure.
     */
    private static void fence(MinecraftServer server, Thread serverThread) {
        Objects.requireNonNull(server, "server required");
        // Both conditions are required: the caller must be the thread captured in verify and the
        // server must report this thread as its own.
        if (Thread.currentThread() != serverThread || !server.isSameThread()) {
            throw new IllegalStateException("Owner physical server thread required");
        }
        if (ServerLifecycleHooks.getCurrentServer() != server) {
            throw new IllegalStateException("Server instance must match ServerLifecycleHooks.getCurrentServer()");
        }
        if (!server.isReady() || !server.isRunning() || server.isStopped() || server.isShutdown()) {
            throw new IllegalStateException("Server must be running, ready, not stopped, and not shutdown");
        }
        // Verification runs only on an empty server.
        if (server.getPlayerCount() != 0) {
            throw new IllegalStateException("Player count must be zero (empty stage required)");
        }
        // The port, the normalized world folder's last path segment and the overworld seed must
        // all equal fixed values, which pins the run to one staging world.
        if (server.getPort() != 25566) {
            throw new IllegalStateException("Staging port must be 25566, found: " + server.getPort());
        }
        Path worldRoot = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        if (!"v101-biomes004-jungle-seed".equals(worldRoot.getFileName().toString())) {
            throw new IllegalStateException("World root must be 'v101-biomes004-jungle-seed', found: " + worldRoot.getFileName());
        }
        if (server.overworld() == null || server.overworld().getSeed() != 3480036149116470230L) {
            throw new IllegalStateException("World seed mismatch for World 004");
        }
    }
}
