/*
 * Writes a world with species, survival, dimension mode, habitat, encounter, sanctuary and terrain
 * files, then follows one trader group from start to end. Two traders spawn, their receipt marks
 * both present and each targets the single waypoint. Move commands are tried inside and outside
 * the territory and into the sanctuary box. After the lifetime the receipt marks both retired, and
 * a restart later spawns a pair with new UUIDs. Last, an encounter file bound to another world
 * makes the restart throw. The helpers read entity rows by matching the entities command's output
 * lines.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.raldelor.ecology.EncounterMembership.Member;
import com.raldelor.ecology.EncounterReceiptCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J11: configured encounters spawn, route and retire a trader group with receipts a restart reconciles; guards stop moves. */
class EncounterTest {
    /**
     * The four placeholders are width, height, maxHealth and movementSpeed, in that order; world()
     * fills them, for example 0.625, 1.125, 8.0 and 0.22 for the capuchin.
     */
    private static final String SPECIES = """
            {"engine":{"width":%s,"height":%s,"maxHealth":%s,"movementSpeed":%s,
              "goals":{"floatPriority":0,"strollPriority":2,"lookPriority":3,"idlePriority":4,
                "strollSpeedModifier":1.0,"lookDistance":8.0}},
             "diet":{"itemIds":["minecraft:apple"],"tagIds":[]},
             "feeding":{"feedingEnabled":false,"breedingEnabled":false,"breedPriority":1,"breedSpeed":1.0}}""";
    private static final String MODES = """
            {"schema": 1, "revision": 1, "worldBinding": "world",
             "entries": [{"dimension": "minecraft:overworld", "mode": "PVE"}]}""";
    /**
     * The one rule admits only wandering traders in overworld jungle, with groups of 1 to 2, which
     * the encounter profile below names as its rule.
     */
    private static final String HABITAT = """
            {"schema": 1, "revision": 1, "catalogBinding": "runtime", "rules": [
              {"id": "primalrealms:jungle_traders", "dimension": "minecraft:overworld", "category": "FRIENDLY",
               "selectors": [{"kind": "BIOME", "id": "minecraft:jungle"}], "modes": ["PVE"],
               "entities": ["minecraft:wandering_trader"],
               "budget": {"count": 2, "weight": 1, "minGroup": 1, "maxGroup": 2}}]}""";
    /**
     * minGroup and maxGroup are both 2, so each run spawns exactly the two traders asserted later.
     * Both candidates (x 30 and 33) lie inside the 20..44 bounds. The 40-tick lifetime is shorter
     * than the 60 ticks run later, and the 100-tick cooldown delays the next group.
     */
    private static final String ENCOUNTERS = """
            {"schema": 1, "revision": 1, "worldBinding": "world",
             "namespace": "4f0c2a56-1d2e-4b7f-9a3c-5e6d7f8a9b0c", "enabled": true,
             "rightsScope": "VANILLA_ONLY_NO_CLAIMS",
             "expectedMods": {"primalrealms": "1.0.0"}, "expectedPacks": ["vanilla"],
             "limits": {"candidatesPerTick": 2, "routesPerTick": 2, "queryPositions": 64,
                        "membersPerRun": 2, "pendingRuns": 1, "storedRuns": 8},
             "budgets": [{"dimension": "minecraft:overworld", "mode": "PVE", "maxOccupied": 2,
                          "maxPending": 2, "maxGroup": 2, "attemptsPerWindow": 1,
                          "windowTicks": 100, "cooldownTicks": 100}],
             "currentProfiles": [{"id": "primalrealms:trader_camp", "revision": 1,
               "controller": "0b7e7c1a-3f9d-4c52-8e21-6a4d2b9f1c30", "enabled": true,
               "kind": "TRAVELLER", "entity": "minecraft:wandering_trader", "category": "FRIENDLY",
               "dimension": "minecraft:overworld", "mode": "PVE", "rule": "primalrealms:jungle_traders",
               "regionKey": "primalrealms:jungle_camp",
               "bounds": {"minX": 20, "minY": 60, "minZ": 20, "maxX": 44, "maxY": 70, "maxZ": 44},
               "sampling": "FIXED", "candidates": [{"x": 30, "y": 64, "z": 30}, {"x": 33, "y": 64, "z": 30}],
               "waypoints": [{"x": 40, "y": 64, "z": 40}], "minGroup": 2, "maxGroup": 2,
               "attemptIntervalTicks": 100, "routeIntervalTicks": 5, "lifetimeTicks": 40,
               "arrivalRadiusBlocks": 2}],
             "retainedProfiles": []}""";
    /**
     * Jungle chunks 1..3 cover blocks 16..63, so the camp bounds at 20..44 sit in jungle. The
     * desert region's only spawn row is a pillager, which is what the spawn at -3 -3 is expected
     * to produce.
     */
    private static final String TERRAIN = """
            {"blocks": {"minecraft:grass_block": []},
             "biomes": {"minecraft:plains": {"temperature": 0.8, "spawns": {}},
               "minecraft:jungle": {"temperature": 0.95, "spawns": {}},
               "minecraft:desert": {"temperature": 2.0, "spawns": {"monster": [
                 {"type": "minecraft:pillager", "weight": 1, "minCount": 1, "maxCount": 1}]}}},
             "dimensions": {"minecraft:overworld": {"minY": -64, "height": 384, "surface": 64,
               "ground": "minecraft:grass_block", "chunks": [-4, -4, 3, 3], "biome": "minecraft:plains",
               "regions": [{"chunks": [1, 1, 3, 3], "biome": "minecraft:jungle"},
                           {"chunks": [-4, -4, -2, -2], "biome": "minecraft:desert"}]}}}""";
    /**
     * The box spans x and z from -10 to -4, so -7 is its centre on both axes.
     */
    private static final String SANCTUARY = """
            {"schema": 1, "revision": 1, "worldBinding": "world", "enabled": true, "dimension": "minecraft:overworld",
             "bounds": {"minX": -10, "minY": 60, "minZ": -10, "maxX": -4, "maxY": 90, "maxZ": -4}}""";
    /**
     * matches() needs the whole line: group 1 is the type, group 2 is a 36-character UUID, and
     * groups 3 to 5 are the signed block coordinates.
     */
    private static final Pattern ENTITY = Pattern.compile(
            "(minecraft:[a-z_]+) ([0-9a-f-]{36}) at BlockPos\\{x=(-?\\d+), y=(-?\\d+), z=(-?\\d+)}");

