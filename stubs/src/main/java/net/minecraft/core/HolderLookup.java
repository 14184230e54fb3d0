// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** Access to registries by key. */
public interface HolderLookup {
    interface Provider {
        <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

        default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
        }
    }
}
