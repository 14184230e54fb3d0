// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;

/** Holds a mod's entries for one registry and registers them when the host posts {@link RegisterEvent}. */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;
    private boolean registeredOnBus;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = Objects.requireNonNull(registryKey);
        this.namespace = Objects.requireNonNull(namespace);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Entities createEntities(String namespace) {
        return new Entities(namespace);
    }

    public synchronized <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        Objects.requireNonNull(supplier);
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries after RegisterEvent");
        ResourceKey<T> key = ResourceKey.create(registryKey, id(name));
        DeferredHolder<T, I> holder = new DeferredHolder<>(key);
        for (DeferredHolder<T, ? extends T> existing : entries.keySet())
            if (existing.getKey().equals(key)) throw new IllegalArgumentException("Duplicate registration " + name);
        entries.put(holder, supplier);
        return holder;
    }

    Identifier id(String name) {
        return Identifier.fromNamespaceAndPath(namespace, name);
    }

    public synchronized void register(IEventBus bus) {
        Objects.requireNonNull(bus);
        if (registeredOnBus) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus");
        registeredOnBus = true;
        // Only RegisterEvent is listened for here; the real DeferredRegister also listens for
        // NewRegistryEvent so that it can create a custom registry.
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private synchronized void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        seenRegisterEvent = true;
        for (var entry : entries.entrySet()) bindAndRegister(event, entry.getKey(), entry.getValue());
    }

    @SuppressWarnings("unchecked")
    private <I extends T> void bindAndRegister(RegisterEvent event, DeferredHolder<T, I> holder, Supplier<?> supplier) {
        I value = (I) supplier.get();
        event.register(registryKey, holder.getId(), () -> value);
        // The stub binds the holder directly to the supplied value, whereas a real DeferredHolder
        // resolves its value by looking up its key in the registry.
        holder.bind(value);
    }

    /** Entity types, built from a factory and category on registration. */
    public static class Entities extends DeferredRegister<EntityType<?>> {
        protected Entities(String namespace) {
            super(Registries.ENTITY_TYPE, namespace);
        }

        public <E extends Entity> DeferredHolder<EntityType<?>, EntityType<E>> registerEntityType(String name,
                EntityType.EntityFactory<E> factory, MobCategory category,
                UnaryOperator<EntityType.Builder<E>> builder) {
            ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id(name));
            return register(name, () -> builder.apply(EntityType.Builder.of(factory, category)).build(key));
        }
    }
}
