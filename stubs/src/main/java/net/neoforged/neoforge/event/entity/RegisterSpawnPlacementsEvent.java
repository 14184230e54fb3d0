// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event collecting spawn placement rules; the host applies them in registration order. */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    /** How a registered predicate combines with the one already present. */
    public enum Operation {
        REPLACE
    }

    /** One registered rule. */
    public record Placement<T extends Entity>(EntityType<T> entityType, SpawnPlacementType placementType,
                                              Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate,
                                              Operation operation) {
    }

    private final List<Placement<?>> placements = new ArrayList<>();

    public RegisterSpawnPlacementsEvent() {
    }

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType,
                                            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate,
                                            Operation operation) {
        placements.add(new Placement<>(Objects.requireNonNull(entityType, "entityType"),
                Objects.requireNonNull(placementType, "placementType"), Objects.requireNonNull(heightmap, "heightmap"),
                Objects.requireNonNull(predicate, "predicate"), Objects.requireNonNull(operation, "operation")));
    }

    /** The registered rules in order, read by the host. */
    public List<Placement<?>> getPlacements() {
        return Collections.unmodifiableList(placements);
    }
}
