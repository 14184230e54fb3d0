/*
 * Checks the life of an audit runtime receipt written under a world directory. A receipt is
 * created PENDING for a ledger snapshot and then completed once. It ends either as SEALED_RUNTIME,
 * with per-mob records and seal observations, or as INVALID, with a failure cause. A new pending
 * receipt is refused while another receipt in the world is still pending, when a stored receipt's
 * bytes were altered, and when a receipt copied from another world sits in the directory.
 * Completion is refused for a snapshot of a different ledger, for missing seal observations and
 * for a second attempt.
 */
package com.raldelor.ecology.audit;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldelor.storage.DirectoryDurability;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NaturalAuditRuntimeReceiptTest {
    @TempDir
    Path temp;

    @Test
    void pendingReceiptCompletesOnceAndLaterRunsRefuseUnsettledForeignOrCorruptReceipts() throws IOException {
        Path world = Files.createDirectories(temp.resolve("a").resolve(NaturalAuditAdmission.WORLD)).toRealPath();
        Path other = Files.createDirectories(temp.resolve("b").resolve(NaturalAuditAdmission.WORLD)).toRealPath();
        var identity = NaturalAuditAdmission.admit(NaturalAuditAdmission.PORT, world).orElseThrow();
        Object server = new Object();
        Object level = new Object();
        var ledger = new NaturalAuditLedger(server, level, 7L, 100L, 24_000L, 2);
        // The identity was admitted for the first world, so creating a receipt under the second
        // world with it is refused.
        assertThrows(IOException.class, () -> NaturalAuditRuntimeReceipt.createPending(
                other, identity, ledger.snapshot(), 100L, DirectoryDurability::force));
        var receipt = NaturalAuditRuntimeReceipt.createPending(
                world, identity, ledger.snapshot(), 100L, DirectoryDurability::force);
        assertTrue(Files.readString(receipt.path()).endsWith(",\"startTick\":100,\"status\":\"PENDING\"}\n"));

        UUID friendly = UUID.randomUUID();
        UUID quiet = UUID.randomUUID();
        Object friendlyMob = new Object();
        Object quietMob = new Object();
        var f = ledger.begin(server, level, 7L, 101L, friendlyMob, friendly, true);
        assertTrue(ledger.event(f, friendlyMob, friendly, NaturalAuditLedger.Rule.FRIENDLY, false, false)
                && ledger.initializerEnter(f, friendlyMob, friendly) && ledger.initializerReturn(f, friendlyMob, friendly)
                && ledger.insertionEnter(f, friendlyMob, friendly)
                && ledger.insertionReturn(f, friendlyMob, friendly, true) && ledger.census(f, friendlyMob, friendly, true));
        var q = ledger.begin(server, level, 7L, 102L, quietMob, quiet, true);
        // The QUIET mob skips the initializer calls and reports false from insertion and census,
        // unlike the FRIENDLY chain above.
        assertTrue(ledger.event(q, quietMob, quiet, NaturalAuditLedger.Rule.QUIET, true, true)
                && ledger.insertionEnter(q, quietMob, quiet)
                && ledger.insertionReturn(q, quietMob, quiet, false) && ledger.census(q, quietMob, quiet, false));
        var sealed = ledger.seal(server, level, 7L, 120L);
        var metadata = Map.of(
                friendly, new NaturalAuditMetadata.Entry("minecraft:ocelot", "minecraft:overworld"),
                quiet, new NaturalAuditMetadata.Entry("minecraft:parrot", "minecraft:overworld"));
        var seals = Map.of(
                friendly, new NaturalAuditCollector.SealObservation(120L, true, List.of(1.5, 64.0, -3.25)),
                quiet, new NaturalAuditCollector.SealObservation(120L, false, null));
        var foreign = new NaturalAuditLedger(server, level, 7L, 100L, 24_000L, 2).snapshot();
        // The foreign ledger is built with the same arguments as the first, yet its snapshot is
        // refused, so completion matches more than those values.
        assertThrows(IOException.class, () -> receipt.complete(foreign, Map.of(), Map.of(), 120L, null));
        // Metadata without seal observations for the sealed records is refused.
        assertThrows(IOException.class, () -> receipt.complete(sealed, metadata, Map.of(), 120L, null));
        receipt.complete(sealed, metadata, seals, 120L, null);
        String terminal = Files.readString(receipt.path());
        assertTrue(terminal.contains("\"status\":\"SEALED_RUNTIME\",\"tick\":120,")
                && terminal.contains("\"uuid\":\"" + friendly + "\",\"rule\":\"FRIENDLY\"")
                && terminal.contains("\"seal\":{\"tick\":120,\"present\":true,\"x\":1.5,\"y\":64.0,\"z\":-3.25}"));
        // The receipt is already terminal, so another completion, here at tick 121, is refused.
        assertThrows(IOException.class, () -> receipt.complete(sealed, metadata, seals, 121L, null));

        var failed = new NaturalAuditLedger(server, level, 8L, 200L, 24_000L, 2);
        var second = NaturalAuditRuntimeReceipt.createPending(
                world, identity, failed.snapshot(), 200L, DirectoryDurability::force);
        // The second receipt is still PENDING, so starting a third is refused until the second is
        // completed.
        assertThrows(IOException.class, () -> NaturalAuditRuntimeReceipt.createPending(world, identity,
                new NaturalAuditLedger(server, level, 8L, 201L, 24_000L, 2).snapshot(), 201L,
                DirectoryDurability::force));
        failed.failed(new IllegalStateException("stopping"));
        // Completing with a cause writes INVALID, names the exception class as the cause and
        // records no mobs.
        second.complete(failed.snapshot(), Map.of(), Map.of(), 205L, new IllegalStateException("stopping"));
        assertTrue(Files.readString(second.path()).contains(
                "\"status\":\"INVALID\",\"tick\":205,\"reason\":\"Observed hook failure\","
                        + "\"cause\":\"java.lang.IllegalStateException\",\"records\":[]}"));
        // 1.50 is the same number as 1.5, yet the altered receipt blocks new receipts, so the
        // check compares more than numeric values.
        Files.writeString(receipt.path(), terminal.replace("\"x\":1.5", "\"x\":1.50"));
        assertThrows(IOException.class, () -> NaturalAuditRuntimeReceipt.createPending(world, identity,
                new NaturalAuditLedger(server, level, 9L, 300L, 24_000L, 2).snapshot(), 300L,
                DirectoryDurability::force));
        Files.writeString(receipt.path(), terminal);
        // With the original bytes back, a new pending receipt is accepted.
        NaturalAuditRuntimeReceipt.createPending(world, identity,
                new NaturalAuditLedger(server, level, 9L, 300L, 24_000L, 2).snapshot(), 300L,
                DirectoryDurability::force);

        Files.copy(receipt.path(), Files.createDirectories(other.resolve(NaturalAuditRuntimeReceipt.SUBDIR))
                .resolve(receipt.path().getFileName()));
        var otherIdentity = NaturalAuditAdmission.admit(NaturalAuditAdmission.PORT, other).orElseThrow();
        // The copied receipt was written for the first world, so its presence under the other
        // world blocks new receipts there.
        assertThrows(IOException.class, () -> NaturalAuditRuntimeReceipt.createPending(other, otherIdentity,
                new NaturalAuditLedger(server, level, 9L, 300L, 24_000L, 2).snapshot(), 300L,
                DirectoryDurability::force));
    }
}
