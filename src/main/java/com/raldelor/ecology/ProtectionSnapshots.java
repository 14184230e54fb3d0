/*
 * Keeps the last accepted snapshot of protected regions, grouped by dimension and then by source,
 * and answers point queries against it. `reload` and `reloadFrom` pass a candidate through
 * `validate` and then a per-source generation and digest history held in `seen`. Only after that
 * is the candidate stored as `lastGood`. Queries report UNKNOWN whenever the service is flagged
 * unavailable, the clock goes backwards, or any data is stale or incomplete. Every public method
 * is synchronized, and the `capturing` flags catch calls made on the same thread from inside a
 * snapshot factory.
 */
package com.raldelor.ecology;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public final class ProtectionSnapshots {
    /**
     * Only AVAILABLE providers are checked for bounds and recorded in history; any other value
     * makes queries in that dimension UNKNOWN.
     */
    public enum Availability {AVAILABLE, UNSUPPORTED, FAILED, UNKNOWN}

    public static final int SCHEMA = 1;
    public static final String OPERATOR = "primalrealms:operator_regions";

    /**
     * Every field has an upper bound except `maxAge`, which only has to be at least 1;
     * `coordinateAbs` bounds the absolute value of each box coordinate.
     */
    public record Limits(
            int dimensions,
            int providers,
            int regions,
            int batch,
            int coordinateAbs,
            long maxAge,
            int historyKeys
    ) {
        public Limits {
            if (dimensions < 1 || dimensions > 128 || providers < 1 || providers > 64 ||
                    regions < 1 || regions > 10_000 || batch < 1 || batch > 4_096 ||
                    coordinateAbs < 1 || coordinateAbs > 60_000_000 || maxAge < 1 ||
                    historyKeys < 1 || historyKeys > 8_192) {
                throw new IllegalArgumentException("Explicit bounded structural limits required");
            }
        }
    }

    /**
     * An inclusive, axis-aligned cuboid; a box with min equal to max on every axis covers exactly
     * one block.
     */
    public record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public Box {
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("Inverted inclusive cuboid");
            }
        }

        public boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        /**
         * Checking the two opposite corners is enough for axis-aligned boxes, because every other
         * point of `other` lies between them.
         */
        public boolean contains(Box other) {
            return contains(other.minX, other.minY, other.minZ) &&
                    contains(other.maxX, other.maxY, other.maxZ);
        }
    }

    /**
     * `id` must pass `key`, so a null or malformed id fails at construction, before validation
     * runs.
     */
    public record Region(String id, Box box) {
        public Region {
            id = key(id);
            box = Objects.requireNonNull(box);
        }
    }

    public record Inventory(long generation, boolean complete, Set<String> sources) {
        public Inventory {
            if (generation < 1) {
                throw new IllegalArgumentException("Inventory generation");
            }
            // `Set.copyOf` makes the set immutable and rejects null elements; `key` then checks
            // each source name.
            sources = Set.copyOf(sources);
            sources.forEach(ProtectionSnapshots::key);
        }
    }

    public record Provider(
            Availability availability,
            boolean complete,
            long generation,
            long captured,
            long expires,
            List<Region> regions
    ) {
        /**
         * Negative generation or times are rejected here, but the stricter bounds (generation of
         * at least 1, expiry after capture) apply only in `validate`, and only for AVAILABLE
         * providers.
         */
        public Provider {
            availability = Objects.requireNonNull(availability);
            regions = List.copyOf(regions);
            if (generation < 0 || captured < 0 || expires < 0) {
                throw new IllegalArgumentException("Provider times/generation");
            }
        }
    }

    /**
     * The copied provider map is keyed by source name; `validate` requires those keys to equal the
     * inventory's sources exactly.
     */
    public record Dimension(Box coverage, Map<String, Provider> providers) {
        public Dimension {
            coverage = Objects.requireNonNull(coverage);
            providers = Map.copyOf(providers);
            providers.keySet().forEach(ProtectionSnapshots::key);
        }
    }

    /**
     * The schema and the revision ordering are checked in `validate`, not in this constructor.
     */
    public record Snapshot(
            int schema,
            long revision,
            long captured,
            long expires,
            Inventory inventory,
            Map<String, Dimension> dimensions
    ) {
        public Snapshot {
            inventory = Objects.requireNonNull(inventory);
            dimensions = Map.copyOf(dimensions);
            dimensions.keySet().forEach(ProtectionSnapshots::key);
        }
    }

    public record Point(String dimension, int x, int y, int z) {
        public Point {
            dimension = key(dimension);
        }
    }

    /**
     * `regions` holds "source|regionId" strings in sorted order; it is empty for UNKNOWN and
     * OUTSIDE.
     */
    public record Result(
            EcologyPolicy.Scope scope,
            long revision,
            String reason,
            List<String> regions
    ) {
        public Result {
            regions = List.copyOf(regions);
        }
    }

    public record Batch(long revision, List<Result> results) {
        public Batch {
            results = List.copyOf(results);
        }
    }

    public record Reload(boolean accepted, long revision, String reason) {
    }

    /**
     * Last accepted generation and content digest for one "dimension|source" key.
     */
    private record Seen(long generation, String digest) {
    }

    private final Limits limits;
    /**
     * Grows only through `publish`, only with AVAILABLE providers, and never beyond `historyKeys`
     * entries.
     */
    private final Map<String, Seen> seen = new HashMap<>();
    private Snapshot lastGood;
    /**
     * Starts true, so queries stay UNKNOWN until the first accepted publication.
     */
    private boolean unavailable = true;
    /**
     * Synchronized methods are reentrant, so another public call can only see this set when a
     * factory calls back on the same thread.
     */
    private boolean capturing;
    private boolean captureTainted;
    /**
     * The latest accepted clock reading; a later call may repeat it but must not go below it.
     */
    private long lastNow = -1;

    public ProtectionSnapshots(Limits limits) {
        this.limits = Objects.requireNonNull(limits);
    }

    public synchronized Optional<Snapshot> lastGood() {
        return Optional.ofNullable(lastGood);
    }

    /**
     * Marking a capture in progress as tainted makes `reloadFrom` discard whatever the factory
     * returns.
     */
    public synchronized void unavailable() {
        unavailable = true;
        if (capturing) {
            captureTainted = true;
        }
    }

    /**
     * Runs the factory while holding the lock; while it runs the service counts as unavailable, so
     * any reentrant query made by the factory gets UNKNOWN.
     */
    public synchronized Reload reloadFrom(Supplier<Snapshot> factory, long now) {
        if (capturing) {
            captureTainted = true;
            unavailable = true;
            return new Reload(false, revision(), "reentrant_capture_held");
        }
        // Saved so that `publish` can judge recovery from the state before the capture began, not
        // from the temporary flag set below.
        boolean priorUnavailable = unavailable;
        unavailable = true;
        capturing = true;
        captureTainted = false;
        boolean accepted = false;
        try {
            // Any RuntimeException from the factory, or a null factory, ends up in the catch below
            // and is reported as `capture_failed_held`.
            Snapshot replacement = Objects.requireNonNull(factory).get();
            if (captureTainted) {
                return new Reload(false, revision(), "capture_invalidated_held");
            }
            // Restoring the prior flag matters: if the service was available before, `recovering`
            // stays false and sources with a complete prior provider may repeat their generation.
            unavailable = priorUnavailable;
            Reload result = publish(replacement, now);
            accepted = result.accepted();
            return result;
        } catch (RuntimeException ex) {
            unavailable = true;
            return new Reload(false, revision(), "capture_failed_held");
        } finally {
            // Ensures that every rejected or tainted capture leaves the service unavailable,
            // whichever return path was taken.
            if (!accepted || captureTainted) {
                unavailable = true;
            }
            capturing = false;
        }
    }

    /**
     * Gives 0 before any publication, so the first candidate only needs revision 1 or higher.
     */
    private long revision() {
        return lastGood == null ? 0 : lastGood.revision();
    }

    /**
     * Example: with lastNow at 7, now=7 is accepted, while now=5 or now=-1 returns false and marks
     * the service unavailable until a publication succeeds.
     */
    private boolean time(long now) {
        if (now < 0 || now < lastNow) {
            unavailable = true;
            return false;
        }
        lastNow = now;
        return true;
    }

    /**
     * Rejected during a capture on the same thread, so that no snapshot can be published in the
     * middle of a factory call.
     */
    public synchronized Reload reload(Snapshot candidate, long now) {
        if (capturing) {
            captureTainted = true;
            unavailable = true;
            return new Reload(false, revision(), "reentrant_publication_held");
        }
        return publish(candidate, now);
    }

    /**
     * Only IllegalArgumentException and NullPointerException become an `invalid_candidate_held`
     * result; `seen` and `lastGood` change only after every check has passed.
     */
    private Reload publish(Snapshot candidate, long now) {
        if (!time(now)) {
            return new Reload(false, revision(), "clock_unavailable");
        }
        try {
            // True after a failure that followed an earlier success; then every AVAILABLE source
            // must strictly advance its generation.
            boolean recovering = unavailable && lastGood != null;
            validate(candidate, now);
            // Checks go into a staging map first, so a rejection partway through leaves the
            // history untouched.
            Map<String, Seen> staged = new HashMap<>();
            for (var dimension : candidate.dimensions().entrySet()) {
                for (var source : dimension.getValue().providers().entrySet()) {
                    Provider provider = source.getValue();
                    if (provider.availability() != Availability.AVAILABLE) {
                        continue;
                    }
                    String key = dimension.getKey() + "|" + source.getKey();
                    Seen next = new Seen(provider.generation(),
                            digest(dimension.getValue().coverage(), provider));
                    Seen previous = seen.get(key);
                    Dimension priorDimension = lastGood == null ? null :
                            lastGood.dimensions().get(dimension.getKey());
                    Provider priorProvider = priorDimension == null ? null :
                            priorDimension.providers().get(source.getKey());
                    // Without a complete, available prior provider the generation must strictly advance.
                    boolean requiresAdvance = recovering || priorProvider == null ||
                            priorProvider.availability() != Availability.AVAILABLE ||
                            !priorProvider.complete();
                    // Example with previous generation 3 and digest D: generation 2 is rejected;
                    // generation 3 with a digest other than D is rejected; generation 3 with
                    // digest D passes only when no advance is required.
                    if (previous != null && (next.generation < previous.generation ||
                            requiresAdvance && next.generation <= previous.generation ||
                            next.generation == previous.generation &&
                                    !next.digest.equals(previous.digest))) {
                        throw new IllegalArgumentException("source_generation_regressed_or_changed");
                    }
                    staged.put(key, next);
                }
            }
            // The capacity check counts keys already in the history plus new ones, so replacing
            // the entry for an existing key does not count twice.
            Set<String> union = new HashSet<>(seen.keySet());
            union.addAll(staged.keySet());
            if (union.size() > limits.historyKeys()) {
                throw new IllegalArgumentException("history_capacity");
            }
            seen.putAll(staged);
            lastGood = candidate;
            unavailable = false;
            return new Reload(true, revision(), "published_evidence_not_permission");
        } catch (IllegalArgumentException | NullPointerException ex) {
            unavailable = true;
            return new Reload(false, revision(), "invalid_candidate_held");
        }
    }

    /**
     * Each failing check throws IllegalArgumentException; the caller turns it into a rejection.
     */
    private void validate(Snapshot snapshot, long now) {
        Objects.requireNonNull(snapshot);
        // The revision must exceed the current one, capture may not lie in the future, and the
        // lifetime must be positive and at most `maxAge`; for example, captured 100 and expires
        // 100 fails.
        if (snapshot.schema() != SCHEMA || snapshot.revision() < 1 ||
                snapshot.revision() <= revision() || snapshot.captured() < 0 ||
                snapshot.captured() > now || snapshot.expires() <= snapshot.captured() ||
                snapshot.expires() - snapshot.captured() > limits.maxAge() ||
                snapshot.dimensions().isEmpty() ||
                snapshot.dimensions().size() > limits.dimensions() ||
                snapshot.inventory().sources().size() > limits.providers() ||
                !snapshot.inventory().sources().contains(OPERATOR)) {
            throw new IllegalArgumentException("snapshot_bounds");
        }
        // When the inventory generation is equal, the inventories must be equal too: same
        // completeness and same source set.
        if (lastGood != null && (snapshot.captured() < lastGood.captured() ||
                snapshot.inventory().generation() < lastGood.inventory().generation() ||
                snapshot.inventory().generation() == lastGood.inventory().generation() &&
                        !snapshot.inventory().equals(lastGood.inventory()))) {
            throw new IllegalArgumentException("inventory_or_capture_regressed");
        }
        // Counts regions across all dimensions and providers against a single `regions` limit.
        int count = 0;
        for (Dimension dimension : snapshot.dimensions().values()) {
            box(dimension.coverage());
            // Requires exact equality, so a provider missing from a dimension and a provider
            // absent from the inventory both fail.
            if (!dimension.providers().keySet().equals(snapshot.inventory().sources())) {
                throw new IllegalArgumentException("missing_or_uninventoried_provider");
            }
            for (Provider provider : dimension.providers().values()) {
                if (provider.availability() == Availability.AVAILABLE &&
                        (provider.generation() < 1 || provider.captured() > snapshot.captured() ||
                                provider.expires() <= provider.captured() ||
                                provider.expires() - provider.captured() > limits.maxAge())) {
                    throw new IllegalArgumentException("provider_bounds");
                }
                // Duplicate ids are checked within one provider only; two sources may use the same
                // region id.
                Set<String> identifiers = new HashSet<>();
                for (Region region : provider.regions()) {
                    count++;
                    if (count > limits.regions() || !identifiers.add(region.id())) {
                        throw new IllegalArgumentException("region_capacity_or_duplicate");
                    }
                    box(region.box());
                    if (!dimension.coverage().contains(region.box())) {
                        throw new IllegalArgumentException("region_outside_coverage");
                    }
                }
            }
        }
    }

    /**
     * Checks all six coordinates against `coordinateAbs`.
     */
    private void box(Box value) {
        for (int coordinate : new int[]{value.minX(), value.minY(), value.minZ(), value.maxX(),
                value.maxY(), value.maxZ()}) {
            // Widening to long first matters because `Math.abs(Integer.MIN_VALUE)` on an int stays
            // negative and would slip past the bound.
            if (Math.abs((long) coordinate) > limits.coordinateAbs()) {
                throw new IllegalArgumentException("coordinate_bound");
            }
        }
    }

    /**
     * A null point fails in `List.of`, before the clock is read.
     */
    public synchronized Result query(Point point, long now) {
        return queryAll(List.of(point), now).results().getFirst();
    }

    /**
     * The batch size is checked before `time`, so an oversized batch throws without touching the
     * clock.
     */
    public synchronized Batch queryAll(List<Point> points, long now) {
        List<Point> copy = List.copyOf(points);
        if (copy.size() > limits.batch()) {
            throw new IllegalArgumentException("batch_capacity");
        }
        // A bad clock degrades every point in this batch and, through `time`, leaves the service
        // unavailable after the call.
        boolean clock = time(now);
        Snapshot active = lastGood;
        // Reads the snapshot and the flags once, so every point in the batch is judged against the
        // same state.
        boolean degraded = unavailable || !clock;
        return new Batch(revision(), copy.stream()
                .map(point -> evaluate(active, degraded, point, now)).toList());
    }

    /**
     * The revision is 0 when no snapshot has been accepted yet.
     */
    private Result unknown(String reason, Snapshot snapshot) {
        return new Result(EcologyPolicy.Scope.UNKNOWN,
                snapshot == null ? 0 : snapshot.revision(), reason, List.of());
    }

    /**
     * The order of the checks sets which reason is reported: availability, then snapshot expiry,
     * inventory completeness, dimension, coverage, and finally each provider.
     */
    private Result evaluate(Snapshot snapshot, boolean degraded, Point point, long now) {
        if (snapshot == null || degraded) {
            return unknown("service_unavailable", snapshot);
        }
        // Expiry is exclusive: with expires 500, now 499 may be answered and now 500 is stale.
        if (now >= snapshot.expires()) {
            return unknown("snapshot_stale", snapshot);
        }
        if (!snapshot.inventory().complete()) {
            return unknown("source_inventory_incomplete", snapshot);
        }
        Dimension dimension = snapshot.dimensions().get(point.dimension());
        if (dimension == null) {
            return unknown("dimension_uncovered", snapshot);
        }
        if (!dimension.coverage().contains(point.x(), point.y(), point.z())) {
            return unknown("outside_coverage", snapshot);
        }
        // A single unavailable, incomplete or expired provider makes the whole dimension UNKNOWN,
        // even if another source has a hit.
        for (Provider provider : dimension.providers().values()) {
            if (provider.availability() != Availability.AVAILABLE || !provider.complete() ||
                    now >= provider.expires()) {
                return unknown("provider_unavailable_incomplete_or_stale", snapshot);
            }
        }
        // Collects hits from every source; for example, hits from "a:s" region "a:r2" and "a:s"
        // region "a:r1" come out sorted as "a:s|a:r1", "a:s|a:r2".
        List<String> ids = new ArrayList<>();
        dimension.providers().forEach((source, provider) -> provider.regions().forEach(region -> {
            if (region.box().contains(point.x(), point.y(), point.z())) {
                ids.add(source + "|" + region.id());
            }
        }));
        Collections.sort(ids);
        return new Result(ids.isEmpty() ? EcologyPolicy.Scope.OUTSIDE :
                EcologyPolicy.Scope.PROTECTED, snapshot.revision(),
                ids.isEmpty() ? "complete_coverage_no_hit" : "protected_union", ids);
    }

    /**
     * Requires a lowercase "namespace:path" of at most 256 characters; for example,
     * "primalrealms:operator_regions" matches, while "Foo:bar" and "bar" fail.
     */
    private static String key(String value) {
        if (value == null || value.length() > 256 ||
                !value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Exact namespaced key required");
        }
        return value;
    }

    /**
     * The digest covers coverage, completeness, times and regions, but not generation or
     * availability, so the same content under a new generation yields the same digest.
     */
    private static String digest(Box coverage, Provider provider) {
        StringBuilder value = new StringBuilder()
                .append(coverage).append('|').append(provider.complete())
                .append('|').append(provider.captured()).append('|').append(provider.expires());
        // Sorting by id makes the digest independent of list order; box text comes from the
        // record's `toString`.
        provider.regions().stream().sorted(Comparator.comparing(Region::id)).forEach(region ->
                value.append('|').append(region.id()).append('|').append(region.box()));
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("Required SHA-256 unavailable", ex);
        }
    }
}
