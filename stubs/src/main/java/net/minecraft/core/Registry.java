// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.IdentifierException;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Entries of one kind by id, in registration order, with the tags bound to them. */
public class Registry<T> {
    public static final Identifier ROOT_REGISTRY_NAME = Identifier.fromNamespaceAndPath("minecraft", "root");
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = Objects.requireNonNull(key);
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Host side: adds an entry; an id or value registered twice is refused. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // No freeze check here: the real registry refuses new entries once frozen, while this stub
        // accepts them at any time.
        Objects.requireNonNull(value);
        if (!entryKey.registry().equals(key.identifier()))
            throw new IllegalArgumentException("Key " + entryKey + " is not for registry " + key);
        if (byId.containsKey(entryKey.identifier()) || byValue.containsKey(value))
            throw new IllegalStateException("Duplicate registration in " + key + ": " + entryKey.identifier());
        Holder.Reference<T> reference = new Holder.Reference<>(entryKey);
        reference.bindValue(value);
        byId.put(entryKey.identifier(), reference);
        byValue.put(value, reference);
        return reference;
    }

    /** Host side: replaces all tags of this registry (a load or reload of tag data). */
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> members) {
        Map<Holder.Reference<T>, List<TagKey<T>>> byHolder = new HashMap<>();
        tags.clear();
        for (Map.Entry<TagKey<T>, List<Holder<T>>> entry : members.entrySet()) {
            HolderSet.Named<T> named = new HolderSet.Named<>(entry.getKey());
            named.bind(entry.getValue());
            tags.put(entry.getKey(), named);
            for (Holder<T> holder : entry.getValue()) {
                if (!(holder instanceof Holder.Reference<T> reference) || byId.get(reference.key().identifier()) != reference)
                    throw new IllegalArgumentException("Tag " + entry.getKey() + " names a holder outside " + key);
                byHolder.computeIfAbsent(reference, ignored -> new ArrayList<>()).add(entry.getKey());
            }
        }
        for (Holder.Reference<T> reference : byId.values())
            reference.bindTags(byHolder.getOrDefault(reference, List.of()));
    }

    public synchronized Set<Identifier> keySet() {
        return Set.copyOf(byId.keySet());
    }

    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return entryKey.registry().equals(key.identifier()) ? get(entryKey.identifier()) : Optional.empty();
    }

    public synchronized Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> entryKey) {
        return get(entryKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + entryKey));
    }

    /** The id of a registered value, or null. */
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().identifier();
    }

    /** The value registered under an id, or null. */
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> reference = byId.get(id);
        return reference == null ? null : reference.value();
    }

    /** The registered holder of a value, or a direct holder for an unregistered one. */
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference != null ? reference : Holder.direct(value);
    }

    public synchronized Stream<HolderSet.Named<T>> getTags() {
        return List.copyOf(tags.values()).stream();
    }

    /** Host side: all entries in registration order. */
    public synchronized Collection<Holder.Reference<T>> listElements() {
        return List.copyOf(byId.values());
    }

    /** Encodes a value as its id string; decoding refuses an unknown id. */
    public Codec<T> byNameCodec() {
        return Codec.STRING.flatXmap(text -> {
            final Identifier id;
            try {
                id = Identifier.parse(text);
            } catch (IdentifierException exception) {
                return DataResult.error(() -> "Not a valid id: " + text);
            }
            T value = getValue(id);
            return value == null ? DataResult.error(() -> "Unknown registry key in " + key + ": " + id)
                    : DataResult.success(value);
        }, value -> {
            Identifier id = getKey(value);
            return id == null ? DataResult.error(() -> "Unknown registry element in " + key + ": " + value)
                    : DataResult.success(id.toString());
        });
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
