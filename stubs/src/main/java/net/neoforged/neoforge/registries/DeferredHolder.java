// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry entry known by key before registration; bound to its value when the registry event runs. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private volatile T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = Objects.requireNonNull(key);
    }

    @Override
    public T get() {
        T bound = value;
        if (bound == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return bound;
    }

    public boolean isBound() {
        return value != null;
    }

    public Identifier getId() {
        return key.identifier();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    void bind(T registered) {
        if (value != null) throw new IllegalStateException("Already bound: " + key);
        value = Objects.requireNonNull(registered);
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
