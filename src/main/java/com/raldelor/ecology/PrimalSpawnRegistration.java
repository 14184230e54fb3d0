/*
 * Registers PrimalSpawnBiomeModifier's codec as a biome modifier serializer in the primalrealms
 * namespace via the mod event bus passed to register.
 */
package com.raldelor.ecology;

import com.mojang.serialization.MapCodec;

import java.util.Objects;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Serializer registration. The caller supplies the mod event bus; binding is allowed only once.
 */
public final class PrimalSpawnRegistration {
    private PrimalSpawnRegistration() {
    }

    /**
     * Entries are only queued here; they reach the serializer registry after register binds
     * SERIALIZERS to a bus.
     */
    private static final DeferredRegister<MapCodec<? extends BiomeModifier>> SERIALIZERS =
            DeferredRegister.create(
                    NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS,
                    "primalrealms");

    /**
     * Resolves to PrimalSpawnBiomeModifier.CODEC under id primalrealms:bounded_spawns once
     * registration has run.
     */
    public static final DeferredHolder<MapCodec<? extends BiomeModifier>, MapCodec<PrimalSpawnBiomeModifier>>
            BOUNDED = SERIALIZERS.register("bounded_spawns", () -> PrimalSpawnBiomeModifier.CODEC);

    private static boolean attempted;

    public static synchronized void register(final IEventBus modBus) {
        Objects.requireNonNull(modBus);
        if (attempted) throw new IllegalStateException("Spawn serializer bus already bound; no retry");
        // Set before binding, so a bind that throws still uses up the single attempt.
        attempted = true;
        SERIALIZERS.register(modBus);
    }
}
