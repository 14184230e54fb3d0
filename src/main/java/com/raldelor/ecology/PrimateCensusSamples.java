/*
 * Turns one batch of captured primates, together with the habitat runtime's answer for their
 * positions, into census observations. Any disagreement returns empty instead of producing a
 * partial list. Index i of the primate list, of the answer's positions and samples, and of the
 * batch results must all describe the same primate. The revisions carried by the answer, the batch
 * and each result must match the stamp.
 */
package com.raldelor.ecology;

import com.raldelor.primate.PrimateLoadedCensusCapture;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

final class PrimateCensusSamples {
    private PrimateCensusSamples() {}

    static Optional<List<PrimatePopulationCensus.Observation>> observations(
            HabitatRuntime.Stamp stamp,
            List<PrimateLoadedCensusCapture.Located> primates,
            HabitatRuntime.Answer answer) {
        // An empty primate list also returns empty, so a caller with no primates must not call
        // this method.
        if (stamp == null || primates == null || primates.isEmpty() || answer == null || answer.hold() || answer.epoch() != stamp.epoch() || answer.metadata() == null) {
            return Optional.empty();
        }
        MinecraftHabitatQuery.Answer world = answer.metadata();
        HabitatRegistry.Batch batch = world.metadata();
        // The world answer's authorityRevision is checked against the stamp's epoch, and the batch
        // revisions against the stamp's habitat and catalog revisions; all three lists must have
        // exactly as many entries as primates.
        if (world.hold() || world.authorityRevision() != stamp.epoch()
                || world.positions().size() != primates.size()
                || world.samples().size() != primates.size()
                || batch == null || batch.hold()
                || batch.results().size() != primates.size()
                || batch.configRevision() != stamp.habitatRevision()
                || batch.catalogRevision() != stamp.catalogRevision()) {
            return Optional.empty();
        }
        ArrayList<PrimatePopulationCensus.Observation> rows = new ArrayList<>(primates.size());
        for (int i = 0; i < primates.size(); i++) {
            PrimateLoadedCensusCapture.Located primate = primates.get(i);
            HabitatRegistry.Query query = world.samples().get(i);
            HabitatRegistry.Result result = batch.results().get(i);
            // By Java precedence, this reads as (status == NO_MATCH) != rules().isEmpty(). A MATCH
            // must therefore carry rules, and a NO_MATCH must carry none; any other status is
            // rejected on the line before.
            if (primate == null || primate.uuid() == null || primate.species() == null
                    || primate.position() == null || !primate.position().equals(world.positions().get(i))
                    || query == null || query.dimension() == null || query.biome() == null
                    || query.mode() == null || query.mode() == EcologyPolicy.Mode.UNKNOWN
                    || result == null
                    || result.status() != HabitatRegistry.Match.MATCH && result.status() != HabitatRegistry.Match.NO_MATCH
                    || result.status() == HabitatRegistry.Match.NO_MATCH != result.rules().isEmpty()
                    || result.configRevision() != stamp.habitatRevision()
                    || result.catalogRevision() != stamp.catalogRevision()) {
                return Optional.empty();
            }
            // The dimension is taken again from the primate's own position, so a query sampled in
            // another dimension is rejected.
            HabitatRegistry.Id dimension = HabitatRegistry.Id.parse(primate.position().dimension().identifier().toString());
            if (!query.dimension().equals(dimension)) {
                return Optional.empty();
            }
            rows.add(new PrimatePopulationCensus.Observation(
                    primate.uuid(),
                    dimension,
                    primate.species(),
                    query.mode(),
                    result,
                    new PrimatePopulationCensus.Position(primate.position().block().getX(), primate.position().block().getZ())));
        }
        // Returns an immutable copy, so callers cannot change the rows.
        return Optional.of(List.copyOf(rows));
    }
}
