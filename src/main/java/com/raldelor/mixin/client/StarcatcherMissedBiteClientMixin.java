/*
 * For the fishing bobber of another mod, stops the client's own tick at the second read of
 * timeBiting once the count has passed 80. The server's tick is unaffected, since the check
 * requires a client-side level.
 */
package com.raldelor.mixin.client;

import net.minecraft.world.entity.Entity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.wdiscute.starcatcher.bobentity.FishingBobEntity", remap = false)
public abstract class StarcatcherMissedBiteClientMixin {
  /**
   * Shadowed so the injected handler can read the count the target class keeps.
   */
  @Shadow(remap = false)
  public int timeBiting;

  @Inject(
      method = "tick()V",
      at =
          @At(
              value = "FIELD",
              target = "Lcom/wdiscute/starcatcher/bobentity/FishingBobEntity;timeBiting:I",
              opcode = Opcodes.GETFIELD,
              ordinal = 1,
              remap = false),
      cancellable = true,
      remap = false,
      require = 1,
      allow = 1)
  private void primalrealms$leaveMissCleanupToServer(CallbackInfo callback) {
    // On the client, leave the missed-bite cleanup to the server.
    if (((Entity) (Object) this).level().isClientSide() && this.timeBiting > 80) {
      // Cancelling ends this tick's remaining work on the client; for example 81 cancels while 80
      // lets the tick continue.
      callback.cancel();
    }
  }
}
