/*
 * Runs a bounded search on one thread: it asks a Port for the biome id at points taken from a
 * cursor around an origin, and stops at the first "minecraft:plains" result. Each tick pulls at
 * most maxQueries batches and looks up only the first point of each batch. A tick ends the search
 * in FOUND, EXHAUSTED or HOLD, and once the state leaves SEARCHING, later ticks return at once.
 * The Port's valid() is checked before and after each lookup, so a port that loses its context or
 * reenters tick during biome() leaves the search in HOLD with no candidate.
 */
package com.raldelor.ecology;

import java.util.Objects;
import java.util.regex.Pattern;

public final class QuietBiomeNoiseSearch {
    public interface Port {
        boolean valid();
        String biome(QuietNoiseSearchCursor.Point point) throws Exception;
    }

    /**
     * Nothing in this class sets state back to SEARCHING, so FOUND, EXHAUSTED and HOLD are final.
     */
    public enum State {SEARCHING, FOUND, EXHAUSTED, HOLD}

    /**
     * Matches namespace:path ids such as "minecraft:plains", where the path may also contain '/';
     * a null or non-matching id leaves the search in HOLD.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private final Port port;
    private final QuietNoiseSearchCursor cursor;
    /**
     * Captured at construction; tick rejects calls from any other thread.
     */
    private final Thread thread = Thread.currentThread();
    private State state = State.SEARCHING;
    private QuietNoiseSearchCursor.Point candidate;
    private int queries;
    /**
     * True only while a tick runs, so a nested tick from inside port.biome can be detected.
     */
    private boolean ticking;

    public QuietBiomeNoiseSearch(Port port, int originX, int originZ) {
        this.port = Objects.requireNonNull(port);
        this.cursor = new QuietNoiseSearchCursor(originX, originZ, 64, 8_192, 128, 8_192, 1);
    }

    public void tick(int maxQueries, long budgetNanos) {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Foreign thread");
        }
        // Caps each tick at 32 lookups and 5 ms.
        if (maxQueries < 1 || maxQueries > 32 || budgetNanos < 1 || budgetNanos > 5_000_000L) {
            throw new IllegalArgumentException("Bounded query budget required");
        }
        // The nested call throws after setting HOLD, so the outer tick ends in HOLD too, either
        // through its catch or through the state check after biome() returns.
        if (ticking) {
            state = State.HOLD;
            candidate = null;
            throw new IllegalStateException("Reentrant query");
        }
        if (state != State.SEARCHING) {
            return;
        }
        ticking = true;
        long start = System.nanoTime();
        try {
            // The clock is read only before a lookup, so one slow biome() call can run past
            // budgetNanos.
            for (int index = 0; index < maxQueries && state == State.SEARCHING &&
                    System.nanoTime() - start < budgetNanos; index++) {
                if (!port.valid()) {
                    state = State.HOLD;
                    return;
                }
                QuietNoiseSearchCursor.Batch batch = cursor.next();
                if (batch.points().isEmpty()) {
                    state = State.EXHAUSTED;
                    return;
                }
                // queries counts every lookup attempted across all ticks, including ones that
                // later hold.
                QuietNoiseSearchCursor.Point point = batch.points().getFirst();
                queries++;
                String biome = port.biome(point);
                // The port may have reentered or lost its context during the lookup.
                if (state != State.SEARCHING || !port.valid()) {
                    state = State.HOLD;
                    candidate = null;
                    return;
                }
                if (biome == null || !ID.matcher(biome).matches()) {
                    state = State.HOLD;
                    return;
                }
                if (biome.equals("minecraft:plains")) {
                    candidate = point;
                    state = State.FOUND;
                    return;
                }
                // For any end other than ACTIVE, the search stops as EXHAUSTED once this batch's
                // point has failed to match.
                if (batch.end() != QuietNoiseSearchCursor.End.ACTIVE) {
                    state = State.EXHAUSTED;
                }
            }
        } catch (Exception ex) {
            state = State.HOLD;
            candidate = null;
        } finally {
            // This also runs on each early return inside the loop, so the next tick is not taken
            // for reentry.
            ticking = false;
        }
    }

    public State state() {
        return state;
    }

    public QuietNoiseSearchCursor.Point candidate() {
        return candidate;
    }

    public int queries() {
        return queries;
    }
}
