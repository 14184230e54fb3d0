// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.sounds;

/** The volume channel a sound plays on. */
public enum SoundSource {
    /**
     * Only PLAYERS exists here; the real enum also has MASTER, MUSIC and other channels.
     */
    PLAYERS
}
