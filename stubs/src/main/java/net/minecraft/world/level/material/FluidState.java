// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.material;

/** The fluid in a block space: its amount from 0 (none) to 8 (source). */
public final class FluidState {
    private final int amount;

    public FluidState(int amount) {
        if (amount < 0 || amount > 8) {
            throw new IllegalArgumentException("Fluid amount outside 0..8: " + amount);
        }
        this.amount = amount;
    }

    public boolean isEmpty() {
        return amount == 0;
    }
}
