/*
 * Applies an empty mixin to five third-party classes, including two nested and anonymous crow AI
 * classes named by binary name. @Pseudo tolerates their absence, and priority 100, below Mixin's
 * default of 1000, orders it before default-priority mixins on the same targets.
 */
package com.raldelor.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(
        targets = {
                "com.github.alexthe666.alexsmobs.event.ServerEvents",
                "com.github.alexthe666.alexsmobs.misc.AMItemHandlers",
                "com.github.alexthe666.alexsmobs.entity.EntityCrow$AIDepositChests",
                "com.github.alexthe666.alexsmobs.entity.EntityCrow$AIDepositChests$1",
                "com.github.alexthe666.alexsmobs.tileentity.TileEntityCapsid"
        },
        priority = 100,
        remap = false
)
public abstract class AlexsMobsLegacyItemsMixin {
}
