// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/** Saved data read from a compound tag, as the host reads entity and player files. */
public final class TagValueInput implements ValueInput {
    private final CompoundTag input;

    private TagValueInput(CompoundTag input) {
        this.input = input;
    }

    public static ValueInput create(CompoundTag input) {
        return new TagValueInput(Objects.requireNonNull(input));
    }

    @Override
    public Set<String> keySet() {
        return Set.copyOf(input.keySet());
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        return input.read(key, codec);
    }

    @Override
    public Optional<String> getString(String key) {
        return input.getString(key);
    }
}
