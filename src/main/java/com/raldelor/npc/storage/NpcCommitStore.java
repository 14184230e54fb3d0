/*
 * Defines a closable store that loads a ledger snapshot, persists a replacement given the expected
 * one, and offers poison and health checks.
 */
package com.raldelor.npc.storage;

import com.raldelor.npc.FriendlyNpcLedger;

import java.io.IOException;

/** Store that commits NPC ledger snapshots. */
public interface NpcCommitStore extends AutoCloseable {
  FriendlyNpcLedger.LedgerSnapshot loaded();

  void persist(
      FriendlyNpcLedger.LedgerSnapshot expected, FriendlyNpcLedger.LedgerSnapshot next)
      throws IOException;

  void poison();

  boolean healthy();

  @Override
  void close() throws IOException;
}
