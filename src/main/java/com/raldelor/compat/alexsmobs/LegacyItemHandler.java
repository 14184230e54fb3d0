/*
 * Gives remapped code a three-method item handler in place of the legacy interface. of wraps a
 * ResourceHandler of ItemResource in Adapter, which answers slot count, slot contents and
 * insertion through the handler and ItemUtil, returning the part of a stack that was not inserted.
 */
package com.raldelor.compat.alexsmobs;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemUtil;

public interface LegacyItemHandler {
	static LegacyItemHandler of(ResourceHandler<ItemResource> handler) {
		// A null handler fails at once with a NullPointerException naming "handler".
		return new Adapter(Objects.requireNonNull(handler, "handler"));
	}

	int getSlots();

	ItemStack getStackInSlot(int slot);

	ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

	final class Adapter implements LegacyItemHandler {
		private final ResourceHandler<ItemResource> handler;

		private Adapter(ResourceHandler<ItemResource> handler) {
			this.handler = handler;
		}

		@Override
		public int getSlots() {
			return handler.size();
		}

		@Override
		public ItemStack getStackInSlot(int slot) {
			return ItemUtil.getStack(handler, slot);
		}

		@Override
		public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
			return ItemUtil.insertItemReturnRemaining(handler, slot, stack, simulate, null);
		}
	}
}
