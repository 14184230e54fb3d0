/*
 * Throws unless the engine's capuchin and gorilla holders are set with ids exactly
 * primalrealms:capuchin_monkey and primalrealms:gorilla, and otherwise returns a fixed count.
 */
package com.raldelor.primate;

public final class PrimateRegistrationVerification {

    /**
     * Checks run in order: null engine, missing holders, then each holder's namespace and path;
     * the first failure throws.
     */
    public static int verify(PrimateEngine engine) {
        if (engine == null) throw new IllegalArgumentException("Engine required");
        if (engine.capuchin == null || engine.gorilla == null) {
            throw new IllegalStateException("Primate entity holders missing");
        }
        if (!"primalrealms".equals(engine.capuchin.getId().getNamespace())
                || !"capuchin_monkey".equals(engine.capuchin.getId().getPath())) {
            throw new IllegalStateException("Capuchin holder ID mismatch");
        }
        if (!"primalrealms".equals(engine.gorilla.getId().getNamespace())
                || !"gorilla".equals(engine.gorilla.getId().getPath())) {
            throw new IllegalStateException("Gorilla holder ID mismatch");
        }
        return 4;
    }
}
