package com.raldelor.primate;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;

/** One-shot handoff used only by the exact mod entrypoint. */
public final class ConfiguredPrimateBootstrap {
    private boolean attempted;

    public synchronized PrimateEngine bind(IEventBus modBus, ModContainer self,
            PrimateSpeciesConfig config, PrimateEngine.SpawnGate spawnGate,
            PrimateEngine.BreedingGate breedingGate, PrimateFeedGate feedGate,
            Identifier brownTexture, Identifier whiteTexture, float width, float height) {
        if (attempted) throw new IllegalStateException("Bootstrap already attempted; no automatic retry");
        attempted = true;
        Objects.requireNonNull(modBus); Objects.requireNonNull(self);
        if (!"primalrealms".equals(self.getModId()) || self.getEventBus() != modBus)
            throw new IllegalArgumentException("Wrong mod container/bus");
        if (self.getCustomExtension(PrimateClientBinding.class).isPresent())
            throw new IllegalStateException("Existing engine handoff must not be replaced");
        Objects.requireNonNull(config); Objects.requireNonNull(spawnGate); Objects.requireNonNull(breedingGate);
        Objects.requireNonNull(feedGate); Objects.requireNonNull(brownTexture); Objects.requireNonNull(whiteTexture);
        if (!Float.isFinite(width) || width < 0.0F || width > 4.0F
                || !Float.isFinite(height) || height < 0.0F || height > 4.0F)
            throw new IllegalArgumentException("Shadow radius outside development range 0..4");
        PrimateEngine engine = new PrimateEngine(config, spawnGate, breedingGate, feedGate);
        engine.bindToModBus(modBus);
        new PrimateClientBinding(engine, brownTexture, whiteTexture, width, height).publish(self);
        return engine;
    }
}
