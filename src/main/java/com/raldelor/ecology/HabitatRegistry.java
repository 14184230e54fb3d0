/*
 * Validates a habitat configuration against one captured host catalog, turns its rules into a
 * lookup index keyed by dimension, biome, mode and category, and publishes the result as an
 * immutable snapshot through an atomic compare-and-set. Reload captures the catalog, validates
 * every rule and then swaps the snapshot in only if the config revision rises and the catalog did
 * not go backward or change under the same revision. Queries read the active snapshot, capture the
 * catalog again and answer only when the fresh catalog equals the one bound at reload; otherwise
 * they return HOLD. Batches capture once so every answer in the batch comes from the same snapshot
 * and catalog pair.
 */
package com.raldelor.ecology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/** Revisioned, fail-closed habitat metadata. Mappings describe encounter bounds;
 they are not a runtime spawn permission. */
public final class HabitatRegistry {
    /**
     * Configs whose schema differs from this value are rejected by validate.
     */
    public static final long SCHEMA = 1L;

    public enum Category { QUIET, FRIENDLY, DANGER }

    public record Id(String value) implements Comparable<Id> {
        /**
         * A namespace, one colon, then a path; only the path may contain slashes, and no uppercase
         * is allowed, so "a:b/c" is accepted while "A:b" and "b" are not.
         */
        private static final Pattern FORM = Pattern.compile(
                "[a-z0-9_.-]+:[a-z0-9/._-]+");

        public Id {
            // Null, longer than 256 characters, or off-pattern input throws
            // IllegalArgumentException, which reload turns into a REJECTED verdict.
            if (value == null || value.length() > 256 || !FORM.matcher(value).matches()) {
                throw new IllegalArgumentException("Explicit lowercase namespace:path required");
            }
        }

        public static Id parse(String input) { return new Id(input); }
        /**
         * Orders by the raw string, so lexicographic and case-sensitive.
         */
        @Override public int compareTo(Id o) { return value.compareTo(o.value); }
    }

    public enum SelectorKind { BIOME, BIOME_TAG }
    public enum CatalogState { READY, UNKNOWN }

    public enum Verdict { ACCEPTED, REJECTED, HOLD }
    public enum Match { MATCH, NO_MATCH, HOLD }

    public record Limits(int rules, int selectorsPerRule, int entitiesPerRule,
            int resolvedEntries, int batchQueries, int count, int weight, int group) {
        /**
         * All eight limits must be at least 1; count, weight and group are upper bounds checked in
         * budget, the rest cap sizes in validate and queryBatch.
         */
        public Limits {
            if (rules < 1 || selectorsPerRule < 1 || entitiesPerRule < 1
                    || resolvedEntries < 1 || batchQueries < 1 || count < 1
                    || weight < 1 || group < 1) throw new IllegalArgumentException("Positive limits required");
        }
    }

    /**
     * Holds no checks of its own; validate only builds it through budget, which enforces the
     * ranges.
     */
    public record Budget(int count, int weight, int minGroup, int maxGroup) {}
    public record Selector(SelectorKind kind, Id id) {
        public Selector { Objects.requireNonNull(kind); Objects.requireNonNull(id); }
    }

    public record CatalogSnapshot(long revision, CatalogState state,
            Set<Id> dimensions, Set<Id> biomes, Set<Id> entities,
            Map<Id, Set<Id>> biomeTags, Map<Id, EcologyPolicy.Affinity> entityAffinities) {
        /**
         * Each collection is copied into an immutable form, so nulls inside the sets or maps throw
         * and later changes to the caller's collections do not reach the snapshot.
         */
        public CatalogSnapshot {
            if (revision < 0) throw new IllegalArgumentException("Invalid catalog revision");
            Objects.requireNonNull(state);
            dimensions = Set.copyOf(dimensions);
            biomes = Set.copyOf(biomes);
            entities = Set.copyOf(entities);
            Map<Id, Set<Id>> tags = new HashMap<>();
            for (var entry : biomeTags.entrySet()) {
                Set<Id> tagged = Set.copyOf(entry.getValue());
                // Every biome named by a tag must be registered; an empty tag set passes.
                if (!biomes.containsAll(tagged)) {
                    throw new IllegalArgumentException("Tag has unregistered biome");
                }
                tags.put(Objects.requireNonNull(entry.getKey()), tagged);
            }
            biomeTags = Map.copyOf(tags);
            entityAffinities = Map.copyOf(entityAffinities);
            // Entities without an affinity are allowed here, but validate rejects any rule that
            // names one.
            if (!entities.containsAll(entityAffinities.keySet())) {
                throw new IllegalArgumentException("Affinity references unknown entity");
            }
        }
    }

