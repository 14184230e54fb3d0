// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

/** A brewed potion kind and the effects it gives. */
public record Potion(String name, List<MobEffectInstance> effects) {
    public Potion {
        effects = List.copyOf(effects);
    }
}
