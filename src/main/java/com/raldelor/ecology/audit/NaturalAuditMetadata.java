/*
 * Captures the registry identifiers of an observed mob's type and dimension, keeps them per UUID
 * in a bounded map, and checks a finished metadata map against a ledger Snapshot. capture reads a
 * mob and its level into an Entry, commit stores that entry under the mob's UUID, and snapshot
 * copies the map. validate requires every metadata UUID to be a ledger record, and demands an
 * exact key match when the ledger is SEALED_RUNTIME.
 */
package com.raldelor.ecology.audit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public final class NaturalAuditMetadata {
    public record Entry(String entityType, String dimension) {
        public Entry {
            entityType = canonical(entityType);
            dimension = canonical(dimension);
        }

        /**
         * Accepts only strings of at most 256 characters that Identifier.parse prints back
         * unchanged, so any value that parsing would rewrite is rejected. Whatever
         * Identifier.parse throws for malformed input propagates.
         */
        private static String canonical(String value) {
            if (Objects.requireNonNull(value).length() > 256
                    || !Identifier.parse(value).toString().equals(value)) {
                throw new IllegalArgumentException("Canonical observed identifier required");
            }
            return value;
        }
    }

    private final int capacity;
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();

    public NaturalAuditMetadata(int capacity) {
        if (capacity < 2 || capacity > 128) {
            throw new IllegalArgumentException("Bounded metadata capacity required");
        }
        this.capacity = capacity;
    }

    public static Entry capture(Mob mob, ServerLevel level) {
        Objects.requireNonNull(mob);
        Objects.requireNonNull(level);
        // The level must be the same object the mob reports, not merely an equal dimension.
        if (mob.level() != level) {
            throw new IllegalStateException("Observed entity dimension object changed");
        }
        EntityType<?> type = Objects.requireNonNull(mob.getType());
        Identifier key = Objects.requireNonNull(BuiltInRegistries.ENTITY_TYPE.getKey(type));
        // The reverse lookup must return the very same type object, which rules out a key that
        // does not map back to it.
        if (BuiltInRegistries.ENTITY_TYPE.getValue(key) != type) {
            throw new IllegalStateException("Entity type registry identity missing or defaulted");
        }
        return new Entry(key.toString(), Objects.requireNonNull(level.dimension().identifier()).toString());
    }

    public void commit(UUID uuid, Entry entry) {
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(entry);
        // A duplicate UUID or a full map throws instead of overwriting or growing.
        if (entries.size() >= capacity || entries.containsKey(uuid)) {
            throw new IllegalStateException("Metadata capacity/UUID conflict");
        }
        entries.put(uuid, entry);
    }

    public Map<UUID, Entry> snapshot() { return Map.copyOf(entries); }

    public static boolean validate(
            NaturalAuditLedger.Snapshot snapshot,
            Map<UUID, Entry> metadata
    ) {
        Objects.requireNonNull(snapshot);
        Objects.requireNonNull(metadata);
        // Every metadata UUID must be a ledger record; the 128 limit matches the largest capacity
        // the ledger accepts.
        if (metadata.size() > 128 || !snapshot.records().keySet().containsAll(metadata.keySet())) {
            throw new IllegalStateException("Foreign or oversized runtime metadata");
        }
        for (Map.Entry<UUID, Entry> item : metadata.entrySet()) {
            Objects.requireNonNull(item.getKey());
            Objects.requireNonNull(item.getValue());
            // Compares each snapshot record key with the uuid stored inside its Evidence, which
            // catches a record filed under another key.
            if (!item.getKey().equals(snapshot.records().get(item.getKey()).uuid())) {
                throw new IllegalStateException("Ledger UUID/key identity mismatch");
            }
        }
        // True only when every ledger record has metadata. Other states may return false, but a
        // sealed runtime must match exactly.
        boolean exact = metadata.keySet().equals(snapshot.records().keySet());
        if (snapshot.state() == NaturalAuditLedger.State.SEALED_RUNTIME && !exact) {
            throw new IllegalStateException("Sealed runtime requires exact UUID metadata equality");
        }
        return exact;
    }
}
