// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.transfer;

/** A fixed number of indexed slots, each holding an amount of one resource. */
public interface ResourceHandler<T> {
    /**
     * insert takes a simulate flag here, where NeoForge's takes a TransactionContext.
     */
    int size();

    /** The resource in the slot; an empty resource when the slot is empty. */
    T getResource(int index);

    int getAmountAsInt(int index);

    /**
     * Inserts up to {@code amount} of {@code resource} into the slot and returns how much was taken; when
     * {@code simulate} is set, returns how much would be taken and changes nothing.
     */
    int insert(int index, T resource, int amount, boolean simulate);
}
