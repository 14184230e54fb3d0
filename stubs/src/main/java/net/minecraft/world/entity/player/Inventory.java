// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** A player's slots: 36 main slots (0-8 the hotbar) and the offhand slot 40. */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private final ItemStack[] slots = new ItemStack[SLOT_OFFHAND + 1];
    private int selected;

    public Inventory() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.length && slots[slot] != null ? slots[slot] : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= slots.length) throw new IndexOutOfBoundsException(slot);
        slots[slot] = stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }
}
