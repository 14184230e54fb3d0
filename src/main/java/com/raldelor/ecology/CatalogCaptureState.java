/*
 * Produces catalog snapshots stamped with an epoch. Real data is returned only while the instance
 * is started, not closed, no reload is held, and the reader reports the server thread and a
 * current, live state; otherwise it returns an UNKNOWN snapshot. A shared monotonic clock feeds
 * the per-instance epoch, and invalidate pushes the epoch forward so that any capture overlapping
 * it is discarded. start must succeed before capture can return data.
 */
package com.raldelor.ecology;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

public final class CatalogCaptureState implements HabitatRegistry.CatalogSource {
    public interface Reader { boolean onServerThread(); boolean currentAndLive(); HabitatRegistry.CatalogSnapshot read(); }
    private static final AtomicLong CLOCK = new AtomicLong();
    private final Reader reader;
    /**
     * incrementExact throws ArithmeticException on overflow instead of wrapping, so stamps keep
     * increasing.
     */
    private static long next() { return CLOCK.updateAndGet(v -> Math.incrementExact(v)); }
    private final AtomicLong epoch = new AtomicLong(next());
    private volatile boolean started;
    private volatile boolean closed;
    private final ReloadGate reloads = new ReloadGate(this::invalidate);
    private HabitatRegistry.CatalogSnapshot accepted;
    private long acceptedEpoch = -1L;
    public CatalogCaptureState(Reader reader) { this.reader = Objects.requireNonNull(reader); }
    /**
     * Invalidating here moves the epoch past any value observed before start.
     */
    public void start() { if (!reader.onServerThread() || !reader.currentAndLive() || closed || started) throw new IllegalStateException("Invalid catalog lifecycle start"); invalidate(); started = true; }
    /**
     * If two threads draw 10 and 11 and 11 lands first, max keeps 11, so the epoch never moves
     * backwards.
     */
    public void invalidate() { epoch.accumulateAndGet(next(), Math::max); }
    public ReloadGate.Ticket beginReload() { return reloads.begin(); }
    public void completeReload(ReloadGate.Ticket ticket, boolean current) { reloads.complete(ticket, current); }
    public <T> CompletableFuture<T> observeReload(ReloadGate.Ticket ticket, CompletableFuture<T> future) { return reloads.observe(ticket, future); }
    public void close() { closed = true; reloads.close(); }

    /**
     * Even empty results carry the epoch, so callers can still order them.
     */
    private HabitatRegistry.CatalogSnapshot unknown(long value) { return new HabitatRegistry.CatalogSnapshot(value, HabitatRegistry.CatalogState.UNKNOWN, Set.of(), Set.of(), Set.of(), Map.of(), Map.of()); }
    private boolean ready() { return started && !closed && !reloads.held() && reader.onServerThread() && reader.currentAndLive(); }
    private static boolean same(HabitatRegistry.CatalogSnapshot a, HabitatRegistry.CatalogSnapshot b) { return a != null && a.dimensions().equals(b.dimensions()) && a.biomes().equals(b.biomes()) && a.entities().equals(b.entities()) && a.biomeTags().equals(b.biomeTags()) && a.entityAffinities().equals(b.entityAffinities()); }
    @Override public HabitatRegistry.CatalogSnapshot capture() {
        long before = epoch.get();
        if (!ready()) return unknown(before);
        HabitatRegistry.CatalogSnapshot raw;
        // A failed read bumps the epoch, so an overlapping capture fails its later epoch checks.
        try { raw = Objects.requireNonNull(reader.read()); } catch (RuntimeException ex) { invalidate(); return unknown(epoch.get()); }
        if (!ready() || epoch.get() != before || raw.state() != HabitatRegistry.CatalogState.READY) return unknown(epoch.get());
        // Identical content under an unchanged epoch returns the same object and stamp, so
        // consumers see no change.
        if (acceptedEpoch == before && same(accepted, raw)) return accepted;
        long nextEpoch = next();
        // This fails if invalidate ran after before was read, and the read is then dropped.
        if (!this.epoch.compareAndSet(before, nextEpoch)) return unknown(this.epoch.get());
        var candidate = new HabitatRegistry.CatalogSnapshot(nextEpoch, HabitatRegistry.CatalogState.READY, raw.dimensions(), raw.biomes(), raw.entities(), raw.biomeTags(), raw.entityAffinities());
        if (!ready() || epoch.get() != nextEpoch) return unknown(epoch.get());
        accepted = candidate; acceptedEpoch = nextEpoch; return candidate;
    }
}
