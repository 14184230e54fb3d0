// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One NBT value; {@link #write} writes its payload in the binary format. */
public interface Tag {
    byte getId();

    Tag copy();

    void write(DataOutput output) throws IOException;
}
