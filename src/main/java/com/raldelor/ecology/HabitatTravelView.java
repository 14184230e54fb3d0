/*
 * Converts a HabitatRegistry.Result into a View that pairs a guide state with the matched rule
 * categories and a fixed message. describe first checks the status and both revisions, then
 * handles each status. A match is accepted only with one to three rules that are non-null, have
 * distinct ids and have distinct categories. Every failed check yields the shared HOLD view.
 */
package com.raldelor.ecology;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

// Turns a habitat registry result into the player-facing guide state and message.
public final class HabitatTravelView
{
	public static final String MSG_HOLD = "Primal Realms | Habitat guide unavailable. Try again later.";
	public static final String MSG_UNMAPPED = "Primal Realms | No habitat guide for this area. No protection is implied.";
	public static final String MSG_QUIET = "Primal Realms | Quiet habitat. This guide does not grant protection.";
	public static final String MSG_FRIENDLY = "Primal Realms | Friendly habitat. This guide does not make creatures tame or grant protection.";
	public static final String MSG_DANGER = "Primal Realms | Danger habitat. Stay alert; this guide does not grant protection.";
	public static final String MSG_MIXED = "Primal Realms | Mixed habitat rules. This guide does not grant protection.";

	public static enum State { HOLD, UNMAPPED, QUIET, FRIENDLY, DANGER, MIXED }

	private static final View VIEW_HOLD = new View(State.HOLD, Set.of(), MSG_HOLD);
	private static final View VIEW_UNMAPPED = new View(State.UNMAPPED, Set.of(), MSG_UNMAPPED);

	/**
	 * Null or empty categories become Set.of(). Any other set is copied into an immutable set, so
	 * later changes to the caller's EnumSet never reach the View.
	 */
	public static record View(State state, Set<HabitatRegistry.Category> categories, String message)
	{
		public View
		{
			Objects.requireNonNull(state, "state must not be null");
			Objects.requireNonNull(message, "message must not be null");
			categories =
				categories == null || categories.isEmpty()
					? Set.of()
					: Set.copyOf(categories);
		}
	}

	private HabitatTravelView()
	{
	}

	public static View describe(HabitatRegistry.Result result)
	{
		// A configRevision below 1 or a negative catalogRevision is treated as unusable registry
		// data.
		if (result == null || result.status() == null || result.configRevision() < 1L || result.catalogRevision() < 0L)
		{
			return VIEW_HOLD;
		}
		return switch (result.status())
		{
			case HOLD -> VIEW_HOLD;
			case NO_MATCH ->
			{
				List<HabitatRegistry.Rule> rules = result.rules();
				// NO_MATCH that still carries rules is contradictory, so it falls back to HOLD.
				yield rules == null || rules.isEmpty() ? VIEW_UNMAPPED : VIEW_HOLD;
			}
			case MATCH ->
			{
				List<HabitatRegistry.Rule> rules = result.rules();
				if (rules == null || rules.isEmpty() || rules.size() > 3)
				{
					// Missing, empty or over-cap rule lists fail closed.
					yield VIEW_HOLD;
				}
				Set<HabitatRegistry.Id> ids = new HashSet<>(rules.size());
				EnumSet<HabitatRegistry.Category> categories = EnumSet.noneOf(HabitatRegistry.Category.class);
				for (HabitatRegistry.Rule rule : rules)
				{
					if (rule == null || rule.id() == null || rule.category() == null)
					{
						yield VIEW_HOLD;
					}
					// A category already seen also fails, so each category appears at most once;
					// two DANGER rules with different ids give HOLD.
					if (!ids.add(rule.id()) || !categories.add(rule.category()))
					{
						// Duplicate ids or categories fail closed.
						yield VIEW_HOLD;
					}
				}
				// Rules that all share one category pick that category's state; a single QUIET
				// rule gives State.QUIET.
				if (categories.size() == 1)
				{
					HabitatRegistry.Category category = categories.iterator().next();
					yield switch (category)
					{
						case QUIET -> new View(State.QUIET, categories, MSG_QUIET);
						case FRIENDLY -> new View(State.FRIENDLY, categories, MSG_FRIENDLY);
						case DANGER -> new View(State.DANGER, categories, MSG_DANGER);
					};
				}
				// Two or three distinct categories, such as QUIET plus DANGER, give MIXED.
				yield categories.size() > 1 ? new View(State.MIXED, categories, MSG_MIXED) : VIEW_HOLD;
			}
			// Any other status value also gives HOLD.
			default -> VIEW_HOLD;
		};
	}
}
