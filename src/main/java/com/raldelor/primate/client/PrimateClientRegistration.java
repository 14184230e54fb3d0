/*
 * Holds the engine's two entity types with per-species texture and shadow settings and, once bound
 * to the mod bus, answers two client renderer events. The first registers the capuchin and gorilla
 * mesh layers; the second maps each entity type to a PrimateRenderer built from the matching
 * layer, texture and shadow. The layer locations are shared constants, so both events name the
 * same baked layer.
 */
package com.raldelor.primate.client;

import com.raldelor.primate.PrimateEngine;

import java.util.Objects;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class PrimateClientRegistration {
    public static final ModelLayerLocation CAPUCHIN_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("primalrealms", "capuchin_monkey"), "main");
    public static final ModelLayerLocation GORILLA_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("primalrealms", "gorilla"), "main");

    private final PrimateEngine engine;
    private final Identifier capuchinTexture;
    private final Identifier gorillaTexture;
    private final float capuchinShadow;
    private final float gorillaShadow;
    /**
     * Set before the listeners are added, so even a failed binding blocks a retry on the same
     * instance.
     */
    private boolean bindingAttempted;

    public PrimateClientRegistration(PrimateEngine engine, Identifier capuchinTexture,
            Identifier gorillaTexture, float capuchinShadow, float gorillaShadow) {
        this.engine = Objects.requireNonNull(engine);
        this.capuchinTexture = Objects.requireNonNull(capuchinTexture);
        this.gorillaTexture = Objects.requireNonNull(gorillaTexture);
        // NaN, infinities and negative radii are rejected; zero is accepted.
        if (!Float.isFinite(capuchinShadow) || capuchinShadow < 0F
                || !Float.isFinite(gorillaShadow) || gorillaShadow < 0F) {
            throw new IllegalArgumentException("Finite nonnegative shadow radius required");
        }
        this.capuchinShadow = capuchinShadow;
        this.gorillaShadow = gorillaShadow;
    }

    public synchronized void bindToModBus(IEventBus modBus) {
        Objects.requireNonNull(modBus);
        if (bindingAttempted) throw new IllegalStateException("Binding already attempted");
        bindingAttempted = true;
        modBus.addListener(EntityRenderersEvent.RegisterLayerDefinitions.class, this::layers);
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, this::renderers);
    }

    private void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(CAPUCHIN_LAYER, PrimateModel::capuchinLayer);
        event.registerLayerDefinition(GORILLA_LAYER, PrimateModel::gorillaLayer);
    }

    private void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // engine.capuchin.get() runs only when the event fires, not at construction; the lambda
        // builds a renderer from whatever context the event supplies.
        event.registerEntityRenderer(engine.capuchin.get(), context ->
                new PrimateRenderer(context, CAPUCHIN_LAYER, capuchinTexture, capuchinShadow));
        event.registerEntityRenderer(engine.gorilla.get(), context ->
                new PrimateRenderer(context, GORILLA_LAYER, gorillaTexture, gorillaShadow));
    }
}
