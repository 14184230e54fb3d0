/*
 * Adapts a generic atomic file store to membership state, and every store operation here forwards
 * to one EncounterAtomicStore built with a fixed format. That format sets the file size cap and
 * reads each state's sequence. It encodes and decodes bytes through EncounterReceiptCodec and
 * checks initial states and state transitions. Directory syncing and fault injection are passed in
 * by the caller.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Membership store backed by an atomic local file. */
public final class EncounterFileStore implements EncounterMembership.Store {
  public enum Opening { NEW, EXISTING }

  @FunctionalInterface
  public interface DirectorySync { void force(Path directory) throws IOException; }

  @FunctionalInterface
  public interface Faults { void at(String point) throws IOException; }

  /**
   * Default fault hook that does nothing at any point, so no failure is injected.
   */
  public static final Faults NO_FAULT = point -> {};
  /**
   * Forces the directory's own entry data to storage through a read-only channel, which
   * try-with-resources closes even if force throws.
   */
  public static final DirectorySync JDK_DIRECTORY_SYNC = directory -> {
    try (var channel = FileChannel.open(directory,
        StandardOpenOption.READ)) {
      channel.force(true);
    }
  };

  private static final EncounterAtomicStore.Format<EncounterMembership.State> FORMAT =
      new EncounterAtomicStore.Format<>() {
        // Upper bound on file size given to the atomic store.
        @Override public int maxFile() { return 1_700_898; }
        @Override public long sequence(EncounterMembership.State state) { return state.sequence(); }
        @Override public byte[] encode(EncounterMembership.State state) throws IOException {
          return EncounterReceiptCodec.encode(state);
        }
        @Override public EncounterMembership.State decode(byte[] bytes) throws IOException {
          return EncounterReceiptCodec.decode(bytes);
        }
        @Override public void initial(EncounterMembership.State state) throws IOException {
          EncounterReceiptCodec.requireInitial(state);
        }
        @Override public void transition(EncounterMembership.State previous,
            EncounterMembership.State next) throws IOException {
          EncounterReceiptCodec.requireTransition(previous, next);
        }
      };
  private final EncounterAtomicStore<EncounterMembership.State> physical;

  public EncounterFileStore(Path file, Opening opening, DirectorySync sync, Faults faults)
      throws IOException {
    physical = new EncounterAtomicStore<>(file, opening, sync, faults, FORMAT);
  }

  /**
   * Decodes the file with the same format without building a store, so no sync, faults or health
   * state take part.
   */
  public static EncounterMembership.State readSnapshot(Path file) throws IOException {
    return EncounterAtomicStore.readSnapshot(file, FORMAT);
  }

  @Override public EncounterMembership.State loaded() { return physical.loaded(); }
  public void verifyCurrent() throws IOException { physical.verifyCurrent(); }
  @Override public boolean healthy() { return physical.healthy(); }
  @Override public void poison() { physical.poison(); }
  @Override public void createNew(EncounterMembership.State state) throws IOException {
    physical.createNew(state);
  }
  @Override public void persist(EncounterMembership.State previous,
      EncounterMembership.State next) throws IOException {
    physical.persist(previous, next);
  }
  @Override public void close() throws IOException { physical.close(); }
}
