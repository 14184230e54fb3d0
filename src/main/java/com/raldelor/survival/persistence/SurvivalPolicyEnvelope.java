/*
 * Wraps a player's survival data with per-realm exposure configs, plus per-realm thermal recovery
 * values in version 3, as one size-capped Base64 string. The compact constructor copies and
 * validates the maps against the data's realm states, so direct construction, withData and
 * decoding all obey the same key-parity rules. encodeToString writes a fixed binary layout: magic,
 * version, owner UUID, the embedded PlayerSurvivalData string, then one record per realm in
 * ENCODE_ORDER. decodeFromString reads that layout back, rebuilds the record through the
 * constructor and re-encodes it, so only byte-for-byte canonical input is accepted.
 */
package com.raldelor.survival.persistence;

import com.raldelor.ecology.EcologyPolicy;
import com.raldelor.survival.exposure.SurvivalExposurePolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Canonical, versioned binary wrapper for authoritative player survival kernel
 * state and its associated server-authored realm-specific exposure threshold
 * configurations.
 *
 * <p>{@code decodeFromString} only accepts input whose bytes are fully consumed
 * and which re-encodes to exactly the same string.
 */
public record SurvivalPolicyEnvelope(
        short formatVersion,
        PlayerSurvivalData data,
        Map<EcologyPolicy.Mode, SurvivalExposurePolicy.Config> exposureByRealm,
        Map<EcologyPolicy.Mode, Integer> thermalRecoveryByRealm) {

    /**
     * Leading marker checked first on decode; a payload starting with any other short is rejected
     * before the version is read.
     */
    public static final short MAGIC = 0x5345;
    /**
     * Version 2 carries no recovery values; version 3 adds one int per realm after that realm's
     * exposure fields.
     */
    public static final short FORMAT_VERSION = 2;
    public static final short THERMAL_FORMAT_VERSION = 3;

    public static final int MAX_BINARY_BYTES = 1024;
    /**
     * Base64 length of MAX_BINARY_BYTES with one spare group: (1024 / 3 + 1) * 4 = (341 + 1) * 4 =
     * 1368 characters, used to reject oversized strings before decoding.
     */
    public static final int MAX_BASE64_CHARS = (MAX_BINARY_BYTES / 3 + 1) * 4;

    /**
     * Fixed write order for realm records; decode also uses it as the set of allowed modes, and
     * the canonical re-encode check depends on encode following it.
     */
    private static final List<EcologyPolicy.Mode> ENCODE_ORDER = List.of(
            EcologyPolicy.Mode.PVE,
            EcologyPolicy.Mode.PVP,
            EcologyPolicy.Mode.TRAINER
    );

    public SurvivalPolicyEnvelope(
            PlayerSurvivalData data,
            Map<EcologyPolicy.Mode, SurvivalExposurePolicy.Config> exposureByRealm) {
        this(FORMAT_VERSION, data, exposureByRealm, Map.of());
    }

    public SurvivalPolicyEnvelope(
            PlayerSurvivalData data,
            Map<EcologyPolicy.Mode, SurvivalExposurePolicy.Config> exposureByRealm,
            Map<EcologyPolicy.Mode, Integer> thermalRecoveryByRealm) {
        this(THERMAL_FORMAT_VERSION, data, exposureByRealm, thermalRecoveryByRealm);
    }

    public SurvivalPolicyEnvelope {
        data = Objects.requireNonNull(data, "data required");
        Objects.requireNonNull(exposureByRealm, "exposureByRealm required");
        if (formatVersion != FORMAT_VERSION && formatVersion != THERMAL_FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported envelope version");
        }
        // Map.copyOf throws NullPointerException on a null key or value, so the stored recovery
        // map holds no nulls.
        Map<EcologyPolicy.Mode, Integer> recoveryCopy = Map.copyOf(
                Objects.requireNonNull(thermalRecoveryByRealm));
        if (formatVersion == FORMAT_VERSION) {
            // A version 2 encoding has no room for recovery values, so a non-empty map would be
            // silently dropped on encode.
            if (!recoveryCopy.isEmpty()) {
                throw new IllegalArgumentException("Legacy downgrade loses recovery policy");
            }
        } else {
            // Every realm in the player data needs exactly one recovery value, and no extra realms
            // are allowed.
            if (!recoveryCopy.keySet().equals(data.realmStates().keySet())) {
                throw new IllegalArgumentException("Recovery realm parity required");
            }
            for (var entry : recoveryCopy.entrySet()) {
                // Each recovery value must lie between 0 and that realm's maxExposurePerTick
                // inclusive; with a budget of 5, values 0 to 5 pass and 6 throws.
                if (entry.getValue() < 0 || entry.getValue()
                        > data.realmStates().get(entry.getKey()).policy()
                                .maxExposurePerTick()) {
                    throw new IllegalArgumentException("Recovery outside realm kernel budget");
                }
            }
        }

        EnumMap<EcologyPolicy.Mode, SurvivalExposurePolicy.Config> exposureCopy =
                new EnumMap<>(EcologyPolicy.Mode.class);
        exposureCopy.putAll(exposureByRealm);
        for (var config : exposureCopy.values()) {
            Objects.requireNonNull(config, "Null realm exposure config");
        }

        if (exposureCopy.containsKey(EcologyPolicy.Mode.UNKNOWN)) {
            throw new IllegalArgumentException("Mode.UNKNOWN is strictly forbidden in exposureByRealm");
        }

        // Exposure configs must cover exactly the realms in the player data, so encode writes one
        // record per realm with no gaps.
        if (!exposureCopy.keySet().equals(data.realmStates().keySet())) {
            throw new IllegalArgumentException(
                    "exposureByRealm keys " + exposureCopy.keySet() +
                    " do not match player data realm states " + data.realmStates().keySet());
        }

        // Both stored maps are copies, so later changes to the caller's maps cannot alter the
        // envelope.
        exposureByRealm = Collections.unmodifiableMap(exposureCopy);
        thermalRecoveryByRealm = recoveryCopy;
    }

    /**
     * Keeps the version and both maps; the constructor rechecks them against the new data, so data
     * with a different realm set throws IllegalArgumentException.
     */
    public SurvivalPolicyEnvelope withData(PlayerSurvivalData updatedData) {
        return new SurvivalPolicyEnvelope(
                formatVersion, updatedData, exposureByRealm, thermalRecoveryByRealm);
    }

    public UUID owner() {
        return data.owner();
    }

    /**
     * All writes go to an in-memory byte array; size limits fail as IllegalStateException and any
     * IOException is wrapped in RuntimeException.
     */
    public String encodeToString() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);

            out.writeShort(MAGIC);
            out.writeShort(formatVersion);

            UUID playerUuid = data.owner();
            out.writeLong(playerUuid.getMostSignificantBits());
            out.writeLong(playerUuid.getLeastSignificantBits());

            // Embed the v1 Base64 string
            String v1String = data.encodeToString();
            byte[] v1Bytes = v1String.getBytes(StandardCharsets.US_ASCII);
            if (v1Bytes.length > PlayerSurvivalData.MAX_BASE64_CHARS) {
                throw new IllegalStateException("Embedded v1 payload string exceeds max Base64 length");
            }
            out.writeShort(v1Bytes.length); // unsigned 16-bit length
            out.write(v1Bytes);

            out.writeByte(exposureByRealm.size());
            for (EcologyPolicy.Mode mode : ENCODE_ORDER) {
                SurvivalExposurePolicy.Config config =
                        exposureByRealm.get(mode);
                if (config == null) continue;

                // writeUTF emits an unsigned 16-bit length followed by the name bytes; for these
                // ASCII enum names the bytes are plain ASCII, which decode reads back by hand.
                out.writeUTF(mode.name());
                out.writeLong(config.revision());
                out.writeFloat(config.coldThreshold());
                out.writeFloat(config.heatThreshold());
                out.writeFloat(config.coldWeight());
                out.writeFloat(config.heatWeight());
                out.writeInt(config.lavaHeatExposure());
                out.writeInt(config.fireHeatExposure());
                out.writeInt(config.waterColdExposure());
                out.writeInt(config.rainColdExposure());
                if (formatVersion == THERMAL_FORMAT_VERSION) {
                    // Parity validation guarantees a recovery value for each realm written, so
                    // unboxing here never meets null.
                    out.writeInt(thermalRecoveryByRealm.get(mode));
                }
            }

            out.flush();
            byte[] binaryPayload = byteOut.toByteArray();
            // With this cap the Base64 output is at most 342 groups of 4, 1368 characters, so
            // anything encode produces passes decode's length check.
            if (binaryPayload.length > MAX_BINARY_BYTES) {
                throw new IllegalStateException("Encoded envelope exceeds MAX_BINARY_BYTES (" + MAX_BINARY_BYTES + ")");
            }

            return Base64.getEncoder().encodeToString(binaryPayload);
        } catch (IOException e) {
            throw new RuntimeException("Envelope encoding failure", e);
        }
    }

    /**
     * Throws DecoderException for malformed, oversized, wrongly owned or non-canonical input; a
     * null expectedOwner throws NullPointerException instead.
     */
    public static SurvivalPolicyEnvelope decodeFromString(
            UUID expectedOwner,
            String encoded) throws DecoderException {
        Objects.requireNonNull(expectedOwner, "expectedOwner required");
        if (encoded == null || encoded.isBlank()) {
            throw new DecoderException("Encoded string is null or blank");
        }
        // Padded Base64 always has a length that is a multiple of 4, so other lengths are rejected
        // before decoding.
        if (encoded.length() > MAX_BASE64_CHARS || encoded.length() % 4 != 0) {
            throw new DecoderException("Oversized or non-canonical Base64 string length");
        }

        byte[] binaryPayload;
        try {
            binaryPayload = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new DecoderException("Malformed Base64 payload", e);
        }

        // A string of up to 1368 characters can decode to as many as 1026 bytes, so the byte cap
        // is rechecked here.
        if (binaryPayload.length > MAX_BINARY_BYTES) {
            throw new DecoderException("Payload exceeds MAX_BINARY_BYTES (" + MAX_BINARY_BYTES + ")");
        }

        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(binaryPayload);
            DataInputStream in = new DataInputStream(byteIn);

            short magic = in.readShort();
            if (magic != MAGIC) {
                throw new DecoderException("Invalid envelope magic: " + String.format("0x%04X", magic));
            }

            short version = in.readShort();
            if (version != FORMAT_VERSION && version != THERMAL_FORMAT_VERSION) {
                throw new DecoderException("Unsupported envelope version: " + version);
            }

            long msb = in.readLong();
            long lsb = in.readLong();
            UUID payloadOwner = new UUID(msb, lsb);
            if (!payloadOwner.equals(expectedOwner)) {
                throw new DecoderException("Payload owner (" + payloadOwner + ") does not match expected (" + expectedOwner + ")");
            }

            // Parse embedded v1 string bytes
            int v1Len = in.readUnsignedShort();
            // Accepts 1 to PlayerSurvivalData.MAX_BASE64_CHARS; the upper bound matches the check
            // encode applies.
            if (v1Len < 1 || v1Len > PlayerSurvivalData.MAX_BASE64_CHARS) {
                throw new DecoderException("Invalid embedded v1 payload length: " + v1Len);
            }
            byte[] v1Bytes = in.readNBytes(v1Len);
            if (v1Bytes.length != v1Len) {
                throw new DecoderException("Truncated embedded v1 string bytes");
            }
            String v1String = new String(v1Bytes, StandardCharsets.US_ASCII);

            // Decode embedded v1 string using normal validator
            PlayerSurvivalData playerData;
            try {
                playerData = PlayerSurvivalData.decodeFromString(expectedOwner, v1String);
            } catch (PlayerSurvivalData.DecoderException e) {
                throw new DecoderException("Embedded v1 PlayerSurvivalData decode failed: " + e.getMessage(), e);
            }

            // readByte is signed, so a count byte above 127 arrives negative and is rejected along
            // with counts above the three modes in ENCODE_ORDER.
            int realmCount = in.readByte();
            if (realmCount < 0 || realmCount > 3) {
                throw new DecoderException("Invalid exposure realm count: " + realmCount);
            }

            Map<EcologyPolicy.Mode, SurvivalExposurePolicy.Config> exposureMap =
                    new EnumMap<>(EcologyPolicy.Mode.class);
            Map<EcologyPolicy.Mode, Integer> recoveryMap =
                    new EnumMap<>(EcologyPolicy.Mode.class);
            for (int i = 0; i < realmCount; i++) {
                int len = in.readUnsignedShort();
                // Mirrors writeUTF's length prefix; 7 is the length of TRAINER, the longest name
                // in ENCODE_ORDER.
                if (len < 1 || len > 7) {
                    throw new DecoderException("Invalid mode name byte length: " + len);
                }
                byte[] bytes = in.readNBytes(len);
                if (bytes.length != len) {
                    throw new DecoderException("Truncated mode name bytes");
                }
                String modeName = new String(bytes, StandardCharsets.US_ASCII);

                EcologyPolicy.Mode mode;
                try {
                    // valueOf is case-sensitive and also accepts UNKNOWN, so the ENCODE_ORDER
                    // check below is still needed.
                    mode = EcologyPolicy.Mode.valueOf(modeName);
                } catch (IllegalArgumentException e) {
                    throw new DecoderException("Unknown mode name in exposure configs: " + modeName, e);
                }

                if (!ENCODE_ORDER.contains(mode)) {
                    throw new DecoderException("Unsupported realm mode for exposure config: " + mode);
                }

                // Duplicates must fail here because the EnumMap would otherwise keep only the last
                // record.
                if (exposureMap.containsKey(mode)) {
                    throw new DecoderException("Duplicate exposure config for mode: " + mode);
                }

                long revision = in.readLong();
                float coldThreshold = in.readFloat();
                float heatThreshold = in.readFloat();
                float coldWeight = in.readFloat();
                float heatWeight = in.readFloat();
                int lavaHeatExposure = in.readInt();
                int fireHeatExposure = in.readInt();
                int waterColdExposure = in.readInt();
                int rainColdExposure = in.readInt();
                if (version == THERMAL_FORMAT_VERSION) {
                    recoveryMap.put(mode, in.readInt());
                }

                SurvivalExposurePolicy.Config config;
                try {
                    config = new SurvivalExposurePolicy.Config(
                            revision,
                            coldThreshold,
                            heatThreshold,
                            coldWeight,
                            heatWeight,
                            lavaHeatExposure,
                            fireHeatExposure,
                            waterColdExposure,
                            rainColdExposure
                    );
                } catch (IllegalArgumentException e) {
                    throw new DecoderException("Invalid exposure config values: " + e.getMessage(), e);
                }
                exposureMap.put(mode, config);
            }

            // available on a ByteArrayInputStream is the exact count of unread bytes, so any bytes
            // after the last record fail decoding.
            if (byteIn.available() > 0) {
                throw new DecoderException("Trailing unconsumed bytes in envelope payload: " + byteIn.available());
            }

            SurvivalPolicyEnvelope envelope;
            try {
                // The constructor enforces realm parity and recovery bounds, so a payload whose
                // realm set disagrees with the embedded player data is rejected here.
                envelope = new SurvivalPolicyEnvelope(
                        version, playerData, exposureMap, recoveryMap);
            } catch (IllegalArgumentException e) {
                throw new DecoderException("Envelope validation failed: " + e.getMessage(), e);
            }

            // Comparing against a fresh encoding rejects anything the field checks allow but
            // encode would not produce, such as realm records out of ENCODE_ORDER.
            String reEncoded = envelope.encodeToString();
            if (!reEncoded.equals(encoded)) {
                throw new DecoderException("Non-canonical Base64 encoding or field ordering");
            }

            return envelope;
        } catch (IOException e) {
            throw new DecoderException("Corrupt binary envelope stream: " + e.getMessage(), e);
        }
    }

    /**
     * Checked, so callers must handle bad stored strings; embedded PlayerSurvivalData failures
     * arrive wrapped in it with their message.
     */
    public static class DecoderException extends Exception {
        public DecoderException(String msg) { super(msg); }
        public DecoderException(String msg, Throwable cause) { super(msg, cause); }
    }
}
