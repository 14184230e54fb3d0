// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/** Kinds of saved data the data fixer upgrades. */
public enum DataFixTypes {
    ENTITY_CHUNK("entity_chunk");

    private final String type;

    DataFixTypes(String type) {
        this.type = type;
    }

    public CompoundTag update(DataFixer fixer, CompoundTag tag, int fromVersion, int toVersion) {
        Tag fixed = fixer.update(type, new Dynamic<Tag>(NbtOps.INSTANCE, tag), fromVersion, toVersion).getValue();
        if (!(fixed instanceof CompoundTag compound)) throw new IllegalStateException("Data fix did not give a compound");
        return compound;
    }
}
