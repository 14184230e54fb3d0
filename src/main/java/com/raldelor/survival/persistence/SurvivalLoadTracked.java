/*
 * Lets an implementer expose its current survival load snapshot to callers.
 */
package com.raldelor.survival.persistence;

public interface SurvivalLoadTracked {
    SurvivalPlayerLoadState.Snapshot primalrealms$survivalLoadSnapshot();
}
