/*
 * Starts the host on the client side with the species file and checks the output for the layer and
 * renderer counts and each primate's texture path. containsAll ignores order and any other lines,
 * and the whole output is the failure message.
 */
package com.raldelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14: on a client the primates get their model layers and renderers, each drawing with its texture. */
class PrimateClientRenderingTest {
    @TempDir
    Path temp;

    @Test
    void bothPrimatesGetALayerAndARendererWithTheirTexture() throws Exception {
        StandInStart.world(temp);
        PrimateWorld.species(temp, false);
        List<String> out = new ArrayList<>();
        // The fourth argument true selects the client side; the server starts in these tests pass
        // false.
        Main.start(temp.resolve("world"), temp.resolve("config"), true, 25565, out::add);
        assertTrue(out.containsAll(List.of("Client: 2 layer definitions, 2 renderers",
                "Renderer primalrealms:capuchin_monkey: primalrealms:textures/entity/capuchin_monkey.png",
                "Renderer primalrealms:gorilla: primalrealms:textures/entity/gorilla.png")), out.toString());
    }
}
