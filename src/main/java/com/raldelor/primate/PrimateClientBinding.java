/*
 * Carries the engine, the two texture ids and the two shadow radii for client rendering. It is
 * validated on construction and registered once as an extension point on the primalrealms mod
 * container.
 */
package com.raldelor.primate;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.neoforged.fml.IExtensionPoint;
import net.neoforged.fml.ModContainer;

/** Client texture and shadow inputs, published once as a mod extension point. */
public record PrimateClientBinding(PrimateEngine engine, Identifier capuchinTexture,
        Identifier gorillaTexture, float capuchinShadow, float gorillaShadow) implements IExtensionPoint {
    /**
     * Rejects null inputs and any shadow radius that is NaN, infinite or negative. A radius of
     * zero is accepted.
     */
    public PrimateClientBinding {
        Objects.requireNonNull(engine);
        Objects.requireNonNull(capuchinTexture);
        Objects.requireNonNull(gorillaTexture);

        if (!Float.isFinite(capuchinShadow) || capuchinShadow < 0f
                || !Float.isFinite(gorillaShadow) || gorillaShadow < 0f) {
            throw new IllegalArgumentException("Finite nonnegative shadow radii required");
        }
    }

    public void publish(ModContainer container) {
        Objects.requireNonNull(container);
        if (!"primalrealms".equals(container.getModId())) {
            throw new IllegalArgumentException("Wrong mod container");
        }

        // Locking the container makes the presence check and the registration atomic for publish
        // calls on the same container. A second publish throws instead of replacing the first
        // binding.
        synchronized (container) {
            if (container.getCustomExtension(PrimateClientBinding.class).isPresent()) {
                throw new IllegalStateException("Primate binding already published; no replacement");
            }

            container.registerExtensionPoint(PrimateClientBinding.class, this);
        }
    }
}
