// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.transfer.item;

import java.util.Objects;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.transfer.ResourceHandler;

/** Item-handler views of a player's inventory. */
public final class PlayerInventoryWrapper {
    private final Inventory inventory;

    private PlayerInventoryWrapper(Inventory inventory) {
        this.inventory = inventory;
    }

    public static PlayerInventoryWrapper of(Player player) {
        return new PlayerInventoryWrapper(Objects.requireNonNull(player).getInventory());
    }

    /** The hotbar and storage rows, without armour and offhand. */
    public ResourceHandler<ItemResource> getMainSlots() {
        return new ResourceHandler<>() {
            @Override
            public int size() {
                return Inventory.INVENTORY_SIZE;
            }

            @Override
            public ItemResource getResource(int index) {
                return ItemResource.of(inventory.getItem(Objects.checkIndex(index, Inventory.INVENTORY_SIZE)));
            }

            @Override
            public int getAmountAsInt(int index) {
                return inventory.getItem(Objects.checkIndex(index, Inventory.INVENTORY_SIZE)).getCount();
            }

            @Override
            public int insert(int index, ItemResource resource, int amount, boolean simulate) {
                Objects.checkIndex(index, Inventory.INVENTORY_SIZE);
                if (resource.isEmpty() || amount <= 0) return 0;
                var current = inventory.getItem(index);
                if (!current.isEmpty() && !ItemResource.of(current).equals(resource)) return 0;
                int held = current.isEmpty() ? 0 : current.getCount();
                int taken = Math.min(amount, Math.max(0, resource.getMaxStackSize() - held));
                // The slot is written at once unless simulating, whereas the real wrapper changes
                // slots only through a transaction and applies the change when that transaction
                // commits.
                if (taken > 0 && !simulate) inventory.setItem(index, resource.toStack(held + taken));
                return taken;
            }
        };
    }
}
