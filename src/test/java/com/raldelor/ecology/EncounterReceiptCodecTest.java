/*
 * Checks the receipt codec that turns an encounter membership State into bytes. A recording store
 * runs a real journal through create, insert, online advances, retire and reopen. It passes each
 * state through requireInitial or requireTransition and then through encode and decode, and it
 * keeps every decoded state. The test then feeds successor states that requireTransition must
 * refuse. It also feeds corrupted byte arrays that decode must refuse, including some resealed
 * with a correct length and digest, so that only the payload's structure is at fault.
 */
package com.raldelor.ecology;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldelor.ecology.EncounterMembership.Member;
import com.raldelor.ecology.EncounterMembership.State;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EncounterReceiptCodecTest {
    private static final EncounterMembership.Scope SCOPE = new EncounterMembership.Scope("world", "a".repeat(64),
            "primalrealms:trader_camp", 1, new UUID(7, 7), EncounterRoutePolicy.Kind.TRAVELLER);
    /**
     * Fixed UUIDs keep the encoded bytes the same on every run.
     */
    private static final UUID RUN = new UUID(1, 1), A = new UUID(2, 2), B = new UUID(3, 3);

    /** Publishes through the codec, as the file store does, and records every accepted state. */
    private static final class Recording implements EncounterMembership.Store {
        final List<State> states = new ArrayList<>();
        State loaded;
        @Override public State loaded() { return loaded; }
        @Override public boolean healthy() { return true; }
        @Override public void poison() { }
        @Override public void createNew(State state) throws IOException {
            EncounterReceiptCodec.requireInitial(state);
            publish(state);
        }
        @Override public void persist(State expected, State next) throws IOException {
            EncounterReceiptCodec.requireTransition(expected, next);
            publish(next);
        }
        private void publish(State state) throws IOException {
            byte[] bytes = EncounterReceiptCodec.encode(state);
            // Decoding and then re-encoding must give identical bytes, so each accepted state also
            // shows that its encoding is canonical.
            loaded = EncounterReceiptCodec.decode(bytes);
            assertArrayEquals(bytes, EncounterReceiptCodec.encode(loaded));
            states.add(loaded);
        }
        @Override public void close() { }
    }

    private static State state(long sequence, Map<UUID, Member> members, boolean held, long cooldown, long commits) {
        // Only the sequence, members, held flag, cooldown and commit count vary; the scope, the
        // run and the value 2 stay fixed.
        return new State(SCOPE, RUN, sequence, members, held, cooldown, 2, commits);
    }

    private static byte[] reseal(byte[] receipt, byte[] payload) throws IOException {
        // Keeps the first 8 bytes of the receipt, then writes the payload length, the payload's
        // digest and the payload. With 8 + 4 bytes ahead of the digest, the 44-byte header leaves
        // 32 bytes for it.
        return ByteBuffer.allocate(44 + payload.length).put(receipt, 0, 8).putInt(payload.length)
                .put(EncounterReceiptCodec.digest(payload)).put(payload).array();
    }

    @Test
    void acceptsExactlyTheJournalStepsAndRefusesCorruptOrNoncanonicalBytes() throws IOException {
        var store = new Recording();
        Object lifetime = new Object();
        var journal = EncounterMembership.Journal.create(store,
                EncounterMembership.lifecycleIntent(SCOPE, RUN, List.of(A, B), 100), lifetime);
        assertTrue(journal.insert(A, lifetime, id -> true));
        assertFalse(journal.advanceOnline(journal.snapshot(), 10, lifetime));
        assertTrue(journal.advanceOnline(journal.snapshot(), 40, lifetime));
        assertTrue(journal.retire(journal.snapshot(), A, lifetime, (s, id, l) -> true));
        EncounterMembership.Journal.open(store, SCOPE, lifetime);
        List<State> states = store.states;
        // Six states were published in all. The last one has sequence 6, A retired, B still
        // planned, the run held, a cooldown of 70 and one commit.
        assertEquals(6, states.size());
        assertEquals(state(6, Map.of(A, Member.RETIRED, B, Member.PLANNED), true, 70, 1), states.get(5));
        // The last state must descend from the first.
        EncounterReceiptCodec.requireDescendant(states.get(0), states.get(5));

        State open = states.get(0), present = states.get(2), held = states.get(5);
        // Each pair is a step that requireTransition must refuse. From the opening state: A
        // jumping to PRESENT, or a skipped sequence. A going back from PRESENT to ATTEMPTED. From
        // the held state: unholding, B moving while held, the cooldown dropping to 60, or rising
        // to 80 with an extra commit. Last, one step from the second state that changes both the
        // cooldown and the commits.
        var refused = List.of(
                List.of(open, state(2, Map.of(A, Member.PRESENT, B, Member.PLANNED), false, 100, 0)),
                List.of(open, state(3, Map.of(A, Member.ATTEMPTED, B, Member.PLANNED), false, 100, 0)),
                List.of(present, state(4, Map.of(A, Member.ATTEMPTED, B, Member.PLANNED), false, 100, 0)),
                List.of(held, state(7, Map.of(A, Member.RETIRED, B, Member.PLANNED), false, 70, 1)),
                List.of(held, state(7, Map.of(A, Member.RETIRED, B, Member.ATTEMPTED), true, 70, 1)),
                List.of(held, state(7, Map.of(A, Member.RETIRED, B, Member.PLANNED), true, 60, 1)),
                List.of(held, state(7, Map.of(A, Member.RETIRED, B, Member.PLANNED), true, 80, 2)),
                List.of(states.get(1), state(3, Map.of(A, Member.ATTEMPTED, B, Member.PLANNED), false, 90, 1)));
        for (var pair : refused) {
            assertThrows(IOException.class, () -> EncounterReceiptCodec.requireTransition(pair.get(0), pair.get(1)));
        }
        // A state that already has a present member is not a valid first state.
        assertThrows(IOException.class, () -> EncounterReceiptCodec.requireInitial(present));
        // This state has the same members and sequence 1 but a different run id, so it cannot
        // descend from the opening state.
        assertThrows(IOException.class, () -> EncounterReceiptCodec.requireDescendant(open,
                new State(SCOPE, new UUID(4, 4), 1, open.members(), false, 100, 2, 0)));

        byte[] bytes = EncounterReceiptCodec.encode(held);
        byte[] flipped = bytes.clone();
        // Flips one bit at the end without resealing, so the payload no longer matches the digest
        // in its header.
        flipped[bytes.length - 1] ^= 1;
        // The payload starts right after the 44-byte header.
        byte[] payload = Arrays.copyOfRange(bytes, 44, bytes.length);
        byte[] swapped = payload.clone();
        // These two copies swap the last two 17-byte blocks of the payload.
        System.arraycopy(payload, payload.length - 34, swapped, payload.length - 17, 17);
        System.arraycopy(payload, payload.length - 17, swapped, payload.length - 34, 17);
        byte[] badPhase = payload.clone();
        // Sets the last payload byte to 9.
        badPhase[payload.length - 1] = 9;
        // The corrupt inputs are a flipped bit, one trailing byte beyond the stated length, and
        // three resealed payloads with correct length and digest: blocks swapped, last byte 9, and
        // one byte appended.
        for (byte[] corrupt : List.of(flipped, Arrays.copyOf(bytes, bytes.length + 1),
                reseal(bytes, swapped), reseal(bytes, badPhase),
                reseal(bytes, Arrays.copyOf(payload, payload.length + 1)))) {
            assertThrows(IOException.class, () -> EncounterReceiptCodec.decode(corrupt));
        }
        // Resealing the untouched payload round-trips to the same bytes, so reseal itself yields
        // valid receipts and the refusals above come from the altered payloads.
        assertArrayEquals(bytes, EncounterReceiptCodec.encode(EncounterReceiptCodec.decode(reseal(bytes, payload))));
    }
}
