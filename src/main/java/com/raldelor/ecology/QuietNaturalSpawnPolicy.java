package com.raldelor.ecology;

import java.util.Set;

/** Maps a final travel view to a natural-spawn decision. */
public final class QuietNaturalSpawnPolicy {
	private QuietNaturalSpawnPolicy() {
	}

	public enum Decision {
		HOLD,
		SUPPRESS,
		UNCHANGED
	}

	/**
	 * Quiet views suppress only when Quiet is their sole category. Friendly and Danger
	 * views with only their own category leave the engine unchanged, as does an
	 * UNMAPPED view with no categories. Mixed views of two or three categories
	 * suppress when Quiet is among them and are otherwise unchanged; anything else holds.
	 */
	public static Decision decide(HabitatTravelView.View view) {
		if (view == null || view.state() == null) {
			return Decision.HOLD;
		}
		Set<HabitatRegistry.Category> categories = view.categories() == null
				? Set.of() : view.categories();
		return switch (view.state()) {
			case HOLD -> Decision.HOLD;
			case UNMAPPED -> categories.isEmpty()
					? Decision.UNCHANGED : Decision.HOLD;
			case QUIET -> categories.size() == 1
					&& categories.contains(HabitatRegistry.Category.QUIET)
					? Decision.SUPPRESS : Decision.HOLD;
			case FRIENDLY -> categories.size() == 1
					&& categories.contains(HabitatRegistry.Category.FRIENDLY)
					? Decision.UNCHANGED : Decision.HOLD;
			case DANGER -> categories.size() == 1
					&& categories.contains(HabitatRegistry.Category.DANGER)
					? Decision.UNCHANGED : Decision.HOLD;
			case MIXED -> switch (categories.size()) {
						case 2, 3 -> categories.contains(HabitatRegistry.Category.QUIET)
								? Decision.SUPPRESS : Decision.UNCHANGED;
						default -> Decision.HOLD;
				};
		};
	}
}
