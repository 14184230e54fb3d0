/*
 * Writes a survival config with a kernel and per-mode exposure, binds the overworld to PVE and has
 * alice stand at -40 64 -40 for 80 ticks. The lines checked at 40 and 80 ticks show hydration
 * falling and heat rising, and a water bottle then restores some water. Adding an extra key to the
 * survival file makes the restart throw the hold message.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12: hydration drains and heat builds per tick, the action-bar line shows them, a water bottle restores; a bad file stops the start. */
class SurvivalNeedsTest {
    /**
     * One exposure block, used for all three modes through %1$s in SURVIVAL.
     */
    static final String EXPOSURE = """
            {"revision":1,"coldThreshold":0.2,"heatThreshold":1.0,"coldWeight":2,"heatWeight":2,"lavaHeatExposure":4,
             "fireHeatExposure":3,"waterColdExposure":1,"rainColdExposure":1}""";
    /**
     * With capacity 1000 and a drain of 1 per tick, each tick costs a tenth of a percent: 40 ticks
     * take water from 1000 to 960, shown as 96%.
     */
    static final String SURVIVAL = """
            {"schema":1,"worldBinding":"world","kernel":{"revision":1,"hydrationCapacity":1000,"strainCapacity":1000,
             "drainPerTick":1,"thirstThreshold":900,"coldThreshold":500,"heatThreshold":500,"maxElapsedTicks":100,
             "maxExposurePerTick":4},"exposure":{"PVE":%1$s,"PVP":%1$s,"TRAINER":%1$s},"maximumClockGap":100,
             "initialHydration":1000,"initialStrain":0,"waterRecovery":50}""".formatted(EXPOSURE);
    /**
     * Binds the overworld to PVE, one of the modes the survival exposure covers.
     */
    static final String MODES = """
            {"schema":1,"revision":1,"worldBinding":"world","entries":[{"dimension":"minecraft:overworld","mode":"PVE"}]}""";

    @TempDir
    Path temp;

    @Test
    void needsShowOnTheActionBarAndWaterRestoresHydration() throws Exception {
        Path world = StandInStart.world(temp);
        StandInStart.file(world, "survival.json", SURVIVAL);
        StandInStart.file(world, "dimension-modes.json", MODES);
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        host.run("join alice minecraft:overworld -40 64 -40");
        host.run("tick 80");
        // Warm 8% and then 16% show heat strain growing by the same amount in each 40 ticks at
        // this spot.
        assertTrue(out.contains("[action bar] alice: Primal Realms | Water 96% | Warm 8%"), out::toString);
        assertTrue(out.contains("[action bar] alice: Primal Realms | Water 92% | Warm 16%"), out::toString);
        // The bottle adds waterRecovery of 50: water at 920 loses 40 more and gains 50, giving
        // 930, shown as 93%.
        host.run("use alice minecraft:potion[potion_contents={potion:\"minecraft:water\"}]");
        host.run("tick 40");
        assertTrue(out.contains("[action bar] alice: Primal Realms | Water 93% | Warm 24%"), out::toString);

        // Only the extra note key changes, and that alone is enough to make the restart throw.
        StandInStart.file(world, "survival.json", SURVIVAL.replace("\"waterRecovery\"", "\"note\":1,\"waterRecovery\""));
        assertEquals("Primal Realms survival configuration/lifecycle held",
                assertThrows(IllegalStateException.class, () -> host.restart(25565)).getMessage());
        assertFalse(host.running());
    }
}
