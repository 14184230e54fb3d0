/*
 * Holds one player's survival state for each saved realm mode and converts it to and from a
 * compact Base64 string. The compact constructor validates the map and freezes it. encodeToString
 * writes a fixed binary layout in SAVED_MODES order. decodeFromString reads that layout back,
 * rebuilds each Policy and State, and then re-encodes the result to confirm the input was in the
 * exact canonical form. Every decoding failure surfaces as the checked DecoderException, including
 * truncation and bad policy or state values.
 */
package com.raldelor.survival.persistence;

import com.raldelor.ecology.EcologyPolicy;
import com.raldelor.survival.SurvivalKernel;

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

public record PlayerSurvivalData(UUID owner, Map<EcologyPolicy.Mode, SurvivalKernel.State> realmStates) {
    /**
     * Written as the first two shorts of every payload; decoding rejects any other value in either
     * position.
     */
    public static final short MAGIC = 0x5356;
    public static final short FORMAT_VERSION = 1;
    /**
     * A payload with all three realms reaches exactly this size. The header is 21 bytes (two
     * shorts, two longs and one count byte), and each realm adds 74 bytes plus its name bytes.
     * With names of 3, 3 and 7 bytes, that gives 21 + 222 + 13 = 256.
     */
    public static final int MAX_BINARY_BYTES = 256;
    /**
     * This is the Base64 length of a 256-byte payload: ceil(256 / 3) = 86 groups of 4 characters,
     * or 344.
     */
    public static final int MAX_BASE64_CHARS = 344;

    /**
     * Fixes both which modes may be stored and the order in which encodeToString writes them; the
     * decoder's re-encoding comparison depends on that order.
     */
    private static final List<EcologyPolicy.Mode> SAVED_MODES = List.of(
        EcologyPolicy.Mode.PVE,
        EcologyPolicy.Mode.PVP,
        EcologyPolicy.Mode.TRAINER
    );

    /**
     * Copies the input into an EnumMap so later changes to the caller's map cannot reach this
     * record. Each entry's State must carry this owner and the same mode as its map key.
     */
    public PlayerSurvivalData {
        Objects.requireNonNull(owner, "owner required");
        Objects.requireNonNull(realmStates, "realmStates required");

        EnumMap<EcologyPolicy.Mode, SurvivalKernel.State> copy = new EnumMap<>(EcologyPolicy.Mode.class);
        copy.putAll(realmStates);

        // Rejected up front with its own message, before the general SAVED_MODES check in the
        // loop.
        if (copy.containsKey(EcologyPolicy.Mode.UNKNOWN)) {
            throw new IllegalArgumentException("Mode.UNKNOWN is strictly forbidden");
        }
        if (copy.size() > 3) {
            throw new IllegalArgumentException("Cannot exceed 3 realm modes");
        }

        for (Map.Entry<EcologyPolicy.Mode, SurvivalKernel.State> entry : copy.entrySet()) {
            EcologyPolicy.Mode mode = entry.getKey();
            SurvivalKernel.State state = entry.getValue();
            Objects.requireNonNull(mode, "mode key required");
            Objects.requireNonNull(state, "state value required");

            if (!SAVED_MODES.contains(mode)) {
                throw new IllegalArgumentException("Unsupported saved realm mode");
            }
            if (!state.key().player().equals(owner)) {
                throw new IllegalArgumentException("State player UUID (" + state.key().player() + ") does not match owner (" + owner + ")");
            }
            if (state.key().mode() != mode) {
                throw new IllegalArgumentException("State mode (" + state.key().mode() + ") does not match map key (" + mode + ")");
            }
        }

        // The stored map is a read-only view of the private copy, so the record cannot change
        // after validation.
        realmStates = Collections.unmodifiableMap(copy);
    }

    /**
     * Encodes as a bare header with a count byte of zero and no realm entries.
     */
    public static PlayerSurvivalData empty(UUID owner) {
        return new PlayerSurvivalData(owner, Collections.emptyMap());
    }

