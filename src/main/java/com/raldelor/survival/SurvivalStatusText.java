/*
 * Builds a one-line survival status after rejecting values that break the state rules, such as
 * hydration outside zero to capacity, or a cold warning with non-negative strain.
 */
package com.raldelor.survival;

/** Bounded, locale-independent overlay text for committed survival state. */
public final class SurvivalStatusText {
    private SurvivalStatusText() {}
    public static String format(int hydration, int hydrationCapacity, int strain, int strainCapacity, boolean thirst, boolean cold, boolean heat) {
        if (hydrationCapacity < 1 || strainCapacity < 1 || hydration < 0 || hydration > hydrationCapacity
                || Math.abs((long) strain) > strainCapacity || cold && heat || (cold && strain >= 0)
                || (heat && strain <= 0)) throw new IllegalArgumentException("Invalid committed survival display");
        // Long arithmetic avoids overflow, and division truncates: hydration 7 of 20 gives 35%,
        // and strain -3 of capacity 8 gives Cold 37%.
        long hydrationPercent = (long) hydration * 100L / hydrationCapacity;
        long strainPercent = Math.abs((long) strain) * 100L / strainCapacity;
        String status = "Primal Realms | Water " + hydrationPercent + "% | "
                + (strain == 0 ? "Comfortable" : (strain < 0 ? "Cold " : "Warm ") + strainPercent + "%");
        if (thirst) status += " | Drink a water bottle";
        if (cold) status += " | Find warmth";
        if (heat) status += " | Find shelter";
        return status;
    }
}
