// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.client.model.geom;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Names one baked model layer: a model id and a layer within it. */
public record ModelLayerLocation(Identifier model, String layer) {
    public ModelLayerLocation {
        Objects.requireNonNull(model);
        Objects.requireNonNull(layer);
    }

    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
