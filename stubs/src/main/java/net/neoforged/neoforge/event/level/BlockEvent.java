// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;

    protected BlockEvent(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** Posted when an entity (or, with a null entity, a non-entity source) places a block; cancelling it undoes the placement. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        public EntityPlaceEvent(Level level, BlockPos pos, Entity entity) {
            super(level, pos);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    /** A placement that changes several blocks at once (a bed, a door). */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> replacedBlockSnapshots;

        public EntityMultiPlaceEvent(Level level, BlockPos pos, Entity entity, List<BlockSnapshot> replacedBlockSnapshots) {
            super(level, pos, entity);
            this.replacedBlockSnapshots = List.copyOf(replacedBlockSnapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return replacedBlockSnapshots;
        }
    }

    /** Posted when a fluid is about to change a block; the host places {@link #getNewState()} unless cancelled. */
    public static class FluidPlaceBlockEvent extends BlockEvent implements ICancellableEvent {
        private final BlockState originalState;
        private BlockState newState;

        public FluidPlaceBlockEvent(Level level, BlockPos pos, BlockState originalState, BlockState newState) {
            super(level, pos);
            this.originalState = originalState;
            this.newState = newState;
        }

        public BlockState getOriginalState() {
            return originalState;
        }

        public void setNewState(BlockState newState) {
            this.newState = newState;
        }
    }

    /** Posted when an entity is about to trample farmland; cancelling it keeps the farmland. */
    public static class FarmlandTrampleEvent extends BlockEvent implements ICancellableEvent {
        public FarmlandTrampleEvent(Level level, BlockPos pos) {
            super(level, pos);
        }
    }
}
