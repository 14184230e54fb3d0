/*
 * Test helpers that write the files of a primate world and read primates back from a running host.
 * species writes the species file. create builds a full world on top of StandInStart.world: it
 * calls species with feeding on, then writes the biome modifier, habitat rules, modes, survival,
 * population and interactions files. primates walks every level of a running host. Tests call
 * create before starting the host and primates after.
 */
package com.raldelor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.raldelor.primate.PrimateEntity;
import net.minecraft.server.Main;

/** A test world where capuchins may spawn: the species file, a FRIENDLY jungle and a QUIET desert, and the population files. */
final class PrimateWorld {
    /**
     * The first three %s slots take width, height and maximum health in order, and %4$s puts the
     * same feeding flag into both feedingEnabled and breedingEnabled.
     */
    private static final String DEFINITION = """
            {"engine":{"width":%s,"height":%s,"maxHealth":%s,"movementSpeed":0.2,"goals":{"floatPriority":0,
              "strollPriority":2,"lookPriority":3,"idlePriority":4,"strollSpeedModifier":1.0,"lookDistance":8.0}},
             "diet":{"itemIds":["minecraft:apple","minecraft:melon_slice"],"tagIds":[]},
             "feeding":{"feedingEnabled":%4$s,"breedingEnabled":%4$s,"breedPriority":1,"breedSpeed":1.0}}""";

    /**
     * Not instantiable; the class holds only static helpers.
     */
    private PrimateWorld() {
    }

    /** Writes {@code <config>/primalrealms/primate-species.json}. */
    static void species(Path temp, boolean feeding) throws IOException {
        // Creates temp/config/primalrealms if it is absent; writeString replaces any earlier
        // species file.
        Path file = Files.createDirectories(temp.resolve("config/primalrealms")).resolve("primate-species.json");
        // CAPUCHIN gets width 0.625, height 1.125 and 8 health; GORILLA gets 1.25, 1.4375 and 24.
        Files.writeString(file, "{\"schemaVersion\":1,\"revision\":\"test-1\",\"species\":{\"CAPUCHIN\":"
                + DEFINITION.formatted("0.625", "1.125", "8.0", feeding) + ",\"GORILLA\":"
                + DEFINITION.formatted("1.25", "1.4375", "24.0", feeding) + "}}");
    }

    /** The example terrain with capuchin rows in every biome, habitat rules and a population cap for the overworld. */
    static Path create(Path temp, int cap) throws IOException {
        Path world = StandInStart.world(temp);
        // Feeding is on because this world also writes a population policy.
        species(temp, true);
        Path modifiers = Files.createDirectories(world.resolve("datapacks/primates/data/primalrealms/neoforge/biome_modifier"));
        // The modifier offers capuchins in plains, jungle and desert at weight 1000, in groups of
        // exactly four; the habitat rules below make the jungle FRIENDLY and the desert QUIET.
        Files.writeString(modifiers.resolve("capuchins.json"), """
                {"type":"primalrealms:bounded_spawns","biomes":["minecraft:plains","minecraft:jungle","minecraft:desert"],
                 "additions":[{"type":"primalrealms:capuchin_monkey","weight":1000,"minimum":4,"maximum":4}]}""");
        // The jungle rule admits both primates with a budget of 16 in groups of 1 to 4; the desert
        // rule is QUIET with no entities.
        StandInStart.file(world, "habitat-operator.json", """
                {"schema":1,"revision":1,"catalogBinding":"runtime","rules":[
                 {"id":"primalrealms:jungle_troop","dimension":"minecraft:overworld","category":"FRIENDLY",
                  "selectors":[{"kind":"BIOME","id":"minecraft:jungle"}],"modes":["PVE"],
                  "entities":["primalrealms:capuchin_monkey","primalrealms:gorilla"],
                  "budget":{"count":16,"weight":10,"minGroup":1,"maxGroup":4}},
                 {"id":"primalrealms:calm_desert","dimension":"minecraft:overworld","category":"QUIET",
                  "selectors":[{"kind":"BIOME","id":"minecraft:desert"}],"modes":["PVE"],"entities":[],"budget":null}]}""");
        // Binds the overworld to PVE, the mode both habitat rules list.
        StandInStart.file(world, "dimension-modes.json", """
                {"schema":1,"revision":1,"worldBinding":"world","entries":[{"dimension":"minecraft:overworld","mode":"PVE"}]}""");
        // Dimension modes also enable survival, which then needs its own file.
        StandInStart.file(world, "survival.json",
                Files.readString(StandInStart.EXAMPLES.resolve("world/primalrealms/survival.json")));
        // The cap argument becomes the overworld's limit in dimensionCaps; the spawn and breeding
        // tests count primates against it.
        StandInStart.file(world, "primate-population.json", """
                {"schemaVersion":1,"revision":"test-1","dimensionCaps":{"minecraft:overworld":%d},
                 "bounds":{"levels":3,"sections":4096,"entities":8192,"primates":64},
                 "limits":{"regions":128,"totalPerRegion":32,"group":4,"pending":8,"attemptsPerWindow":100,
                  "window":1200,"cooldown":0}}""".formatted(cap));
        // Bound to world, the folder name that StandInStart.world creates, with the primates
        // datapack expected as file/primates.
        StandInStart.file(world, "primate-interactions.json", """
                {"schemaVersion":1,"revision":1,"worldBinding":"world","scope":"VANILLA_ONLY_NO_CLAIMS",
                 "expectedMods":{"primalrealms":"1.0.0"},"expectedPacks":["vanilla","file/primates"]}""");
        return world;
    }

    /** The primates of every level, in the order the levels hold them. */
    static List<PrimateEntity> primates(Main host) {
        // Builds a fresh list on each call, keeping only PrimateEntity instances, so it gives the
        // count at the moment of the call.
        List<PrimateEntity> primates = new ArrayList<>();
        for (var level : host.server().getAllLevels()) {
            for (var entity : level.getAllEntities()) {
                if (entity instanceof PrimateEntity primate) primates.add(primate);
            }
        }
        return primates;
    }
}
