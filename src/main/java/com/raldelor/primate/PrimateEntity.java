/*
 * One Animal subclass serves both primate species, carrying the engine, species definition and
 * gates given by the factory. Goals come from the definition once the constructor has assigned its
 * fields. Feeding and breeding both require the diet to resolve and an injected gate to answer
 * ALLOW, and spawnChildFromBreeding hands the birth to the engine instead of the vanilla path.
 */
package com.raldelor.primate;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Shared primate shell; breeding may proceed only through an ALLOW central gate. */
public final class PrimateEntity extends Animal {
    private final EntityType<? extends PrimateEntity> primateType; private final PrimateEngine.Species species; private final PrimateEngine engine; private final PrimateSpeciesConfig.Definition definition; private final PrimateEngine.BreedingGate breedingGate; private final PrimateFeedGate feedGate;

    public PrimateEntity(EntityType<? extends PrimateEntity> type, Level level, PrimateEngine engine, PrimateEngine.Species species, PrimateSpeciesConfig.Definition definition, PrimateEngine.BreedingGate breedingGate, PrimateFeedGate feedGate) { super(type, level); this.primateType = Objects.requireNonNull(type); this.species = Objects.requireNonNull(species); this.engine = Objects.requireNonNull(engine); this.definition = Objects.requireNonNull(definition); this.breedingGate = Objects.requireNonNull(breedingGate); this.feedGate = Objects.requireNonNull(feedGate); installGoals(); }

    /**
     * Left empty because the Mob constructor calls it before this class's fields are assigned;
     * installGoals runs at the end of the constructor instead.
     */
    @Override protected void registerGoals() {}

    /**
     * The breed goal is added only on a server level and only with breeding enabled, so client
     * copies never pursue mates.
     */
    private void installGoals() { PrimateEngine.GoalSettings goals = definition.engine().goals(); PrimateSpeciesConfig.FeedingAi feeding = definition.feeding(); goalSelector.addGoal(goals.floatPriority(), new FloatGoal(this)); if (level() instanceof ServerLevel && feeding.breedingEnabled()) goalSelector.addGoal(feeding.breedPriority(), new BreedGoal(this, feeding.breedSpeed())); goalSelector.addGoal(goals.strollPriority(), new WaterAvoidingRandomStrollGoal(this, goals.strollSpeedModifier())); goalSelector.addGoal(goals.lookPriority(), new LookAtPlayerGoal(this, Player.class, goals.lookDistance())); goalSelector.addGoal(goals.idlePriority(), new RandomLookAroundGoal(this)); }
    public PrimateEngine.Species species() { return species; }
    private PrimateDiet.Result diet(ItemStack food) { return PrimateDiet.evaluate(definition.diet(), registryAccess(), food); }
    /**
     * An empty stack can only give NO_MATCH or HOLD, so this is true exactly when the whole diet
     * resolves.
     */
    private boolean dietReady() { return diet(ItemStack.EMPTY).status() != PrimateDiet.Status.HOLD; }

    /**
     * False while definition is unset, when feeding is disabled, or when the diet holds or misses.
     */
    @Override public boolean isFood(ItemStack item) { return definition != null && definition.feeding().feedingEnabled() && diet(item).matches(); }
    /**
     * A HOLD diet fails, and a non-matching item falls to vanilla handling, where isFood is also
     * false. A match is consumed on the client; on the server a player from another level, or any
     * feed-gate answer but ALLOW, fails.
     */
    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) { if (!definition.feeding().feedingEnabled()) return super.mobInteract(player, hand); ItemStack held = player.getItemInHand(hand); PrimateDiet.Result diet = diet(held); if (diet.status() == PrimateDiet.Status.HOLD) return InteractionResult.FAIL; if (!diet.matches()) return super.mobInteract(player, hand); if (!(level() instanceof ServerLevel level)) return InteractionResult.CONSUME; if (player.level() != level) return InteractionResult.FAIL; if (feedGate.evaluate(species, level, this, player, hand, held) != PrimateEngine.GateDecision.ALLOW) return InteractionResult.FAIL; return super.mobInteract(player, hand); }
    @Override public boolean canFallInLove() { return definition != null && definition.feeding().breedingEnabled() && dietReady() && super.canFallInLove(); }
    /**
     * Partners must be distinct, share level, type and species, both have breeding enabled and
     * both have a resolvable diet.
     */
    private boolean validPair(PrimateEntity other) { return other != this && other.level() == level() && other.getType() == primateType && other.species == species && definition.feeding().breedingEnabled() && other.definition.feeding().breedingEnabled() && dietReady() && other.dietReady(); }
    @Override public boolean canMate(Animal other) { return other instanceof PrimateEntity primate && validPair(primate) && super.canMate(other); }
    /**
     * The breeding gate is consulted last, after the level and canMate checks pass.
     */
    private boolean birthAllowed(ServerLevel level, PrimateEntity partner) { return level() == level && canMate(partner) && breedingGate.evaluate(species, level, this, partner) == PrimateEngine.GateDecision.ALLOW; }
    @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) { return partner instanceof PrimateEntity primate && birthAllowed(level, primate) ? primateType.create(level, EntitySpawnReason.BREEDING) : null; }
    /**
     * Gives both partners a positive age of 6000 and clears love mode on each.
     */
    void cancelledBirthCooldown(PrimateEntity partner) { setAge(6000); partner.setAge(6000); resetLove(); partner.resetLove(); }
    /**
     * The outcome of performBirth is not used here; a partner that is not a primate produces
     * nothing.
     */
    @Override public void spawnChildFromBreeding(ServerLevel level, Animal partner) { if (partner instanceof PrimateEntity primate) { engine.performBirth(level, this, primate); return; } }
}