    @TempDir
    Path temp;

    @Test
    void tradersAreSpawnedRoutedRetiredAndReconciledAndGuardedMovesAreRefused() throws Exception {
        Path world = world();
        List<String> out = new ArrayList<>();
        Main host = StandInStart.start(temp, out);
        // The three ticks give the controller time to spawn and record the first group.
        host.run("tick 3");
        List<String[]> traders = entities(host, out, "minecraft:wandering_trader");
        assertEquals(2, traders.size());
        Path receipt;
        // The directory stream is closed by try-with-resources; findFirst takes whichever run
        // directory comes first and throws if there is none.
        try (var runs = Files.list(world.resolve("primalrealms/encounter-population/runs"))) {
            receipt = runs.findFirst().orElseThrow().resolve("encounter-current.bin");
        }
        assertEquals(Set.of(Member.PRESENT), Set.copyOf(EncounterReceiptCodec.decode(Files.readAllBytes(receipt)).members().values()));
        for (String[] trader : traders) {
            WanderingTrader mob = (WanderingTrader) host.server().overworld().getEntity(UUID.fromString(trader[1]));
            // Both traders share the single waypoint (40, 64, 40) as their wander target.
            assertEquals(new BlockPos(40, 64, 40), mob.getWanderTarget());
        }

        // A managed trader moves inside its territory (x 20..44), but not out of it (a tick apart: the
        // guard's query budget is per tick).
        String trader = traders.get(0)[1];
        // One block east keeps a trader that started at x 30 or 33 inside the 20..44 territory.
        assertTrue(last(host, out, "move " + trader + " 1 0 0").startsWith("Moved "));
        host.run("tick");
        // Twenty more blocks puts any trader that is east of x 24 past maxX 44, so the guard must
        // refuse.
        assertTrue(last(host, out, "move " + trader + " 20 0 0").startsWith("Not moved"));

        // A threat outside the sanctuary box may not move into it.
        host.run("spawn minecraft:overworld -3 -3");
        String[] pillager = entities(host, out, "minecraft:pillager").get(0);
        // Each delta is -7 minus the current coordinate, which lands the pillager on x -7, z -7,
        // the centre of the sanctuary; a pillager at x -40 would move by 33.
        assertTrue(last(host, out, "move " + pillager[1] + " " + (-7 - Integer.parseInt(pillager[2])) + " 0 "
                + (-7 - Integer.parseInt(pillager[4]))).startsWith("Not moved"));

        // The group retires after its 40-tick lifetime; the restart reconciles the retired receipts and
        // the controller starts the next group once the pool's 100-tick cooldown has passed.
        host.run("tick 60");
        // Sixty ticks exceed the 40-tick lifetime, so no trader should remain.
        assertTrue(entities(host, out, "minecraft:wandering_trader").isEmpty());
        assertEquals(Set.of(Member.RETIRED), Set.copyOf(EncounterReceiptCodec.decode(Files.readAllBytes(receipt)).members().values()));
        host.restart(25565);
        host.run("tick 50");
        List<String[]> next = entities(host, out, "minecraft:wandering_trader");
        assertEquals(2, next.size());
        // The new UUIDs must not overlap the old ones, so the restart spawns a fresh group instead
        // of bringing back the retired traders.
        assertTrue(next.stream().noneMatch(row -> traders.stream().anyMatch(old -> old[1].equals(row[1]))));

        // An encounter file bound to another world stops the start.
        host.run("stop");
        StandInStart.file(world, "encounters.json", ENCOUNTERS.replace("\"worldBinding\": \"world\"", "\"worldBinding\": \"elsewhere\""));
        // The failure arrives as an IllegalStateException whose cause carries the fixed
        // configuration message.
        assertEquals("Invalid bounded encounter configuration",
                assertThrows(IllegalStateException.class, () -> host.restart(25565)).getCause().getMessage());
    }

