/*
 * Turns a ledger snapshot into bytes and back. encode writes the header, NPC records in map-key
 * order, journal records in key order, history in list order, checks the size bound and appends
 * the digest. decode checks the length and the digest, then reads the same sequence, rejecting
 * duplicate keys and leftover bytes, and finally re-encodes the result and demands identical
 * bytes. Each field type has a writer and a reader overload that must stay in the same order.
 */
package com.raldelor.npc.storage;

import com.raldelor.npc.FriendlyNpcLedger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Canonical wire form of a ledger snapshot: magic, ledger schema, body and a trailing SHA-256
 * over everything before it. Maps are written in key order and text as UTF-16 code units, so
 * every snapshot round-trips exactly and decoding then encoding gives the same bytes.
 */
public final class NpcSnapshotCodec {
  /**
   * Fixed first int of every snapshot; decode rejects any other value before reading further.
   */
  private static final int MAGIC = 0x5052_4e4c;
  /**
   * 4-byte magic plus 8-byte schema version.
   */
  private static final int HEADER = 12;
  /**
   * Length in bytes of a SHA-256 result.
   */
  private static final int DIGEST = 32;
  /**
   * 32 MiB, i.e. 33,554,432 bytes allowed after the header and before the digest.
   */
  private static final int MAX_BODY = 32 * 1024 * 1024;

  private NpcSnapshotCodec() {}

  /**
   * Enum fields are stored by ordinal, so reordering or inserting enum constants changes the
   * meaning of existing files.
   */
  public static byte[] encode(FriendlyNpcLedger.LedgerSnapshot snapshot) throws IOException {
    var bytes = new ByteArrayOutputStream();
    try (var output = new DataOutputStream(bytes)) {
      output.writeInt(MAGIC);
      output.writeLong(FriendlyNpcLedger.SCHEMA_VERSION);
      output.writeLong(snapshot.globalRevision());
      output.writeInt(snapshot.npcs().size());
      // Copying into a TreeMap orders records by UUID compareTo, so the output does not depend on
      // the snapshot map's iteration order.
      for (var npc : new TreeMap<>(snapshot.npcs()).values()) {
        uuid(output, npc.npcId());
        owner(output, npc.owner());
        output.writeByte(npc.status().ordinal());
        output.writeLong(npc.entityRevision());
        optionalText(output, npc.memo());
      }
      output.writeInt(snapshot.idempotencyJournal().size());
      // Journal entries are ordered by String compareTo on their keys.
      for (var record : new TreeMap<>(snapshot.idempotencyJournal()).values()) {
        text(output, record.requestId());
        fingerprint(output, record.fingerprint());
        var result = record.result();
        output.writeByte(result.outcome().ordinal());
        text(output, result.reason());
        output.writeLong(result.committedGlobalRev());
        text(output, result.requestId());
      }
      output.writeInt(snapshot.history().size());
      // History is a list and keeps its own order; it is not sorted.
      for (var event : snapshot.history()) {
        output.writeLong(event.eventIndex());
        output.writeLong(event.globalRevision());
        text(output, event.operation());
        text(output, event.targetId());
        output.writeByte(event.outcome().ordinal());
        optionalText(output, event.memo());
      }
    }
    // The bound is checked on header plus body, before the 32 digest bytes are appended.
    if (bytes.size() > HEADER + MAX_BODY) throw new IOException("Encoded ledger bound");
    // The digest covers every byte written so far and becomes the last 32 bytes of the result.
    bytes.writeBytes(digest(bytes.toByteArray()));
    return bytes.toByteArray();
  }

