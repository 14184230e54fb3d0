package com.raldelor.ecology;

import java.util.Objects;

/**
 * One owned, temporary chunk residency for a staging probe: the first tick installs the ticket, later
 * ticks sample until READY, HOLD or the timeout, and every end removes the ticket exactly once. A
 * removal that fails leaves {@link #cleanupRequired()} set; it is never retried.
 */
public final class StagingResidencyLease implements AutoCloseable {
    /** The host side of the lease; called only from the owner thread. */
    public interface Port {
        boolean ownerThread();
        boolean liveOwner();
        boolean hasPlayers();
        int tick();
        void install();
        Sample sample();
        void remove();
    }

    public enum Sample { READY, EMPTY, HOLD }
    public enum Phase { NEW, WAITING, READY, HOLD, TIMED_OUT, CLOSED }

    private final Port port;
    private final int timeout;
    private Phase phase = Phase.NEW;
    private String reason = "Residency not started";
    private boolean installed;
    private boolean cleanupRequired;
    private boolean inCall;
    private boolean reentered;
    private int startTick;

    public StagingResidencyLease(Port port, int timeout) {
        this.port = Objects.requireNonNull(port);
        if (timeout < 1) throw new IllegalArgumentException("Positive residency timeout required");
        this.timeout = timeout;
    }

    private void owner() {
        if (!port.ownerThread()) throw new IllegalStateException("Owner thread required");
        if (inCall) {
            // A port callback re-entered the lease; the outer call ends it as HOLD.
            reentered = true;
            throw new IllegalStateException("Reentrant residency call");
        }
    }

    /** Advances the lease by one owner tick; a finished lease ignores further ticks. */
    public void tick() {
        owner();
        if (phase != Phase.NEW && phase != Phase.WAITING) return;
        inCall = true;
        try {
            Phase next = Phase.WAITING;
            String why = "Waiting for loaded residency";
            if (!port.liveOwner() || port.hasPlayers()) {
                next = Phase.HOLD;
                why = "Owner not live or players present";
            } else if (phase == Phase.NEW) {
                startTick = port.tick();
                installed = true; // set first: a failed install may still have added the ticket
                port.install();
            } else {
                int now = port.tick();
                Sample sample = port.sample();
                if (now < startTick || sample == null || sample == Sample.HOLD) {
                    next = Phase.HOLD;
                    why = "Residency sample held";
                } else if (sample == Sample.READY) {
                    next = Phase.READY;
                    why = "Residency sample ready";
                } else if ((long) now - startTick >= timeout) {
                    next = Phase.TIMED_OUT;
                    why = "Residency still empty after " + timeout + " ticks";
                }
            }
            if (reentered) {
                end(Phase.HOLD, "Reentrant residency call");
            } else if (next == Phase.WAITING) {
                phase = next;
                reason = why;
            } else {
                end(next, why);
            }
        } catch (RuntimeException failure) {
            end(Phase.HOLD, "Residency port failed: " + failure.getClass().getSimpleName());
        } catch (Error failure) {
            end(Phase.HOLD, "Residency port failed: " + failure.getClass().getSimpleName());
            throw failure;
        } finally {
            inCall = false;
        }
    }

    private void end(Phase result, String why) {
        phase = result;
        reason = why;
        if (!installed) return;
        installed = false;
        try {
            port.remove();
        } catch (RuntimeException | Error failure) {
            cleanupRequired = true;
            reason = why + "; owned ticket removal failed";
            if (failure instanceof Error error) throw error;
        }
    }

    public Phase phase() { return phase; }
    public String reason() { return reason; }
    public boolean cleanupRequired() { return cleanupRequired; }

    /** Ends an unfinished lease and removes its ticket; closing again does nothing. */
    @Override
    public void close() {
        owner();
        if (phase == Phase.NEW || phase == Phase.WAITING) end(Phase.CLOSED, "Residency closed before a result");
    }
}
