// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft;

/** Thrown for a malformed identifier. */
public class IdentifierException extends RuntimeException {
    public IdentifierException(String message) {
        super(message);
    }
}
