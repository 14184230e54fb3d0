/*
 * Decides whether a player may feed a matching item to a primate; PrimateEntity continues only on
 * ALLOW, checked server-side.
 */
package com.raldelor.primate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface public interface PrimateFeedGate {
    PrimateEngine.GateDecision evaluate(PrimateEngine.Species species, ServerLevel level, PrimateEntity animal, Player player, InteractionHand hand, ItemStack item);
}
