package com.raldelor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.Main;

/** Starts the mod through the stand-in host as README's start command does, over a world made in a test folder. */
public final class StandInStart {
    /** The example world's terrain, which every test world starts from. */
    public static final Path EXAMPLES = Path.of("..", "examples").toAbsolutePath().normalize();

    private StandInStart() {
    }

    /** A world folder holding the example terrain, and an empty config folder beside it. */
    public static Path world(Path temp) throws IOException {
        // The real path, with links resolved, is returned so callers and the host work from the
        // same absolute world folder.
        Path world = Files.createDirectories(temp.resolve("world")).toRealPath();
        Files.createDirectories(temp.resolve("config"));
        // Only the example world file is copied; the config folder stays empty.
        Files.copy(EXAMPLES.resolve("world").resolve(Main.WORLD_FILE), world.resolve(Main.WORLD_FILE));
        return world;
    }

    /** README's example world and config folder, copied whole. */
    public static Path example(Path temp) throws IOException {
        // Files.walk lists a folder before its contents, so every folder exists before a file is
        // copied into it.
        try (var files = Files.walk(EXAMPLES)) {
            for (Path source : files.toList()) {
                // Each entry keeps its place relative to the examples folder, so examples/world
                // lands at temp/world.
                Path target = temp.resolve(EXAMPLES.relativize(source).toString());
                if (Files.isDirectory(source)) Files.createDirectories(target);
                else Files.copy(source, target);
            }
        }
        return temp.resolve("world").toRealPath();
    }

    /** Writes a file under {@code <world>/primalrealms}. */
    public static Path file(Path world, String name, String content) throws IOException {
        Path file = Files.createDirectories(world.resolve(PrimalRealmsMod.MOD_ID)).resolve(name);
        Files.writeString(file, content);
        return file;
    }

    /**
     * Starts the host on the world and config folders under temp at port 25565, adding every
     * output line to out.
     */
    public static Main start(Path temp, List<String> out) throws IOException {
        return Main.start(temp.resolve("world"), temp.resolve("config"), false, 25565, out::add);
    }
}
