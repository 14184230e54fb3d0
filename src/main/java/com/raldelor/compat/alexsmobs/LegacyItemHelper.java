/*
 * Replaces the legacy helper's static insertItem and giveItemToPlayer for remapped code.
 * giveItemToPlayer merges a stack into the player's main inventory through insertStacked and
 * MainInventory, plays a pickup sound if anything moved, and on the server drops the rest as an
 * item entity.
 */
package com.raldelor.compat.alexsmobs;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.PlayerInventoryWrapper;

public final class LegacyItemHelper {
	private LegacyItemHelper() {}

	/**
	 * A null handler or empty stack comes back unchanged. Otherwise the leftover is carried from
	 * slot 0 upward, returning ItemStack.EMPTY as soon as all of it is placed.
	 */
	public static ItemStack insertItem(LegacyItemHandler handler, ItemStack remaining, boolean simulate) {
		if (handler == null || remaining.isEmpty()) {
			return remaining;
		}
		for (int slot = 0; slot < handler.getSlots(); slot++) {
			remaining = handler.insertItem(slot, remaining, simulate);
			if (remaining.isEmpty()) {
				return ItemStack.EMPTY;
			}
		}
		return remaining;
	}

	private static ItemStack insertStacked(LegacyItemHandler handler, ItemStack remaining) {
		if (remaining.isEmpty()) {
			return remaining;
		}
		// Non-stackable items skip the merge pass and take the first slot that accepts them.
		if (!remaining.isStackable()) {
			return insertItem(handler, remaining, false);
		}
		int slots = handler.getSlots();
		// The first pass tops up slots holding the same item with the same components, so 10
		// arrows join an existing partial stack first; the second pass then fills empty slots.
		for (int slot = 0; slot < slots && !remaining.isEmpty(); slot++) {
			if (ItemStack.isSameItemSameComponents(handler.getStackInSlot(slot), remaining)) {
				remaining = handler.insertItem(slot, remaining, false);
			}
		}
		for (int slot = 0; slot < slots && !remaining.isEmpty(); slot++) {
			if (handler.getStackInSlot(slot).isEmpty()) {
				remaining = handler.insertItem(slot, remaining, false);
			}
		}
		return remaining;
	}

	public static void giveItemToPlayer(Player player, ItemStack stack) {
		if (stack.isEmpty()) {
			return;
		}
		ItemStack remaining = insertStacked(new MainInventory(player), stack);
		var level = player.level();
		// The sound plays when anything was inserted; for example, giving 64 with 20 left over
		// plays it and drops 20.
		if (remaining.isEmpty() || remaining.getCount() != stack.getCount()) {
			// Each float is in [0,1), so the difference lies in (-1,1) and the pitch in about
			// (0.6, 3.4).
			float pitch = ((level.getRandom().nextFloat() - level.getRandom().nextFloat()) * 0.7F + 1.0F) * 2.0F;
			level.playSound(null, player.getX(), player.getY() + 0.5, player.getZ(), SoundEvents.ITEM_PICKUP,
				SoundSource.PLAYERS, 0.2F, pitch);
		}
		// Leftovers are spawned only when not on the client.
		if (!remaining.isEmpty() && !level.isClientSide()) {
			var entity = new ItemEntity(level, player.getX(), player.getY() + 0.5, player.getZ(), remaining);
			// There is a 40-tick pick-up delay, and multiplying by (0, 1, 0) keeps only the
			// vertical motion.
			entity.setPickUpDelay(40);
			entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.0, 1.0, 0.0));
			level.addFreshEntity(entity);
		}
	}

	/**
	 * Wraps the player's main slots; on real client-side inserts it also sets the pop time of the
	 * receiving stack.
	 */
	private static final class MainInventory implements LegacyItemHandler {
		private final Player player;
		private final LegacyItemHandler delegate;

		private MainInventory(Player player) {
			this.player = player;
			delegate = LegacyItemHandler.of(PlayerInventoryWrapper.of(player).getMainSlots());
		}

		@Override
		public int getSlots() {
			return delegate.getSlots();
		}

		@Override
		public ItemStack getStackInSlot(int slot) {
			return delegate.getStackInSlot(slot);
		}

		@Override
		public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
			ItemStack remaining = delegate.insertItem(slot, stack, simulate);
			// Client side: animate the slot that received items
			if (!simulate && remaining.getCount() != stack.getCount() && player.level().isClientSide()) {
				// Uses the same slot index in the player's own inventory to find the stack that
				// received items.
				ItemStack current = player.getInventory().getItem(slot);
				if (!current.isEmpty()) {
					current.setPopTime(5);
				}
			}
			return remaining;
		}
	}
}
