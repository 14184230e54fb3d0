/*
 * Tracks one child-admission attempt on the current server thread and decides whether exactly one
 * insert of that child was approved. open registers the scope in a thread-local so the static
 * around and beforeInsert hooks can find it, while calls for other children pass straight through.
 * A matching insert must run once, at depth one, untainted, with the child still fresh before and
 * after the final authority check. Nesting, a second operation, an exception or lost ownership
 * taints the scope for good, so approvedOnce reports false.
 */
package com.raldelor.primate;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Exact synchronous server-thread authority for one planned baby admission. */
public final class BirthAdmissionScope implements AutoCloseable {
    private static final ThreadLocal<BirthAdmissionScope> CURRENT = new ThreadLocal<>();
    private final Thread owner = Thread.currentThread();
    private final Object manager, child; private final BooleanSupplier ownedFresh, finalAuthority;
    private int depth, operations; private boolean closed, tainted, approved, checking, lostOwnership;

    private BirthAdmissionScope(Object manager, Object child, BooleanSupplier ownedFresh,
                                BooleanSupplier finalAuthority) {
        this.manager = Objects.requireNonNull(manager);
        this.child = Objects.requireNonNull(child);
        this.ownedFresh = Objects.requireNonNull(ownedFresh);
        this.finalAuthority = Objects.requireNonNull(finalAuthority);
    }

    public static BirthAdmissionScope open(Object manager, Object child, BooleanSupplier ownedFresh,
                                           BooleanSupplier finalAuthority) {
        // Only one scope per thread: a nested open fails instead of replacing the outer scope that
        // the hooks report to.
        if (CURRENT.get() != null) throw new IllegalStateException("Admission scope already owned");
        BirthAdmissionScope scope = new BirthAdmissionScope(manager, child, ownedFresh, finalAuthority);
        CURRENT.set(scope); return scope;
    }

    /**
     * Returns true only for this child through the recorded manager with owner false. Another
     * child returns false with no state change, so unrelated entities pass through untouched.
     */
    private boolean exact(Object m, Object c, boolean owner) {
        if (c != child) return false;
        if (m == manager && !owner) return true;
        // Same child through another manager or an owned insert: the scope can no longer approve.
        tainted = true;
        lostOwnership = true;
        return false;
    }

    public static boolean around(Object m, Object c, boolean owner, BooleanSupplier add) {
        Objects.requireNonNull(add); BirthAdmissionScope scope = CURRENT.get();
        if (scope == null || !scope.exact(m, c, owner)) return add.getAsBoolean();
        // Only one add is expected, so a re-entrant matching add (depth 2 or more) taints the
        // scope; finally restores depth even when add throws.
        scope.depth++; if (scope.depth != 1) scope.tainted = true;
        try { return add.getAsBoolean(); } catch (RuntimeException | Error e) {
            scope.tainted = true; throw e;
        } finally { scope.depth--; }
    }

    public static boolean beforeInsert(Object m, Object c, boolean owner, BooleanSupplier insert) {
        Objects.requireNonNull(insert); BirthAdmissionScope scope = CURRENT.get();
        if (scope == null || !scope.exact(m, c, owner)) return insert.getAsBoolean();
        // Once ownership is lost the insert still runs, but approved is never set, so approvedOnce
        // stays false.
        scope.operations++; if (scope.lostOwnership) return insert.getAsBoolean();
        if (!scope.ownedFresh.getAsBoolean()) { scope.tainted = true; scope.lostOwnership = true; return insert.getAsBoolean(); }
        // Example: a second insert of the same child arrives with operations at 2 and gets false
        // without insert being called.
        if (scope.depth != 1 || scope.operations != 1 || scope.tainted || scope.checking) {
            scope.tainted = true; return false;
        }
        boolean ok; scope.checking = true;
        try { ok = scope.finalAuthority.getAsBoolean(); }
        catch (RuntimeException | Error e) { scope.tainted = true; throw e; }
        finally { scope.checking = false; }
        // Freshness is checked again because finalAuthority may run code that adds, removes or
        // moves the child.
        if (!scope.ownedFresh.getAsBoolean()) {
            scope.tainted = true; scope.lostOwnership = true; return insert.getAsBoolean();
        }
        if (!ok || scope.tainted || scope.closed || CURRENT.get() != scope || scope.depth != 1) {
            scope.tainted = true; return false;
        }
        scope.approved = true; return insert.getAsBoolean();
    }

    public boolean approvedOnce() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Wrong scope thread");
        // Depth 0 means the add has returned; approved with operations 1 and depth 0 gives true,
        // but the same state once tainted gives false.
        return !tainted && approved && operations == 1 && depth == 0;
    }

    @Override public void close() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Wrong scope close thread");
        if (closed) return;
        if (CURRENT.get() != this || depth != 0 || checking) {
            tainted = true; throw new IllegalStateException("Scope close rejected during operation or ownership change");
        }
        closed = true; CURRENT.remove();
    }
}
