// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: account profile, inventory and game-mode facts. */
public abstract class Player extends LivingEntity {
    public static final double DEFAULT_ENTITY_INTERACTION_RANGE = 3.0;
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    /**
     * A fixed 3.0 in this stub; the game reads the entity interaction range attribute, so
     * modifiers such as creative mode's longer reach are ignored here.
     */
    public double entityInteractionRange() {
        return DEFAULT_ENTITY_INTERACTION_RANGE;
    }

    /** Whether the entity's body lies within reach (plus the extra) of this player's eyes. */
    public boolean isWithinEntityInteractionRange(Entity entity, double extra) {
        // The eye is placed at 90% of the body height, whereas the game uses the current pose's
        // eye height.
        double eyeY = getY() + getDimensions().height() * 0.9;
        double half = entity.getDimensions().width() / 2.0;
        double dx = Math.max(Math.max(entity.getX() - half - getX(), getX() - (entity.getX() + half)), 0.0);
        double dy = Math.max(Math.max(entity.getY() - eyeY, eyeY - (entity.getY() + entity.getDimensions().height())), 0.0);
        double dz = Math.max(Math.max(entity.getZ() - half - getZ(), getZ() - (entity.getZ() + half)), 0.0);
        double range = entityInteractionRange() + extra;
        return dx * dx + dy * dy + dz * dz < range * range;
    }
}
