/*
 * Validates and holds per-species settings for the two primate species, with every check running
 * in record constructors, so an instance can only exist with values inside fixed envelopes. The
 * outer record checks the schema version, the revision format and that the map holds exactly the
 * capuchin and gorilla keys. Each Definition range-checks sizes, health, speeds and goal
 * priorities through the shared bound and priority helpers, while Diet and FeedingAi check their
 * own fields as they are built. developmentDefaultsV1 gives both species one shared goals, diet
 * and feeding set, differing only in size, health and speed.
 */
package com.raldelor.primate;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable two-species definition. The default revision is development-scoped.
 */
public record PrimateSpeciesConfig(int schemaVersion, String revision,
        Map<PrimateEngine.Species, Definition> species) {
    public static final int SCHEMA_VERSION = 1;

    public PrimateSpeciesConfig {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported schema version");
        }
        Objects.requireNonNull(revision);
        // Revision must start with a lowercase letter or digit and be 1 to 64 characters long; the
        // default "v101-dev-1" passes.
        if (!revision.matches("[a-z0-9][a-z0-9._-]{0,63}")) {
            throw new IllegalArgumentException("Invalid revision");
        }
        // Map.copyOf throws on a null map, key or value and yields an unmodifiable copy, so later
        // changes to the caller's map have no effect.
        Map<PrimateEngine.Species, Definition> copy = Map.copyOf(species);
        // Comparing key sets demands both species and nothing else, so a map missing gorilla fails
        // here.
        if (!copy.keySet().equals(Set.of(PrimateEngine.Species.CAPUCHIN, PrimateEngine.Species.GORILLA))) {
            throw new IllegalArgumentException("Exactly capuchin and gorilla definitions required");
        }
        species = copy;
    }

    public Definition forSpecies(PrimateEngine.Species species) {
        // A species with no entry throws NullPointerException rather than returning null.
        return Objects.requireNonNull(this.species.get(Objects.requireNonNull(species)));
    }

    public static PrimateSpeciesConfig developmentDefaultsV1() {
        // Priorities are float 0, stroll 2, look 3 and idle 4, and the breed priority below is 1,
        // so all five are distinct and pass the Definition check.
        PrimateEngine.GoalSettings goals = new PrimateEngine.GoalSettings(0, 2, 3, 4, 1.0D, 8.0F);
        Diet diet = new Diet(List.of("minecraft:apple", "minecraft:melon_slice"), List.of());
        FeedingAi ai = new FeedingAi(true, true, 1, 1.0D);
        return new PrimateSpeciesConfig(SCHEMA_VERSION, "v101-dev-1", Map.of(
                PrimateEngine.Species.CAPUCHIN,
                new Definition(new PrimateEngine.SpeciesSettings(0.625F, 1.125F, 8.0D, 0.22D, goals), diet, ai),
                PrimateEngine.Species.GORILLA,
                new Definition(new PrimateEngine.SpeciesSettings(1.25F, 1.4375F, 24.0D, 0.20D, goals), diet, ai)));
    }

    private static void bound(String name, double value, double min, double max) {
        // Bounds are inclusive, and NaN fails because it compares false against both limits.
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(name + " outside development envelope");
        }
    }

    private static void priority(int value) {
        // Inclusive range 0 to 16, shared by the goal priorities and the breed priority.
        if (value < 0 || value > 16) {
            throw new IllegalArgumentException("Goal priority outside 0..16");
        }
    }

    public record Definition(PrimateEngine.SpeciesSettings engine, Diet diet, FeedingAi feeding) {
        public Definition {
            Objects.requireNonNull(engine);
            Objects.requireNonNull(diet);
            Objects.requireNonNull(feeding);
            // Float width and height are widened to double before the check.
            bound("width", engine.width(), 0.125D, 4.0D);
            bound("height", engine.height(), 0.125D, 6.0D);
            bound("health", engine.maxHealth(), 1.0D, 1024.0D);
            bound("movementSpeed", engine.movementSpeed(), 0.01D, 1.0D);
            PrimateEngine.GoalSettings goals = engine.goals();
            priority(goals.floatPriority());
            priority(goals.strollPriority());
            priority(goals.lookPriority());
            priority(goals.idlePriority());
            bound("strollSpeed", goals.strollSpeedModifier(), 0.05D, 2.0D);
            bound("lookDistance", goals.lookDistance(), 1.0D, 32.0D);
            // Set.of rejects duplicates, so goal priorities must be distinct.
            Set.of(goals.floatPriority(), goals.strollPriority(),
                    goals.lookPriority(), goals.idlePriority(), feeding.breedPriority());
        }
    }

    public record Diet(List<String> itemIds, List<String> tagIds) {
        public Diet {
            List<String> items = List.copyOf(itemIds);
            List<String> tags = List.copyOf(tagIds);
            // The limit counts items and tags together, so 10 items plus 7 tags fail.
            if (items.size() + tags.size() < 1 || items.size() + tags.size() > 16) {
                throw new IllegalArgumentException("Diet requires 1..16 exact item/tag keys");
            }
            validateKeys(items);
            validateKeys(tags);
            itemIds = items;
            tagIds = tags;
        }

        private static void validateKeys(List<String> keys) {
            // Duplicates are found only within one list; Set.copyOf also throws on a null key.
            if (Set.copyOf(keys).size() != keys.size()) {
                throw new IllegalArgumentException("Duplicate diet key");
            }
            for (String key : keys) {
                // Keys need a namespace, a colon and a path, all lowercase, for example
                // minecraft:apple.
                if (key.length() > 256 || !key.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                    throw new IllegalArgumentException("Explicit lowercase namespaced diet key required");
                }
                if (key.equals("minecraft:air")) {
                    throw new IllegalArgumentException("Air is not food");
                }
            }
        }
    }

    public record FeedingAi(boolean feedingEnabled, boolean breedingEnabled,
            int breedPriority, double breedSpeed) {
        public FeedingAi {
            priority(breedPriority);
            bound("breedSpeed", breedSpeed, 0.05D, 2.0D);
            // Feeding may be on with breeding off, but breeding on with feeding off is rejected.
            if (breedingEnabled && !feedingEnabled) {
                throw new IllegalArgumentException("Breeding requires feeding enabled in this schema");
            }
        }
    }
}
