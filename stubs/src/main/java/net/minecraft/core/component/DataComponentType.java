// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.core.component;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** The key of one kind of item data; T is the value kind. */
public final class DataComponentType<T> {
    private final Identifier id;

    public DataComponentType(Identifier id) {
        this.id = Objects.requireNonNull(id);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
