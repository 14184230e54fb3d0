/*
 * Runs a fixed self-test against one staging world and returns how many checks passed. It checks
 * plain-water classification in memory, then builds throwaway files under the world's primalrealms
 * folder. These files test player-data absence detection, including its handling of symbolic
 * links, and secure reads of operator config. Every path it creates is recorded and deleted in
 * reverse order, whether the checks pass or fail.
 */
package com.raldelor.survival;

import com.raldelor.survival.persistence.FirstPlayerAbsenceDetector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Fixed staging fixture only. */
public final class SurvivalStagingVerification {
    private SurvivalStagingVerification() {}

    /**
     * skippedLinkChecks counts link checks that could not run because the file system does not
     * support symbolic links. In that case filesystemChecks is 8 instead of 10.
     */
    public record Result(int waterChecks, int filesystemChecks, int operatorChecks, int skippedLinkChecks) {}

    /**
     * A failed check throws AssertionError, so verify stops at the first failing check. Cleanup
     * still runs.
     */
    private static void check(boolean condition, String detail) {
        if (!condition) throw new AssertionError("Survival staging fixture: " + detail);
    }
    private static ItemStack potion(PotionContents contents) {
        ItemStack stack = new ItemStack(Items.POTION); stack.set(DataComponents.POTION_CONTENTS, contents);
        return stack;
    }
    /**
     * Returns 11 because exactly eleven checks run here: three refusals of a non-potion item, two
     * for plain water and non-mutation, two content refusals, two for the loop, and two for custom
     * color and effects.
     */
    private static int waterChecks() {
        check(!SurvivalWaterUse.isPlainWater(null), "null item refused");
        check(!SurvivalWaterUse.isPlainWater(ItemStack.EMPTY), "empty item refused");
        check(!SurvivalWaterUse.isPlainWater(new ItemStack(Items.GLASS_BOTTLE)), "result bottle refused");
        ItemStack plain = potion(new PotionContents(Potions.WATER)); ItemStack before = plain.copy();
        check(SurvivalWaterUse.isPlainWater(plain), "plain water accepted");
        check(ItemStack.matches(plain, before), "classification is nonmutating");
        check(!SurvivalWaterUse.isPlainWater(potion(PotionContents.EMPTY)), "untyped contents refused");
        check(!SurvivalWaterUse.isPlainWater(potion(new PotionContents(Potions.AWKWARD))), "awkward potion refused");
        // Water contents alone are not enough: the item must be the drinkable potion item, not a
        // splash or lingering one.
        for (var item : List.of(Items.SPLASH_POTION, Items.LINGERING_POTION)) {
            ItemStack stack = new ItemStack(item); stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
            check(!SurvivalWaterUse.isPlainWater(stack), "non-drinkable water refused");
        }
        check(!SurvivalWaterUse.isPlainWater(potion(new PotionContents(Optional.of(Potions.WATER),
                Optional.of(123), List.of(), Optional.empty()))), "custom color refused");
        check(!SurvivalWaterUse.isPlainWater(potion(new PotionContents(Potions.WATER).withEffectAdded(new MobEffectInstance(MobEffects.SPEED, 100)))), "custom effects refused");
        return 11;
    }

