/*
 * Keeps an append-only catalogue of encounter runs, keyed by run UUID, and converts it to and from
 * a checksummed binary file. The Manifest record checks itself on every construction, so append,
 * decode and direct construction all pass the same world, sequence, count and member-uniqueness
 * rules. encode writes runs in a fixed unsigned UUID order inside a digest-carrying envelope,
 * which decode verifies before rebuilding the record. requireInitial and requireTransition check
 * that successive manifests start empty and grow by one run at a time.
 */
package com.raldelor.ecology;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Versioned, append-only index of every expected encounter run.  Each entry binds
 * a run UUID to its exact immutable receipt; the manifest digest also protects
 * the complete run-id/order/count catalogue.
 */
public final class EncounterRunManifest {
    public static final int MAX_RUNS = 4_096;
    public static final int MAX_TOTAL_MEMBERS = 100_000;
    public static final int MAX_PAYLOAD = 8 * 1024 * 1024;
    /**
     * The file limit adds exactly the fixed envelope header, so decode can demand that the payload
     * length equal the file size minus 44.
     */
    public static final int MAX_FILE = MAX_PAYLOAD + 44;
    private static final int MAGIC = 0x5052454D;
    private static final int WIRE = 1;
    private static final int SCHEMA = 1;

    public record Manifest(String worldBinding, UUID namespace, long sequence,
                           Map<UUID, EncounterMembership.State> intents) {
        public Manifest {
            // The size bound is checked before Map.copyOf so an oversized map is never copied;
            // copyOf then gives an unmodifiable map and throws NullPointerException on a null key
            // or value.
            if (intents == null || intents.size() > MAX_RUNS) throw new IllegalArgumentException("Manifest run bound");
            intents = Map.copyOf(intents);
            // The checked IOException from validate becomes IllegalArgumentException here; decode
            // turns it back into IOException.
            try { validate(worldBinding, namespace, sequence, intents); }
            catch (IOException e) { throw new IllegalArgumentException("Invalid encounter manifest", e); }
        }

        /**
         * Returns a new manifest and leaves this one untouched; a sequence-3 manifest holding two
         * runs yields sequence 4 with three runs.
         */
        public Manifest append(EncounterMembership.State state) {
            Objects.requireNonNull(state);
            Map<UUID, EncounterMembership.State> next = new HashMap<>(intents);
            if (next.putIfAbsent(state.run(), state) != null) throw new IllegalArgumentException("Encounter run already expected");
            // incrementExact throws rather than wrapping, and the new record reruns every check,
            // including member uniqueness across all runs.
            return new Manifest(worldBinding, namespace, Math.incrementExact(sequence), next);
        }
    }

    private EncounterRunManifest() { }
    /**
     * Both halves compare as unsigned, matching the big-endian bytes uuid() writes; signed
     * comparison would sort a UUID whose top bit is set before one starting 0x7F.
     */
    private static final Comparator<UUID> ORDER = (a, b) -> {
        int high = Long.compareUnsigned(a.getMostSignificantBits(), b.getMostSignificantBits());
        return high != 0 ? high : Long.compareUnsigned(a.getLeastSignificantBits(), b.getLeastSignificantBits());
    };

    private static void require(boolean ok, String reason) throws IOException {
        if (!ok) throw new IOException(reason);
    }

