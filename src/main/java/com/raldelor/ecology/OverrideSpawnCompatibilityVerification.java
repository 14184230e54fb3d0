/*
 * Self-check for OverrideSpawnCompatibility.append. It builds an override table with one cow
 * entry, a cow spawn cost and an empty MONSTER category, appends sheep, and asserts the merged
 * result. It also asserts that a repeated append is rejected without changing the builder. It
 * returns 10 when every check passes, and a failing check throws an AssertionError carrying its
 * sequence number.
 */
package com.raldelor.ecology;

import java.util.List;

import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.modifier.AttributeModifier;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.EnvironmentAttributeMapBuilder;

public final class OverrideSpawnCompatibilityVerification {
    /**
     * The counter is shared static state, which is why verify is synchronized and resets it first.
     */
    private static int checks; private static void check(boolean value) { checks++; if (!value) throw new AssertionError(checks); }
    public static synchronized int verify() {
        checks = 0;
        MobSpawnSettings existing = new MobSpawnSettings.Builder()
            .addSpawn(EntityTypes.COW, 9, 2, 3).addMobSpawnCost(EntityTypes.COW, 1.5, 2.5)
            .noSpawns(MobCategory.MONSTER).build();
        EnvironmentAttributeMapBuilder builder = EnvironmentAttributeMapBuilder.copyOf(
            EnvironmentAttributeMap.builder().modify(EnvironmentAttributes.NATURAL_MOB_SPAWNS,
                AttributeModifier.override(), existing).build());
        OverrideSpawnCompatibility.Addition addition = new OverrideSpawnCompatibility.Addition(EntityTypes.SHEEP, 7, 1, 2);
        check(OverrideSpawnCompatibility.append(builder, List.of(addition))
            == OverrideSpawnCompatibility.Result.APPLIED);
        var built = builder.get(EnvironmentAttributes.NATURAL_MOB_SPAWNS);
        check(built.modifier() == AttributeModifier.override());
        MobSpawnSettings settings = built.argument();
        check(settings.getMobsInCategory(MobCategory.CREATURE).unwrap().size() == 2);
        // The existing cow entry stays first, with its weight of 9.
        check(settings.getMobsInCategory(MobCategory.CREATURE).unwrap().get(0).weight() == 9);
        check(settings.getMobSpawnCost(EntityTypes.COW).equals(existing.getMobSpawnCost(EntityTypes.COW)));
        check(settings.definedCategories().contains(MobCategory.MONSTER));
        check(settings.getMobsInCategory(MobCategory.MONSTER).unwrap().isEmpty());
        // The original settings object still has only the cow, so append did not alter it.
        check(existing.getMobsInCategory(MobCategory.CREATURE).unwrap().size() == 1);
        // Sheep is now in the table, so repeating the addition must throw the duplicate error; the
        // catch counts that as a passed check.
        try { OverrideSpawnCompatibility.append(builder, List.of(addition)); throw new AssertionError(); }
        catch (IllegalArgumentException ignored) { checks++; }
        // After the rejected append, the builder still holds the very same settings object, so
        // nothing was written.
        check(builder.get(EnvironmentAttributes.NATURAL_MOB_SPAWNS).argument() == settings);
        return checks;
    }
}
