/*
 * Enforces a fixed order of fact calls for one offspring on its creating thread: one
 * BEFORE_RESERVE, then one or two FINAL_ADMISSION, then one AFTER_ADD, all naming the same entity.
 * Each call pairs enter with finish. Any out-of-order, wrong-thread, re-entrant or null step moves
 * to HELD, which, like DONE, refuses every later enter.
 */
package com.raldelor.primate;

/** Exclusive owner-thread ordering for one offspring/fact attempt. */
final class BirthFactAttempt {
    private enum Phase { NEW, BEFORE, FINAL, DONE, HELD }
    private final Thread owner = Thread.currentThread();
    private Phase phase = Phase.NEW; private ControlledPrimateBirth.Stage pending; private Object child;
    private boolean inCall; private int finals;

    synchronized boolean enter(ControlledPrimateBirth.Stage stage, Object entity) {
        if (phase == Phase.DONE || phase == Phase.HELD) return false;
        if (Thread.currentThread() != owner || inCall || stage == null || entity == null) {
            phase = Phase.HELD; return false;
        }
        // Example: after BEFORE_RESERVE finishes, two FINAL_ADMISSION calls raise finals to 2, and
        // a third fails finals < 2 and holds the attempt.
        boolean valid = switch (stage) {
            case BEFORE_RESERVE -> phase == Phase.NEW && child == null;
            case FINAL_ADMISSION -> (phase == Phase.BEFORE || phase == Phase.FINAL)
                    && finals < 2 && child == entity;
            case AFTER_ADD -> phase == Phase.FINAL && finals > 0 && child == entity;
        };
        if (!valid) { phase = Phase.HELD; return false; }
        if (stage == ControlledPrimateBirth.Stage.BEFORE_RESERVE) child = entity;
        inCall = true; pending = stage; return true;
    }

    synchronized <T> T finish(T result) {
        if (Thread.currentThread() != owner || !inCall) throw new IllegalStateException("No owned fact call");
        try {
            // A null result counts as failure and holds the attempt; finally clears inCall so a
            // later enter is not seen as re-entrant.
            if (phase == Phase.HELD || result == null) { phase = Phase.HELD; return null; }
            switch (pending) {
                case BEFORE_RESERVE -> phase = Phase.BEFORE;
                case FINAL_ADMISSION -> { phase = Phase.FINAL; finals++; }
                case AFTER_ADD -> phase = Phase.DONE;
            }
            return result;
        } finally { inCall = false; pending = null; }
    }

    synchronized void abort() { phase = Phase.HELD; inCall = false; pending = null; }
    synchronized boolean held() { return phase == Phase.HELD; }
}
