// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.transfer.item;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/** An item together with its components, without a count. */
public final class ItemResource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);

    private final ItemStack prototype;

    private ItemResource(ItemStack prototype) {
        this.prototype = prototype;
    }

    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(withCount(stack, 1));
    }

    public boolean isEmpty() {
        return prototype.isEmpty();
    }

    /** The largest stack of this resource one slot can hold. */
    int getMaxStackSize() {
        return prototype.getMaxStackSize();
    }

    public ItemStack toStack(int count) {
        return isEmpty() || count <= 0 ? ItemStack.EMPTY : withCount(prototype, count);
    }

    static ItemStack withCount(ItemStack stack, int count) {
        ItemStack copy = stack.copy();
        copy.setCount(count);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemResource resource
                && (isEmpty() ? resource.isEmpty() : ItemStack.isSameItemSameComponents(prototype, resource.prototype));
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : Objects.hashCode(prototype.getItem());
    }
}
