/*
 * Takes a bounded snapshot of the capuchin and gorilla entities found in the loaded entity
 * sections of every server level. capture first checks that the server is live and that the
 * engine's two registrations carry the census ids. It then walks each level's loaded sections
 * through the mixin accessors, checking and recording each primate. After the scan it re-reads the
 * tick, the level set and every recorded primate. Any mismatch, bound overrun or runtime exception
 * gives an incomplete Capture with a reason, while a complete one lists primates sorted by
 * dimension and then UUID.
 */
package com.raldelor.primate;

import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.LoadedSectionCensus;
import com.raldelor.ecology.MinecraftHabitatQuery;
import com.raldelor.ecology.PrimatePopulationCensus;
import com.raldelor.mixin.EntityManagerSectionsAccess;
import com.raldelor.mixin.ServerLevelEntityManagerAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PrimateLoadedCensusCapture {
    /**
     * Each limit must be at least 1, and primates may not exceed entities because every primate
     * counted is also an entity counted; for example Bounds(1, 1, 1, 2) throws.
     */
    public record Bounds(int levels, int sections, int entities, int primates) {
        public Bounds {
            if (levels < 1 || sections < 1 || entities < 1 || primates < 1 || primates > entities) throw new IllegalArgumentException("Explicit positive census bounds required");
        }
    }

    /**
     * Compares the wrapped object by reference rather than by equals, and hashCode uses the
     * identity hash so the two stay consistent; the constructor rejects null.
     */
    public static final class Identity {
        private final Object value;

        Identity(Object value) {
            this.value = Objects.requireNonNull(value);
        }

        boolean matches(Object candidate) {
            return value == candidate;
        }

        @Override
        public boolean equals(Object candidate) {
            return candidate instanceof Identity identity && value == identity.value;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(value);
        }
    }

    public record Located(UUID uuid, HabitatRegistry.Id species,
            MinecraftHabitatQuery.Position position, Identity identity) {
        /**
         * This form leaves identity null, which is the only way a Located gets no Identity, since
         * the Identity constructor rejects null.
         */
        public Located(UUID uuid, HabitatRegistry.Id species, MinecraftHabitatQuery.Position position) {
            this(uuid, species, position, null);
        }
    }

    public record Capture(boolean complete, int serverTick, Set<HabitatRegistry.Id> dimensions,
            List<Located> primates, String reason) {
        /**
         * Copying makes both collections unmodifiable, and Set.copyOf and List.copyOf throw on a
         * null collection or null element.
         */
        public Capture {
            dimensions = Set.copyOf(dimensions);
            primates = List.copyOf(primates);
        }
    }

    /**
     * Holds what was read for one primate during the scan so that each field can be compared again
     * once all levels are done.
     */
    private record Observed(PrimateEntity entity, ServerLevel level,
            PersistentEntitySectionManager<?> manager, UUID id,
            EntityType<?> type, PrimateEngine.Species species, BlockPos position) {
    }

    private PrimateLoadedCensusCapture() {
    }

    /**
     * Every incomplete capture has tick 0 and empty collections; only the reason tells the cases
     * apart.
     */
    private static Capture hold(String reason) {
        return new Capture(false, 0, Set.of(), List.of(), reason);
    }

    /**
     * The server must be the one the lifecycle hooks report, this call must run on its thread, and
     * it must be running, ready and not stopped or shut down.
     */
    private static boolean live(MinecraftServer server) {
        return server != null && server == ServerLifecycleHooks.getCurrentServer() && server.isSameThread()
                && server.isRunning() && server.isReady() && !server.isStopped() && !server.isShutdown();
    }

    /**
     * Throws instead of returning a partial map when a level is null, belongs to another server,
     * is not the level the server holds for its dimension, repeats a dimension, or comes after the
     * maximum is reached; with maximum 2 and three levels the third throws. capture's catch turns
     * these throws into a hold.
     */
    private static Map<ResourceKey<Level>, ServerLevel> levels(MinecraftServer server, int maximum) {
        var result = new LinkedHashMap<ResourceKey<Level>, ServerLevel>();
        for (var level : server.getAllLevels()) {
            if (level == null || level.getServer() != server || server.getLevel(level.dimension()) != level
                    || result.size() >= maximum || result.putIfAbsent(level.dimension(), level) != null) {
                throw new IllegalStateException("Live-level census unavailable");
            }
        }
        if (result.isEmpty()) throw new IllegalStateException("No live levels");
        return result;
    }

    public static Capture capture(MinecraftServer server, PrimateEngine engine, Bounds bounds) {
        // A null bounds throws here, outside the try, so it is not turned into a hold.
        Objects.requireNonNull(bounds);
        if (!live(server) || engine == null) return hold("Live server/engine absent");
        try {
            if (!engine.capuchin.isBound() || !engine.gorilla.isBound()
                    || !engine.capuchin.getId().toString().equals(PrimatePopulationCensus.CAPUCHIN.value())
                    || !engine.gorilla.getId().toString().equals(PrimatePopulationCensus.GORILLA.value())) {
                return hold("Canonical original registrations unavailable");
            }
            var capuchin = engine.capuchin.get();
            var gorilla = engine.gorilla.get();
            // Kept so that a tick passing during the scan can be detected at the end.
            int tick = server.getTickCount();
            // Running totals across all levels, held as long and checked against the bounds after
            // each level.
            long sections = 0;
            long entities = 0;
            var live = levels(server, bounds.levels());
            var dimensions = new HashSet<HabitatRegistry.Id>();
            var ids = new HashSet<UUID>();
            var observed = new ArrayList<Observed>();
            var result = new ArrayList<Located>();
            for (var level : live.values()) {
                dimensions.add(HabitatRegistry.Id.parse(level.dimension().identifier().toString()));
                if (!(level instanceof ServerLevelEntityManagerAccess accessor)) {
                    return hold("Level accessor not transformed");
                }
                var manager = accessor.primalrealms$entityManager();
                if (!(manager instanceof EntityManagerSectionsAccess sectionAccess)) {
                    return hold("Loaded-section accessor not transformed");
                }
                // Each level gets the budget left over from earlier levels, floored at 1. With a
                // sections bound of 10 and 10 already used, this level gets 1, so any section it
                // scans makes the total 11 and the check below holds.
                var sectionCapture = LoadedSectionCensus.capture(sectionAccess.primalrealms$loadedSections(),
                        (int) Math.max(1, bounds.sections() - sections),
                        (int) Math.max(1, bounds.entities() - entities));
                sections += sectionCapture.sections();
                entities += sectionCapture.entities().size();
                if (!sectionCapture.complete() || sections > bounds.sections() || entities > bounds.entities()) {
                    return hold("Loaded-section scan incomplete or over bound");
                }
                for (var entity : sectionCapture.entities()) {
                    // An entity of a canonical type that is not a PrimateEntity aborts the
                    // capture, while other non-primate entities are skipped.
                    var candidate = entity.getType() == capuchin || entity.getType() == gorilla;
                    if (!(entity instanceof PrimateEntity primate)) {
                        if (candidate) return hold("Canonical entity has unexpected implementation");
                        continue;
                    }
                    // A PrimateEntity of any other type gets null here and is rejected by the next
                    // check.
                    var species = primate.getType() == capuchin
                            ? PrimateEngine.Species.CAPUCHIN
                            : primate.getType() == gorilla ? PrimateEngine.Species.GORILLA : null;
                    var position = primate.blockPosition().immutable();
                    var id = primate.getUUID();
                    // ids.add fails on a UUID already seen in any level, so it also rejects
                    // duplicates, and the size check stops once the primates bound is reached.
                    if (species == null || species != primate.species() || primate.level() != level
                            || primate.isRemoved() || id == null || !manager.isLoaded(id)
                            || !level.isInWorldBounds(position) || !Double.isFinite(primate.getX())
                            || !Double.isFinite(primate.getY()) || !Double.isFinite(primate.getZ())
                            || !ids.add(id) || observed.size() >= bounds.primates()) {
                        return hold("Invalid or duplicate original primate observation");
                    }
                    observed.add(new Observed(primate, level, manager, id, primate.getType(), species, position));
                    result.add(new Located(id, species == PrimateEngine.Species.CAPUCHIN
                            ? PrimatePopulationCensus.CAPUCHIN : PrimatePopulationCensus.GORILLA,
                            new MinecraftHabitatQuery.Position(level.dimension(), position),
                            new Identity(primate)));
                }
            }
            // Reading the levels again throws if the set grew past the bound, and the map must
            // equal the first read in order and content.
            if (!live(server) || server.getTickCount() != tick || !live.equals(levels(server, bounds.levels()))) {
                return hold("Server lifetime or live dimensions changed");
            }
            // Every observed primate must still match what was recorded during the scan.
            for (var entry : observed) {
                // Position is compared as a block position, so movement within one block passes
                // while a move to another block aborts.
                if (entry.entity().isRemoved() || entry.entity().level() != entry.level()
                        || !entry.entity().getUUID().equals(entry.id())
                        || entry.entity().getType() != entry.type()
                        || entry.entity().species() != entry.species()
                        || !entry.entity().blockPosition().equals(entry.position())
                        || !entry.manager().isLoaded(entry.id())) {
                    return hold("Primate changed during capture");
                }
            }
            // Sorting by dimension id string and then UUID makes the order independent of level
            // and section iteration.
            result.sort(Comparator.comparing((Located primate) -> primate.position().dimension().identifier().toString())
                    .thenComparing(Located::uuid));
            return new Capture(true, tick, dimensions, result,
                    "Complete existing loaded-section capture only");
        } catch (RuntimeException exception) {
            return hold("Loaded primate capture unavailable");
        }
    }
}
