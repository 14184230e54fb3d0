/*
 * Builds a staging world whose folder name is bound into its config files, starts the host on port
 * 25566, and runs two natural spawn passes: one into a FRIENDLY bamboo jungle and one into QUIET
 * plains. The audit writes one receipt file. The test parses it with Gson, reduces each record to
 * category, entity, presence and seal, and sorts those lines so record order does not matter. It
 * then deletes the habitat rules and expects the restart to fail with a cause that names the
 * missing habitat runtime. StagingFixturesTest also uses stagingWorld, with feeding off.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J17: on the jungle-seed staging world the audit records a natural FRIENDLY spawn and a refused QUIET one, and seals its receipt. */
class NaturalAuditTest {
    /**
     * Used as the world folder name; stagingWorld writes the same name into the bindings of the
     * files it creates, so folder and bindings agree.
     */
    static final String JUNGLE_SEED = "v101-biomes004-jungle-seed";

    @TempDir
    Path temp;

    /**
     * A world folder {@code temp/name} with the example terrain, capuchins in the bamboo jungle and the species file
     * (feeding only if asked: it needs a population policy); habitat rules make the bamboo jungle FRIENDLY to
     * capuchins and the plains QUIET.
     */
    static Path stagingWorld(Path temp, String name, boolean feeding) throws IOException {
        // toRealPath resolves links in the temp path, and the returned canonical path is the one
        // the host is started on.
        Path world = Files.createDirectories(temp.resolve(name)).toRealPath();
        Files.copy(StandInStart.EXAMPLES.resolve("world").resolve(Main.WORLD_FILE), world.resolve(Main.WORLD_FILE));
        // The species file goes to temp/config, the folder later passed to Main.start as the
        // config root, not inside the world.
        PrimateWorld.species(temp, feeding);
        Path modifiers = Files.createDirectories(world.resolve("datapacks/primates/data/primalrealms/neoforge/biome_modifier"));
        // Each spawn row adds exactly two capuchins (minimum and maximum both 2) at weight 10, in
        // the bamboo jungle only.
        Files.writeString(modifiers.resolve("capuchins.json"), """
                {"type":"primalrealms:bounded_spawns","biomes":["minecraft:bamboo_jungle"],
                 "additions":[{"type":"primalrealms:capuchin_monkey","weight":10,"minimum":2,"maximum":2}]}""");
        // The FRIENDLY budget allows up to 8 capuchins in groups of 1 to 4; the QUIET rule has no
        // entities and a null budget.
        StandInStart.file(world, "habitat-operator.json", """
                {"schema":1,"revision":1,"catalogBinding":"runtime","rules":[
                 {"id":"primalrealms:bamboo_troop","dimension":"minecraft:overworld","category":"FRIENDLY",
                  "selectors":[{"kind":"BIOME","id":"minecraft:bamboo_jungle"}],"modes":["PVE"],
                  "entities":["primalrealms:capuchin_monkey"],"budget":{"count":8,"weight":10,"minGroup":1,"maxGroup":4}},
                 {"id":"primalrealms:quiet_plains","dimension":"minecraft:overworld","category":"QUIET",
                  "selectors":[{"kind":"BIOME","id":"minecraft:plains"}],"modes":["PVE"],"entities":[],"budget":null}]}""");
        // The %s takes the folder name, binding the modes file to this world.
        StandInStart.file(world, "dimension-modes.json", """
                {"schema":1,"revision":1,"worldBinding":"%s","entries":[{"dimension":"minecraft:overworld","mode":"PVE"}]}"""
                .formatted(name));
        // Reuses the example survival file, replacing each quoted "world" string with the folder
        // name so its binding matches.
        StandInStart.file(world, "survival.json", Files.readString(StandInStart.EXAMPLES
                .resolve("world/primalrealms/survival.json")).replace("\"world\"", "\"" + name + "\""));
        return world;
    }

    @Test
    void theAuditRecordsANaturalSpawnThroughItsHooksAndSealsItsReceipt() throws Exception {
        // Feeding is on because the example population policy is written next.
        Path world = stagingWorld(temp, JUNGLE_SEED, true);
        StandInStart.file(world, "primate-population.json", Files.readString(
                StandInStart.EXAMPLES.resolve("world/primalrealms/primate-population.json")));
        // The interactions file binds to the same seed name and expects the primates datapack that
        // stagingWorld wrote, listed as file/primates.
        StandInStart.file(world, "primate-interactions.json", """
                {"schemaVersion":1,"revision":1,"worldBinding":"%s","scope":"VANILLA_ONLY_NO_CLAIMS",
                 "expectedMods":{"primalrealms":"1.0.0"},"expectedPacks":["vanilla","file/primates"]}""".formatted(JUNGLE_SEED));
        List<String> out = new ArrayList<>();
        // Calls Main.start directly because StandInStart.start would use temp/world and port 25566
        // would not be used.
        Main host = Main.start(world, temp.resolve("config"), false, 25566, out::add);
        host.run("join alex"); // the noise-biome search needs the real world seed; a player defers it
        host.run("tick 2");
        host.run("spawn minecraft:overworld -3 2"); // bamboo jungle: FRIENDLY capuchins
        host.run("spawn minecraft:overworld 0 0"); // plains: QUIET pigs, refused
        host.run("tick");

        List<Path> receipts;
        // After the passes the natural-audit folder should hold exactly one receipt;
        // try-with-resources closes the directory stream.
        try (var files = Files.list(world.resolve("primalrealms/staging-fixtures/natural-audit"))) {
            receipts = files.toList();
        }
        assertEquals(1, receipts.size());
        JsonObject receipt = JsonParser.parseString(Files.readString(receipts.getFirst())).getAsJsonObject();
        // The full receipt is the failure message, so a wrong status shows everything the audit
        // wrote.
        assertEquals("SEALED_RUNTIME", receipt.get("status").getAsString(), receipt.toString());
        // Each record becomes a line such as QUIET minecraft:pig present=false seal=false, and
        // sorting puts FRIENDLY before QUIET whatever order the receipt uses.
        var records = receipt.getAsJsonArray("records").asList().stream()
                .map(JsonElement::getAsJsonObject)
                .map(record -> record.get("rule").getAsString() + " " + record.get("entityType").getAsString()
                        + " present=" + record.get("presentAfterInsertion") + " seal=" + record.getAsJsonObject("seal").get("present"))
                .sorted().toList();
        assertEquals(List.of("FRIENDLY primalrealms:capuchin_monkey present=true seal=true",
                "QUIET minecraft:pig present=false seal=false"), records);

        // The host is stopped before the habitat file is deleted, so the next start reads the
        // world without it.
        host.run("stop");
        Files.delete(world.resolve("primalrealms/habitat-operator.json"));
        var refused = assertThrows(IllegalStateException.class, () -> host.restart(25566));
        // The refusal arrives wrapped: its cause carries the message, and the host stays down.
        assertEquals("Admitted natural audit requires a published habitat runtime; startup refused",
                refused.getCause().getMessage());
        assertFalse(host.running());
    }
}
