// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity.animal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;

/** A breedable animal: fed its food it falls in love, and two in love make a baby. */
public abstract class Animal extends AgeableMob {
    public static final int LOVE_TICKS = 600;
    public static final int PARENT_AGE_AFTER_BREEDING = 6000;
    private int inLove;
    private EntityReference<ServerPlayer> loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAnimalAttributes() {
        return Mob.createLivingAttributes();
    }

    /** Animals spawn on the blocks tagged for them. */
    public static boolean checkAnimalSpawnRules(EntityType<? extends Animal> type, ServerLevelAccessor level,
                                                EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Only the block below is checked here; the game also requires enough light at the
        // position.
        return level.getBlockState(pos.below()).typeHolder().is(BlockTags.ANIMALS_SPAWNABLE_ON);
    }

    public abstract boolean isFood(ItemStack stack);

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isFood(stack)) {
            if (level().isClientSide()) return InteractionResult.CONSUME;
            if (getAge() == 0 && canFallInLove()) {
                usePlayerItem(player, stack);
                setInLove(player);
                return InteractionResult.SUCCESS;
            }
        }
        // Food given to a baby does nothing here; in the game the baby eats it and grows up
        // faster.
        return super.mobInteract(player, hand);
    }

    protected void usePlayerItem(Player player, ItemStack stack) {
        if (!player.isCreative()) stack.shrink(1);
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    public void setInLove(Player player) {
        inLove = LOVE_TICKS;
        if (player instanceof ServerPlayer serverPlayer) loveCause = new EntityReference<>(serverPlayer);
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public void resetLove() {
        inLove = 0;
    }

    public ServerPlayer getLoveCause() {
        return loveCause == null ? null : loveCause.getEntity(level(), ServerPlayer.class);
    }

    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }

    /** Makes the baby; BabyEntitySpawnEvent may replace it or cancel the birth. */
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        AgeableMob offspring = getBreedOffspring(level, partner);
        BabyEntitySpawnEvent event = new BabyEntitySpawnEvent(this, partner, offspring);
        boolean cancelled = NeoForge.EVENT_BUS.post(event).isCanceled();
        AgeableMob child = event.getChild();
        if (cancelled) {
            setAge(PARENT_AGE_AFTER_BREEDING);
            partner.setAge(PARENT_AGE_AFTER_BREEDING);
            resetLove();
            partner.resetLove();
            return;
        }
        if (child != null) {
            child.setBaby(true);
            child.snapTo(getX(), getY(), getZ(), 0.0F, 0.0F);
            finalizeSpawnChildFromBreeding(level, partner, child);
            level.addFreshEntity(child);
        }
    }

    /** The parents' cool-down and the experience orb at the first parent. */
    public void finalizeSpawnChildFromBreeding(ServerLevel level, Animal partner, AgeableMob child) {
        setAge(PARENT_AGE_AFTER_BREEDING);
        partner.setAge(PARENT_AGE_AFTER_BREEDING);
        resetLove();
        partner.resetLove();
        // The orb always drops here, worth 1 to 7 points; the game drops it only when the mob-loot
        // game rule is on, and also credits the love cause with the breeding statistic and
        // advancement.
        level.addFreshEntity(new ExperienceOrb(level, getX(), getY(), getZ(), level.getRandom().nextInt(7) + 1));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (getAge() != 0) inLove = 0;
        if (inLove > 0) inLove--;
    }
}