    private static void validate(String worldBinding, UUID namespace, long sequence,
                                 Map<UUID, EncounterMembership.State> intents) throws IOException {
        // Allows 1 to 96 ASCII characters starting with a letter or digit, which always fits
        // text()'s 256-byte limit.
        require(worldBinding != null && worldBinding.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,95}"),
                "Explicit world binding required");
        require(namespace != null, "Explicit namespace required");
        // The sequence is tied to the run count: an empty manifest is sequence 1, one with five
        // runs is sequence 6.
        require(intents.size() <= MAX_RUNS && sequence == 1L + intents.size(), "Manifest sequence/count mismatch");
        long totalMembers = 0L;
        Set<UUID> entities = new HashSet<>();
        for (Map.Entry<UUID, EncounterMembership.State> entry : intents.entrySet()) {
            EncounterMembership.State state = entry.getValue();
            EncounterReceiptCodec.requireInitial(state);
            require(entry.getKey().equals(state.run()), "Manifest key/run mismatch");
            require(worldBinding.equals(state.scope().worldBinding()), "Foreign manifest world");
            totalMembers += state.members().size();
            require(totalMembers <= MAX_TOTAL_MEMBERS, "Manifest total member bound");
            // The set spans all runs, so a member UUID may belong to only one run in the whole
            // manifest.
            for (UUID entity : state.members().keySet())
                require(entities.add(entity), "Member UUID reused across runs");
        }
    }

    public static void requireInitial(Manifest manifest) throws IOException {
        require(manifest != null, "Missing manifest");
        require(manifest.sequence() == 1L && manifest.intents().isEmpty(), "Fresh manifest must be sequence1/empty");
    }

    /** Every run present at sequence N must remain unchanged at N+1. */
    public static void requireTransition(Manifest previous, Manifest next) throws IOException {
        require(previous != null && next != null, "Missing manifest");
        require(previous.worldBinding().equals(next.worldBinding()) && previous.namespace().equals(next.namespace()), "Manifest identity changed");
        // The MAX_VALUE guard keeps previous + 1 from wrapping around.
        require(previous.sequence() != Long.MAX_VALUE && next.sequence() == previous.sequence() + 1L, "Manifest sequence must advance once");
        // With the loop below, unchanged old entries plus a size exactly one larger leave a single
        // added run as the only difference.
        require(next.intents().size() == previous.intents().size() + 1, "Exactly one new run required");
        for (Map.Entry<UUID, EncounterMembership.State> entry : previous.intents().entrySet())
            require(entry.getValue().equals(next.intents().get(entry.getKey())), "Historical intent changed/removed");
    }

    private static void uuid(DataOutputStream o, UUID value) throws IOException {
        o.writeLong(value.getMostSignificantBits()); o.writeLong(value.getLeastSignificantBits());
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    private static void text(DataOutputStream o, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        // Bounds the byte count, and rejects empty strings so a zero length never appears on the
        // wire.
        require(bytes.length > 0 && bytes.length <= 256, "Manifest string bound");
        o.writeInt(bytes.length); o.write(bytes);
    }

    private static String text(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Checking available() before allocating stops a corrupt length from creating a buffer
        // larger than the remaining input.
        require(length > 0 && length <= 256 && length <= in.available(), "Manifest string bound");
        byte[] bytes = new byte[length]; in.readFully(bytes);
        // High-bit bytes are rejected instead of being silently replaced by ASCII decoding.
        for (byte b : bytes) require((b & 0x80) == 0, "Non-ASCII manifest string");
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static byte[] encode(Manifest manifest) throws IOException {
        require(manifest != null, "Missing manifest");
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(inner);
        // Payload layout: schema int, length-prefixed world binding, 16-byte namespace, 8-byte
        // sequence, then the run count.
        o.writeInt(SCHEMA); text(o, manifest.worldBinding()); uuid(o, manifest.namespace()); o.writeLong(manifest.sequence());
        o.writeInt(manifest.intents().size());
        // Sorting makes one manifest always encode to the same bytes whatever the HashMap order;
        // decode requires this order.
        for (UUID run : manifest.intents().keySet().stream().sorted(ORDER).toList()) {
            byte[] receipt = EncounterReceiptCodec.encode(manifest.intents().get(run));
            // The 20 bytes are the run UUID and receipt length written before each receipt, so the
            // bound is checked before the entry is written.
            require(inner.size() + 20L + receipt.length <= MAX_PAYLOAD, "Manifest payload bound");
            uuid(o, run); o.writeInt(receipt.length); o.write(receipt);
        }
        o.flush();
        byte[] payload = inner.toByteArray();
        require(payload.length <= MAX_PAYLOAD, "Manifest payload bound");
        // Envelope header: magic, wire version, payload length and 32-byte digest (44 bytes).
        ByteArrayOutputStream envelope = new ByteArrayOutputStream(payload.length + 44);
        DataOutputStream e = new DataOutputStream(envelope);
        e.writeInt(MAGIC); e.writeInt(WIRE); e.writeInt(payload.length);
        e.write(EncounterReceiptCodec.digest(payload)); e.write(payload); e.flush();
        return envelope.toByteArray();
    }

    public static Manifest decode(byte[] bytes) throws IOException {
        require(bytes != null && bytes.length >= 44 && bytes.length <= MAX_FILE, "Manifest envelope bound");
        // Parsing a private copy keeps later changes to the caller's array from affecting the
        // digest check or the decoded result.
        bytes = bytes.clone();
        try {
            DataInputStream e = new DataInputStream(new ByteArrayInputStream(bytes));
            require(e.readInt() == MAGIC && e.readInt() == WIRE, "Unknown manifest magic/wire");
            int length = e.readInt();
            require(length >= 0 && length <= MAX_PAYLOAD && length == bytes.length - 44, "Manifest payload length");
            byte[] digest = new byte[32]; e.readFully(digest);
            byte[] payload = new byte[length]; e.readFully(payload);
            require(e.available() == 0 && MessageDigest.isEqual(digest,
                            EncounterReceiptCodec.digest(payload)),
                    "Manifest envelope/checksum mismatch");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            require(in.readInt() == SCHEMA, "Unknown manifest schema");
            String world = text(in); UUID namespace = uuid(in); long sequence = in.readLong();
            int count = in.readInt();
            // Each entry needs at least 20 bytes before its receipt, so a count that cannot fit in
            // what remains is rejected before looping.
            require(count >= 0 && count <= MAX_RUNS && 20L * count <= in.available(), "Manifest run count");
            Map<UUID, EncounterMembership.State> intents = new HashMap<>();
            UUID previous = null; long totalMembers = 0L;
            for (int index = 0; index < count; index++) {
                UUID run = uuid(in);
                // Strictly increasing order rejects duplicates and enforces the order encode
                // writes.
                require(previous == null || ORDER.compare(previous, run) < 0, "Duplicate/noncanonical run order");
                int receiptLength = in.readInt();
                // Upper bound is the largest receipt the codec can produce.
                require(receiptLength >= 44 && receiptLength <= 1_700_898 && receiptLength <= in.available(),
                        "Embedded receipt length");
                byte[] receipt = new byte[receiptLength]; in.readFully(receipt);
                EncounterMembership.State state = EncounterReceiptCodec.decode(receipt);
                totalMembers += state.members().size();
                require(totalMembers <= MAX_TOTAL_MEMBERS, "Manifest total member bound");
                require(intents.putIfAbsent(run, state) == null, "Duplicate manifest run");
                previous = run;
            }
            require(in.available() == 0, "Trailing manifest payload");
            // The constructor repeats full validation, so decoded data meets the same sequence,
            // world and cross-run member rules.
            return new Manifest(world, namespace, sequence, intents);
        } catch (IllegalArgumentException | NullPointerException corrupt) {
            throw new IOException("Invalid encounter manifest domain", corrupt);
        }
    }
}
