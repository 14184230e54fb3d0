/*
 * Tracks reload tickets by object identity and reports whether reloads hold the gate. begin
 * registers a ticket, and complete settles it once. A foreign, unregistered or contradicting
 * completion, or a failed reload, marks the gate failed, and nothing in this class clears that
 * flag. Each state change runs the invalidate callback, and every method that changes state is
 * synchronized on the gate.
 */
package com.raldelor.ecology;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** Exact registration identity gate for server-owned reload futures. */
public final class ReloadGate {
    public static final class Ticket {
        private final ReloadGate owner;
        private boolean done;
        private boolean success;

        private Ticket(ReloadGate owner) {
            this.owner = owner;
        }
    }

    private final Set<Ticket> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Runnable invalidate;
    private boolean failed;
    private boolean closed;

    public ReloadGate(Runnable invalidate) {
        this.invalidate = Objects.requireNonNull(invalidate);
    }

    public synchronized Ticket begin() {
        if (closed) throw new IllegalStateException("Closed server lifetime");
        Ticket ticket = new Ticket(this);
        pending.add(ticket);
        invalidate.run();
        return ticket;
    }

    public synchronized void complete(Ticket ticket, boolean success) {
        if (closed) return;
        if (ticket == null || ticket.owner != this) {
            failed = true;
            invalidate.run();
            return;
        }
        // A repeated completion with the same outcome is ignored, while a differing outcome counts
        // as a failure.
        if (ticket.done) {
            if (ticket.success != success) {
                failed = true;
                invalidate.run();
            }
            return;
        }
        if (!pending.remove(ticket)) {
            failed = true;
            invalidate.run();
            return;
        }
        ticket.done = true;
        ticket.success = success;
        if (!success) failed = true;
        invalidate.run();
    }

    public synchronized boolean held() {
        return closed || failed || !pending.isEmpty();
    }

    public synchronized void close() {
        closed = true;
        invalidate.run();
    }

    public <T> CompletableFuture<T> observe(Ticket ticket, CompletableFuture<T> future) {
        // A null future settles the ticket as failed before throwing, so the ticket does not stay
        // pending.
        if (future == null) {
            complete(ticket, false);
            throw new IllegalArgumentException("Missing reload future");
        }
        // Any exceptional completion of the future settles the ticket as a failed reload.
        future.whenComplete((value, error) -> complete(ticket, error == null));
        return future;
    }
}
