/*
 * Turns the server's raw int tick counter into a monotonic long tick for one server, and refuses
 * any reading that is off that server's own thread, after that server is no longer current, or
 * that jumps by more than the configured gap. Each accepted now() call moves the stored tick
 * forward by the raw ticks since the previous reading. After any refusal the clock stays held, and
 * every later call throws.
 */
package com.raldelor.survival;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Captures owner-thread authoritative server ticks. */
public final class SurvivalServerClock {
    /**
     * runtime is random per clock instance, so snapshots from different clocks or server runs can
     * be told apart even when their tick values match.
     */
    public record Snapshot(UUID runtime, long tick, int rawServerTick) {}
    private final MinecraftServer owner; private final UUID runtime = UUID.randomUUID(); private final int maximumGap;
    /**
     * held is set by any refusal and never cleared. previous is the last accepted raw tick, and
     * tick is the running total, starting at 0.
     */
    private int previous; private long tick; private boolean held;
    public SurvivalServerClock(MinecraftServer server, int maximumGap) {
        this.owner = Objects.requireNonNull(server);
        if (maximumGap < 1) throw new IllegalArgumentException("Positive clock gap required");
        this.maximumGap = maximumGap; requireOwner(); previous = owner.getTickCount();
    }
    public synchronized Snapshot now() {
        requireOwner(); int next = owner.getTickCount();
        try {
            // Ownership is checked again and the raw tick compared after advance, so state is only
            // committed if nothing moved during capture. Any runtime exception, including overflow
            // from addExact, leaves the clock held.
            long candidate = advance(tick, previous, next, maximumGap); requireOwner();
            if (owner.getTickCount() != next) throw new IllegalStateException("Tick changed during capture");
            tick = candidate; previous = next; return new Snapshot(runtime, tick, next);
        } catch (RuntimeException refused) { held = true; throw refused; }
    }
    private void requireOwner() {
        if (held || ServerLifecycleHooks.getCurrentServer() != owner || !owner.isSameThread())
            { held = true; throw new IllegalStateException("Survival clock owner/thread/lifetime unavailable"); }
    }
    static long advance(long current, int previous, int next, int maximumGap) {
        if (current < 0 || maximumGap < 1) throw new IllegalArgumentException("Invalid clock bounds");
        // The subtraction wraps and is then read as unsigned, so a counter that overflows still
        // counts as forward: previous=Integer.MAX_VALUE, next=Integer.MIN_VALUE gives 1. A step
        // backward from 10 to 9 reads as 4294967295 and fails the gap check.
        long elapsed = Integer.toUnsignedLong(next - previous);
        if (elapsed > maximumGap) throw new IllegalStateException("Survival clock observation gap");
        return Math.addExact(current, elapsed);
    }
}
