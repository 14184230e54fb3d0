/*
 * Checks that one metadata answer agrees with a published stamp and a requested position, then
 * hands the surviving result, or null, to HabitatTravelView.describe. Checks run from the outside
 * in: the runtime answer, its metadata answer, the single sample, the batch, then the result and
 * its rules, and any failure yields null.
 */
package com.raldelor.ecology;

import java.util.List;

/**
 * Non-mutating check that one metadata query answer is coherent with the
 * published stamp and the requested position; anything else yields no result.
 */
public final class HabitatTravelInspection {
    private HabitatTravelInspection() {
    }

    public static HabitatTravelView.View inspect(
            HabitatRuntime.Stamp pin,
            MinecraftHabitatQuery.Position position,
            HabitatRuntime.Answer runtimeAnswer) {
        // A null from coherent is passed straight to describe, so describe receives null for every
        // rejected answer.
        return HabitatTravelView.describe(coherent(pin, position, runtimeAnswer));
    }

    private static HabitatRegistry.Result coherent(
            HabitatRuntime.Stamp pin,
            MinecraftHabitatQuery.Position position,
            HabitatRuntime.Answer runtimeAnswer) {
        // The runtime answer must not be on hold and must carry the stamp's epoch.
        if (pin == null || position == null || runtimeAnswer == null
                || runtimeAnswer.hold() || runtimeAnswer.epoch() != pin.epoch()) {
            return null;
        }
        MinecraftHabitatQuery.Answer answer = runtimeAnswer.metadata();
        // The metadata must answer exactly this one position with exactly one sample; List.of is
        // safe here because position was null-checked above.
        if (answer == null || answer.hold()
                || answer.authorityRevision() != pin.epoch()
                || !List.of(position).equals(answer.positions())
                || answer.samples() == null || answer.samples().size() != 1) {
            return null;
        }
        HabitatRegistry.Query sample = answer.samples().get(0);
        if (sample == null || sample.dimension() == null || sample.biome() == null
                || sample.mode() == null || sample.mode() == EcologyPolicy.Mode.UNKNOWN) {
            return null;
        }
        HabitatRegistry.Id requestDimension;
        try {
            // A requested dimension that HabitatRegistry.Id.parse rejects is treated as a
            // mismatch, returning null instead of throwing.
            requestDimension = HabitatRegistry.Id.parse(
                    position.dimension().identifier().toString());
        } catch (IllegalArgumentException mappingChanged) {
            return null;
        }
        if (!requestDimension.equals(sample.dimension())) {
            return null;
        }
        HabitatRegistry.Batch batch = answer.metadata();
        // Both batch revisions must equal the stamp's habitat and catalog revisions.
        if (batch == null || batch.hold()
                || batch.configRevision() != pin.habitatRevision()
                || batch.catalogRevision() != pin.catalogRevision()
                || batch.results() == null || batch.results().size() != 1) {
            return null;
        }
        HabitatRegistry.Result result = batch.results().get(0);
        if (result == null || result.status() == null
                || result.status() == HabitatRegistry.Match.HOLD
                || result.configRevision() != pin.habitatRevision()
                || result.catalogRevision() != pin.catalogRevision()
                || result.rules() == null
                || result.rules().size() > 3) {
            return null;
        }
        // An empty rule list passes this loop; otherwise each rule must name the requested
        // dimension and include the sample's mode.
        for (HabitatRegistry.Rule rule : result.rules()) {
            if (rule == null || rule.modes() == null
                    || !requestDimension.equals(rule.dimension())
                    || !rule.modes().contains(sample.mode())) {
                return null;
            }
        }
        return result;
    }
}
