package com.raldelor.npc.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldelor.npc.FriendlyNpcLedger;
import com.raldelor.npc.FriendlyNpcLedger.CommandOutcome;
import com.raldelor.npc.FriendlyNpcLedger.OwnerIdentity;
import com.raldelor.npc.FriendlyNpcLedger.OwnerKind;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class NpcSnapshotCodecTest {
    private static byte[] reseal(byte[] body) {
        byte[] sealed = Arrays.copyOf(body, body.length + 32);
        System.arraycopy(NpcSnapshotCodec.digest(body), 0, sealed, body.length, 32);
        return sealed;
    }

    @Test
    void nullFieldsRoundTripCanonicallyAndCorruptOrTrailingBytesAreRefused() throws IOException {
        UUID npc = UUID.randomUUID();
        OwnerIdentity owner = new OwnerIdentity(OwnerKind.PLAYER, "alice\u0000\ud800");
        var fingerprint = new FriendlyNpcLedger.CommandFingerprint("REGISTER", "r1", npc.toString(), null, null,
                owner, "alice", FriendlyNpcLedger.AuthScope.ordinaryPlayer(0), null, null);
        var snapshot = new FriendlyNpcLedger.LedgerSnapshot(
                Map.of(npc, new FriendlyNpcLedger.NpcRecord(npc, owner, FriendlyNpcLedger.NpcStatus.ACTIVE, 1, null)),
                Map.of("r1", new FriendlyNpcLedger.IdempotencyRecord("r1", fingerprint,
                        new FriendlyNpcLedger.CommandResult(CommandOutcome.ACCEPTED, "ok", 1, "r1"))),
                List.of(new FriendlyNpcLedger.HistoryEvent(0, 1, "REGISTER", npc.toString(), CommandOutcome.ACCEPTED, null)),
                1);
        byte[] bytes = NpcSnapshotCodec.encode(snapshot);
        assertEquals(snapshot, NpcSnapshotCodec.decode(bytes));
        assertArrayEquals(bytes, NpcSnapshotCodec.encode(NpcSnapshotCodec.decode(bytes)));

        byte[] body = Arrays.copyOf(bytes, bytes.length - 32);
        byte[] flipped = bytes.clone();
        flipped[body.length - 1] ^= 1;
        byte[] schema = body.clone();
        schema[11]++;
        byte[] trailing = Arrays.copyOf(body, body.length + 1);
        for (byte[] refused : List.of(flipped, reseal(schema), reseal(trailing),
                reseal(Arrays.copyOf(body, body.length - 1)), new byte[43])) {
            assertThrows(IOException.class, () -> NpcSnapshotCodec.decode(refused));
        }
    }
}