  public static FriendlyNpcLedger.LedgerSnapshot decode(byte[] bytes) throws IOException {
    // The shortest accepted input is 12 + 32 = 44 bytes; the longest is 12 + 33,554,432 + 32.
    if (bytes.length < HEADER + DIGEST || bytes.length > HEADER + MAX_BODY + DIGEST) {
      throw new IOException("Ledger file bounds");
    }
    // Everything except the trailing digest; both the digest check and the parser read only this
    // part.
    var sealed = Arrays.copyOf(bytes, bytes.length - DIGEST);
    if (!MessageDigest.isEqual(digest(sealed), Arrays.copyOfRange(bytes, sealed.length, bytes.length))) {
      throw new IOException("Ledger digest mismatch");
    }
    try (var input = new DataInputStream(new ByteArrayInputStream(sealed))) {
      if (input.readInt() != MAGIC || input.readLong() != FriendlyNpcLedger.SCHEMA_VERSION) {
        throw new IOException("Ledger wire version");
      }
      long revision = input.readLong();
      Map<UUID, FriendlyNpcLedger.NpcRecord> npcs = new HashMap<>();
      // count(input, 1) limits the count to the remaining byte count, so a large count cannot
      // drive a loop beyond what the buffer holds.
      for (int i = count(input, 1); i > 0; i--) {
        // Java evaluates constructor arguments left to right, so these reads consume fields in
        // exactly the order encode wrote them.
        var npc = new FriendlyNpcLedger.NpcRecord(uuid(input), owner(input),
            enumValue(input, FriendlyNpcLedger.NpcStatus.values()), input.readLong(),
            optionalText(input));
        // A repeated id would otherwise overwrite silently and leave fewer records than the
        // written count.
        if (npcs.put(npc.npcId(), npc) != null) throw new IOException("Duplicate NPC");
      }
      Map<String, FriendlyNpcLedger.IdempotencyRecord> journal = new HashMap<>();
      for (int i = count(input, 1); i > 0; i--) {
        var requestId = text(input);
        // The map key is the first text read; the result's own requestId is a separate, later
        // text.
        var record = new FriendlyNpcLedger.IdempotencyRecord(requestId, fingerprint(input),
            new FriendlyNpcLedger.CommandResult(
                enumValue(input, FriendlyNpcLedger.CommandOutcome.values()), text(input),
                input.readLong(), text(input)));
        if (journal.put(requestId, record) != null) throw new IOException("Duplicate request");
      }
      List<FriendlyNpcLedger.HistoryEvent> history = new ArrayList<>();
      for (int i = count(input, 1); i > 0; i--) {
        history.add(new FriendlyNpcLedger.HistoryEvent(input.readLong(), input.readLong(),
            text(input), text(input),
            enumValue(input, FriendlyNpcLedger.CommandOutcome.values()), optionalText(input)));
      }
      // read() returns -1 only at the end of the sealed bytes, so any extra byte is rejected.
      if (input.read() != -1) throw new IOException("Trailing ledger bytes");
      var snapshot = new FriendlyNpcLedger.LedgerSnapshot(npcs, journal, history, revision);
      // Re-encoding catches inputs that parse but are not in canonical form; for example, NPC
      // records stored out of UUID order decode to the same map, but re-encode sorted, so the
      // bytes differ.
      if (!Arrays.equals(bytes, encode(snapshot))) throw new IOException("Noncanonical ledger wire");
      return snapshot;
    } catch (IllegalArgumentException exception) {
      throw new IOException("Invalid ledger structure", exception);
    }
  }

  /**
   * Every Java platform is required to provide SHA-256, so the missing-algorithm case is treated
   * as impossible.
   */
  public static byte[] digest(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (NoSuchAlgorithmException exception) {
      throw new AssertionError(exception);
    }
  }

  /**
   * Nullable fields carry a boolean presence byte before their value; the reader below must
   * consume fields in this exact order.
   */
  private static void fingerprint(DataOutputStream output, FriendlyNpcLedger.CommandFingerprint value)
      throws IOException {
    text(output, value.operation());
    text(output, value.requestId());
    text(output, value.targetEntityOrFactionId());
    output.writeBoolean(value.expectedNpcRevision() != null);
    if (value.expectedNpcRevision() != null) output.writeLong(value.expectedNpcRevision());
    optionalOwner(output, value.expectedOwner());
    optionalOwner(output, value.targetOwner());
    text(output, value.actorPrincipalId());
    // Written as a plain boolean with no presence flag; the reader reads it back with present,
    // which accepts the same 0 or 1 byte.
    output.writeBoolean(value.capturedAuth().isAdministrator());
    optionalText(output, value.capturedAuth().verifiedFactionId());
    output.writeLong(value.capturedAuth().authorityRev());
    output.writeBoolean(value.requestedClaim() != null);
    if (value.requestedClaim() != null) {
      text(output, value.requestedClaim().claimedId());
      output.writeByte(value.requestedClaim().claimedKind().ordinal());
    }
    optionalText(output, value.requestedMemo());
    var evidence = value.ownerEvidence();
    output.writeBoolean(evidence != null);
    if (evidence != null) {
      owner(output, evidence.owner());
      output.writeByte(evidence.resolution().ordinal());
      text(output, evidence.authorityId());
      output.writeLong(evidence.registryRevision());
    }
  }

