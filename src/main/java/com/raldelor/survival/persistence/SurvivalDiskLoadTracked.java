/*
 * Adds a hook that receives the player-data root directory and a file name.
 */
package com.raldelor.survival.persistence;

import java.nio.file.Path;

public interface SurvivalDiskLoadTracked extends SurvivalLoadTracked {
    void primalrealms$observePlayerFiles(Path playerDataRoot, String fileName);
}
