/*
 * Tracks one interaction attempt at a time. A call to enter claims the attempt for the calling
 * thread, and a nested enter while it is active fails and taints it. A call to valid holds only
 * for the untainted owner, and exit by the owner clears all state.
 */
package com.raldelor.primate;

/**
 * Thread-owned reentry and completion fence for one primate interaction attempt.
 */
final class PrimateInteractionAttempt {
    private Thread owner;
    private boolean active;
    private boolean tainted;

    synchronized boolean enter() {
        if (active) {
            tainted = true;
            return false;
        }
        owner = Thread.currentThread();
        active = true;
        tainted = false;
        return true;
    }

    synchronized boolean valid() {
        return active && owner == Thread.currentThread() && !tainted;
    }

    synchronized void exit() {
        if (!active || owner != Thread.currentThread()) throw new IllegalStateException("Interaction attempt owner required");
        active = false;
        owner = null;
        tainted = false;
    }
}
