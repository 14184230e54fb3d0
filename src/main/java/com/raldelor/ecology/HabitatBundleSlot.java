package com.raldelor.ecology;

/** Monotone commit protocol for one live habitat bundle. */
public final class HabitatBundleSlot {
  /** Exact candidate revisions for one warden epoch. */
  public static final class Ticket {
    private final HabitatBundleSlot owner; private final long epoch, mode, habitat;
    private Ticket(HabitatBundleSlot owner, long epoch, long mode, long habitat) {
      this.owner = owner; this.epoch = epoch; this.mode = mode; this.habitat = habitat;
    }
    public long epoch() { return epoch; }
    public long modeRevision() { return mode; }
    public long habitatRevision() { return habitat; }
  }

  // The revisions are the high-water marks of the last published ticket.
  private long epoch, modeRevision, habitatRevision;
  private boolean closed;
  private Ticket pending, live;

  private boolean invalidate() {
    live = null; pending = null;
    if (epoch == Long.MAX_VALUE) { closed = true; return false; }
    ++epoch;
    return !closed;
  }

  public synchronized Ticket begin(long mode, long habitat) {
    // Every call invalidates; the new revisions must exceed the published ones.
    if (!invalidate() || mode <= modeRevision || habitat <= habitatRevision
        || mode == Long.MAX_VALUE || habitat == Long.MAX_VALUE) return null;
    pending = new Ticket(this, epoch, mode, habitat);
    return pending;
  }

  public synchronized boolean publish(Ticket ticket) {
    if (closed || ticket == null || ticket.owner != this || pending != ticket
        || ticket.epoch != epoch) return false;
    modeRevision = ticket.mode;
    habitatRevision = ticket.habitat;
    live = ticket; pending = null;
    return true;
  }

  public synchronized boolean current(Ticket ticket) {
    return !closed && ticket != null && live == ticket && ticket.epoch == epoch;
  }

  public synchronized void hold() { invalidate(); }
  public synchronized void close() { invalidate(); closed = true; }
}
