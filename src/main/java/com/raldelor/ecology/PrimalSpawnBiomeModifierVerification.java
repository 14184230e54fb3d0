/*
 * Runs an in-memory self-test of the bounded spawn biome modifier and its override compatibility
 * helper, throwing AssertionError at the first failed check and returning how many checks ran.
 * verify round-trips cow and sheep additions through the addition codec and feeds invalid JSON to
 * both codecs. It then exercises the modifier constructor, calls appendStandard on spawn builders
 * seeded from pig-only settings, and calls OverrideSpawnCompatibility.append on attribute maps
 * with and without an override. The checks counter is static state shared by check and verify, so
 * verify resets it first and is synchronized.
 */
package com.raldelor.ecology;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.modifier.AttributeModifier;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.EnvironmentAttributeMapBuilder;
import net.neoforged.neoforge.common.world.MobSpawnSettingsBuilder;

public final class PrimalSpawnBiomeModifierVerification {
    /**
     * Running count of checks in the current verify call; at a failure it names the failing check,
     * e.g. "Check 4" is the first rejected JSON object.
     */
    private static int checks;

    private static void check(final boolean condition) {
        checks++;
        if (!condition) throw new AssertionError("Check " + checks);
    }

    public static synchronized int verify() {
        checks = 0;
        final OverrideSpawnCompatibility.Addition cow =
                new OverrideSpawnCompatibility.Addition(EntityTypes.COW, 10, 2, 4);
        final OverrideSpawnCompatibility.Addition sheep =
                new OverrideSpawnCompatibility.Addition(EntityTypes.SHEEP, 5, 1, 2);
        check(cow.weight() == 10);
        check(sheep.minimum() == 1);
        final var encoded = PrimalSpawnBiomeModifier.ADDITION_CODEC
                .encodeStart(JsonOps.INSTANCE, cow)
                .getOrThrow();
        check(PrimalSpawnBiomeModifier.ADDITION_CODEC
                .parse(JsonOps.INSTANCE, encoded)
                .getOrThrow()
                .equals(cow));
        // Each object breaks one rule the codec must enforce: zero weight, zero minimum, minimum
        // above maximum, a maximum of 65, and the minecraft:item type; these are checks 4 to 8.
        for (final String json : List.of(
                "{\"type\":\"minecraft:cow\",\"weight\":0,\"minimum\":1,\"maximum\":2}",
                "{\"type\":\"minecraft:cow\",\"weight\":1,\"minimum\":0,\"maximum\":2}",
                "{\"type\":\"minecraft:cow\",\"weight\":1,\"minimum\":3,\"maximum\":2}",
                "{\"type\":\"minecraft:cow\",\"weight\":1,\"minimum\":1,\"maximum\":65}",
                "{\"type\":\"minecraft:item\",\"weight\":1,\"minimum\":1,\"maximum\":2}"))
            check(PrimalSpawnBiomeModifier.ADDITION_CODEC
                    .parse(JsonOps.INSTANCE, JsonParser.parseString(json))
                    .error()
                    .isPresent());
        check(PrimalSpawnBiomeModifier.ADDITIONS_CODEC
                .parse(JsonOps.INSTANCE, JsonParser.parseString("[]"))
                .error()
                .isPresent());
        // Duplicates must be refused on encoding as well as by the constructor below, so an
        // invalid list cannot be written out.
        check(PrimalSpawnBiomeModifier.ADDITIONS_CODEC
                .encodeStart(JsonOps.INSTANCE, List.of(cow, cow))
                .error()
                .isPresent());
        // Holds 65 copies of the cow encoding; the check expects parsing to fail, and this array
        // is both over-long and full of duplicates.
        final JsonArray tooMany = new JsonArray();
        for (int index = 0; index < 65; index++)
            tooMany.add(encoded.deepCopy());
        check(PrimalSpawnBiomeModifier.ADDITIONS_CODEC
                .parse(JsonOps.INSTANCE, tooMany)
                .error()
                .isPresent());
        final PrimalSpawnBiomeModifier modifier = new PrimalSpawnBiomeModifier(HolderSet.empty(), List.of(cow, sheep));
        check(modifier.additions().size() == 2);
        boolean duplicate = false;
        try {
            new PrimalSpawnBiomeModifier(HolderSet.empty(), List.of(cow, cow));
        } catch (final IllegalArgumentException exception) {
            duplicate = true;
        }
        check(duplicate);
        boolean empty = false;
        try {
            new PrimalSpawnBiomeModifier(HolderSet.empty(), List.of());
        } catch (final IllegalArgumentException exception) {
            empty = true;
        }
        check(empty);
        // Pig-only creature spawns, used as the starting point for each MobSpawnSettingsBuilder
        // below.
        final MobSpawnSettings existing = new MobSpawnSettings.Builder()
                .addSpawn(EntityTypes.PIG, 8, 1, 3)
                .build();
        final MobSpawnSettingsBuilder ordinary = new MobSpawnSettingsBuilder(existing);
        check(ordinary.getSpawnerTypes().contains(MobCategory.CREATURE));
        // After this, ordinary holds pig then cow, which the size check of 2 and the later
        // duplicate test rely on.
        PrimalSpawnBiomeModifier.appendStandard(ordinary, List.of(cow));
        check(ordinary.getSpawner(MobCategory.CREATURE).getList().size() == 2);
        final MobSpawnSettingsBuilder mutationGuard = new MobSpawnSettingsBuilder(existing);
        boolean failedWithoutMutation = false;
        try {
            // The cow is valid but the pig repeats the existing spawn; the check wants a failure
            // with the list still at its single pig, so the whole batch must be validated before
            // anything is appended.
            PrimalSpawnBiomeModifier.appendStandard(
                    mutationGuard, List.of(cow, new OverrideSpawnCompatibility.Addition(EntityTypes.PIG, 1, 1, 1)));
        } catch (final IllegalArgumentException exception) {
            failedWithoutMutation = true;
        }
        check(failedWithoutMutation
                && mutationGuard.getSpawner(MobCategory.CREATURE).getList().size() == 1);
        boolean overflow = false;
        try {
            // Added to the pig's weight of 8, this weight exceeds Integer.MAX_VALUE; the builder
            // must again stay at one entry.
            PrimalSpawnBiomeModifier.appendStandard(mutationGuard, List.of(
                    new OverrideSpawnCompatibility.Addition(EntityTypes.COW, Integer.MAX_VALUE, 1, 1)));
        } catch (final IllegalArgumentException exception) {
            overflow = true;
        }
        check(overflow && mutationGuard.getSpawner(MobCategory.CREATURE).getList().size() == 1);
        final MobSpawnSettings.Builder denseExisting = new MobSpawnSettings.Builder();
        // With 4097 existing entries, even one more addition must be refused and the list left at
        // 4097.
        for (int index = 0; index < 4097; index++)
            denseExisting.addSpawn(EntityTypes.PIG, 1, 1, 1);
        final MobSpawnSettingsBuilder denseBuilder = new MobSpawnSettingsBuilder(denseExisting.build());
        boolean denseRejected = false;
        try {
            PrimalSpawnBiomeModifier.appendStandard(denseBuilder, List.of(cow));
        } catch (final IllegalArgumentException exception) {
            denseRejected = true;
        }
        check(denseRejected
                && denseBuilder.getSpawner(MobCategory.CREATURE).getList().size() == 4097);
        boolean preExisting = false;
        try {
            // Pig is already in ordinary with weight 8; weight 12 must still be refused, so
            // duplicates are matched by entity type.
            PrimalSpawnBiomeModifier.appendStandard(
                    ordinary, List.of(new OverrideSpawnCompatibility.Addition(EntityTypes.PIG, 12, 1, 2)));
        } catch (final IllegalArgumentException exception) {
            preExisting = true;
        }
        check(preExisting);
        check(ordinary.getSpawner(MobCategory.CREATURE).getList().size() == 2);
        final MobSpawnSettings overrideSettings =
                new MobSpawnSettings.Builder().addSpawn(EntityTypes.COW, 9, 2, 3).build();
        final EnvironmentAttributeMapBuilder override = EnvironmentAttributeMapBuilder.copyOf(
                EnvironmentAttributeMap.builder()
                        .modify(
                                EnvironmentAttributes.NATURAL_MOB_SPAWNS,
                                AttributeModifier.override(),
                                overrideSettings)
                        .build());
        // With NATURAL_MOB_SPAWNS overridden, the sheep should go into the override and report
        // APPLIED; without an override the result says to fall back to the standard builder.
        final var overrideResult = OverrideSpawnCompatibility.append(override, List.of(sheep));
        check(overrideResult == OverrideSpawnCompatibility.Result.APPLIED);
        final var ordinaryResult = OverrideSpawnCompatibility.append(
                EnvironmentAttributeMapBuilder.copyOf(EnvironmentAttributeMap.builder().build()), List.of(sheep));
        check(ordinaryResult == OverrideSpawnCompatibility.Result.USE_STANDARD_BUILDER);
        // Returns 23 when every check passes.
        return checks;
    }

    public static void main(final String[] arguments) {
        final int count = verify();
        System.out.println("PrimalSpawnBiomeModifier in-memory verification PASS: " + count + " checks");
    }
}