    public String encodeToString() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            out.writeShort(MAGIC);
            out.writeShort(FORMAT_VERSION);
            out.writeLong(owner.getMostSignificantBits());
            out.writeLong(owner.getLeastSignificantBits());
            // Written as a single byte. The constructor allows at most the three SAVED_MODES keys,
            // so the count fits and equals the number of entries the loop writes.
            out.writeByte(realmStates.size());

            // Walking SAVED_MODES rather than the map gives one fixed order, so equal data always
            // produces the same string.
            for (EcologyPolicy.Mode mode : SAVED_MODES) {
                SurvivalKernel.State state = realmStates.get(mode);
                if (state == null) continue;

                // writeUTF emits a two-byte length followed by the name bytes, and
                // decodeFromString reads both back by hand.
                out.writeUTF(mode.name());
                out.writeLong(state.runtime().getMostSignificantBits());
                out.writeLong(state.runtime().getLeastSignificantBits());

                SurvivalKernel.Policy p = state.policy();
                out.writeLong(p.revision());
                out.writeInt(p.hydrationCapacity());
                out.writeInt(p.strainCapacity());
                out.writeInt(p.drainPerTick());
                out.writeInt(p.thirstThreshold());
                out.writeInt(p.coldThreshold());
                out.writeInt(p.heatThreshold());
                out.writeInt(p.maxElapsedTicks());
                out.writeInt(p.maxExposurePerTick());

                out.writeLong(state.lastTick());
                out.writeInt(state.hydration());
                out.writeInt(state.strain());
            }

            out.flush();
            byte[] bytes = baos.toByteArray();

            // Keeps encoder output within the limit that decodeFromString enforces on input.
            if (bytes.length > MAX_BINARY_BYTES) {
                throw new IllegalStateException("Encoded payload exceeds version1 byte limit");
            }