    /** Supplies the current host catalog; a failing capture is treated as unavailable. */
    @FunctionalInterface public interface CatalogSource { CatalogSnapshot capture(); }

    /**
     * Raw transfer shapes; validate parses every string and rejects anything it cannot resolve.
     */
    public record SelectorDto(String kind, String id) {}
    public record BudgetDto(int count, int weight, int minGroup, int maxGroup) {}
    public record RuleDto(String id, String dimension, List<SelectorDto> selectors,
            List<String> modes, String category, List<String> entities,
            BudgetDto budget) {}
    public record ConfigDto(long schema, long revision, List<RuleDto> rules) {}

    public record Rule(Id id, Id dimension, Set<Selector> selectors, Set<EcologyPolicy.Mode> modes,
            Category category, Set<Id> entities, Budget budget) {
        /**
         * The budget is neither checked nor required here; budget() ties it to the category during
         * validation.
         */
        public Rule {
            Objects.requireNonNull(id);
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(category);
            selectors = Set.copyOf(selectors);
            modes = Set.copyOf(modes);
            entities = Set.copyOf(entities);
        }
    }

    /**
     * At most one rule per combination, so a query can match at most one rule in each category,
     * three in total.
     */
    private record Key(Id dimension, Id biome, EcologyPolicy.Mode mode, Category category) {}

    public static final class Snapshot {
        private final long revision;
        private final CatalogSnapshot catalog;
        private final List<Rule> rules;
        private final Map<Key, Rule> index;
        private Snapshot(long revision, CatalogSnapshot catalog, List<Rule> rules,
                Map<Key, Rule> index) {
            this.revision = revision;
            this.catalog = catalog;
            this.rules = List.copyOf(rules);
            this.index = Map.copyOf(index);
        }
        public long revision() { return revision; }
        /**
         * Returns -1 for the initial snapshot, which has no bound catalog.
         */
        public long catalogRevision() { return catalog == null ? -1L : catalog.revision(); }
        public List<Rule> rules() { return rules; }
    }

    /**
     * active is the snapshot in force after the call, whatever the verdict.
     */
    public record Reload(Verdict verdict, Snapshot active, String reason) {}
    public record Query(Id dimension, Id biome, EcologyPolicy.Mode mode) {}
    public record Result(Match status, long configRevision, long catalogRevision,
            List<Rule> rules, String reason) {
        public Result { rules = List.copyOf(rules); }
    }
    public record Batch(boolean hold, long configRevision, long catalogRevision,
            List<Result> results, String reason) {
        public Batch { results = List.copyOf(results); }
    }

    private final CatalogSource catalogs;
    private final Limits limits;
    /**
     * The starting snapshot has revision 0 and no catalog, so usable is false and every query
     * holds until the first reload is accepted.
     */
    private final AtomicReference<Snapshot> active =
            new AtomicReference<>(new Snapshot(0L, null, List.of(), Map.of()));

    public HabitatRegistry(CatalogSource catalogs, Limits limits) {
        this.catalogs = Objects.requireNonNull(catalogs);
        this.limits = Objects.requireNonNull(limits);
    }

    public Snapshot snapshot() { return active.get(); }