  /**
   * Mirrors the writer field by field; a null field corresponds to a 0 presence byte.
   */
  private static FriendlyNpcLedger.CommandFingerprint fingerprint(DataInputStream input)
      throws IOException {
    var operation = text(input);
    var requestId = text(input);
    var target = text(input);
    Long expectedRevision = present(input) ? input.readLong() : null;
    var expectedOwner = present(input) ? owner(input) : null;
    var targetOwner = present(input) ? owner(input) : null;
    var actor = text(input);
    // present doubles here as the reader for the isAdministrator boolean, because writeBoolean
    // emits 1 or 0.
    var auth = new FriendlyNpcLedger.AuthScope(present(input), optionalText(input), input.readLong());
    var claim = present(input)
        ? new FriendlyNpcLedger.RequestedClaim(text(input),
            enumValue(input, FriendlyNpcLedger.OwnerKind.values()))
        : null;
    var memo = optionalText(input);
    var evidence = present(input)
        ? new FriendlyNpcLedger.OwnerEvidence(owner(input),
            enumValue(input, FriendlyNpcLedger.OwnerResolution.values()), text(input),
            input.readLong())
        : null;
    return new FriendlyNpcLedger.CommandFingerprint(operation, requestId, target,
        expectedRevision, expectedOwner, targetOwner, actor, auth, claim, memo, evidence);
  }

  /**
   * Writes the kind ordinal then the identifier; nullable owners go through optionalOwner instead.
   */
  private static void owner(DataOutputStream output, FriendlyNpcLedger.OwnerIdentity value)
      throws IOException {
    output.writeByte(value.kind().ordinal());
    text(output, value.identifier());
  }

  private static FriendlyNpcLedger.OwnerIdentity owner(DataInputStream input) throws IOException {
    return new FriendlyNpcLedger.OwnerIdentity(
        enumValue(input, FriendlyNpcLedger.OwnerKind.values()), text(input));
  }

  private static void optionalOwner(DataOutputStream output, FriendlyNpcLedger.OwnerIdentity value)
      throws IOException {
    output.writeBoolean(value != null);
    if (value != null) owner(output, value);
  }

  /**
   * 16 bytes: the most significant half first, then the least.
   */
  private static void uuid(DataOutputStream output, UUID value) throws IOException {
    output.writeLong(value.getMostSignificantBits());
    output.writeLong(value.getLeastSignificantBits());
  }

  private static UUID uuid(DataInputStream input) throws IOException {
    return new UUID(input.readLong(), input.readLong());
  }

  /**
   * Length in UTF-16 units, then two big-endian bytes per char; "ab" takes 4 + 4 = 8 bytes. Lone
   * surrogates are kept unchanged, so any String round-trips.
   */
  private static void text(DataOutputStream output, String value) throws IOException {
    output.writeInt(value.length());
    output.writeChars(value);
  }

  private static String text(DataInputStream input) throws IOException {
    // Each char needs 2 bytes, so with 10 bytes left at most 5 chars are accepted.
    var chars = new char[count(input, 2)];
    for (int i = 0; i < chars.length; i++) chars[i] = input.readChar();
    return new String(chars);
  }

  private static void optionalText(DataOutputStream output, String value) throws IOException {
    output.writeBoolean(value != null);
    if (value != null) text(output, value);
  }

  private static String optionalText(DataInputStream input) throws IOException {
    return present(input) ? text(input) : null;
  }

  /**
   * Only 0 or 1 is accepted; a byte such as 2 would otherwise read as true, re-encode as 1 and
   * fail the canonical check less clearly.
   */
  private static boolean present(DataInputStream input) throws IOException {
    int value = input.readUnsignedByte();
    if (value > 1) throw new IOException("Invalid ledger flag");
    return value == 1;
  }

  /** Reads an element count that the remaining bytes can hold at {@code unit} bytes each. */
  private static int count(DataInputStream input, int unit) throws IOException {
    // Reading through DataInputStream over a ByteArrayInputStream, available() is the exact number
    // of unread bytes.
    int value = input.readInt();
    if (value < 0 || value > input.available() / unit) throw new IOException("Ledger structural bound");
    return value;
  }

  /**
   * The unsigned byte gives 0–255; an ordinal at or beyond the enum's length is rejected.
   */
  private static <E extends Enum<E>> E enumValue(DataInputStream input, E[] values)
      throws IOException {
    int ordinal = input.readUnsignedByte();
    if (ordinal >= values.length) throw new IOException("Unknown ledger constant");
    return values[ordinal];
  }
}
