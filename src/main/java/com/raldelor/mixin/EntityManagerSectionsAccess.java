/*
 * Exposes PersistentEntitySectionManager's sectionStorage field, the section-based store of the
 * entities it manages, through a generated accessor with its type argument fixed to Entity.
 */
package com.raldelor.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PersistentEntitySectionManager.class)
public interface EntityManagerSectionsAccess {
    @Accessor(value = "sectionStorage", remap = false)
    EntitySectionStorage<Entity> primalrealms$loadedSections();
}
