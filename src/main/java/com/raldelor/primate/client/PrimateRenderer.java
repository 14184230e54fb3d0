/*
 * Draws a PrimateEntity with a PrimateModel baked from the given layer, the same texture for every
 * entity, and a uniform scale taken from the render state's ageScale.
 */
package com.raldelor.primate.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raldelor.primate.PrimateEntity;

import java.util.Objects;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public final class PrimateRenderer
        extends MobRenderer<PrimateEntity, LivingEntityRenderState, PrimateModel> {
    private final Identifier texture;

    public PrimateRenderer(EntityRendererProvider.Context context,
            ModelLayerLocation layer, Identifier texture, float shadowRadius) {
        super(context, new PrimateModel(context.bakeLayer(layer)), shadowRadius);
        this.texture = Objects.requireNonNull(texture);
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        // A plain state type carries no primate-specific fields, so the model sees only the
        // generic living-entity data.
        return new LivingEntityRenderState();
    }

    public Identifier getTextureLocation(LivingEntityRenderState state) {
        return texture;
    }

    /**
     * An ageScale of 0.5 halves all three axes; zero, negative, NaN or infinite values throw
     * instead of rendering.
     */
    protected void scale(LivingEntityRenderState state, PoseStack pose) {
        float age = state.ageScale;
        if (!Float.isFinite(age) || age <= 0F) {
            throw new IllegalStateException("Invalid primate age scale");
        }
        pose.scale(age, age, age);
    }
}
