/*
 * Wraps the single call to QuietNaturalSpawnAttempt.evaluate inside
 * PrimalRealmsMod.quietNaturalDecision so that NaturalAuditHooks.decision receives the attempt,
 * the spawn event and a deferred form of the evaluation. Because the evaluation is passed as a
 * supplier, the hook controls when and whether the original evaluation runs, and its result is the
 * decision returned.
 */
package com.raldelor.ecology.audit.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.raldelor.PrimalRealmsMod;
import com.raldelor.ecology.QuietNaturalSpawnAttempt;
import com.raldelor.ecology.QuietNaturalSpawnPolicy;
import com.raldelor.ecology.audit.NaturalAuditHooks;

import java.util.function.Supplier;

import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PrimalRealmsMod.class)
public abstract class QuietDecisionAuditMixin {
    /**
     * With require and allow both at 1, Mixin rejects the target unless exactly one matching
     * evaluate call is found.
     */
    @WrapOperation(
            method = "quietNaturalDecision(Lnet/neoforged/neoforge/event/entity/living/FinalizeSpawnEvent;)Lcom/raldelor/ecology/QuietNaturalSpawnPolicy$Decision;",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/raldelor/ecology/QuietNaturalSpawnAttempt;evaluate(Ljava/util/function/Supplier;)Lcom/raldelor/ecology/QuietNaturalSpawnPolicy$Decision;"
            ),
            require = 1,
            expect = 1,
            allow = 1
    )
    private QuietNaturalSpawnPolicy.Decision raldelor$auditDecision(
            QuietNaturalSpawnAttempt attempt,
            Supplier<QuietNaturalSpawnPolicy.Decision> proveSelection,
            Operation<QuietNaturalSpawnPolicy.Decision> original,
            FinalizeSpawnEvent event
    ) {
        // The event is quietNaturalDecision's own parameter, appended by WrapOperation after the
        // operation; the lambda forwards the attempt and supplier unchanged.
        return NaturalAuditHooks.decision(
                attempt,
                event,
                () -> original.call(attempt, proveSelection)
        );
    }
}
