/*
 * Contract for deciding whether a player may feed or breed a primate at a position, judged against
 * a versioned Snapshot. Callers take a snapshot, use current to tell whether it still holds, and
 * pass it to mayFeed or mayBreed, which may also answer UNKNOWN.
 */
package com.raldelor.primate;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public interface PrimateRightsAuthority {
    enum Scope { VANILLA_ONLY_NO_CLAIMS, CLAIMS }
    enum Decision { ALLOW, DENY, UNKNOWN }

    /**
     * Construction rejects a null owner, scope or token and any revision below 1, so every
     * snapshot has a positive revision.
     */
    record Snapshot(MinecraftServer owner, Scope scope, long revision, Object token) {
        public Snapshot {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(scope);
            Objects.requireNonNull(token);
            if (revision < 1L) throw new IllegalArgumentException("Positive revision required");
        }
    }

    Snapshot snapshot();
    boolean current(Snapshot snapshot);
    Decision mayFeed(ServerLevel world, ServerPlayer player, PrimateEntity primate,
            BlockPos position, Snapshot snapshot);
    Decision mayBreed(ServerLevel world, ServerPlayer player, PrimateEntity primate,
            BlockPos position, Snapshot snapshot);
}
