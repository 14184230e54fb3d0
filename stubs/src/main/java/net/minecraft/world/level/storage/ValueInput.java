// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.Set;

/** Saved data being read: its keys, and the value under a key decoded with a codec. */
public interface ValueInput {
    Set<String> keySet();

    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<String> getString(String key);
}
