/*
 * Publishes a new ledger snapshot by persisting it through the store first and only then swapping
 * the in-memory pointer. Any failure after persistence begins poisons the store and surfaces as
 * StoreFault, while Errors propagate unwrapped after poisoning. An unhealthy store refuses every
 * later publish, so one failure blocks further writes. Because the methods are synchronized, the
 * publishing flag can only be seen set by a reentrant call on the same thread.
 */
package com.raldelor.npc.storage;

import com.raldelor.npc.FriendlyNpcLedger;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/** Persists a ledger snapshot before publishing it to memory. */
public final class NpcPublication {
  private final NpcCommitStore store;
  private final NpcFileStore.Faults faults;
  /**
   * Set only while persist and the fault hook run; cleared in finally.
   */
  private boolean publishing;

  public static final class StoreFault extends IllegalStateException {
    public StoreFault(Throwable cause) {
      super("Storage unavailable; reconcile before any retry", cause);
    }
  }

  public NpcPublication(NpcCommitStore store, NpcFileStore.Faults faults) {
    this.store = Objects.requireNonNull(store);
    this.faults = Objects.requireNonNull(faults);
  }

  /** Publication backed only by an in-memory store. */
  public static NpcPublication memoryOnly(FriendlyNpcLedger.LedgerSnapshot initial) {
    return new NpcPublication(new NpcCommitStore() {
      private FriendlyNpcLedger.LedgerSnapshot current = initial;
      private boolean available = true;
      @Override public FriendlyNpcLedger.LedgerSnapshot loaded() { return current; }
      @Override public void persist(
          FriendlyNpcLedger.LedgerSnapshot expected, FriendlyNpcLedger.LedgerSnapshot next)
          throws IOException {
        // Compares with equals, unlike publish, which checks the pointer by identity.
        if (!available || !current.equals(expected)) {
          throw new IOException("Memory store expectation mismatch");
        }
        current = next;
      }
      // Poison and close both make persist throw and healthy return false.
      @Override public void poison() { available = false; }
      @Override public boolean healthy() { return available; }
      @Override public void close() { available = false; }
    }, NpcFileStore.NO_FAULT);
  }

  public synchronized void close() throws IOException {
    store.close();
  }

  public synchronized boolean publish(
      AtomicReference<FriendlyNpcLedger.LedgerSnapshot> pointer,
      FriendlyNpcLedger.LedgerSnapshot expected,
      FriendlyNpcLedger.LedgerSnapshot next) {
    // Reentrance, for example from within persist or the fault hook, poisons the store before
    // failing.
    if (publishing) {
      store.poison();
      throw new StoreFault(new IOException("Reentrant publication rejected"));
    }
    if (!store.healthy()) {
      throw new StoreFault(new IOException("Retained uncertain/closed store"));
    }
    // Identity comparison: a stale expected snapshot returns false with the store untouched.
    if (pointer.get() != expected) return false;
    publishing = true;
    try {
      store.persist(expected, next);
      faults.at("DURABLE_BEFORE_MEMORY");
      // The pointer is set only if the store stayed healthy and no one else moved it, for example
      // the fault hook poisoning the store.
      if (!store.healthy() || pointer.get() != expected) {
        throw new IOException("Publication ownership changed during persistence");
      }
      pointer.set(next);
      return true;
    } catch (IOException | RuntimeException exception) {
      store.poison();
      throw new StoreFault(exception);
    } catch (Error exception) {
      store.poison();
      throw exception;
    } finally {
      publishing = false;
    }
  }
}
