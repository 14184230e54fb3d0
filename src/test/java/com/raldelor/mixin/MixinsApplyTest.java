/*
 * Applies the mod's Mixin configurations, then checks that each targeted game class now implements
 * the accessor or marker interface its mixin adds.
 */
package com.raldelor.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldelor.primate.PrimateGenerationRootDispatch;
import com.raldelor.primate.PrimateNaturalRootTransformed;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

class MixinsApplyTest {
    @Test
    void everyMixinOfTheModsConfigsApplies() {
        // audit() loads and transforms the classes the active Mixin configurations target, so the
        // checks below see transformed classes.
        MixinEnvironment.getCurrentEnvironment().audit();
        assertTrue(EncounterServerStorageAccess.class.isAssignableFrom(MinecraftServer.class));
        assertTrue(EncounterStorageLockAccess.class.isAssignableFrom(LevelStorageSource.LevelStorageAccess.class));
        assertTrue(ServerLevelEntityManagerAccess.class.isAssignableFrom(ServerLevel.class));
        assertTrue(EntityManagerSectionsAccess.class.isAssignableFrom(PersistentEntitySectionManager.class));
        assertTrue(AnimalLoveCauseAccess.class.isAssignableFrom(Animal.class));
        assertTrue(ProjectileOwnerAccessor.class.isAssignableFrom(Projectile.class));
        // NaturalSpawner must carry two interfaces, one from each primate transformation.
        assertTrue(PrimateNaturalRootTransformed.class.isAssignableFrom(NaturalSpawner.class));
        assertTrue(PrimateGenerationRootDispatch.Transformed.class.isAssignableFrom(NaturalSpawner.class));
    }
}
