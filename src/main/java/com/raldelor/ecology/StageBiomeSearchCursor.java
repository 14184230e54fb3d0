/*
 * Searches step by step for a jungle-family biome around the origin x,z. It samples the Port's
 * noiseBiome on a grid of square rings spaced step blocks apart, at three heights per cell, with a
 * bounded number of queries per tick. Each tick continues from the ring, index and height cursor
 * left by the last one and ends in FOUND, NOT_FOUND or HOLD. All three are terminal, because tick
 * returns unless the state is SEARCHING. fence runs before and after every query and holds the
 * search if the Port reports a wrong thread, a dead owner or any players online.
 */
package com.raldelor.ecology;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public final class StageBiomeSearchCursor {
    public enum State {
        SEARCHING,
        FOUND,
        NOT_FOUND,
        HOLD
    }

    public record Candidate(int x, int y, int z, String biome) {}

    public interface Port {
        boolean ownerThread();

        boolean liveOwner();

        boolean hasPlayers();

        String noiseBiome(int x, int y, int z) throws Exception;
    }

    /**
     * Accepts only namespace:path ids made of lowercase letters, digits and _ . - in the
     * namespace, with / also allowed in the path.
     */
    private static final Pattern BIOME_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Set<String> JUNGLE_CANDIDATES = Set.of(
            "minecraft:jungle",
            "minecraft:bamboo_jungle",
            "minecraft:sparse_jungle",
            "biomesoplenty:fungal_jungle",
            "biomesoplenty:rainforest",
            "biomesoplenty:rocky_rainforest",
            "biomesoplenty:tropics",
            "terralith:amethyst_rainforest",
            "terralith:jungle_mountains",
            "terralith:rocky_jungle",
            "terralith:tropical_jungle");
    /**
     * Every grid cell is sampled at these heights in order before the cursor moves on.
     */
    private static final int[] HEIGHTS = {64, 96, 128};
    private static final int DEFAULT_STEP = 128;

    private final Port port;
    /**
     * Captured at construction; every tick must come from this same thread.
     */
    private final Thread thread;
    private final int x;
    private final int z;
    private final int radius;
    private final int step;
    private State state = State.SEARCHING;
    private Candidate found;
    private String reason = "searching";
    /**
     * Ring runs from 0 to radius, index is the cell within the ring, and height indexes HEIGHTS.
     */
    private int ring;
    private int index;
    private int height;
    private int queries;
    private boolean ticking;

    public StageBiomeSearchCursor(final Port port, final int x, final int z, final int radius) {
        this(port, x, z, radius, DEFAULT_STEP);
    }

    /**
     * The Port must confirm the owner thread. Radius 0 to 64 and step 128 or 512 are the only
     * accepted values.
     */
    public StageBiomeSearchCursor(final Port port, final int x, final int z, final int radius, final int step) {
        this.port = Objects.requireNonNull(port);
        thread = Thread.currentThread();
        if (!port.ownerThread()) {
            throw new IllegalStateException("Owner thread required");
        }
        if (radius < 0 || radius > 64) {
            throw new IllegalArgumentException("Radius must be 0..64 cells");
        }
        if (step != DEFAULT_STEP && step != 512) {
            throw new IllegalArgumentException("Spacing must be 128 or 512 blocks");
        }
        // Fail early if the outermost ring would overflow int coordinates.
        final int span = Math.multiplyExact(radius, step);
        Math.addExact(x, span);
        Math.subtractExact(x, span);
        Math.addExact(z, span);
        Math.subtractExact(z, span);
        this.x = x;
        this.z = z;
        this.radius = radius;
        this.step = step;
    }

    public State state() {
        return state;
    }

    public Candidate candidate() {
        return found;
    }

    public int queries() {
        return queries;
    }

    public String reason() {
        return reason;
    }

    /**
     * A held cursor never exposes a candidate.
     */
    private void hold(final String why) {
        state = State.HOLD;
        found = null;
        reason = why;
    }

    /**
     * Returns false both when the fence fails, which holds the search, and when the state is
     * already not SEARCHING.
     */
    private boolean fence() {
        if (!port.ownerThread() || !port.liveOwner() || port.hasPlayers()) {
            hold("owner or empty-player fence");
            return false;
        }
        return state == State.SEARCHING;
    }

    /**
     * The thread and reentrancy checks run before the state check. A reentrant call holds the
     * cursor and throws, so the outer call's loop ends on its next check.
     */
    public void tick(final int queryBudget, final long nanosBudget) {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Foreign thread");
        }
        if (ticking) {
            hold("reentrant tick");
            throw new IllegalStateException("Reentrant search");
        }
        if (state != State.SEARCHING) {
            return;
        }
        // Budgets are validated only while searching: 1 to 32 queries and 0 to 50 ms, where 0 ns
        // means no time limit.
        if (queryBudget < 1
                || queryBudget > 32
                || nanosBudget < 0
                || nanosBudget > 50_000_000L) {
            throw new IllegalArgumentException("Explicit bounded query/time budget required");
        }
        ticking = true;
        final long begin = System.nanoTime();
        try {
            // Time is checked before each query, so a query already issued is never cut short and
            // can run past the budget.
            for (int issued = 0;
                    issued < queryBudget
                            && state == State.SEARCHING
                            && (nanosBudget <= 0 || System.nanoTime() - begin < nanosBudget);
                    issued++) {
                if (!fence()) {
                    return;
                }
                // Walk the square ring around the origin side by side; ring 0 is the origin cell.
                int deltaX = 0;
                int deltaZ = 0;
                // Ring r has 8r cells on four sides of 2r each, walked as bottom, right, top,
                // left. For example, ring 1 index 3 gives side length 2, position 1 and offset 1,
                // so deltaX is 1 and deltaZ is 0.
                if (ring > 0) {
                    final int side = ring * 2;
                    final int position = index / side;
                    final int offset = index % side;
                    switch (position) {
                        case 0 -> {
                            deltaX = -ring + offset;
                            deltaZ = -ring;
                        }
                        case 1 -> {
                            deltaX = ring;
                            deltaZ = -ring + offset;
                        }
                        case 2 -> {
                            deltaX = ring - offset;
                            deltaZ = ring;
                        }
                        case 3 -> {
                            deltaX = -ring;
                            deltaZ = ring - offset;
                        }
                        default -> throw new IllegalStateException("Invalid ring cursor");
                    }
                }
                // Exact arithmetic turns an overflow into an exception, which the catch below
                // turns into HOLD.
                final int sampleX =
                        Math.addExact(x, Math.multiplyExact(deltaX, step));
                final int sampleZ =
                        Math.addExact(z, Math.multiplyExact(deltaZ, step));
                final int sampleY = HEIGHTS[height];
                // Counted before the call, so a query that fails is still counted.
                queries++;
                final String biome = port.noiseBiome(sampleX, sampleY, sampleZ);
                // Checked again because the Port call may take time or change the owner or player
                // state.
                if (!fence()) {
                    return;
                }
                if (biome == null || !BIOME_ID.matcher(biome).matches()) {
                    hold("invalid biome identity");
                    return;
                }
                if (JUNGLE_CANDIDATES.contains(biome)) {
                    found = new Candidate(sampleX, sampleY, sampleZ, biome);
                    state = State.FOUND;
                    reason = "noise candidate only";
                    return;
                }
                // Heights advance first, then the cell within the ring, then the ring. Radius 0
                // checks only the origin, three queries in all.
                height++;
                if (height == HEIGHTS.length) {
                    height = 0;
                    index++;
                    // Ring 0 is the single origin cell; ring r has 8r cells.
                    final int ringLimit = ring == 0 ? 1 : ring * 8;
                    if (index == ringLimit) {
                        index = 0;
                        ring++;
                        if (ring > radius) {
                            state = State.NOT_FOUND;
                            reason = "bounded grid exhausted";
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // Any exception from the Port or from exact arithmetic leaves the cursor in HOLD
            // instead of propagating; the reentrancy exception is raised before this try and still
            // propagates.
            hold("query or owner callback failed");
        } finally {
            // Cleared on every exit so a later tick is not mistaken for a reentrant one.
            ticking = false;
        }
    }
}
