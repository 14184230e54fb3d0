/*
 * Turns an EncounterMembership.State into a checksummed envelope and back, and checks whether one
 * state may follow another. encode writes the payload fields in a fixed order, with members sorted
 * by unsigned UUID bits. It then prefixes a 44-byte header of magic, wire version, payload length
 * and SHA-256 digest. decode checks that header, then reads the payload, rejecting forms such as a
 * held byte other than 0 or 1 or members out of order. requireTransition builds on
 * requireDescendant, which builds on requireCooldownHistory; every check reports failure by
 * throwing IOException.
 */
package com.raldelor.ecology;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Canonical, checksummed wire form of one encounter run receipt.  Decoding then
 * encoding yields the same bytes; the transition checks accept exactly the steps
 * {@link EncounterMembership.Journal} publishes.
 */
public final class EncounterReceiptCodec {
    private static final int MAX_MEMBERS = 100_000;
    private static final int MAX_TEXT = 256;
    // Fixed fields, three bounded strings and 17 bytes per member.
    private static final int MAX_PAYLOAD = 74 + 3 * (4 + MAX_TEXT) + 17 * MAX_MEMBERS;
    /**
     * Adds the 44-byte header that encode writes before the payload.
     */
    private static final int MAX_FILE = MAX_PAYLOAD + 44;
    private static final int MAGIC = 0x50524552;
    private static final int WIRE = 1;
    /**
     * Kinds and member phases are stored as ordinals, so reordering or inserting constants in
     * either enum changes what existing receipts decode to.
     */
    private static final EncounterRoutePolicy.Kind[] KINDS = EncounterRoutePolicy.Kind.values();
    private static final EncounterMembership.Member[] MEMBERS = EncounterMembership.Member.values();
    /**
     * Compares both halves as unsigned longs, high half first. encode sorts with it, and decode
     * demands strictly increasing order under it, which also rules out duplicate members. A UUID
     * whose high half has bit 63 set sorts after any whose high half has it clear.
     */
    private static final Comparator<UUID> ORDER = (a, b) -> {
        int high = Long.compareUnsigned(a.getMostSignificantBits(), b.getMostSignificantBits());
        return high != 0 ? high : Long.compareUnsigned(a.getLeastSignificantBits(), b.getLeastSignificantBits());
    };

    private EncounterReceiptCodec() { }

    private static void require(boolean ok, String reason) throws IOException {
        if (!ok) throw new IOException(reason);
    }

