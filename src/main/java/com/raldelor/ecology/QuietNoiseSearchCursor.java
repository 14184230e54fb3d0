/*
 * Produces sample points on a horizontal grid around a center and hands them out in fixed-size
 * batches: the center first, then each square ring outward, until a sample limit or the last ring
 * within the radius is reached. Position is kept in ring and offset between next() calls, so each
 * call continues where the previous one stopped. Once an end reason is set, every later call
 * returns an empty batch with that reason.
 */
package com.raldelor.ecology;

import java.util.ArrayList;
import java.util.List;

/** Bounded search in ring order: center first, then same-radius L-infinity rings. */
public final class QuietNoiseSearchCursor {
    public enum End { ACTIVE, SAMPLE_LIMIT, RADIUS_EXHAUSTED }

    /**
     * Quart coordinates use floorDiv, so negative values round down: x = -1 gives -1, not 0.
     */
    public record Point(int x, int y, int z) {
        public int quartX() { return Math.floorDiv(x, 4); }
        public int quartY() { return Math.floorDiv(y, 4); }
        public int quartZ() { return Math.floorDiv(z, 4); }
    }

    public record Batch(List<Point> points, End end) {
        public Batch { points = List.copyOf(points); }
    }

    private final int cx;
    private final int cz;
    private final int y;
    private final int step;
    private final int rings;
    private final int limit;
    private final int batch;
    private int ring;
    private int offset;
    private int count;
    private End end = End.ACTIVE;

    public QuietNoiseSearchCursor(int cx, int cz, int y, int radius, int step,
                                  int limit, int batch) {
        if (radius < 0 || radius > 8192 ||
                step < 16 ||
                limit < 1 || limit > 8192 ||
                batch < 1 || batch > 32) {
            throw new IllegalArgumentException("Explicit bounded search parameters required");
        }
        // Each point stays within radius of the center on both axes, so checking cx and cz plus or
        // minus radius here keeps the later toIntExact calls within int range.
        if ((long) cx - radius < Integer.MIN_VALUE ||
                (long) cx + radius > Integer.MAX_VALUE ||
                (long) cz - radius < Integer.MIN_VALUE ||
                (long) cz + radius > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Search bounds overflow");
        }
        this.cx = cx;
        this.cz = cz;
        this.y = y;
        this.step = step;
        // Only whole rings count: radius 100 with step 16 gives 6 rings, the outermost 96 blocks
        // from the center.
        rings = radius / step;
        this.limit = limit;
        this.batch = batch;
    }

    public Batch next() {
        ArrayList<Point> output = new ArrayList<>(batch);
        while (end == End.ACTIVE && output.size() < batch) {
            int dx = 0;
            int dz = 0;
            if (ring > 0) {
                // Ring r holds 8r points, walked as four sides of 2r points each. For r = 1,
                // offsets 0 to 7 give (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1),
                // (-1,0), so each corner appears once.
                int side = offset / (2 * ring);
                int along = offset % (2 * ring);
                switch (side) {
                    case 0 -> {
                        dx = -ring + along;
                        dz = -ring;
                    }
                    case 1 -> {
                        dx = ring;
                        dz = -ring + along;
                    }
                    case 2 -> {
                        dx = ring - along;
                        dz = ring;
                    }
                    case 3 -> {
                        dx = -ring;
                        dz = ring - along;
                    }
                    default -> throw new IllegalStateException("Invalid cursor");
                }
            }
            long nextX = (long) cx + (long) dx * step;
            long nextZ = (long) cz + (long) dz * step;
            output.add(new Point(Math.toIntExact(nextX), y,
                    Math.toIntExact(nextZ)));
            count++;
            if (ring == 0) {
                ring++;
                offset = 0;
            } else {
                offset++;
                if (offset == 8 * ring) {
                    ring++;
                    offset = 0;
                }
            }
            // The limit is checked first, so when both ends are reached on the same point the
            // batch reports SAMPLE_LIMIT.
            if (count == limit) end = End.SAMPLE_LIMIT;
            else if (ring > rings) end = End.RADIUS_EXHAUSTED;
        }
        return new Batch(output, end);
    }

    public int count() { return count; }
}