            return Base64.getEncoder().encodeToString(bytes);
        } catch (IOException e) {
            throw new RuntimeException("Encoding failure", e);
        }
    }

    public static PlayerSurvivalData decodeFromString(UUID expectedOwner, String encoded) throws DecoderException {
        Objects.requireNonNull(expectedOwner, "expectedOwner required");
        if (encoded == null || encoded.isBlank()) {
            throw new DecoderException("Encoded string is null or blank");
        }
        // Cheap text checks run before any Base64 work. A length that is not a multiple of 4
        // cannot be padded standard Base64.
        if (encoded.length() > MAX_BASE64_CHARS || encoded.length() % 4 != 0) {
            throw new DecoderException("Oversized or noncanonical Base64 text");
        }

        byte[] decodedBytes;
        try {
            decodedBytes = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new DecoderException("Invalid Base64 payload: " + e.getMessage(), e);
        }

        // Still needed after the length check: 344 characters without padding decode to 86 * 3 =
        // 258 bytes, which this check rejects.
        if (decodedBytes.length > MAX_BINARY_BYTES) {
            throw new DecoderException("Payload exceeds version1 byte limit");
        }

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
            DataInputStream in = new DataInputStream(bais);

            // A short read here or below throws EOFException from DataInputStream, and the outer
            // catch turns it into a DecoderException.
            short magic = in.readShort();
            if (magic != MAGIC) {
                throw new DecoderException("Invalid magic header: " + String.format("0x%04X", magic));
            }

            short version = in.readShort();
            if (version != FORMAT_VERSION) {
                throw new DecoderException("Unsupported format version: " + version);
            }

            long uuidMsb = in.readLong();
            long uuidLsb = in.readLong();
            UUID decodedOwner = new UUID(uuidMsb, uuidLsb);
            // Binds the payload to the player it is loaded for, so a string taken from another
            // player's data is rejected.
            if (!decodedOwner.equals(expectedOwner)) {
                throw new DecoderException("Decoded owner (" + decodedOwner + ") does not match expected owner (" + expectedOwner + ")");
            }

            // readByte is signed, so a stored byte above 127 comes back negative and fails the
            // range test.
            int count = in.readByte();
            if (count < 0 || count > 3) {
                throw new DecoderException("Invalid realm count: " + count);
            }

            Map<EcologyPolicy.Mode, SurvivalKernel.State> decodedStates = new EnumMap<>(EcologyPolicy.Mode.class);

            for (int i = 0; i < count; i++) {
                // Reads the two-byte length that writeUTF wrote. TRAINER, the longest saved name,
                // takes 7 bytes, while PVE and PVP take 3.
                int nameLen = in.readUnsignedShort();
                if (nameLen < 1 || nameLen > 7) {
                    throw new DecoderException("Invalid mode name byte length");
                }

                // readNBytes returns fewer bytes at end of stream instead of throwing, hence the
                // explicit length check.
                byte[] nameBytes = in.readNBytes(nameLen);
                if (nameBytes.length != nameLen) {
                    throw new DecoderException("Truncated mode name");
                }

                // The saved names are plain ASCII, so US-ASCII matches the bytes writeUTF produced
                // for them.
                String modeName = new String(nameBytes, StandardCharsets.US_ASCII);
                EcologyPolicy.Mode mode;
                try {
                    mode = EcologyPolicy.Mode.valueOf(modeName);
                } catch (IllegalArgumentException e) {
                    throw new DecoderException("Unknown mode name in payload: " + modeName, e);
                }

                if (!SAVED_MODES.contains(mode)) {
                    throw new DecoderException("Unsupported saved realm mode");
                }
                // Without this check, a repeated mode would overwrite the earlier entry in the
                // EnumMap.
                if (decodedStates.containsKey(mode)) {
                    throw new DecoderException("Duplicate mode entry in payload: " + mode);
                }

                long runtimeMsb = in.readLong();
                long runtimeLsb = in.readLong();
                UUID runtime = new UUID(runtimeMsb, runtimeLsb);

                long pRevision = in.readLong();
                int pHydrationCapacity = in.readInt();
                int pStrainCapacity = in.readInt();
                int pDrainPerTick = in.readInt();
                int pThirstThreshold = in.readInt();
                int pColdThreshold = in.readInt();
                int pHeatThreshold = in.readInt();
                int pMaxElapsedTicks = in.readInt();
                int pMaxExposurePerTick = in.readInt();

                SurvivalKernel.Policy policy;
                try {
                    // Any IllegalArgumentException from the Policy constructor is rewrapped, so
                    // callers only ever handle DecoderException.
                    policy = new SurvivalKernel.Policy(
                        pRevision, pHydrationCapacity, pStrainCapacity,
                        pDrainPerTick, pThirstThreshold, pColdThreshold,
                        pHeatThreshold, pMaxElapsedTicks, pMaxExposurePerTick
                    );
                } catch (IllegalArgumentException e) {
                    throw new DecoderException("Invalid decoded policy parameters: " + e.getMessage(), e);
                }

                long stateLastTick = in.readLong();
                int stateHydration = in.readInt();
                int stateStrain = in.readInt();

                // The key is built from the verified owner and the decoded mode, so the record
                // constructor's owner and mode checks hold.
                SurvivalKernel.Key key = new SurvivalKernel.Key(decodedOwner, mode);
                SurvivalKernel.State state;
                try {
                    state = new SurvivalKernel.State(key, runtime, policy, stateLastTick, stateHydration, stateStrain);
                } catch (IllegalArgumentException e) {
                    throw new DecoderException("Invalid decoded state values: " + e.getMessage(), e);
                }

                decodedStates.put(mode, state);
            }

            // The payload must end exactly after the number of realms its count byte declares.
            if (bais.available() > 0) {
                throw new DecoderException("Payload contains " + bais.available() + " trailing unconsumed bytes");
            }

            PlayerSurvivalData decoded = new PlayerSurvivalData(decodedOwner, decodedStates);
            // Re-encoding and comparing the text catches input that parses but differs from
            // encodeToString output, such as realms written in a different order than SAVED_MODES.
            if (!decoded.encodeToString().equals(encoded)) {
                throw new DecoderException("Noncanonical snapshot encoding or realm order");
            }

            return decoded;
        } catch (IOException e) {
            throw new DecoderException("Truncated or malformed binary stream: " + e.getMessage(), e);
        }
    }

    /**
     * A checked exception, so every caller of decodeFromString has to handle a bad payload
     * explicitly.
     */
    public static class DecoderException extends Exception {
        public DecoderException(String message) { super(message); }
        public DecoderException(String message, Throwable cause) { super(message, cause); }
    }
}
