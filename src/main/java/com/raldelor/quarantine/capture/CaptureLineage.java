/*
 * Tracks each chunk read in memory from begin through capture, decode and manager observation, and
 * rejects tokens from another world, dimension, server session or storage session. begin registers
 * a read, captured stores its Capture and charges its bytes, decoded binds a batch object to the
 * read, and observeManagerBatch hands back that read's capture once. Every step after begin
 * requires the token to still be the newest one for its chunk and not marked failed, so a newer
 * generation for the same chunk makes older reads unusable. All public methods lock the instance,
 * and close empties all state and refuses later tokens.
 */
package com.raldelor.quarantine.capture;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Lifetime-bound monitor for in-memory capture-to-retention lineage. It persists nothing.
 *
 * <p>Retention is bounded by read count and captured byte count only.
 */
public final class CaptureLineage<B> implements AutoCloseable {
    /**
     * Key for the latest map; record equality compares x and z.
     */
    private record Chunk(int x, int z) {}
    /**
     * Per-read state, filled in step by step: capture, then batch, then managerObserved.
     */
    private static final class Entry<B> {
        final FullSourceCapture.Token token;
        FullSourceCapture.Capture capture;
        B batch;
        boolean failed;
        boolean managerObserved;
        Entry(FullSourceCapture.Token token) { this.token = token; }
    }
    private final UUID world, serverSession, storageSession;
    private final String dimension;
    /**
     * Keyed by readOperation; entries are only removed by close, so maxReads caps every read begun
     * over the lifetime.
     */
    private final Map<UUID, Entry<B>> reads = new HashMap<>();
    private final Map<Chunk, FullSourceCapture.Token> latest = new HashMap<>();
    /**
     * Identity map, so two distinct batch objects that compare equal still get separate entries.
     */
    private final IdentityHashMap<B, Entry<B>> batches = new IdentityHashMap<>();
    private final int maxReads;
    private final long maxBytes;
    private long retainedBytes;
    private boolean closed;

    public CaptureLineage(UUID world, String dimension, UUID server, UUID storage, int maxReads,
            long maxBytes) {
        this.world = Objects.requireNonNull(world);
        this.dimension = Objects.requireNonNull(dimension);
        this.serverSession = Objects.requireNonNull(server);
        this.storageSession = Objects.requireNonNull(storage);
        // Both limits must be at least 1; zero or negative limits are refused.
        if (maxReads < 1 || maxBytes < 1) {
            throw new IllegalArgumentException("Explicit retained resource limits required");
        }
        this.maxReads = maxReads;
        this.maxBytes = maxBytes;
    }
    private void scope(FullSourceCapture.Token t) throws IOException {
        if (closed || !world.equals(t.world()) || !dimension.equals(t.dimension())
                || !serverSession.equals(t.serverSession())
                || !storageSession.equals(t.storageSession())) {
            throw new IOException("Closed/foreign source lifetime");
        }
    }
    public synchronized void begin(FullSourceCapture.Token t) throws IOException {
        scope(t); var chunk = new Chunk(t.chunkX(), t.chunkZ()); var previous = latest.get(chunk);
        // A repeated readOperation is refused, and so is a generation that is not newer: with a
        // previous generation of 5 for this chunk, a token with 5 fails and one with 6 passes.
        if (reads.size() >= maxReads || reads.containsKey(t.readOperation())
                || previous != null && t.generation() <= previous.generation()) {
            throw new IOException("Capacity/replay/stale generation");
        }
        // Replacing the chunk's latest token makes any older token for that chunk fail in current.
        reads.put(t.readOperation(), new Entry<>(t)); latest.put(chunk, t);
    }
    private Entry<B> current(FullSourceCapture.Token t) throws IOException {
        scope(t); var e = reads.get(t.readOperation());
        // The stored token must equal this one in every field and still be the latest for its
        // chunk.
        if (e == null || !e.token.equals(t) || e.failed || !t.equals(latest.get(
                new Chunk(t.chunkX(), t.chunkZ())))) {
            throw new IOException("Stale/unknown/failed capture token");
        }
        return e;
    }
    public synchronized void captured(FullSourceCapture.Capture c) throws IOException {
        var e = current(c.token());
        // Written as a subtraction so the sum cannot overflow: with maxBytes 100 and 70 retained,
        // a 40-byte capture fails because 40 > 30.
        if (e.capture != null || c.byteLength() > maxBytes - retainedBytes) {
            throw new IOException("Duplicate/capture byte capacity");
        }
        e.capture = c;
        retainedBytes += c.byteLength();
    }
    public synchronized void decoded(FullSourceCapture.Token t, B batch) throws IOException {
        Objects.requireNonNull(batch); var e = current(t);
        // decoded needs a prior capture, and each read and each batch object can be bound only
        // once.
        if (e.capture == null || e.batch != null || batches.containsKey(batch)) {
            throw new IOException("Missing capture/ambiguous batch identity");
        }
        e.batch = batch; batches.put(batch, e);
    }
    public synchronized FullSourceCapture.Capture observeManagerBatch(B batch) throws IOException {
        var e = batches.get(batch);
        // Re-running current catches a batch whose read has since gone stale or been marked
        // failed.
        if (e == null || current(e.token) != e || e.managerObserved) {
            throw new IOException("Unbound/repeated manager batch");
        }
        e.managerObserved = true;
        return e.capture;
    }
    public synchronized void failed(FullSourceCapture.Token t) throws IOException {
        scope(t); var e = reads.get(t.readOperation());
        // Unlike current, this does not require the token to be the latest, so a superseded read
        // can still be marked failed.
        if (e == null || !e.token.equals(t)) throw new IOException("Unknown failed operation");
        e.failed = true;
    }
    public synchronized long retainedBytes() { return retainedBytes; }
    @Override public synchronized void close() {
        // Clearing the maps and setting closed means scope refuses every later token.
        closed = true; reads.clear(); latest.clear(); batches.clear(); retainedBytes = 0;
    }
}
