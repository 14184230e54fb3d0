package com.raldelor.primate;

import com.raldelor.ecology.HabitatRuntime;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityReference;

/**
 * Rights check for controlled births of an ordered parent pair.
 */
public interface PrimateBirthRights {

  /** Authorization evidence for the exact ordered parent pair, or null when denied. */
  Evidence recheck(ServerLevel level, PrimateEntity firstParent,
      PrimateEntity secondParent);

  /** Whether previously captured evidence still holds for the parent pair. */
  boolean current(Evidence evidence, ServerLevel level,
      PrimateEntity firstParent, PrimateEntity secondParent);

  record Parent(
      PrimateEntity entity,
      UUID uuid,
      BlockPos position,
      EntityReference<ServerPlayer> cause,
      UUID causeUuid) {
    public Parent {
      Objects.requireNonNull(entity);
      Objects.requireNonNull(uuid);
      Objects.requireNonNull(position);
      Objects.requireNonNull(cause);
      Objects.requireNonNull(causeUuid);
    }
  }

  /**
   * Rights evidence for a parent pair with its authority snapshot, causing
   * players and habitat stamp.
   */
  record Evidence(
      PrimateRightsAuthority authority,
      PrimateRightsAuthority.Snapshot snapshot,
      ServerPlayer firstCause,
      ServerPlayer secondCause,
      Parent first,
      Parent second,
      HabitatRuntime.Stamp stamp,
      Object lifetime) {
    public Evidence {
      Objects.requireNonNull(authority);
      Objects.requireNonNull(snapshot);
      Objects.requireNonNull(firstCause);
      Objects.requireNonNull(secondCause);
      Objects.requireNonNull(stamp);
      Objects.requireNonNull(lifetime);
      Objects.requireNonNull(first);
      Objects.requireNonNull(second);
    }
  }
}
