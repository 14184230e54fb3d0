/*
 * Checks that SurvivalAdmissionGate.evaluate initializes only on a complete-absent snapshot of the
 * same player with no record. It restores only a policy-envelope record on a complete-present
 * snapshot and holds in each other tested case. A second test checks FirstPlayerAbsenceDetector
 * against a real directory, a stray player file, a link and a missing directory.
 */
package com.raldelor.survival.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldelor.ecology.EcologyPolicy;
import com.raldelor.survival.SurvivalKernel;
import com.raldelor.survival.exposure.SurvivalExposurePolicy;
import com.raldelor.survival.persistence.SurvivalAdmissionGate.Decision;
import com.raldelor.survival.persistence.SurvivalPlayerLoadState.Snapshot;
import com.raldelor.survival.persistence.SurvivalPlayerLoadState.Status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurvivalAdmissionGateTest {
    private static final UUID PLAYER = UUID.fromString("aabbccdd-eef0-4f00-85fd-a9e0b9d1fa7f");
    private static final UUID OTHER = UUID.fromString("00000000-0000-4000-8000-000000000002");

    @TempDir
    Path temp;

    /**
     * Puts one string entry in a CompoundTag and inspects it as PLAYER's saved record, so each
     * case chooses the key and text of the save.
     */
    private static SurvivalSavedRecord record(String key, String value) {
        CompoundTag tag = new CompoundTag();
        tag.putString(key, value);
        return SurvivalSavedRecord.inspect(PLAYER, tag);
    }

    @Test
    void onlyAProvedAbsenceEnrollsAndOnlyABoundSaveRestores() {
        var policy = new SurvivalKernel.Policy(1, 100, 100, 1, 20, 20, 20, 100, 8);
        var data = new PlayerSurvivalData(PLAYER, Map.of(EcologyPolicy.Mode.PVE, SurvivalKernel.initializeNew(
                new SurvivalKernel.Key(PLAYER, EcologyPolicy.Mode.PVE), OTHER, policy, 5, 60, 0)));
        var exposure = new SurvivalExposurePolicy.Config(1, 0.2F, 0.8F, 1, 1, 3, 2, 2, 1);
        // The bound record wraps the data and the PVE exposure config in a policy envelope. Legacy
        // stores the bare data under survival_data. Corrupt uses the envelope key with text that
        // is not an envelope.
        SurvivalSavedRecord bound = record("survival_policy_envelope",
                new SurvivalPolicyEnvelope(data, Map.of(EcologyPolicy.Mode.PVE, exposure)).encodeToString());
        SurvivalSavedRecord legacy = record("survival_data", data.encodeToString());
        SurvivalSavedRecord corrupt = record("survival_policy_envelope", "not an envelope");
        Snapshot absent = new Snapshot(Status.COMPLETE_ABSENT, PLAYER);
        Snapshot present = new Snapshot(Status.COMPLETE_PRESENT, PLAYER);

        // In these calls the boolean is true exactly when a record is passed. The cases below pair
        // snapshots and records that disagree.
        assertEquals(Decision.INITIALIZE_FEATURE, SurvivalAdmissionGate.evaluate(PLAYER, absent, false, null).decision());
        assertEquals(Decision.RESTORE_EXISTING, SurvivalAdmissionGate.evaluate(PLAYER, present, true, bound).decision());
        // A record under the bare survival_data key is held, not restored, just as the unreadable
        // envelope below is.
        assertEquals(Decision.HOLD, SurvivalAdmissionGate.evaluate(PLAYER, present, true, legacy).decision());
        assertEquals(Decision.HOLD, SurvivalAdmissionGate.evaluate(PLAYER, present, true, corrupt).decision());
        // The snapshot says present but no record is given, so the gate holds.
        assertEquals(Decision.HOLD, SurvivalAdmissionGate.evaluate(PLAYER, present, false, null).decision());
        // The snapshot says absent while a bound record is supplied, and the gate holds rather
        // than restores.
        assertEquals(Decision.HOLD, SurvivalAdmissionGate.evaluate(PLAYER, absent, true, bound).decision());
        // The absent snapshot belongs to PLAYER, so it gives OTHER no proof.
        assertEquals(Decision.HOLD, SurvivalAdmissionGate.evaluate(OTHER, absent, false, null).decision());
        // A failed snapshot carries a null player, and the gate holds.
        assertEquals(Decision.HOLD, SurvivalAdmissionGate.evaluate(PLAYER,
                new Snapshot(Status.FAILED, null), false, null).decision());
    }

    @Test
    void absenceIsProvedOnlyInACanonicalDirectoryWithoutAnyFileOfThePlayer() throws Exception {
        Path directory = Files.createDirectories(temp.resolve("playerdata")).toRealPath();
        // An empty .dat of another player does not count against PLAYER.
        Files.writeString(directory.resolve(OTHER + ".dat"), "");
        assertEquals(FirstPlayerAbsenceDetector.Result.PROVEN_ABSENT, FirstPlayerAbsenceDetector.detect(directory, PLAYER).result());
        // An empty .dat_old with PLAYER's name is enough to count as a present file, though it is
        // not read.
        Files.writeString(directory.resolve(PLAYER + ".dat_old"), "");
        assertEquals(FirstPlayerAbsenceDetector.Result.FILE_PRESENT_UNREAD, FirstPlayerAbsenceDetector.detect(directory, PLAYER).result());
        // The link leads to the same real directory but is reported invalid, as is the absolute
        // path of a directory that does not exist.
        Path link = Files.createSymbolicLink(temp.resolve("linked"), directory);
        assertEquals(FirstPlayerAbsenceDetector.Result.DIRECTORY_INVALID, FirstPlayerAbsenceDetector.detect(link, OTHER).result());
        assertEquals(FirstPlayerAbsenceDetector.Result.DIRECTORY_INVALID,
                FirstPlayerAbsenceDetector.detect(temp.resolve("missing").toAbsolutePath(), PLAYER).result());
    }
}
