/*
 * Serializes a chunk's entity NBT into a byte array under caller-given Limits, checks that
 * decoding those bytes gives back an equal tag, and builds an entity and passenger graph from the
 * decoded copy. capture runs preflight on the source to cap node count and depth and reject
 * containers reached twice. It then writes through BoundedBytes, decodes under an NbtAccounter
 * limit with a second preflight, and inspect collects Issues. A Capture holds its own byte array,
 * the SHA-256 hex digest and the graph, and payload and decodeCopy return fresh copies. An absent
 * source gives an empty payload, no hash and an empty graph.
 */
package com.raldelor.quarantine.capture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/**
 * Bounded byte capture of chunk entity NBT, bounded verified decode, and a structural entity graph.
 */
public final class FullSourceCapture {
    public enum Presence { PRESENT, ABSENT }
    public enum Path { WORKER_READ_RESULT, ENTITY_STORAGE_EMPTY_CACHE }
    public enum Durability { UNKNOWN }
    public enum Issue {
        POSITION_UNRESOLVED, ENTITY_LIST_MALFORMED, GRAPH_TOO_LARGE, TYPE_UNRESOLVED,
        UUID_UNRESOLVED, DUPLICATE_UUID, PASSENGERS_MALFORMED, PLAYER_PRESENT, NON_PRIMATE_PRESENT
    }
    /** Attempt-scoped read/visit identity. */
    public record Token(UUID world, String dimension, int chunkX, int chunkZ,
                        UUID serverSession, UUID storageSession, UUID readOperation, long generation) {
        /**
         * The dimension must be a lower-case namespace:path of at most 256 characters, and the
         * generation must not be negative.
         */
        public Token {
            Objects.requireNonNull(world); Objects.requireNonNull(serverSession);
            Objects.requireNonNull(storageSession); Objects.requireNonNull(readOperation);
            if (generation < 0 || dimension == null || dimension.length() > 256
                    || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                throw new IllegalArgumentException("Identity required");
            }
        }
    }
    private FullSourceCapture() {}
    private record TagAt(Tag tag, int depth) {}
    private record EntityAt(CompoundTag tag, Optional<UUID> parent) {}
    /** Limits are mandatory and must lie within fixed safety ceilings. */
    public record Limits(int bytes, int nodes, int depth, int graphNodes, long accountingBytes) {
        /**
         * Each bound must be at least 1 and no more than its fixed ceiling, for example at most
         * 1,024 graph nodes and a depth of at most 64.
         */
        public Limits {
            if (bytes < 1 || bytes > 16_777_216 || nodes < 1 || nodes > 131_072 || depth < 1
                    || depth > 64 || graphNodes < 1 || graphNodes > 1_024
                    || accountingBytes < 1 || accountingBytes > 134_217_728L) {
                throw new IllegalArgumentException("Explicit structural bounds required");
            }
        }
    }
    public record Node(UUID uuid, String type, Optional<UUID> parent) {
        public Node { Objects.requireNonNull(uuid); Objects.requireNonNull(type); Objects.requireNonNull(parent); }
    }
    /** Roots are the entities without a parent in the captured passenger graph. */
    public record Graph(List<UUID> roots, Map<UUID, Node> nodes, Set<Issue> issues) {
        public Graph(List<UUID> roots, Map<UUID, Node> nodes, Set<Issue> issues) {
            // The copyOf calls make all three collections unmodifiable, so later changes to the
            // caller's collections do not reach the graph.
            this.roots = List.copyOf(roots); this.nodes = Map.copyOf(nodes); this.issues = Set.copyOf(issues);
        }
        public boolean structurallyPrimateOnly() {
            // True only if no issue was recorded and at least one entity UUID resolved, so every
            // visited entity had a capuchin or gorilla id.
            return issues.isEmpty() && !nodes.isEmpty();
        }
    }
    public static final class Capture {
        private final Token token; private final Presence presence; private final Path path; private final byte[] bytes;
        private final String sha256; private final Graph graph; private final Limits limits;
        private Capture(Token token, Presence presence, Path path, byte[] bytes, Graph graph, Limits limits) {
            // The array is cloned here and again in payload, so no caller can change the stored
            // bytes.
            this.token = token; this.presence = presence; this.path = path; this.bytes = bytes.clone();
            // An empty payload (the ABSENT case) gets no digest, and payloadHash then returns
            // empty.
            this.sha256 = bytes.length == 0 ? null : digest(bytes); this.graph = graph; this.limits = limits;
        }
        public Token token() { return token; }
        public Presence presence() { return presence; }
        public Path observedPath() { return path; }
        public Durability durability() { return Durability.UNKNOWN; }
        public int byteLength() { return bytes.length; }
        public Optional<String> payloadHash() { return Optional.ofNullable(sha256); }
        public Optional<byte[]> payload() { return presence == Presence.ABSENT ? Optional.empty() : Optional.of(bytes.clone()); }
        public Graph graph() { return graph; }
        public Optional<CompoundTag> decodeCopy() throws IOException {
            return presence == Presence.ABSENT ? Optional.empty() : Optional.of(decode(bytes, limits));
        }
    }
    public static Capture capture(Token token, Optional<CompoundTag> source, Path path, Limits limits)
            throws IOException {
        Objects.requireNonNull(token); Objects.requireNonNull(source); Objects.requireNonNull(path); Objects.requireNonNull(limits);
        // An empty-cache observation is only consistent with no tag.
        if (path == Path.ENTITY_STORAGE_EMPTY_CACHE && source.isPresent()) throw new IOException("Contradictory cache observation");
        if (source.isEmpty()) return new Capture(token, Presence.ABSENT, path, new byte[0], new Graph(List.of(), Map.of(), Set.of()), limits);
        var tag = source.orElseThrow(); preflight(tag, limits);
        var bounded = new BoundedBytes(limits.bytes()); try (var out = new DataOutputStream(bounded)) { NbtIo.write(tag, out); }
        var bytes = bounded.bytes(); var copy = decode(bytes, limits);
        // The graph is built from the decoded copy, so it describes exactly the stored bytes, and
        // any difference from the live tag fails the capture.
        if (!copy.equals(tag)) throw new IOException("Source changed / roundtrip mismatch");
        return new Capture(token, Presence.PRESENT, path, bytes, inspect(copy, token, limits), limits);
    }
    private static void preflight(CompoundTag root, Limits limits) throws IOException {
        // The identity-based set treats the same container object reached twice as cyclic or
        // shared, even when separate containers are equal.
        var work = new ArrayDeque<TagAt>(); work.push(new TagAt(root, 0)); var seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()); int count = 0;
        while (!work.isEmpty()) {
            var item = work.pop(); count++;
            // The root has depth 0 and each popped tag counts once: with a depth limit of 2, a tag
            // at depth 3 is refused.
            if (count > limits.nodes() || item.depth() > limits.depth()) throw new IOException("NBT structural bound");
            switch (item.tag()) {
                // Children are checked before they are pushed, using long arithmetic: with 10
                // nodes allowed, count 3, 2 queued and a compound with 6 children, 11 > 10 fails.
                case CompoundTag c -> { if (!seen.add(c)) throw new IOException("Cyclic/shared mutable NBT container"); if ((long) count + work.size() + c.size() > limits.nodes()) throw new IOException("NBT node bound"); for (var key : c.keySet()) work.push(new TagAt(Objects.requireNonNull(c.get(key)), item.depth() + 1)); }
                case ListTag l -> { if (!seen.add(l)) throw new IOException("Cyclic/shared mutable NBT container"); if ((long) count + work.size() + l.size() > limits.nodes()) throw new IOException("NBT node bound"); for (var child : l) work.push(new TagAt(child, item.depth() + 1)); }
                default -> {}
            }
        }
    }
    private static CompoundTag decode(byte[] bytes, Limits limits) throws IOException {
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            var root = NbtIo.read(in, NbtAccounter.create(limits.accountingBytes()));
            // The decoded root must use up every byte.
            if (in.read() != -1) throw new IOException("Trailing NBT bytes");
            preflight(root, limits); return root;
        } catch (RuntimeException e) { throw new IOException("Bounded NBT decode failed", e); }
    }
    private static Graph inspect(CompoundTag tag, Token token, Limits limits) {
        var issues = EnumSet.noneOf(Issue.class); var roots = new ArrayList<UUID>(); var nodes = new HashMap<UUID, Node>();
        // Position must decode and equal the token's chunk; a decode failure counts the same as a
        // mismatch.
        try { if (tag.read("Position", ChunkPos.CODEC).filter(p -> p.equals(new ChunkPos(token.chunkX(), token.chunkZ()))).isEmpty()) issues.add(Issue.POSITION_UNRESOLVED); }
        catch (RuntimeException ignored) { issues.add(Issue.POSITION_UNRESOLVED); }
        if (!(tag.get("Entities") instanceof ListTag entities)) { issues.add(Issue.ENTITY_LIST_MALFORMED); return new Graph(roots, nodes, issues); }
        // Top-level entities are queued with no parent, and non-compound entries are flagged but
        // skipped.
        var stack = new ArrayDeque<EntityAt>(); for (var raw : entities) { if (raw instanceof CompoundTag c) stack.addLast(new EntityAt(c, Optional.empty())); else issues.add(Issue.ENTITY_LIST_MALFORMED); }
        int visited = 0;
        while (!stack.isEmpty()) {
            // addLast with removeFirst gives breadth-first order; with graphNodes 1,024, taking
            // the 1,025th entity stops the walk and leaves the rest unvisited.
            if (++visited > limits.graphNodes()) { issues.add(Issue.GRAPH_TOO_LARGE); break; }
            // A missing id becomes the empty string, which fails the id pattern below.
            EntityAt current = stack.removeFirst(); var child = current.tag(); String id = child.getString("id").orElse("");
            if (!id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) issues.add(Issue.TYPE_UNRESOLVED);
            if (id.equals("minecraft:player")) issues.add(Issue.PLAYER_PRESENT);
            // Any id other than the two primates is flagged here, including a player.
            if (!id.equals("primalrealms:capuchin_monkey") && !id.equals("primalrealms:gorilla")) issues.add(Issue.NON_PRIMATE_PRESENT);
            Optional<UUID> uuid; try { uuid = child.read("UUID", UUIDUtil.CODEC); } catch (RuntimeException ignored) { uuid = Optional.empty(); }
            // On a duplicate UUID the first node is kept, but a parentless entity is still added
            // to roots.
            if (uuid.isEmpty()) issues.add(Issue.UUID_UNRESOLVED); else { var node = new Node(uuid.get(), id, current.parent()); if (nodes.putIfAbsent(uuid.get(), node) != null) issues.add(Issue.DUPLICATE_UUID); if (current.parent().isEmpty()) roots.add(uuid.get()); }
            // Passengers inherit the carrier's Optional UUID, so a passenger of an entity whose
            // UUID did not resolve gets an empty parent and is listed as a root.
            if (child.contains("Passengers")) { if (!(child.get("Passengers") instanceof ListTag passengers)) issues.add(Issue.PASSENGERS_MALFORMED); else for (var raw : passengers) { if (raw instanceof CompoundTag c) stack.addLast(new EntityAt(c, uuid)); else issues.add(Issue.PASSENGERS_MALFORMED); } }
        }
        return new Graph(roots, nodes, issues);
    }
    private static final class BoundedBytes extends OutputStream {
        private final int limit; private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BoundedBytes(int limit) { this.limit = limit; }
        /**
         * Checked by subtraction so size plus request cannot overflow; negative requests are
         * refused too.
         */
        private void reserve(int request) throws IOException { if (request < 0 || request > limit - bytes.size()) throw new IOException("Captured NBT byte bound"); }
        @Override public void write(int one) throws IOException { reserve(1); bytes.write(one); }
        /**
         * checkFromIndexSize throws IndexOutOfBoundsException for a range outside the source
         * array.
         */
        @Override public void write(byte[] source, int offset, int length) throws IOException { Objects.checkFromIndexSize(offset, length, source.length); reserve(length); bytes.write(source, offset, length); }
        byte[] bytes() { return bytes.toByteArray(); }
    }
    private static String digest(byte[] payload) {
        // Every Java platform must provide SHA-256, so the checked exception is treated as
        // impossible.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(payload)); }
        catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }
}
