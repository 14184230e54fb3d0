/*
 * Guards one block region in one dimension of one server by cancelling or trimming NeoForge events
 * for hostile mobs, player combat, block breaking and placing, explosions, pistons, fluids and
 * trampling. Every handler and both public queries go through isGuarded first, which requires the
 * instance to be open, the call to be on the owning server thread, and the level to be that
 * server's registered level for the configured dimension id. Only after that are region tests
 * applied. Region offers inclusive integer tests for block positions and half-open double tests
 * for points and boxes, where block maxX covers up to maxX + 1.0. close switches every check off
 * at once.
 */
package com.raldelor.ecology;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class SanctuaryEvents implements AutoCloseable {
    /**
     * Bounds are inclusive block coordinates; the double-based tests below widen each max by 1.0
     * so the whole last block is covered.
     */
    public record Region(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        private static final int MIN_COORDINATE = -30_000_000;
        private static final int MAX_COORDINATE = 30_000_000;
        private static final int MIN_VERTICAL = -4096;
        private static final int MAX_VERTICAL = 4096;
        private static final long MAX_EDGE = 4096L;

        /**
         * Rejects horizontal bounds outside ±30,000,000, vertical bounds outside ±4096, any edge
         * longer than 4096 blocks and any inverted pair. Edge lengths are computed in long so they
         * cannot overflow: minX -30,000,000 and maxX 30,000,000 give 60,000,001, which fails.
         */
        public Region {
            if (minX < MIN_COORDINATE
                    || maxX > MAX_COORDINATE
                    || minZ < MIN_COORDINATE
                    || maxZ > MAX_COORDINATE
                    || minY < MIN_VERTICAL
                    || maxY > MAX_VERTICAL
                    || (long) maxX - minX + 1L > MAX_EDGE
                    || (long) maxY - minY + 1L > MAX_EDGE
                    || (long) maxZ - minZ + 1L > MAX_EDGE
                    || minX > maxX
                    || minY > maxY
                    || minZ > maxZ) {
                throw new IllegalArgumentException("Invalid Region: min must be <= max");
            }
        }

        /**
         * Half-open on each axis: with minX 0 and maxX 9, x 9.99 is inside and x 10.0 is not.
         */
        public boolean contains(final double x, final double y, final double z) {
            return x >= minX && x < maxX + 1.0 && y >= minY && y < maxY + 1.0 && z >= minZ && z < maxZ + 1.0;
        }

        public boolean contains(final BlockPos pos) {
            return pos.getX() >= minX
                    && pos.getX() <= maxX
                    && pos.getY() >= minY
                    && pos.getY() <= maxY
                    && pos.getZ() >= minZ
                    && pos.getZ() <= maxZ;
        }

        /**
         * Tests only the entity's position point, not its bounding box, so a mob standing just
         * outside with its body overlapping the region counts as outside.
         */
        public boolean contains(final Entity entity) {
            return contains(entity.getX(), entity.getY(), entity.getZ());
        }

        /**
         * Strict comparisons mean a box that only touches a face, such as box.maxX equal to minX,
         * does not intersect.
         */
        public boolean intersects(final AABB box) {
            if (box == null) {
                return false;
            }
            return box.minX < maxX + 1.0
                    && box.maxX > minX
                    && box.minY < maxY + 1.0
                    && box.maxY > minY
                    && box.minZ < maxZ + 1.0
                    && box.maxZ > minZ;
        }

        /**
         * Inside the region, movement counts as entering only if it goes deeper; outside,
         * a slab test checks whether the swept box reaches the region within this step.
         */
        public boolean wouldEnter(final AABB box, final Vec3 movement) {
            // A box already overlapping the region may still move sideways or outward; only a move
            // that increases penetration by more than 1e-9 counts as entering.
            if (intersects(box)) {
                final AABB projected = box.move(movement);
                return intersects(projected) && penetration(projected) > penetration(box) + 1.0e-9;
            }
            // Slab test: for each axis, find the fraction of this step's movement, within 0 to 1,
            // during which the box overlaps the region on that axis, then intersect those
            // intervals across the three axes.
            final double[] lower = new double[] {minX, minY, minZ};
            final double[] upper = new double[] {maxX + 1.0, maxY + 1.0, maxZ + 1.0};
            final double[] start = new double[] {box.minX, box.minY, box.minZ};
            final double[] end = new double[] {box.maxX, box.maxY, box.maxZ};
            final double[] delta = new double[] {movement.x, movement.y, movement.z};
            double minimum = 0.0;
            double maximum = 1.0;
            for (int axis = 0; axis < 3; axis++) {
                // Non-finite values reach this check only when the box starts outside, and they
                // throw instead of giving a yes or no answer.
                if (!Double.isFinite(delta[axis])
                        || !Double.isFinite(start[axis])
                        || !Double.isFinite(end[axis])) {
                    throw new IllegalArgumentException("Nonfinite sanctuary movement");
                }
                // With no motion on an axis, the box must already overlap the region on that axis,
                // or it can never enter during this step.
                if (delta[axis] == 0.0) {
                    if (end[axis] <= lower[axis] || start[axis] >= upper[axis]) {
                        return false;
                    }
                } else {
                    // For positive motion, overlap starts when the box's max face reaches the
                    // lower face and ends when its min face passes the upper face. For example,
                    // lower 0, box maxX -2 and deltaX 4 give an entry at 0.5.
                    double entry = (lower[axis] - end[axis]) / delta[axis];
                    double exit = (upper[axis] - start[axis]) / delta[axis];
                    // For negative motion the box approaches from above, so the face used for
                    // entry and the face used for exit are swapped.
                    if (delta[axis] < 0.0) {
                        entry = (upper[axis] - start[axis]) / delta[axis];
                        exit = (lower[axis] - end[axis]) / delta[axis];
                    }
                    // Narrowing the shared interval; once it is empty, there is no moment at which
                    // all three axes overlap.
                    minimum = Math.max(minimum, entry);
                    maximum = Math.min(maximum, exit);
                    if (minimum >= maximum) {
                        return false;
                    }
                }
            }
            // The shared interval must be non-empty and must overlap the step's span of 0 to 1.
            return minimum < maximum && maximum > 0.0 && minimum < 1.0;
        }

        /**
         * Gives the smallest distance the box would need to move along one axis to leave the
         * region; a larger value means the box is deeper inside.
         */
        private double penetration(final AABB box) {
            return Math.min(
                    Math.min(box.maxX - minX, maxX + 1.0 - box.minX),
                    Math.min(
                            Math.min(box.maxY - minY, maxY + 1.0 - box.minY),
                            Math.min(box.maxZ - minZ, maxZ + 1.0 - box.minZ)));
        }
    }

    private final MinecraftServer owner;
    private final String dimension;
    private final Region box;
    /**
     * Volatile because close may be called while isGuarded reads this on the server thread.
     */
    private volatile boolean closed;

    public SanctuaryEvents(final MinecraftServer owner, final String dimension, final Region box) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.box = Objects.requireNonNull(box, "box");
        closed = false;
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Anything marked Enemy is a threat, even a tamed one, because that check comes first. Other
     * mobs count only when untamed and their entity type id is one of the five listed. Entities
     * that are not mobs never count.
     */
    private static boolean isSanctuaryThreat(final Entity entity) {
        if (entity instanceof Enemy) {
            return true;
        }
        if (!(entity instanceof Mob)) {
            return false;
        }
        if (entity instanceof TamableAnimal animal && animal.isTame()) {
            return false;
        }
        final Identifier identifier = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return identifier != null
                && switch (identifier.toString()) {
                    case "alexsmobs:crocodile",
                                    "alexsmobs:komodo_dragon",
                                    "alexsmobs:tiger",
                                    "alexsmobs:grizzly_bear",
                                    "alexsmobs:anaconda" ->
                        true;
                    default -> false;
                };
    }

    /**
     * Vetoes a move for a threat entity in the guarded level whenever wouldEnter reports that its
     * box is getting into the region or deeper into it.
     */
    public boolean blocksMovement(final Entity entity, final Vec3 movement) {
        return entity != null
                && isGuarded(entity.level())
                && isSanctuaryThreat(entity)
                && box.wouldEnter(entity.getBoundingBox(), movement);
    }

    /**
     * Checks only the block position, not who is acting, so callers can ask about any change to a
     * block.
     */
    public boolean protectsBlock(final Level level, final BlockPos position) {
        return isGuarded(level) && box.contains(position);
    }

    /**
     * The checks run from cheapest to most specific. Calls from another thread are treated as
     * unguarded rather than failing. The level must belong to the owner server, must be the same
     * instance the server returns for its dimension key, and must have the configured dimension id
     * string.
     */
    private boolean isGuarded(final Level level) {
        if (closed) {
            return false;
        }
        if (!owner.isSameThread()) {
            return false;
        }
        if (!(level instanceof final ServerLevel serverLevel)) {
            return false;
        }
        if (serverLevel.getServer() != owner) {
            return false;
        }
        return owner.getLevel(serverLevel.dimension()) == serverLevel
                && dimension.equals(serverLevel.dimension().identifier().toString());
    }

    /**
     * Only server players can pass; admin or owner command permission lets them break and place
     * blocks inside.
     */
    private boolean hasAdminPermission(final Player player) {
        if (!(player instanceof final ServerPlayer serverPlayer)) {
            return false;
        }
        return serverPlayer.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
                || serverPlayer.permissions().hasPermission(Permissions.COMMANDS_OWNER);
    }

    /**
     * Cancels damage if the target, the attacker or the direct entity (such as a projectile) is
     * inside, so attacks leaving the region are also stopped. Attacker and direct entity count
     * only when they share the target's level, which is the only level checked by isGuarded.
     */
    @SubscribeEvent
    public void onLivingIncomingDamage(final LivingIncomingDamageEvent event) {
        final LivingEntity target = event.getEntity();
        if (target == null || !isGuarded(target.level())) {
            return;
        }
        final DamageSource source = event.getSource();
        final Entity attacker = source == null ? null : source.getEntity();
        final Entity directSource = source == null ? null : source.getDirectEntity();
        final boolean protectedTarget = box.contains(target);
        final boolean protectedAttacker =
                attacker != null && attacker.level() == target.level() && box.contains(attacker);
        final boolean protectedDirect =
                directSource != null && directSource.level() == target.level() && box.contains(directSource);
        if (protectedTarget || protectedAttacker || protectedDirect) {
            event.setCanceled(true);
        }
    }

    /**
     * Both flags are set: setCanceled stops finalisation and setSpawnCancelled stops the spawn.
     * Using the bounding box blocks a threat that would only partly overlap the region.
     */
    @SubscribeEvent
    public void onFinalizeSpawn(final FinalizeSpawnEvent event) {
        final ServerLevel level = event.getLevel().getLevel();
        if (!isGuarded(level)) {
            return;
        }
        final Mob entity = event.getEntity();
        if (entity.level() == level && isSanctuaryThreat(entity) && box.intersects(entity.getBoundingBox())) {
            event.setCanceled(true);
            event.setSpawnCancelled(true);
        }
    }

    /**
     * Only player-versus-player attacks are affected; the attack is cancelled if either player's
     * position is inside.
     */
    @SubscribeEvent
    public void onAttackEntity(final AttackEntityEvent event) {
        final Player attacker = event.getEntity();
        final Entity target = event.getTarget();
        if (attacker == null || target == null || !isGuarded(attacker.level())) {
            return;
        }
        if (target instanceof Player && (box.contains(attacker) || box.contains(target))) {
            event.setCanceled(true);
        }
    }

    /**
     * Only breaks made by a player in the event's own level are checked, and admins are exempt.
     */
    @SubscribeEvent
    public void onBreakBlock(final BreakBlockEvent event) {
        final Player player = event.getPlayer();
        final BlockPos position = event.getPos();
        if (player == null
                || position == null
                || !(event.getLevel() instanceof final Level level)
                || player.level() != level
                || !isGuarded(level)) {
            return;
        }
        if (box.contains(position) && !hasAdminPermission(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Placers other than players, including a null placer, are always blocked inside. A placer in
     * a different level is ignored.
     */
    @SubscribeEvent
    public void onEntityPlace(final BlockEvent.EntityPlaceEvent event) {
        final Entity placer = event.getEntity();
        final BlockPos position = event.getPos();
        final Level level = event.getLevel() instanceof final Level eventLevel ? eventLevel : null;
        if (level == null || position == null || !isGuarded(level)) {
            return;
        }
        if (placer != null && placer.level() != level) {
            return;
        }
        boolean blocked = box.contains(position);
        // Multi-block placements are blocked if any replaced position is inside, even when the
        // main position is not.
        if (event instanceof final BlockEvent.EntityMultiPlaceEvent multi) {
            for (final BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                blocked = blocked || box.contains(snapshot.getPos());
            }
        }
        if (blocked) {
            if (placer instanceof final Player player) {
                if (!hasAdminPermission(player)) {
                    event.setCanceled(true);
                }
            } else {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Cancels the whole explosion when its centre is inside, so nothing at all is destroyed.
     */
    @SubscribeEvent
    public void onExplosionStart(final ExplosionEvent.Start event) {
        if (!isGuarded(event.getLevel())) {
            return;
        }
        final ServerExplosion explosion = event.getExplosion();
        if (explosion == null) {
            return;
        }
        final Vec3 center = explosion.center();
        if (center != null && box.contains(center.x, center.y, center.z)) {
            event.setCanceled(true);
        }
    }

    /**
     * Explosions centred inside return early with their lists untouched. For any other explosion,
     * protected blocks and every entity whose box intersects the region are removed from what it
     * affects.
     */
    @SubscribeEvent
    public void onExplosionDetonate(final ExplosionEvent.Detonate event) {
        final Level level = event.getLevel();
        if (!isGuarded(level)) {
            return;
        }
        final ServerExplosion explosion = event.getExplosion();
        final Vec3 center = explosion == null ? null : explosion.center();
        if (center != null && box.contains(center.x, center.y, center.z)) {
            return;
        }
        event.getAffectedBlocks().removeIf(box::contains);
        event.getAffectedEntities().removeIf(entity -> entity.level() == level && box.intersects(entity.getBoundingBox()));
    }

    /**
     * Applies only to threats. A new target is cleared when either the threat or the target is
     * inside, while clearing an existing target (a null new target) is left alone.
     */
    @SubscribeEvent
    public void onLivingChangeTarget(final LivingChangeTargetEvent event) {
        final LivingEntity attacker = event.getEntity();
        if (attacker == null || !isGuarded(attacker.level()) || !isSanctuaryThreat(attacker)) {
            return;
        }
        final LivingEntity target = event.getNewAboutToBeSetTarget();
        final boolean protectedAttacker = box.contains(attacker);
        final boolean protectedTarget =
                target != null && target.level() == attacker.level() && box.contains(target);
        if (target != null && (protectedAttacker || protectedTarget)) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Uses the griefing entity's own position, so a mob outside the region can still grief blocks
     * inside it.
     */
    @SubscribeEvent
    public void onMobGriefing(final EntityMobGriefingEvent event) {
        final Entity entity = event.getEntity();
        if (entity != null && isGuarded(entity.level()) && box.contains(entity)) {
            event.setCanGrief(false);
        }
    }

    /**
     * Keeps the original block state as the new state and also cancels, so a fluid cannot turn a
     * protected block into something else.
     */
    @SubscribeEvent
    public void onFluidPlacement(final BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof final Level level && protectsBlock(level, event.getPos())) {
            event.setNewState(event.getOriginalState());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onTrample(final BlockEvent.FarmlandTrampleEvent event) {
        if (event.getLevel() instanceof final Level level && protectsBlock(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * A piston is cancelled outright when its own block or the block in front of it is inside.
     */
    @SubscribeEvent
    public void onPiston(final PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof final Level level) || !isGuarded(level)) {
            return;
        }
        if (box.contains(event.getPos()) || box.contains(event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }
        // If the structure cannot be resolved, the event is left alone and the region is not
        // checked against pushed blocks.
        final PistonStructureResolver helper = event.getStructureHelper();
        if (helper == null || !helper.resolve()) {
            return;
        }
        // Cancel if any destroyed block, pushed block or its destination lies in the sanctuary.
        boolean affected = helper.getToDestroy().stream().anyMatch(box::contains);
        for (final BlockPos pushed : helper.getToPush()) {
            affected =
                    affected
                            || box.contains(pushed)
                            || box.contains(pushed.relative(helper.getPushDirection()));
        }
        if (affected) {
            event.setCanceled(true);
        }
    }
}
