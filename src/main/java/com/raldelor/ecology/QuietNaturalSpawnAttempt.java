/*
 * Guards one spawn inspection against reentry: a nested call made while one runs returns HOLD and
 * marks the outer call, which then returns HOLD too, as it does for a null result.
 */
package com.raldelor.ecology;

import java.util.function.Supplier;

/** Holds reentrant natural-spawn evaluations and the evaluation they interrupted. */
public final class QuietNaturalSpawnAttempt {
	private boolean inFlight;
	private boolean reentered;

	public synchronized QuietNaturalSpawnPolicy.Decision evaluate(
			Supplier<QuietNaturalSpawnPolicy.Decision> inspector) {
		if (inFlight) {
			reentered = true;
			return QuietNaturalSpawnPolicy.Decision.HOLD;
		}
		inFlight = true;
		reentered = false;
		try {
			QuietNaturalSpawnPolicy.Decision decision = inspector.get();
			return reentered || decision == null
					? QuietNaturalSpawnPolicy.Decision.HOLD : decision;
		} finally {
			// Both flags are cleared in finally, so an inspector that throws still leaves the
			// guard ready for the next call.
			inFlight = false;
			reentered = false;
		}
	}
}
