/*
 * Wraps the single QuietNaturalSpawnPolicy.decide call inside the static
 * QuietNaturalSpawnQuery.inspect and passes the travel view, server, habitat runtime and spawn
 * event to NaturalAuditHooks.policy. The original decide is wrapped in a supplier, so the hook
 * chooses when to run it, and whatever the hook returns is the decision inspect continues with.
 */
package com.raldelor.ecology.audit.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.HabitatTravelView;
import com.raldelor.ecology.QuietNaturalSpawnPolicy;
import com.raldelor.ecology.QuietNaturalSpawnQuery;
import com.raldelor.ecology.audit.NaturalAuditHooks;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(QuietNaturalSpawnQuery.class)
public abstract class QuietPolicyAuditMixin {
    /**
     * The handler is static because inspect is static; WrapOperation supplies the wrapped call's
     * argument and Operation first, then inspect's own parameters in order, which is how server,
     * runtime and event arrive. Mixin fails unless exactly one call matches.
     */
    @WrapOperation(
            method = "inspect(Lnet/minecraft/server/MinecraftServer;Lcom/raldelor/ecology/HabitatRuntime;Lnet/neoforged/neoforge/event/entity/living/FinalizeSpawnEvent;)Lcom/raldelor/ecology/QuietNaturalSpawnPolicy$Decision;",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/raldelor/ecology/QuietNaturalSpawnPolicy;decide(Lcom/raldelor/ecology/HabitatTravelView$View;)Lcom/raldelor/ecology/QuietNaturalSpawnPolicy$Decision;"
            ),
            require = 1,
            expect = 1,
            allow = 1
    )
    private static QuietNaturalSpawnPolicy.Decision raldelor$auditPolicy(
            HabitatTravelView.View view,
            Operation<QuietNaturalSpawnPolicy.Decision> original,
            MinecraftServer server,
            HabitatRuntime habitatRuntime,
            FinalizeSpawnEvent event
    ) {
        // Only the view reaches decide; server, runtime and event go to the hook alone.
        return NaturalAuditHooks.policy(
                view,
                server,
                habitatRuntime,
                event,
                () -> original.call(view)
        );
    }
}
