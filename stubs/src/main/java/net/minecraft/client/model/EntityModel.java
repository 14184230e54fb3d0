// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.client.model;

import java.util.Objects;

import net.minecraft.client.model.geom.ModelPart;

/** An entity's model: a baked part tree posed from a render state each frame. */
public abstract class EntityModel<S> {
    private final ModelPart root;

    protected EntityModel(ModelPart root) {
        this.root = Objects.requireNonNull(root);
    }

    /** Poses the model for the state; this base returns every part to its rest pose. */
    public void setupAnim(S state) {
        resetPose();
    }

    public final void resetPose() {
        root.resetPose();
    }
}