    private CatalogSnapshot capture() {
        // A capture that throws counts as an unavailable catalog, which reload and queries treat
        // as HOLD.
        try { return catalogs.capture(); } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Nulls throw NullPointerException and repeats throw instead of collapsing, so modes [TRAINER,
     * TRAINER] reject the whole config.
     */
    private static <T> Set<T> unique(List<T> values) {
        Objects.requireNonNull(values);
        Set<T> result = new HashSet<>();
        for (T value : values) if (!result.add(Objects.requireNonNull(value))) {
            throw new IllegalArgumentException("Duplicate field");
        }
        return Set.copyOf(result);
    }

    /**
     * A null budget yields null whatever the category; a QUIET rule with a budget is rejected.
     * Example with limits.group 4: minGroup 2 and maxGroup 1 fails, and so does 2 to 5, while 2 to
     * 4 passes.
     */
    private Budget budget(BudgetDto dto, Category category) {
        if (dto == null) return null;
        if (category == Category.QUIET || dto.count() < 1 || dto.count() > limits.count()
                || dto.weight() < 1 || dto.weight() > limits.weight()
                || dto.minGroup() < 1 || dto.maxGroup() < dto.minGroup()
                || dto.maxGroup() > limits.group()) {
            throw new IllegalArgumentException("Invalid encounter budget");
        }
        return new Budget(dto.count(), dto.weight(), dto.minGroup(), dto.maxGroup());
    }

    private Snapshot validate(ConfigDto dto, CatalogSnapshot catalog) {
        // Accepted revisions run from 1 to Long.MAX_VALUE minus 1.
        if (dto == null || dto.schema() != SCHEMA || dto.revision() < 1L
                || dto.revision() == Long.MAX_VALUE) {
            throw new IllegalArgumentException("Unsupported schema/revision");
        }
        // A null rule list or null rule throws NullPointerException, which reload catches as
        // REJECTED.
        List<RuleDto> inputs = List.copyOf(dto.rules());
        if (inputs.size() > limits.rules()) {
            throw new IllegalArgumentException("Rule count exceeds structural limit");
        }
        Set<Id> ids = new HashSet<>();
        List<Rule> rules = new ArrayList<>();
        Map<Key, Rule> resolved = new HashMap<>();
        for (RuleDto in : inputs) {
            Id id = Id.parse(in.id());
            Id dimension = Id.parse(in.dimension());
            // A repeated rule id or a dimension missing from the captured catalog fails the whole
            // config.
            if (!ids.add(id) || !catalog.dimensions().contains(dimension)) {
                throw new IllegalArgumentException("Duplicate rule/unknown dimension");
            }
            // valueOf throws IllegalArgumentException on an unknown name and NullPointerException
            // on null; both become REJECTED.
            Category category = Category.valueOf(in.category());
            List<SelectorDto> selectorDtos = List.copyOf(in.selectors());
            List<String> entityDtos = List.copyOf(in.entities());
            List<String> modeDtos = List.copyOf(in.modes());
            // Entities may still be empty here; whether that is allowed depends on the category
            // check below.
            if (selectorDtos.isEmpty() || selectorDtos.size() > limits.selectorsPerRule()
                    || entityDtos.size() > limits.entitiesPerRule()
                    || modeDtos.isEmpty() || modeDtos.size() > 3) {
                throw new IllegalArgumentException("Mapping cardinality");
            }
            Set<Selector> selectors = unique(selectorDtos.stream().map(s ->
                    new Selector(SelectorKind.valueOf(s.kind()), Id.parse(s.id()))).toList());
            Set<EcologyPolicy.Mode> modes = unique(modeDtos.stream()
                    .map(EcologyPolicy.Mode::valueOf).toList());
            if (modes.contains(EcologyPolicy.Mode.UNKNOWN)) {
                throw new IllegalArgumentException("Unknown configured mode");
            }
            Set<Id> entities = unique(entityDtos.stream().map(Id::parse).toList());
            // A rule is QUIET exactly when it lists no entities.
            if ((category == Category.QUIET) != entities.isEmpty()) {
                throw new IllegalArgumentException("Quiet has no encounters; others require entities");
            }
            for (Id entity : entities) {
                if (!catalog.entities().contains(entity)) {
                    throw new IllegalArgumentException("Entity is not registered");
                }
                EcologyPolicy.Affinity affinity = catalog.entityAffinities().get(entity);
                if (affinity == null || affinity == EcologyPolicy.Affinity.UNKNOWN) {
                    throw new IllegalArgumentException("Entity affinity unresolved");
                }
                // A TRAINER_ONLY entity requires every mode to be TRAINER, and a SURVIVAL_ONLY
                // entity forbids TRAINER among the modes, so a TRAINER_ONLY entity under modes
                // {TRAINER, SURVIVAL} is rejected.
                if ((affinity == EcologyPolicy.Affinity.TRAINER_ONLY
                            && modes.stream().anyMatch(mode -> mode != EcologyPolicy.Mode.TRAINER))
                        || (affinity == EcologyPolicy.Affinity.SURVIVAL_ONLY
                            && modes.contains(EcologyPolicy.Mode.TRAINER))) {
                    throw new IllegalArgumentException("Species isolation violation");
                }
            }
            // Tags are expanded with the captured catalog's membership, so the index reflects tag
            // contents at that catalog revision.
            Set<Id> biomes = new HashSet<>();
            for (Selector selector : selectors) {
                if (selector.kind() == SelectorKind.BIOME) {
                    if (!catalog.biomes().contains(selector.id())) {
                        throw new IllegalArgumentException("Unregistered biome");
                    }
                    biomes.add(selector.id());
                } else {
                    Set<Id> tagged = catalog.biomeTags().get(selector.id());
                    if (tagged == null) throw new IllegalArgumentException("Unknown biome tag");
                    biomes.addAll(tagged);
                }
            }
            Rule rule = new Rule(id, dimension, selectors, modes, category, entities,
                    budget(in.budget(), category));
            // Every biome and mode pair becomes a key. If one rule reaches plains through a tag
            // and another names plains directly, with the same dimension, mode and category, the
            // second insertion fails; a different category does not collide.
            for (Id biome : biomes) for (EcologyPolicy.Mode mode : modes) {
                if (resolved.putIfAbsent(new Key(dimension, biome, mode, category), rule) != null) {
                    throw new IllegalArgumentException("Overlapping dimension/biome/mode/category mapping");
                }
                // Checked after each insertion, so the index fails on the entry that pushes it one
                // past the limit.
                if (resolved.size() > limits.resolvedEntries()) {
                    throw new IllegalArgumentException("Resolved index budget");
                }
            }
            rules.add(rule);
        }
        // Reached only when every rule passed, so a snapshot is never built from part of a config.
        return new Snapshot(dto.revision(), catalog, rules, resolved);
    }

    public Reload reload(ConfigDto dto) {
        CatalogSnapshot catalog = capture();
        if (catalog == null || catalog.state() != CatalogState.READY) {
            return new Reload(Verdict.HOLD, active.get(), "Authoritative catalog unavailable");
        }
        final Snapshot candidate;
        // Only IllegalArgumentException and NullPointerException become REJECTED; any other
        // exception propagates to the caller.
        try { candidate = validate(dto, catalog); }
        catch (IllegalArgumentException | NullPointerException error) {
            return new Reload(Verdict.REJECTED, active.get(), "Invalid configuration: " + error.getMessage());
        }
        // If another reload swaps the snapshot between get and compareAndSet, the loop repeats
        // every revision check against the newer snapshot.
        while (true) {
            Snapshot current = active.get();
            if (candidate.revision() <= current.revision()) {
                return new Reload(Verdict.REJECTED, current, "Non-increasing config revision");
            }
            // A catalog revision lower than the bound one holds instead of rejecting.
            if (current.catalog != null && candidate.catalog.revision() < current.catalog.revision()) {
                return new Reload(Verdict.HOLD, current, "Catalog revision regressed");
            }
            // Record equality compares every set and map, so the same revision with different
            // contents holds.
            if (current.catalog != null
                    && candidate.catalog.revision() == current.catalog.revision()
                    && !candidate.catalog.equals(current.catalog)) {
                return new Reload(Verdict.HOLD, current, "Catalog changed without advancing revision");
            }
            if (active.compareAndSet(current, candidate)) {
                return new Reload(Verdict.ACCEPTED, candidate,
                        "All mappings validated against one catalog snapshot");
            }
        }
    }

    private static boolean usable(Snapshot snapshot, CatalogSnapshot catalog) {
        // Any catalog change, even one with a higher revision, makes the snapshot unusable until a
        // reload binds the new catalog.
        return catalog != null && catalog.state() == CatalogState.READY
                && snapshot.catalog != null
                && catalog.equals(snapshot.catalog);
    }

    private static Result held(Snapshot snapshot, String reason) {
        // Held results always carry an empty rule list.
        return new Result(Match.HOLD, snapshot.revision(), snapshot.catalogRevision(), List.of(), reason);
    }

    private static Result evaluate(Snapshot snapshot, CatalogSnapshot catalog, Query query) {
        if (!usable(snapshot, catalog)) {
            return held(snapshot, "Catalog/config binding unavailable or changed");
        }
        if (query == null || query.mode() == null || query.mode() == EcologyPolicy.Mode.UNKNOWN
                || query.dimension() == null || query.biome() == null) {
            return held(snapshot, "Query facts unresolved");
        }
        if (!catalog.dimensions().contains(query.dimension())
                || !catalog.biomes().contains(query.biome())) {
            return held(snapshot, "Query references unregistered dimension/biome");
        }
        List<Rule> matches = new ArrayList<>();
        // Categories are visited in declaration order, so matches list QUIET, then FRIENDLY, then
        // DANGER.
        for (Category category : Category.values()) {
            Rule rule = snapshot.index.get(new Key(query.dimension(), query.biome(),
                    query.mode(), category));
            if (rule != null) matches.add(rule);
        }
        return new Result(matches.isEmpty() ? Match.NO_MATCH : Match.MATCH,
                snapshot.revision(), snapshot.catalogRevision(), matches,
                matches.isEmpty() ? "No habitat mapping; not a runtime spawn permission"
                        : "Habitat metadata only; adapters apply actual policy");
    }

    public Result query(Query query) {
        // Each call reads the snapshot and captures the catalog afresh, so two calls may see
        // different pairs.
        return evaluate(active.get(), capture(), query);
    }

    public Batch queryBatch(List<Query> input) {
        // Read once, so every result in the batch is evaluated against the same snapshot and
        // catalog.
        Snapshot snapshot = active.get();
        CatalogSnapshot catalog = capture();
        final List<Query> queries;
        try {
            if (input == null || input.size() > limits.batchQueries()) {
                return new Batch(true, snapshot.revision(), snapshot.catalogRevision(),
                        List.of(), "Batch input budget/null");
            }
            // A null element makes List.copyOf throw, which is caught and held.
            queries = List.copyOf(input);
        } catch (NullPointerException error) {
            return new Batch(true, snapshot.revision(), snapshot.catalogRevision(),
                    List.of(), "Invalid batch");
        }
        List<Result> results = queries.stream().map(q -> evaluate(snapshot, catalog, q)).toList();
        // The usable check still holds an empty batch when the catalog binding is broken, since no
        // result would carry HOLD.
        boolean hold = !usable(snapshot, catalog)
                || results.stream().anyMatch(result -> result.status() == Match.HOLD);
        return new Batch(hold, snapshot.revision(), snapshot.catalogRevision(),
                results, hold ? "Batch contains unresolved facts" : "Single captured configuration/catalog");
    }
}
