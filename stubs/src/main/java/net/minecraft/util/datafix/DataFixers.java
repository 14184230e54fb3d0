// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

/** The host's data fixer. */
public final class DataFixers {
    private static final DataFixer DATA_FIXER = new DataFixer();

    private DataFixers() {
    }

    public static DataFixer getDataFixer() {
        return DATA_FIXER;
    }
}
