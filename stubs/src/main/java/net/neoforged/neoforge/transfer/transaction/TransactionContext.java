// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.transfer.transaction;

/** An open transfer transaction. The stand-in opens none: callers pass null and act at once. */
public interface TransactionContext {
}
