// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Saved data written into a compound tag, as the host writes entity and player files. */
public final class TagValueOutput implements ValueOutput {
    private final CompoundTag output = new CompoundTag();

    @Override
    public void putString(String key, String value) {
        output.putString(key, value);
    }

    @Override
    public void store(CompoundTag values) {
        for (String key : values.keySet()) {
            output.put(key, values.get(key).copy());
        }
    }

    public CompoundTag buildResult() {
        return output.copy();
    }
}