    /** SHA-256 of {@code bytes}. */
    public static byte[] digest(byte[] bytes) throws IOException {
        require(bytes != null, "Missing digest input");
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException missing) {
            throw new IOException("Required digest unavailable", missing);
        }
    }

    private static void bounded(EncounterMembership.State state) throws IOException {
        require(state != null, "Missing encounter receipt");
        require(state.members().size() <= MAX_MEMBERS, "Encounter receipt member bound");
    }

    private static void uuid(DataOutputStream o, UUID value) throws IOException {
        o.writeLong(value.getMostSignificantBits()); o.writeLong(value.getLeastSignificantBits());
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    private static void text(DataOutputStream o, String value) throws IOException {
        // US_ASCII encoding replaces characters it cannot map, so the round-trip comparison is
        // what rejects non-ASCII text: "é" comes back as "?" and fails. Empty strings and strings
        // over 256 bytes also fail.
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        require(bytes.length > 0 && bytes.length <= MAX_TEXT
                && value.equals(new String(bytes, StandardCharsets.US_ASCII)), "Receipt string bound");
        o.writeInt(bytes.length); o.write(bytes);
    }

    private static String text(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Checking against the bytes still available stops a corrupt length from allocating or
        // reading past the payload. The high-bit loop then limits decoding to the same ASCII text
        // encode accepts.
        require(length > 0 && length <= MAX_TEXT && length <= in.available(), "Receipt string bound");
        byte[] bytes = new byte[length]; in.readFully(bytes);
        for (byte b : bytes) require((b & 0x80) == 0, "Non-ASCII receipt string");
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Reads one unsigned byte as an index below limit, so KINDS[...] and MEMBERS[...] stay in
     * bounds. With limit 2 it makes the held flag exactly 0 or 1, where readBoolean would take any
     * nonzero byte.
     */
    private static int code(DataInputStream in, int limit) throws IOException {
        int value = in.readUnsignedByte();
        require(value < limit, "Unknown receipt code");
        return value;
    }

    public static byte[] encode(EncounterMembership.State state) throws IOException {
        bounded(state);
        EncounterMembership.Scope scope = state.scope();
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(inner);
        o.writeInt(state.schema());
        text(o, scope.worldBinding()); text(o, scope.configSha256()); text(o, scope.profileId());
        o.writeLong(scope.profileRevision()); uuid(o, scope.controller()); o.writeByte(scope.kind().ordinal());
        uuid(o, state.run()); o.writeLong(state.sequence()); o.writeBoolean(state.held());
        o.writeLong(state.cooldownRemainingTicks()); o.writeLong(state.maintenanceCommits());
        o.writeInt(state.members().size());
        // Sorting makes the bytes independent of the map's iteration order.
        for (UUID member : state.members().keySet().stream().sorted(ORDER).toList()) {
            uuid(o, member); o.writeByte(state.members().get(member).ordinal());
        }
        o.flush();
        byte[] payload = inner.toByteArray();
        require(payload.length <= MAX_PAYLOAD, "Receipt payload bound");
        // Envelope header: magic, wire version, payload length and 32-byte digest (44 bytes).
        ByteArrayOutputStream envelope = new ByteArrayOutputStream(payload.length + 44);
        DataOutputStream e = new DataOutputStream(envelope);
        e.writeInt(MAGIC); e.writeInt(WIRE); e.writeInt(payload.length);
        e.write(digest(payload)); e.write(payload); e.flush();
        return envelope.toByteArray();
    }

    public static EncounterMembership.State decode(byte[] bytes) throws IOException {
        // A bare 44-byte header with an empty payload is the smallest envelope these checks pass;
        // decoding works on a copy of the input.
        require(bytes != null && bytes.length >= 44 && bytes.length <= MAX_FILE, "Receipt envelope bound");
        bytes = bytes.clone();
        try {
            DataInputStream e = new DataInputStream(new ByteArrayInputStream(bytes));
            require(e.readInt() == MAGIC && e.readInt() == WIRE, "Unknown receipt magic/wire");
            int length = e.readInt();
            // The declared length must equal the bytes actually present, so truncated or padded
            // files fail before the digest is computed.
            require(length >= 0 && length <= MAX_PAYLOAD && length == bytes.length - 44, "Receipt payload length");
            byte[] digest = new byte[32]; e.readFully(digest);
            byte[] payload = new byte[length]; e.readFully(payload);
            // The digest must match before any payload field is interpreted.
            require(e.available() == 0 && MessageDigest.isEqual(digest, digest(payload)),
                    "Receipt envelope/checksum mismatch");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            int schema = in.readInt();
            EncounterMembership.Scope scope = new EncounterMembership.Scope(text(in), text(in), text(in),
                    in.readLong(), uuid(in), KINDS[code(in, KINDS.length)]);
            UUID run = uuid(in);
            long sequence = in.readLong();
            boolean held = code(in, 2) == 1;
            long cooldown = in.readLong();
            long maintenance = in.readLong();
            int count = in.readInt();
            // At least one member is required. 17L keeps the product in long arithmetic, and
            // comparing it with the remaining bytes rejects a count the payload cannot hold before
            // any member is read. For example, a count of 100,000 with 1,000 bytes left fails.
            require(count > 0 && count <= MAX_MEMBERS && 17L * count <= in.available(), "Receipt member count");
            Map<UUID, EncounterMembership.Member> members = new HashMap<>();
            UUID previous = null;
            for (int index = 0; index < count; index++) {
                UUID member = uuid(in);
                require(previous == null || ORDER.compare(previous, member) < 0, "Duplicate/noncanonical member order");
                members.put(member, MEMBERS[code(in, MEMBERS.length)]);
                previous = member;
            }
            require(in.available() == 0, "Trailing receipt payload");
            return new EncounterMembership.State(scope, run, sequence, members, held, cooldown, schema, maintenance);
        } catch (IllegalArgumentException | NullPointerException corrupt) {
            throw new IOException("Invalid encounter receipt domain", corrupt);
        }
    }

    /** A fresh intent: sequence 1, not held, every member planned, no maintenance. */
    public static void requireInitial(EncounterMembership.State state) throws IOException {
        bounded(state);
        require(state.sequence() == 1L && !state.held() && state.maintenanceCommits() == 0L
                && state.members().values().stream().allMatch(member -> member == EncounterMembership.Member.PLANNED),
                "Fresh receipt must be sequence1/open/planned");
    }

    /** Exactly one journal step: insertion start or finish, hold, retirement or cooldown progress. */
    public static void requireTransition(EncounterMembership.State previous,
                                         EncounterMembership.State next) throws IOException {
        bounded(previous); bounded(next);
        // Guards the increment against overflow. Since requireDescendant makes its counted steps
        // equal this single advance, exactly one thing changes: one maintenance commit, the hold
        // being set, or one member advancing one phase.
        require(previous.sequence() != Long.MAX_VALUE && next.sequence() == previous.sequence() + 1L,
                "Receipt sequence must advance once");
        requireDescendant(previous, next);
    }

    /** Cooldown only falls, each maintenance commit lowering it and costing one sequence step. */
    public static void requireCooldownHistory(EncounterMembership.State previous,
                                              EncounterMembership.State next) throws IOException {
        bounded(previous); bounded(next);
        require(previous.scope().equals(next.scope()) && previous.run().equals(next.run())
                && previous.schema() == next.schema(), "Receipt identity changed");
        long steps = next.sequence() - previous.sequence();
        long commits = next.maintenanceCommits() - previous.maintenanceCommits();
        long elapsed = previous.cooldownRemainingTicks() - next.cooldownRemainingTicks();
        // Each maintenance commit must lower the cooldown by at least one tick and use at least
        // one sequence step, and cooldown falls only with commits. For example, cooldown 100 at 2
        // commits moving to 90 at 4 commits gives commits 2 and elapsed 10, valid if the sequence
        // rose by at least 2. A drop to 90 with no new commit fails.
        require(steps >= 0 && commits >= 0 && elapsed >= 0 && commits <= elapsed && commits <= steps
                && (commits == 0) == (elapsed == 0), "Receipt cooldown history differs");
    }

    /**
     * {@code next} is reachable from {@code ancestor} by journal steps alone: each step advances
     * the sequence once, and insertions happen only while open and one at a time.
     */
    public static void requireDescendant(EncounterMembership.State ancestor,
                                         EncounterMembership.State next) throws IOException {
        // This already fixes scope, run and schema and bounds the maintenance and cooldown
        // changes.
        requireCooldownHistory(ancestor, next);
        require(ancestor.members().keySet().equals(next.members().keySet()), "Receipt members changed");
        require(!ancestor.held() || next.held(), "Receipt hold reopened");
        UUID attempted = null;
        boolean plannedAdvanced = false;
        // Counts every step the journal would have taken: each maintenance commit, setting the
        // hold once, and one per ordinal a member advanced. This relies on Member ordinals
        // following journal order, with each unit being one step.
        long steps = next.maintenanceCommits() - ancestor.maintenanceCommits()
                + (ancestor.held() == next.held() ? 0 : 1);
        for (Map.Entry<UUID, EncounterMembership.Member> entry : ancestor.members().entrySet()) {
            EncounterMembership.Member before = entry.getValue();
            EncounterMembership.Member after = next.members().get(entry.getKey());
            require(after.ordinal() >= before.ordinal(), "Receipt member phase regressed");
            // While the ancestor is held, only members already PRESENT may move.
            require(!ancestor.held() || after == before || before == EncounterMembership.Member.PRESENT,
                    "Held receipt advanced an insertion");
            if (before == EncounterMembership.Member.ATTEMPTED) attempted = entry.getKey();
            if (before == EncounterMembership.Member.PLANNED && after != before) plannedAdvanced = true;
            steps += after.ordinal() - before.ordinal();
        }
        // For example, take an ancestor at sequence 5 with A ATTEMPTED and B PLANNED, and a next
        // state at 7 with A and B each one phase further. The steps total 2, matching 7 − 5.
        require(steps == next.sequence() - ancestor.sequence(), "Receipt sequence does not count its steps");
        if (attempted != null && !ancestor.held() && steps > 0) {
            // An open insertion is first finished or held; nothing else may pass it.
            boolean finished = next.members().get(attempted).ordinal()
                    > EncounterMembership.Member.ATTEMPTED.ordinal();
            // In the example above this passes because A finished. Had next instead been held with
            // A unchanged and B advanced, it fails because a planned member moved past the open
            // insertion. A held next with A and B both unchanged passes.
            require(finished || next.held() && !plannedAdvanced, "Open insertion passed");
        }
    }
}