    /**
     * Refuses to run unless the server port, the world folder name and the thread all match the
     * fixed fixture. This keeps the file operations confined to one disposable world.
     */
    public static Result verify(MinecraftServer server) throws IOException {
        Path world = server.getWorldPath(LevelResource.ROOT).toRealPath();
        if (server.getPort() != 25566 || !world.getFileName().toString().equals("v101-biomes003-263-disposable")
                || !server.isSameThread() || ServerLifecycleHooks.getCurrentServer() != server)
            throw new IllegalStateException("Fixed staging fixture scope unavailable");
        int water = waterChecks(), checks = 0, skipped = 0;
        Path directory = world.resolve("primalrealms");
        // world is already a real path, so this only differs when primalrealms itself is a
        // symbolic link. toRealPath also throws if the folder does not exist.
        if (!directory.equals(directory.toRealPath())) throw new IOException("Unsafe fixture parent");
        Path temporary = Files.createTempDirectory(directory, "survival-fs-").toRealPath();
        // created is the list of paths cleanup will delete. Entries are removed as soon as a file
        // is deleted mid-test, so the list stays accurate.
        List<Path> created = new ArrayList<>(); created.add(temporary);
        UUID player = UUID.fromString("aabbccdd-eef0-4f00-85fd-a9e0b9d1fa7f");
        try {
            // The fixture expects absence only for an existing, link-free folder with no file
            // named after the player. The following steps add one such condition at a time.
            check(FirstPlayerAbsenceDetector.detect(temporary, player).isAbsent(), "Linux empty namespace identity/absence");
            checks++;
            Path unrelated = temporary.resolve("00000000-0000-4000-8000-000000000001.dat");
            Files.createFile(unrelated); created.add(unrelated);
            check(FirstPlayerAbsenceDetector.detect(temporary, player).isAbsent(), "unrelated fixture preserved");
            checks++;
            // Each suffix file is created alone and deleted before the next, so each assertion
            // tests exactly one candidate name.
            for (String suffix : List.of(".dat", ".dat_old", "_corrupted_fixture.dat", ".future")) {
                Path fixture = temporary.resolve(player + suffix); Files.createFile(fixture); created.add(fixture);
                check(!FirstPlayerAbsenceDetector.detect(temporary, player).isAbsent(), "present candidate holds: " + suffix);
                checks++; Files.delete(fixture); created.remove(fixture);
            }
            check(!FirstPlayerAbsenceDetector.detect(temporary.resolve("missing"), player).isAbsent(), "missing directory held");
            checks++;
            // An upper-case copy of the player identity must also count as present, so detection
            // is expected not to depend on case.
            Path variant = temporary.resolve(player.toString().toUpperCase(Locale.ROOT) + ".dat");
            Files.createFile(variant); created.add(variant);
            check(!FirstPlayerAbsenceDetector.detect(temporary, player).isAbsent(), "UUID case variant held");
            checks++; Files.delete(variant); created.remove(variant);
            // A child folder under a linked target tests both a link as the folder itself and a
            // link further up the path.
            Path real = temporary.resolve("target"), descendant = real.resolve("child");
            Files.createDirectory(real); created.add(real); Files.createDirectory(descendant); created.add(descendant);
            Path alias = temporary.resolve("alias");
            try {
                Files.createSymbolicLink(alias, real); created.add(alias);
                check(!FirstPlayerAbsenceDetector.detect(alias, player).isAbsent(), "linked directory held");
                checks++;
                check(!FirstPlayerAbsenceDetector.detect(alias.resolve("child"), player).isAbsent(), "linked ancestor held");
                checks++;
            } catch (UnsupportedOperationException unavailable) {
                // Symbolic links unsupported here; both link checks are reported as skipped.
                skipped += 2;
            }
            Path operatorFile = temporary.resolve("operator.json");
            // One exposure block is reused for all three realms. This makes the size check of 3
            // depend only on the realm keys.
            String exposure = "{\"revision\":1,\"coldThreshold\":0.2,\"heatThreshold\":0.8,\"coldWeight\":1,\"heatWeight\":1,\"lavaHeatExposure\":3,\"fireHeatExposure\":2,\"waterColdExposure\":2,\"rainColdExposure\":1}";
            // initialStrain is negative on purpose to prove signed values survive parsing.
            // CREATE_NEW makes the write fail rather than overwrite an existing file.
            Files.writeString(operatorFile, "{\"schema\":1,\"worldBinding\":\"fixture-scope\",\"kernel\":{\"revision\":1,\"hydrationCapacity\":100,\"strainCapacity\":100,\"drainPerTick\":1,\"thirstThreshold\":20,\"coldThreshold\":20,\"heatThreshold\":20,\"maxElapsedTicks\":100,\"maxExposurePerTick\":8},\"exposure\":{\"PVE\":" + exposure + ",\"PVP\":" + exposure + ",\"TRAINER\":" + exposure + "},\"maximumClockGap\":100,\"initialHydration\":100,\"initialStrain\":-50,\"waterRecovery\":20}", StandardOpenOption.CREATE_NEW); created.add(operatorFile);
            var parsed = SurvivalConfigJson.read(temporary, operatorFile, "fixture-scope");
            check(parsed.service().initialStrain() == -50, "secure operator read preserves signed config");
            check(parsed.service().exposure().size() == 3, "secure operator read preserves all realms");
            // The same file read with a different expected world binding must raise
            // FormatException.
            boolean foreignScope = false; try { SurvivalConfigJson.read(temporary, operatorFile, "foreign-scope"); } catch (SurvivalConfigJson.FormatException ignored) { foreignScope = true; }
            check(foreignScope, "foreign world binding refused");
            // A path that climbs out of the temporary folder must raise IOException rather than be
            // read.
            boolean escaped = false; try { SurvivalConfigJson.read(temporary, temporary.resolve("../escape.json"), "fixture-scope"); } catch (IOException ignored) { escaped = true; }
            check(escaped, "operator path escape refused");
            return new Result(water, checks, 4, skipped);
        } finally {
            // Reversal deletes children before their parents: descendant before target, and the
            // temporary folder last. The first cleanup error is thrown with later ones suppressed,
            // and it replaces any exception from the try block.
            Collections.reverse(created); IOException failure = null;
            for (Path path : created) {
                try { Files.deleteIfExists(path); } catch (IOException cleanup) { if (failure == null) failure = cleanup; else failure.addSuppressed(cleanup); }
            }
            if (failure != null) throw failure;
        }
    }
}
