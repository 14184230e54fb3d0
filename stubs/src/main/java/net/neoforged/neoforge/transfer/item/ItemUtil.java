// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.transfer.item;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** ItemStack views of item resource handlers. */
public final class ItemUtil {
    private ItemUtil() {}

    public static ItemStack getStack(ResourceHandler<ItemResource> handler, int index) {
        ItemResource resource = handler.getResource(index);
        int amount = handler.getAmountAsInt(index);
        return resource.isEmpty() || amount <= 0 ? ItemStack.EMPTY : resource.toStack(amount);
    }

    /**
     * Inserts the stack into one slot and returns what did not fit. The stand-in opens no transactions, so
     * {@code transaction} must be null.
     */
    public static ItemStack insertItemReturnRemaining(ResourceHandler<ItemResource> handler, int index,
            ItemStack stack, boolean simulate, TransactionContext transaction) {
        Objects.requireNonNull(handler);
        if (transaction != null) throw new UnsupportedOperationException("No transactions in the stand-in");
        if (stack.isEmpty()) return ItemStack.EMPTY;
        int inserted = handler.insert(index, ItemResource.of(stack), stack.getCount(), simulate);
        return inserted >= stack.getCount() ? ItemStack.EMPTY : ItemResource.withCount(stack, stack.getCount() - inserted);
    }
}
