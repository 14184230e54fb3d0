/*
 * Reports that a player has finished drinking water only after confirming that the player, their
 * level and the server are all live and current on the server thread. It reads the item through
 * isPlainWater, then repeats every check so the returned fact names one player at one raw tick.
 */
package com.raldelor.survival;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Recognizes a live server player finishing a plain water potion. */
public final class SurvivalWaterUse {
    /**
     * rawServerTick is the server's int tick counter, not a clock-adjusted value.
     */
    public record WaterDrinkFact(UUID player, int rawServerTick) {
        public WaterDrinkFact { Objects.requireNonNull(player, "player required"); } }
    private SurvivalWaterUse() {}

    /** Validates the player, level and server around the event; item classification alone is never sufficient. */
    public static Optional<WaterDrinkFact> inspect(LivingEntityUseItemEvent.Finish event) {
        Objects.requireNonNull(event, "event required");
        // Non-player entities, including client-side players, are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isRemoved()) return Optional.empty();
        ServerLevel level = player.level(); if (level == null) return Optional.empty();
        MinecraftServer server = level.getServer();
        if (server == null || !server.isSameThread()) return Optional.empty();
        // The player must be the exact instance the player list holds for that UUID, and the level
        // must be the server's own level for that dimension.
        if (ServerLifecycleHooks.getCurrentServer() != server || !server.isRunning() || server.isStopped()
                || server.isShutdown() || server.getLevel(level.dimension()) != level
                || server.getPlayerList().getPlayer(player.getUUID()) != player) return Optional.empty();
        // The identity and tick are captured before classification so the recheck below can prove
        // neither changed.
        UUID owner = player.getUUID(); int tick = server.getTickCount();
        if (!isPlainWater(event.getItem())) return Optional.empty();
        // Re-check after classification so the fact stays bound to this exact player, level and tick.
        if (ServerLifecycleHooks.getCurrentServer() != server || !server.isSameThread()
                || !server.isRunning() || server.isStopped() || server.isShutdown()
                || player.isRemoved() || player.level() != level
                || server.getLevel(level.dimension()) != level
                || server.getPlayerList().getPlayer(owner) != player || !player.getUUID().equals(owner)
                || server.getTickCount() != tick) return Optional.empty();
        return Optional.of(new WaterDrinkFact(owner, tick));
    }

    static boolean isPlainWater(ItemStack stack) {
        // Only the drinkable potion item qualifies. Splash and lingering potions, glass bottles,
        // null and empty stacks are refused.
        if (stack == null || stack.isEmpty() || !stack.is(Items.POTION)) return false;
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null) return false;
        Optional<Holder<Potion>> potion = contents.potion();
        // Water must be the named potion, with no custom effects and no custom color. An untyped
        // potion or an awkward potion therefore fails.
        return !potion.isEmpty() && potion.get().is(Potions.WATER)
                && !contents.customEffects().iterator().hasNext() && !contents.customColor().isPresent();
    }
}
