/*
 * Keeps the most recent observations, up to capacity, of elapsed time, entity count, seed count
 * and outcome, in four preallocated parallel arrays that share one ring index. A Snapshot sums
 * them on demand. observe and snapshot both synchronize on the instance, so a snapshot never sees
 * a half-written slot.
 */
package com.raldelor.ecology;

/**
 * Bounded, synchronized metric retention for diagnostics.
 *
 * <p>Preallocated parallel arrays form a bounded ring buffer.
 * All timing fields are exact {@code long} nanoseconds and never silently narrow.
 */
public final class PrimateCensusMetrics {
    public enum Outcome {
        READY,
        HOLD
    }

    public record Snapshot(
        int count,
        int readyCount,
        int holdCount,
        long elapsedTotalNanos,
        long elapsedMaxNanos,
        long entityTotal,
        long seedTotal) {
        /**
         * Compact constructor: every field must be non-negative, including a zero Snapshot.
         */
        public Snapshot {
            if (count < 0 || readyCount < 0 || holdCount < 0 || elapsedTotalNanos < 0L || elapsedMaxNanos < 0L || entityTotal < 0L || seedTotal < 0L) {
                throw new IllegalArgumentException("Snapshot fields must be non-negative");
            }
        }
    }

    private final int capacity;
    private final long[] elapsedNanosRing;
    private final int[] entitiesRing;
    private final int[] seedsRing;
    private final byte[] outcomesRing;

    private int head = 0;
    private int count = 0;

    public PrimateCensusMetrics(int capacity) {
        if (capacity < 1 || capacity > 4096) {
            throw new IllegalArgumentException("Capacity must be between 1 and 4096: " + capacity);
        }
        this.capacity = capacity;
        this.elapsedNanosRing = new long[capacity];
        this.entitiesRing = new int[capacity];
        this.seedsRing = new int[capacity];
        this.outcomesRing = new byte[capacity];
    }

    public int capacity() {
        return capacity;
    }

    /**
     * Invalid input returns false and writes nothing. Otherwise it writes slot head, advances head
     * modulo capacity and lets count saturate at capacity. With capacity 3, four calls write slots
     * 0, 1, 2 and then overwrite 0, and count stays 3.
     */
    public synchronized boolean observe(long elapsedNanos, int entities, int seeds, Outcome outcome) {
        if (elapsedNanos < 0L || entities < 0 || seeds < 0 || outcome == null) {
            return false;
        }
        elapsedNanosRing[head] = elapsedNanos;
        entitiesRing[head] = entities;
        seedsRing[head] = seeds;
        // READY is stored as 0 and HOLD as 1; snapshot counts any non-zero byte as hold.
        outcomesRing[head] = outcome == Outcome.READY ? (byte) 0 : (byte) 1;

        head = (head + 1) % capacity;
        if (count < capacity) {
            count++;
        }
        return true;
    }

    public synchronized Snapshot snapshot() {
        if (count == 0) {
            return new Snapshot(0, 0, 0, 0L, 0L, 0L, 0L);
        }

        int ready = 0;
        int hold = 0;
        long elapsedTotal = 0L;
        long elapsedMax = 0L;
        long entityTotal = 0L;
        long seedTotal = 0L;

        // When the ring is full, the oldest slot is head; before that, the entries fill slots 0 to
        // count-1. With capacity 3, full and head 1, the loop visits 1, 2 and 0.
        int start = (count == capacity) ? head : 0;
        for (int i = 0; i < count; i++) {
            int idx = (start + i) % capacity;
            long elapsed = elapsedNanosRing[idx];
            if (elapsed > elapsedMax) {
                elapsedMax = elapsed;
            }
            // The elapsed total saturates at Long.MAX_VALUE instead of wrapping. The entity and
            // seed totals add at most 4096 non-negative int values and fit in a long.
            if (Long.MAX_VALUE - elapsedTotal < elapsed) {
                elapsedTotal = Long.MAX_VALUE;
            } else {
                elapsedTotal += elapsed;
            }
            entityTotal += entitiesRing[idx];
            seedTotal += seedsRing[idx];
            if (outcomesRing[idx] == 0) {
                ready++;
            } else {
                hold++;
            }
        }

        return new Snapshot(count, ready, hold, elapsedTotal, elapsedMax, entityTotal, seedTotal);
    }
}