    /**
     * Returns the final output line; if the command prints nothing, that is whatever line was last
     * before it.
     */
    private static String last(Main host, List<String> out, String line) {
        host.run(line);
        return out.get(out.size() - 1);
    }

    /** The entities of one type that the {@code entities} command lists: type, UUID, x, y, z. */
    private static List<String[]> entities(Main host, List<String> out, String type) {
        // Only lines added after this index belong to this entities call.
        int from = out.size();
        host.run("entities");
        List<String[]> rows = new ArrayList<>();
        for (String line : out.subList(from, out.size())) {
            Matcher matcher = ENTITY.matcher(line);
            if (matcher.matches() && matcher.group(1).equals(type)) {
                rows.add(new String[] {type, matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5)});
            }
        }
        return rows;
    }

    /**
     * The species file goes under temp/config, outside the world directory, while the other files
     * are written into the world before the server starts.
     */
    private Path world() throws Exception {
        Path world = StandInStart.world(temp);
        Path species = Files.createDirectories(temp.resolve("config/primalrealms")).resolve("primate-species.json");
        Files.writeString(species, "{\"schemaVersion\":1,\"revision\":\"v101-dev-1\",\"species\":{\"CAPUCHIN\":"
                + SPECIES.formatted("0.625", "1.125", "8.0", "0.22") + ",\"GORILLA\":"
                + SPECIES.formatted("1.25", "1.4375", "24.0", "0.20") + "}}");
        StandInStart.file(world, "survival.json", Files.readString(StandInStart.EXAMPLES.resolve("world/primalrealms/survival.json")));
        StandInStart.file(world, "dimension-modes.json", MODES);
        StandInStart.file(world, "habitat-operator.json", HABITAT);
        StandInStart.file(world, "encounters.json", ENCOUNTERS);
        StandInStart.file(world, "sanctuary.json", SANCTUARY);
        // The terrain JSON is written to the world file name that Main defines.
        Files.writeString(world.resolve(Main.WORLD_FILE), TERRAIN);
        return world;
    }
}
