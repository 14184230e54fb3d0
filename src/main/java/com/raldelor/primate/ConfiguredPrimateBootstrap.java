/*
 * Validates a mod container and its event bus, builds a PrimateEngine from the supplied config and
 * gates, binds it to the bus, then publishes a PrimateClientBinding with textures and shadow radii
 * on the container. Only one call per instance can proceed, and the method is synchronized.
 */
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
            Identifier capuchinTexture, Identifier gorillaTexture, float capuchinShadow, float gorillaShadow) {
        if (attempted) throw new IllegalStateException("Bootstrap already attempted; no automatic retry");
        // The flag is set before any check, so a call that fails validation still uses up the
        // single attempt.
        attempted = true;
        Objects.requireNonNull(modBus); Objects.requireNonNull(self);
        // Both must hold: the id must be exactly "primalrealms" and the bus must be the
        // container's own.
        if (!"primalrealms".equals(self.getModId()) || self.getEventBus() != modBus)
            throw new IllegalArgumentException("Wrong mod container/bus");
        if (self.getCustomExtension(PrimateClientBinding.class).isPresent())
            throw new IllegalStateException("Existing engine handoff must not be replaced");
        Objects.requireNonNull(config); Objects.requireNonNull(spawnGate); Objects.requireNonNull(breedingGate);
        Objects.requireNonNull(feedGate); Objects.requireNonNull(capuchinTexture); Objects.requireNonNull(gorillaTexture);
        // Both radii must be finite and within 0 to 4 inclusive; NaN and infinities fail isFinite.
        if (!Float.isFinite(capuchinShadow) || capuchinShadow < 0.0F || capuchinShadow > 4.0F
                || !Float.isFinite(gorillaShadow) || gorillaShadow < 0.0F || gorillaShadow > 4.0F)
            throw new IllegalArgumentException("Shadow radius outside development range 0..4");
        PrimateEngine engine = new PrimateEngine(config, spawnGate, breedingGate, feedGate);
        // Bus binding precedes publishing the client binding.
        engine.bindToModBus(modBus);
        new PrimateClientBinding(engine, capuchinTexture, gorillaTexture, capuchinShadow, gorillaShadow).publish(self);
        return engine;
    }
}
