/*
 * Captures a player's stored survival attachment as an NBT compound and classifies it without ever
 * altering it. load copies every stored key into a fresh tag and hands it to inspect. inspect
 * decodes a bare payload or a policy envelope only when that key is the tag's sole entry, and
 * anything else leaves the record quarantined. The tag is kept as read and written back unchanged,
 * so accessors expose decoded data while persistence round-trips the stored values.
 */
package com.raldelor.survival.persistence;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class SurvivalSavedRecord {
    private static final String PAYLOAD = "survival_data";
    private static final String ENVELOPE = "survival_policy_envelope";
    private final UUID owner;
    /**
     * Private copy of the stored compound; savedTag and write hand out fresh copies, so no caller
     * can change what is kept.
     */
    private final CompoundTag raw;
    /**
     * Null means quarantined; it is set either from a bare payload or from a decoded envelope's
     * data.
     */
    private final PlayerSurvivalData verified;
    private final SurvivalPolicyEnvelope envelope;

    private SurvivalSavedRecord(UUID owner, CompoundTag raw, PlayerSurvivalData verified, SurvivalPolicyEnvelope envelope) {
        this.owner = Objects.requireNonNull(owner);
        this.raw = raw.copy();
        this.verified = verified;
        this.envelope = envelope;
    }

    public static SurvivalSavedRecord load(UUID activeOwner, ValueInput in) {
        Objects.requireNonNull(in);
        // Keep every stored value verbatim so unreadable data survives a re-save.
        CompoundTag retained = new CompoundTag();
        // Keys are snapshotted before reading, and a key whose value cannot be read throws rather
        // than being silently dropped.
        for (String key : Set.copyOf(in.keySet())) {
            retained.put(key, in.read(key, Codec.PASSTHROUGH)
                    .orElseThrow(() -> new IllegalStateException("Unable to retain attachment value"))
                    .convert(NbtOps.INSTANCE)
                    .getValue().copy());
        }
        return inspect(activeOwner, retained);
    }

    public static SurvivalSavedRecord inspect(UUID owner, CompoundTag data) {
        Objects.requireNonNull(owner);
        CompoundTag raw = Objects.requireNonNull(data).copy();
        PlayerSurvivalData verified = null;
        SurvivalPolicyEnvelope envelope = null;

        // Only a tag with exactly one key is decoded; a tag holding both keys, an extra key, or
        // neither stays quarantined.
        if (raw.keySet().equals(Set.of(PAYLOAD))) {
            Optional<String> encoded = raw.getString(PAYLOAD);
            if (encoded.isPresent()) {
                try {
                    verified = PlayerSurvivalData.decodeFromString(owner, encoded.get());
                } catch (PlayerSurvivalData.DecoderException ignored) {
                    // undecodable payload stays quarantined
                }
            }
        }

        // Cannot run together with the payload branch, because each branch requires its own key to
        // be the only one.
        if (raw.keySet().equals(Set.of(ENVELOPE))) {
            Optional<String> encoded = raw.getString(ENVELOPE);
            if (encoded.isPresent()) {
                try {
                    envelope = SurvivalPolicyEnvelope.decodeFromString(owner, encoded.get());
                    verified = envelope.data();
                } catch (SurvivalPolicyEnvelope.DecoderException ignored) {
                    // undecodable envelope stays quarantined
                }
            }
        }

        return new SurvivalSavedRecord(owner, raw, verified, envelope);
    }

    public UUID owner() {
        return owner;
    }

    public boolean quarantined() {
        return verified == null;
    }

    public boolean policyBound() {
        return envelope != null;
    }

    /**
     * Throws unless an envelope was decoded, so callers check policyBound first.
     */
    public SurvivalPolicyEnvelope verifiedEnvelope() {
        if (envelope == null) throw new IllegalStateException("Exposure policy unbound or quarantined");
        return envelope;
    }

    public PlayerSurvivalData verifiedData() {
        if (verified == null) throw new IllegalStateException("Quarantined survival data");
        return verified;
    }

    public CompoundTag savedTag() {
        return raw.copy();
    }

    public void write(ValueOutput out) {
        Objects.requireNonNull(out).store(raw.copy());
    }
}
