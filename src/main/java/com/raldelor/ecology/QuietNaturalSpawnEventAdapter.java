/*
 * Turns a finalize-spawn event for a natural spawn into a cancellation whenever the inspection
 * gives any decision other than UNCHANGED. accept drops non-natural events and hands the event's
 * cancelled flag, the inspection and two cancel callbacks to dispatch, which takes only booleans,
 * suppliers and runnables. A null decision or a RuntimeException from the inspection counts as
 * HOLD, so the spawn is cancelled.
 */
package com.raldelor.ecology;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public final class QuietNaturalSpawnEventAdapter {
	private QuietNaturalSpawnEventAdapter() {}

	public static void accept(
			FinalizeSpawnEvent event,
			Function<FinalizeSpawnEvent, QuietNaturalSpawnPolicy.Decision> inspect) {
		Objects.requireNonNull(event, "event must not be null");
		if (event.getSpawnType() != EntitySpawnReason.NATURAL) {
			return;
		}
		dispatch(true, event.isSpawnCancelled(), () -> inspect.apply(event),
				() -> event.setSpawnCancelled(true), () -> event.setCanceled(true));
	}

	static boolean dispatch(
			boolean natural,
			boolean alreadyCancelled,
			Supplier<QuietNaturalSpawnPolicy.Decision> inspect,
			Runnable cancelSpawn,
			Runnable cancelEvent) {
		// A spawn that is already cancelled is not inspected again and reports false.
		if (!natural || alreadyCancelled) {
			return false;
		}
		QuietNaturalSpawnPolicy.Decision decision;
		try {
			decision = inspect.get();
			if (decision == null) {
				decision = QuietNaturalSpawnPolicy.Decision.HOLD;
			}
		} catch (RuntimeException exception) {
			decision = QuietNaturalSpawnPolicy.Decision.HOLD;
		}
		if (decision == QuietNaturalSpawnPolicy.Decision.UNCHANGED) {
			return false;
		}
		cancelSpawn.run();
		cancelEvent.run();
		return true;
	}

	static boolean dispatch(
			boolean natural,
			boolean alreadyCancelled,
			Supplier<QuietNaturalSpawnPolicy.Decision> inspect,
			Runnable cancelSpawn) {
		// With no event to cancel, only the spawn-cancel callback runs.
		return dispatch(natural, alreadyCancelled, inspect, cancelSpawn, () -> {});
	}
}
