/*
 * Writes a survival.json under the world root and reads it with SurvivalConfigJson.read, expecting
 * a service config equal to one built by hand. Adding an unknown key must then give
 * FormatException. Reading a path outside the world root must give IOException.
 */
package com.raldelor.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldelor.ecology.EcologyPolicy;
import com.raldelor.survival.exposure.SurvivalExposurePolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurvivalConfigJsonTest {
    @TempDir
    Path temp;

    @Test
    void readsTheWorldSurvivalFileAndRefusesAnUnknownKeyOrAFileOutsideTheRoot() throws IOException {
        Path world = Files.createDirectories(temp.resolve("world")).toRealPath();
        Path file = Files.createDirectories(world.resolve("primalrealms")).resolve("survival.json");
        // One exposure object fills all three modes through %1$s, so each mode expects the same
        // realm config.
        String exposure = """
                {"revision":1,"coldThreshold":0.2,"heatThreshold":0.8,"coldWeight":1,"heatWeight":1.5,
                 "lavaHeatExposure":3,"fireHeatExposure":2,"waterColdExposure":2,"rainColdExposure":1}""";
        String json = """
                {"schema":1,"worldBinding":"world","kernel":{"revision":1,"hydrationCapacity":100,"strainCapacity":100,
                 "drainPerTick":1,"thirstThreshold":20,"coldThreshold":20,"heatThreshold":20,"maxElapsedTicks":100,
                 "maxExposurePerTick":8},"exposure":{"PVE":%1$s,"PVP":%1$s,"TRAINER":%1$s},"maximumClockGap":100,
                 "initialHydration":100,"initialStrain":-50,"waterRecovery":20,
                 "health":{"policy":{"hydrationAtOrBelow":0,"coldAtOrBelow":-80,"heatAtOrAbove":80,"intervalTicks":40,
                 "damage":1.0},"enabled":{"PVE":true,"PVP":true,"TRAINER":false},"graceTicks":100},
                 "thermalRecoveryByRealm":{"PVE":2,"PVP":2,"TRAINER":0}}""".formatted(exposure);
        Files.writeString(file, json);
        // Arguments follow the exposure JSON key order: revision, cold and heat thresholds, cold
        // and heat weights, then lava, fire, water and rain exposures.
        SurvivalExposurePolicy.Config realm = new SurvivalExposurePolicy.Config(1, 0.2F, 0.8F, 1, 1.5F, 3, 2, 2, 1);
        // The four bare numbers match maximumClockGap 100, initialHydration 100, initialStrain -50
        // and waterRecovery 20. The last map matches thermalRecoveryByRealm.
        SurvivalLifecycleService.Config expected = new SurvivalLifecycleService.Config(
                new SurvivalKernel.Policy(1, 100, 100, 1, 20, 20, 20, 100, 8),
                Map.of(EcologyPolicy.Mode.PVE, realm, EcologyPolicy.Mode.PVP, realm, EcologyPolicy.Mode.TRAINER, realm),
                100, 100, -50, 20,
                new SurvivalLifecycleService.Health(new SurvivalHealthSchedule.Policy(0, -80, 80, 40, 1.0F),
                        Map.of(EcologyPolicy.Mode.PVE, true, EcologyPolicy.Mode.PVP, true, EcologyPolicy.Mode.TRAINER, false), 100),
                Map.of(EcologyPolicy.Mode.PVE, 2, EcologyPolicy.Mode.PVP, 2, EcologyPolicy.Mode.TRAINER, 0));
        assertEquals(expected, SurvivalConfigJson.read(world, file, "world").service());

        // Inserting "note":1 before waterRecovery keeps every expected key, so only the extra key
        // differs from the accepted file.
        Files.writeString(file, json.replace("\"waterRecovery\"", "\"note\":1,\"waterRecovery\""));
        assertThrows(SurvivalConfigJson.FormatException.class, () -> SurvivalConfigJson.read(world, file, "world"));
        // This path lies in temp, one level above the world root, and nothing is written there.
        assertThrows(IOException.class, () -> SurvivalConfigJson.read(world, temp.resolve("survival.json"), "world"));
    }
}
