// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Dimension settings; the stand-in keeps only where a dimension's files live in the world folder. */
public class DimensionType {
    /** The overworld at the root, the nether in DIM-1, the end in DIM1, others under dimensions/namespace/path. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        Identifier id = dimension.identifier();
        if (id.getNamespace().equals("minecraft")) {
            switch (id.getPath()) {
                case "overworld":
                    return root;
                case "the_nether":
                    return root.resolve("DIM-1");
                case "the_end":
                    return root.resolve("DIM1");
                default:
                    break;
            }
        }
        return root.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }
}
