// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.mojang.brigadier.exceptions;

/** A command line that does not match the command tree. */
public class CommandSyntaxException extends Exception {
    /**
     * Takes a plain message, unlike Brigadier's, which takes an exception type and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
