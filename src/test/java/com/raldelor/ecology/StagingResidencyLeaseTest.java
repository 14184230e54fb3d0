/*
 * Drives a staging lease through a fake port and checks its phases and its install and remove
 * calls. The first test moves from NEW through WAITING to READY on an EMPTY then a READY sample.
 * The second test ends three leases: one by timeout, one by players arriving while removal throws,
 * and one by closing before any tick. In each case the recorded calls show install and remove at
 * most once each, even when close follows a failed removal.
 */
package com.raldelor.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

class StagingResidencyLeaseTest {
    /** A port that answers queued samples, advances one tick per call and records the ticket calls. */
    private static final class Port implements StagingResidencyLease.Port {
        final Deque<StagingResidencyLease.Sample> samples = new ArrayDeque<>();
        final List<String> calls = new ArrayList<>();
        boolean players;
        boolean failRemove;
        /**
         * Starts at 100; tick() returns the current value and then adds one, so the lease reads
         * 100, 101, 102 on successive calls.
         */
        int tick = 100;

        @Override public boolean ownerThread() { return true; }
        @Override public boolean liveOwner() { return true; }
        @Override public boolean hasPlayers() { return players; }
        @Override public int tick() { return tick++; }
        @Override public void install() { calls.add("install"); }
        /**
         * removeFirst throws NoSuchElementException on an empty queue, so a lease that sampled
         * more often than samples are queued would get that exception.
         */
        @Override public StagingResidencyLease.Sample sample() { return samples.removeFirst(); }
        @Override public void remove() {
            calls.add("remove");
            if (failRemove) throw new IllegalStateException("ticket");
        }
    }

    @Test
    void installsOnceSamplesUntilReadyAndRemovesTheTicketExactlyOnce() {
        Port port = new Port();
        port.samples.addAll(List.of(StagingResidencyLease.Sample.EMPTY, StagingResidencyLease.Sample.READY));
        StagingResidencyLease lease = new StagingResidencyLease(port, 200);
        assertEquals(StagingResidencyLease.Phase.NEW, lease.phase());
        lease.tick();
        lease.tick();
        assertEquals(StagingResidencyLease.Phase.WAITING, lease.phase());
        lease.tick();
        lease.tick();
        lease.close();
        assertEquals(StagingResidencyLease.Phase.READY, lease.phase());
        assertFalse(lease.cleanupRequired());
        assertEquals(List.of("install", "remove"), port.calls);
    }

    @Test
    void endsOnTimeoutPlayersOrCloseAndNeverRetriesAFailedRemoval() {
        Port slow = new Port();
        slow.samples.addAll(List.of(StagingResidencyLease.Sample.EMPTY, StagingResidencyLease.Sample.EMPTY));
        // With the limit 2 and only EMPTY samples, the lease is TIMED_OUT after three ticks, and
        // the ticket was still removed.
        StagingResidencyLease timed = new StagingResidencyLease(slow, 2);
        timed.tick();
        timed.tick();
        timed.tick();
        assertEquals(StagingResidencyLease.Phase.TIMED_OUT, timed.phase());
        assertEquals(List.of("install", "remove"), slow.calls);

        Port crowded = new Port();
        StagingResidencyLease held = new StagingResidencyLease(crowded, 200);
        held.tick();
        crowded.players = true;
        // From here removal throws; the single remove in the calls shows that close after that
        // failure does not call remove again, and cleanupRequired stays true.
        crowded.failRemove = true;
        held.tick();
        held.close();
        assertEquals(StagingResidencyLease.Phase.HOLD, held.phase());
        assertTrue(held.cleanupRequired());
        assertEquals(List.of("install", "remove"), crowded.calls);

        Port unused = new Port();
        StagingResidencyLease closed = new StagingResidencyLease(unused, 200);
        closed.close();
        assertEquals(StagingResidencyLease.Phase.CLOSED, closed.phase());
        assertEquals(List.of(), unused.calls);
    }
}
