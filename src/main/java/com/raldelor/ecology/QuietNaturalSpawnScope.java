/*
 * The constructor needs both revisions to be at least 1 and keeps an unmodifiable copy of the
 * dimension set, so later changes to the caller's set have no effect here.
 */
package com.raldelor.ecology;

import java.util.Objects;
import java.util.Set;

/** Classifies dimensions as managed or unmanaged for one stamp revision pair. */
public record QuietNaturalSpawnScope(
		long modeRevision,
		long habitatRevision,
		Set<HabitatRegistry.Id> quietDimensions) {
	public enum Scope {HOLD, MANAGED, UNMANAGED}

	public QuietNaturalSpawnScope {
		if (modeRevision < 1L) {
			throw new IllegalArgumentException(
					"modeRevision must be >= 1, got: " + modeRevision);
		}
		if (habitatRevision < 1L) {
			throw new IllegalArgumentException(
					"habitatRevision must be >= 1, got: " + habitatRevision);
		}
		Objects.requireNonNull(quietDimensions, "quietDimensions must not be null");
		quietDimensions = Set.copyOf(quietDimensions);
	}

	public Scope classify(HabitatRuntime.Stamp stamp, HabitatRegistry.Id dimension) {
		if (stamp == null || dimension == null) {
			return Scope.HOLD;
		}
		// A stamp from any other revision, e.g. mode revision 3 against a scope built with 2,
		// gives HOLD rather than a classification.
		if (stamp.modeRevision() != modeRevision || stamp.habitatRevision() != habitatRevision) {
			return Scope.HOLD;
		}
		return quietDimensions.contains(dimension) ? Scope.MANAGED : Scope.UNMANAGED;
	}
}
