/*
 * Tracks, per server player, whether their saved data was loaded and by whom, through a state
 * object attached to every entity. The wrapped Entity.load path records whether a survival
 * attachment was in the input and completes with the player's UUID. The observePlayerFiles path
 * instead records a proof that no player file exists, after strict identity, lifetime and
 * storage-directory checks. Both paths mark the state failed on any throw, and the snapshot
 * accessor reports the current status and owner to callers.
 */
package com.raldelor.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.raldelor.survival.persistence.FirstPlayerAbsenceDetector;
import com.raldelor.survival.persistence.SurvivalAttachmentPresence;
import com.raldelor.survival.persistence.SurvivalDiskLoadTracked;
import com.raldelor.survival.persistence.SurvivalPlayerLoadState;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Entity.class)
public abstract class SurvivalPlayerLoadMixin implements SurvivalDiskLoadTracked {
  /**
   * Created lazily by the first load or observation; null means neither has happened for this
   * entity.
   */
  @Unique
  private SurvivalPlayerLoadState primalrealms$survivalLoad;

  @Override
  public SurvivalPlayerLoadState.Snapshot primalrealms$survivalLoadSnapshot() {
    // A null field is reported as UNOBSERVED with no owner, without creating any state.
    return primalrealms$survivalLoad == null
        ? new SurvivalPlayerLoadState.Snapshot(SurvivalPlayerLoadState.Status.UNOBSERVED, null)
        : primalrealms$survivalLoad.snapshot();
  }

  @Override
  public void primalrealms$observePlayerFiles(Path directory, String expectedId) {
    // Any other entity skips the try block and gets the exception at the else branch, leaving its
    // state untouched.
    if ((Object) this instanceof ServerPlayer player) {
      if (primalrealms$survivalLoad == null) primalrealms$survivalLoad = new SurvivalPlayerLoadState();
      try {
        var server = player.level().getServer();
        var id = player.getGameProfile().id();
        // Requires the current, running server on its own thread, a live player, and a profile id
        // that equals both the entity UUID and the expectedId string.
        if (server == null
            || ServerLifecycleHooks.getCurrentServer() != server
            || !server.isSameThread() || server.isStopped() || server.isShutdown()
            || player.isRemoved() || !id.equals(player.getUUID()) || !id.toString().equals(expectedId)) {
          throw new IllegalStateException("Player file proof identity/lifetime unavailable");
        }
        var snapshot = primalrealms$survivalLoad.snapshot();
        // Once completed, a repeat call for the same owner returns without re-checking; a
        // different owner is rejected.
        if (snapshot.status() == SurvivalPlayerLoadState.Status.COMPLETE_ABSENT
            || snapshot.status() == SurvivalPlayerLoadState.Status.COMPLETE_PRESENT) {
          if (!id.equals(snapshot.owner())) throw new IllegalStateException("Foreign raw load proof");
          return;
        }
        // A proof may only start from UNOBSERVED and before the player is listed on the server, so
        // it cannot follow a failed or real load.
        if (snapshot.status() != SurvivalPlayerLoadState.Status.UNOBSERVED
            || server.getPlayerList().getPlayer(id) != null)
          throw new IllegalStateException("Repeated, failed or already-published player file proof");
        // Both paths are made absolute and normalized before comparing; toRealPath must also equal
        // it, so a symlinked directory is rejected, and a missing one throws IOException handled
        // below.
        Path actual = server.getPlayerList().getPlayerIo().getPlayerDir()
            .toPath().toAbsolutePath().normalize();
        if (directory == null || !actual.equals(directory.toAbsolutePath().normalize())
            || !actual.equals(actual.toRealPath()))
          throw new IllegalStateException("Player directory does not match actual server storage");
        // The load is held unless absence of the player file is proved.
        if (!FirstPlayerAbsenceDetector.detect(actual, id).isAbsent())
          throw new IllegalStateException("Player file absence unproved; load held");
        // Re-checks everything after the detector's file access, since the server, player or
        // storage directory may have changed meanwhile.
        if (ServerLifecycleHooks.getCurrentServer() != server
            || !server.isSameThread() || server.isStopped() || server.isShutdown()
            || player.isRemoved() || !id.equals(player.getUUID()) || !id.equals(player.getGameProfile().id())
            || server.getPlayerList().getPlayer(id) != null
            || !actual.equals(server.getPlayerList().getPlayerIo()
                .getPlayerDir().toPath().toAbsolutePath().normalize())
            || !actual.equals(actual.toRealPath()))
          throw new IllegalStateException("Player scope changed during file observation");
        // Begins without an attachment and completes with the profile id, as no stored data was
        // loaded.
        primalrealms$survivalLoad.begin(false);
        primalrealms$survivalLoad.complete(id);
      } catch (IOException exception) {
        primalrealms$survivalLoad.fail();
        throw new IllegalStateException("Player directory unavailable; load held", exception);
      } catch (RuntimeException | Error exception) {
        primalrealms$survivalLoad.fail();
        throw exception;
      }
    } else {
      throw new IllegalStateException("Player file proof requires server player");
    }
  }

  @WrapMethod(method = "load(Lnet/minecraft/world/level/storage/ValueInput;)V", remap = false, require = 1, allow = 1)
  private void primalrealms$trackSurvivalLoad(
      ValueInput input, Operation<Void> original) {
    // Non-player entities load unchanged and get no state.
    if (!((Object) this instanceof ServerPlayer player)) {
      original.call(input);
      return;
    }
    if (primalrealms$survivalLoad == null) {
      primalrealms$survivalLoad = new SurvivalPlayerLoadState();
    }
    try {
      // Presence is inspected before the original load runs, so begin is told whether the
      // attachment is there before any data is applied.
      var presence = SurvivalAttachmentPresence.inspect(input);
      primalrealms$survivalLoad.begin(
          presence == SurvivalAttachmentPresence.Presence.PRESENT);
      original.call(input);
      // The owner UUID is read after the original load has run.
      primalrealms$survivalLoad.complete(player.getUUID());
    } catch (RuntimeException | Error exception) {
      primalrealms$survivalLoad.fail();
      throw exception;
    }
  }
}
