/*
 * Holds the active mapping from dimension id to ecology mode for one world binding and replaces it
 * only through validated reloads. The initial snapshot has revision 0 and no entries, so every
 * dimension resolves to UNKNOWN until a reload is accepted. reload checks schema, a strictly
 * rising revision, the binding, the entry limit, known dimensions and duplicates, then publishes a
 * fresh immutable snapshot with one volatile write. Any rejection leaves the previous snapshot
 * active, and once closed, reloads only hold.
 */
package com.raldelor.ecology;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DimensionModeConfig {
    public record Entry(String dimension, String mode) { }
    public record Config(long schema, long revision, String worldBinding, List<Entry> entries) { }
    /**
     * modes is copied immutably, so a null key or value throws; a dimension with no entry resolves
     * to UNKNOWN.
     */
    public record Snapshot(long revision, String worldBinding, Map<HabitatRegistry.Id, EcologyPolicy.Mode> modes) { public Snapshot { modes = Map.copyOf(modes); } public EcologyPolicy.Mode resolve(HabitatRegistry.Id dimension) { return modes.getOrDefault(dimension, EcologyPolicy.Mode.UNKNOWN); } }
    public enum Status { ACCEPTED, REJECTED, HOLD }
    public record Reload(Status status, Snapshot active, String reason) { }
    private final String expectedWorldBinding;
    private final int maxDimensions;
    private volatile Snapshot active;
    private volatile boolean closed;
    /**
     * The binding must be non-blank and at most 256 characters, and at least one dimension must be
     * allowed.
     */
    public DimensionModeConfig(String worldBinding, int maxDimensions) { if (worldBinding == null || worldBinding.isBlank() || worldBinding.length() > 256 || maxDimensions < 1) throw new IllegalArgumentException("Explicit scope/limit required"); expectedWorldBinding = worldBinding; this.maxDimensions = maxDimensions; active = new Snapshot(0L, worldBinding, Map.of()); }
    public Snapshot snapshot() { return active; }
    public boolean closed() { return closed; }
    /**
     * close and reload share the monitor, so a reload in progress finishes before close takes
     * effect; snapshot readers take no lock.
     */
    public synchronized void close() { closed = true; }
    public synchronized Reload reload(Config candidate, Set<HabitatRegistry.Id> catalog) {
        if (closed) return new Reload(Status.HOLD, active, "Lifetime closed");
        if (catalog == null) return new Reload(Status.HOLD, active, "Dimension authority unavailable");
        // With active revision 5, candidate 5 is rejected and 6 accepted; Long.MAX_VALUE is
        // refused. Mode names go through valueOf, so an unknown name throws
        // IllegalArgumentException and a null one NullPointerException, and List.copyOf throws on
        // a null entry; all of these become REJECTED. putIfAbsent returning a value marks a
        // repeated dimension. The snapshot always carries the expected binding, not the
        // candidate's string.
        final Snapshot fresh; try { if (candidate == null || candidate.schema() != 1L || candidate.revision() <= active.revision() || candidate.revision() == Long.MAX_VALUE || !expectedWorldBinding.equals(candidate.worldBinding())) throw new IllegalArgumentException("Schema/revision/world binding"); if (candidate.entries() == null || candidate.entries().size() > maxDimensions) throw new IllegalArgumentException("Dimension limit/null"); var entries = List.copyOf(candidate.entries()); var known = Set.copyOf(catalog); if (entries.size() > maxDimensions) throw new IllegalArgumentException("Dimension limit"); var modes = new HashMap<HabitatRegistry.Id, EcologyPolicy.Mode>(); for (var entry : entries) { var id = HabitatRegistry.Id.parse(entry.dimension()); var mode = EcologyPolicy.Mode.valueOf(entry.mode()); if (mode == EcologyPolicy.Mode.UNKNOWN || !known.contains(id) || modes.putIfAbsent(id, mode) != null) throw new IllegalArgumentException("Unknown mode/dimension or duplicate mapping"); } fresh = new Snapshot(candidate.revision(), expectedWorldBinding, modes); } catch (IllegalArgumentException | NullPointerException rejected) { return new Reload(Status.REJECTED, active, "Invalid operator config; last good unchanged"); }
        // Publishing only after full validation means readers never see a partly built mapping.
        active = fresh;
        return new Reload(Status.ACCEPTED, fresh, "Explicit mappings validated; no travel/isolation enabled");
    }
}
