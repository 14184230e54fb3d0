/*
 * Decides whether a species in the primalrealms namespace may be provisionally admitted at one
 * position, using habitat metadata from the runtime. evaluate runs a one-position batch query,
 * requires the answer and its metadata to be unheld and to cover exactly that position, and parses
 * the dimension. It then passes to inspect, with a callback that asks the runtime whether the
 * answer's epoch is still current. inspect admits only a verified species whose single result is a
 * revision-consistent MATCH and whose matching rules for the dimension agree on one category with
 * a budget. Runtime exceptions from the query, parse, verifier or epoch check become HOLD
 * decisions with a reason.
 */
package com.raldelor.ecology;

import java.util.List;
import java.util.function.BooleanSupplier;

public final class CustomSpeciesAdmissionGate {
    public enum Status { HOLD, PROVISIONAL_ADMIT }
    @FunctionalInterface public interface SpeciesVerifier { boolean registeredAndClassified(HabitatRegistry.Id species); }
    /**
     * category is non-null only for PROVISIONAL_ADMIT; observedEpoch is -1 when no answer was
     * obtained.
     */
    public record Decision(Status status, long observedEpoch, HabitatRegistry.Category category, String reason) { }
    private CustomSpeciesAdmissionGate() { }

    public static Decision evaluate(HabitatRegistry.Id species, MinecraftHabitatQuery.Position position, HabitatRuntime runtime, SpeciesVerifier verifier) {
        // The namespace test is a case-sensitive prefix match on the raw id string.
        if (species == null || !species.value().startsWith("primalrealms:") || position == null || runtime == null || verifier == null) return hold(-1L, "Unresolved or non-custom candidate");
        final HabitatRuntime.Answer answer;
        try { answer = runtime.queryBatch(List.of(position)); } catch (RuntimeException ex) { return hold(-1L, "Runtime query failed"); }
        // The positions must equal List.of(position) exactly, so metadata for any other or extra
        // position holds; a held answer still reports its epoch.
        if (answer == null || answer.hold() || answer.metadata() == null || answer.metadata().hold() || answer.metadata().metadata() == null || !answer.metadata().positions().equals(List.of(position))) return hold(answer == null ? -1L : answer.epoch(), "Habitat metadata held");
        final HabitatRegistry.Id dimension;
        try { dimension = HabitatRegistry.Id.parse(position.dimension().identifier().toString()); } catch (RuntimeException ex) { return hold(answer.epoch(), "Dimension unresolved"); }
        // The epoch callback captures this answer's epoch, so staleness is judged against the
        // query that produced the metadata.
        return inspect(species, dimension, answer.metadata().metadata(), answer.epoch(), verifier, () -> runtime.current(answer.epoch()));
    }

    /**
     * Package-private entry taking already extracted metadata; it rechecks all inputs itself, and
     * a negative epoch holds.
     */
    static Decision inspect(HabitatRegistry.Id species, HabitatRegistry.Id dimension, HabitatRegistry.Batch metadata, long epoch, SpeciesVerifier verifier, BooleanSupplier epochCurrent) {
        if (species == null || dimension == null || metadata == null || verifier == null || epochCurrent == null || epoch < 0L || !species.value().startsWith("primalrealms:")) return hold(epoch, "Unresolved or non-custom candidate");
        try { if (!verifier.registeredAndClassified(species)) return hold(epoch, "Species not verified"); } catch (RuntimeException ex) { return hold(epoch, "Species verification failed"); }
        if (metadata.hold() || metadata.results() == null || metadata.results().size() != 1) return hold(epoch, "Habitat batch held");
        var result = metadata.results().getFirst();
        // The result's config and catalog revisions must equal the batch's, so a result from a
        // different revision than its batch is not trusted.
        if (result == null || result.status() != HabitatRegistry.Match.MATCH || result.configRevision() != metadata.configRevision() || result.catalogRevision() != metadata.catalogRevision()) return hold(epoch, "No coherent habitat match");
        HabitatRegistry.Category found = null;
        // Rules for other dimensions are skipped; a QUIET rule in this dimension holds at once
        // even if it does not name the species, and even after an earlier rule matched.
        for (var rule : result.rules()) {
            if (!dimension.equals(rule.dimension())) continue;
            if (rule.category() == HabitatRegistry.Category.QUIET) return hold(epoch, "Quiet habitat");
            if (!rule.entities().contains(species)) continue;
            if (rule.budget() == null) return hold(epoch, "Encounter budget unavailable");
            // Matching rules with the same category merge; for example two rules both naming the
            // species under different categories hold as ambiguous.
            if (found != null && found != rule.category()) return hold(epoch, "Ambiguous encounter category");
            found = rule.category();
        }
        if (found == null) return hold(epoch, "No explicit custom-species rule");
        // The epoch is checked last, after all metadata checks, so it reflects the state as late
        // as possible before admitting.
        try { if (!epochCurrent.getAsBoolean()) return hold(epoch, "Habitat epoch retired"); } catch (RuntimeException ex) { return hold(epoch, "Habitat epoch check failed"); }
        // Admission is only provisional; the epoch can still retire after this returns.
        return new Decision(Status.PROVISIONAL_ADMIT, epoch, found, "Metadata admission only; caller rechecks epoch before action");
    }
    private static Decision hold(long epoch, String reason) { return new Decision(Status.HOLD, epoch, null, reason); }
}
