/*
 * Runs the NPC ledger over a real file store in a temporary directory. The first test issues
 * register, transfer, owner-check, faction-disband and review-resolve commands. It then checks
 * that reopening the directory yields the same snapshot, and that an exported copy restores into
 * an empty store only for an admin and only once. The second test corrupts the stored head file
 * and checks that opening fails, and that the original bytes open again at the same revision.
 */
package com.raldelor.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldelor.npc.FriendlyNpcLedger.ActorPrincipal;
import com.raldelor.npc.FriendlyNpcLedger.AuthScope;
import com.raldelor.npc.FriendlyNpcLedger.CommandOutcome;
import com.raldelor.npc.FriendlyNpcLedger.NpcStatus;
import com.raldelor.npc.FriendlyNpcLedger.OwnerIdentity;
import com.raldelor.npc.FriendlyNpcLedger.OwnerKind;
import com.raldelor.npc.FriendlyNpcLedger.RequestedClaim;
import com.raldelor.npc.storage.NpcFileStore;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FriendlyNpcLedgerFileStoreTest {
    /**
     * The admin gets administrator scope; any other actor claiming a faction is taken as a member
     * of the claimed faction without checks, and everyone else is an ordinary player.
     */
    private static final FriendlyNpcLedger.Authorizer AUTH = new FriendlyNpcLedger.Authorizer() {
        @Override public AuthScope evaluate(ActorPrincipal actor, RequestedClaim claim) {
            if (actor.authenticatedId().equals("admin")) return AuthScope.administrator(1);
            return claim != null && claim.claimedKind() == OwnerKind.FACTION
                    ? AuthScope.factionMember(claim.claimedId(), 1) : AuthScope.ordinaryPlayer(1);
        }
        @Override public boolean isRestoreAuthorized(ActorPrincipal actor) {
            return actor.authenticatedId().equals("admin");
        }
    };
    /**
     * Reports every expected owner as resolved online, so no command here sees an offline or
     * unknown owner.
     */
    private static final FriendlyNpcLedger.OwnerResolver ONLINE = (expected, read) -> read.apply(
            new FriendlyNpcLedger.OwnerEvidence(expected, FriendlyNpcLedger.OwnerResolution.RESOLVED_ONLINE, "registry", 3));
    private static final ActorPrincipal ALICE_ACTOR = new ActorPrincipal("alice"), ADMIN = new ActorPrincipal("admin");
    private static final OwnerIdentity ALICE = new OwnerIdentity(OwnerKind.PLAYER, "alice"),
            BOB = new OwnerIdentity(OwnerKind.PLAYER, "bob"), GUILD = new OwnerIdentity(OwnerKind.FACTION, "guild");

    @TempDir
    Path temp;

    /**
     * The tests pass true for an empty directory and false when reopening one that already holds a
     * ledger.
     */
    private static FriendlyNpcLedger open(Path directory, boolean bootstrap) throws IOException {
        return new FriendlyNpcLedger(AUTH, ONLINE,
                new NpcFileStore(directory, bootstrap, NpcFileStore.PLATFORM_DIRECTORY_SYNC, NpcFileStore.NO_FAULT));
    }

    @Test
    void commandsPersistAcrossReopenAndAnExportRestoresIntoAFreshStore() throws IOException {
        Path first = Files.createDirectory(temp.resolve("first")).toRealPath();
        Path second = Files.createDirectory(temp.resolve("second")).toRealPath();
        UUID pet = UUID.randomUUID(), guard = UUID.randomUUID();
        FriendlyNpcLedger.LedgerSnapshot saved;
        FriendlyNpcLedger.LedgerRestoreDto export;
        try (var ledger = open(first, true)) {
            var registered = ledger.registerNpc("r1", pet, ALICE, ALICE_ACTOR, null, "first");
            assertEquals(CommandOutcome.ACCEPTED, registered.outcome());
            // Repeating request r1 with identical arguments returns the first result again, while
            // reusing r1 with a different memo is a CONFLICT.
            assertEquals(registered, ledger.registerNpc("r1", pet, ALICE, ALICE_ACTOR, null, "first"));
            assertEquals(CommandOutcome.CONFLICT, ledger.registerNpc("r1", pet, ALICE, ALICE_ACTOR, null, "other").outcome());
            // Revision is still 1: the replay and the conflict added no revisions.
            assertEquals(1L, ledger.currentRevision());
            assertEquals(CommandOutcome.ACCEPTED, ledger.registerNpc("r2", guard, GUILD,
                    new ActorPrincipal("carol"), new RequestedClaim("guild", OwnerKind.FACTION), null).outcome());
            assertEquals(CommandOutcome.ACCEPTED, ledger.transferOwnership("t1", pet, 1, ALICE, BOB, ALICE_ACTOR, null).outcome());
            // Bob already owns the pet after t1, so checking Bob as owner changes nothing.
            assertEquals(CommandOutcome.NO_OP, ledger.checkOwner("c1", pet, 2, BOB, ADMIN, null).outcome());
            // Disbanding the guild moves its NPC guard into REVIEW, and a transfer of an NPC in
            // REVIEW is refused until an admin resolves it.
            assertEquals(CommandOutcome.ACCEPTED, ledger.disbandFaction("d1", "guild", ADMIN, null).outcome());
            assertEquals(NpcStatus.REVIEW, ledger.getNpc(guard).status());
            assertEquals(CommandOutcome.REVIEW_REQUIRED,
                    ledger.transferOwnership("t2", guard, 2, GUILD, BOB, ADMIN, null).outcome());
            assertEquals(CommandOutcome.ACCEPTED, ledger.resolveReview("v1", guard, 2, ALICE, ADMIN, null).outcome());
            // Resolution makes the guard ACTIVE under Alice at 3 and stores a note naming the new
            // owner.
            assertEquals(new FriendlyNpcLedger.NpcRecord(guard, ALICE, NpcStatus.ACTIVE, 3,
                    "Admin resolved REVIEW; assigned to " + ALICE), ledger.getNpc(guard));
            saved = ledger.currentSnapshot();
            export = ledger.exportDto();
        }
        try (var reopened = open(first, false)) {
            assertEquals(saved, reopened.currentSnapshot());
            assertEquals(BOB, reopened.getNpc(pet).owner());
        }
        try (var restored = open(second, true)) {
            // Only the admin may restore, and a second restore returns false once the first has
            // succeeded.
            assertFalse(restored.restoreFromDto(export, ALICE_ACTOR));
            assertTrue(restored.restoreFromDto(export, ADMIN));
            assertFalse(restored.restoreFromDto(export, ADMIN));
        }
        try (var reopened = open(second, false)) {
            assertEquals(saved, reopened.currentSnapshot());
        }
    }

    @Test
    void openRefusesACorruptHeadAndLeavesTheDirectoryUsable() throws IOException {
        Path directory = Files.createDirectory(temp.resolve("ledger")).toRealPath();
        try (var ledger = open(directory, true)) {
            ledger.registerNpc("r1", UUID.randomUUID(), ALICE, ALICE_ACTOR, null, "memo");
        }
        Path head = directory.resolve("npc-current.bin");
        byte[] good = Files.readAllBytes(head);
        byte[] flipped = good.clone();
        // Flipping one bit of the head file, or adding a trailing byte below, must make open throw
        // an IOException.
        flipped[20] ^= 1;
        Files.write(head, flipped);
        assertThrows(IOException.class, () -> open(directory, false));
        Files.write(head, java.util.Arrays.copyOf(good, good.length + 1));
        assertThrows(IOException.class, () -> open(directory, false));
        // After the original bytes are written back the ledger opens at revision 1, so the refused
        // opens left the stored state usable.
        Files.write(head, good);
        try (var ledger = open(directory, false)) {
            assertEquals(1L, ledger.currentRevision());
        }
    }
}
