// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world;

/** Regional difficulty; the host computes the value from the world's difficulty and time. */
public class DifficultyInstance {
    private final float effectiveDifficulty;

    /**
     * Takes the effective value directly. The real constructor works it out from the difficulty,
     * the times and the moon brightness.
     */
    public DifficultyInstance(float effectiveDifficulty) {
        this.effectiveDifficulty = effectiveDifficulty;
    }
}
