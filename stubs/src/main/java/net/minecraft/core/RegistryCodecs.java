// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.IdentifierException;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Codecs for holder sets; they resolve ids through the registries of a {@link RegistryOps}. */
public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /** A list of ids, a single id, or "#tag"; encodes a tag as "#tag" and a plain set as a list of ids. */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                return parseSet(ops, input).map(set -> Pair.of(set, ops.empty()));
            }

            private <T> DataResult<HolderSet<E>> parseSet(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps))
                    return DataResult.error(() -> "Holder sets need registry access: " + registryKey);
                var found = registryOps.<E>lookup(registryKey);
                if (found.isEmpty()) return DataResult.error(() -> "Missing registry: " + registryKey);
                Registry<E> registry = found.get();
                DataResult<String> single = ops.getStringValue(input);
                if (single.result().isPresent()) {
                    String text = single.result().get();
                    if (text.startsWith("#")) {
                        DataResult<Identifier> id = id(text.substring(1));
                        if (id.error().isPresent()) return DataResult.error(id.error().get().messageSupplier());
                        TagKey<E> tag = TagKey.create(registryKey, id.getOrThrow());
                        return registry.get(tag).<DataResult<HolderSet<E>>>map(DataResult::success)
                                .orElseGet(() -> DataResult.error(() -> "Missing tag: " + tag));
                    }
                    return holder(registry, text).map(holder -> HolderSet.direct(List.of(holder)));
                }
                DataResult<List<T>> elements = ops.getList(input);
                if (elements.error().isPresent()) return DataResult.error(elements.error().get().messageSupplier());
                List<Holder<E>> holders = new ArrayList<>();
                for (T element : elements.getOrThrow()) {
                    DataResult<Holder<E>> holder = ops.getStringValue(element).flatMap(text -> holder(registry, text));
                    if (holder.error().isPresent()) return DataResult.error(holder.error().get().messageSupplier());
                    holders.add(holder.getOrThrow());
                }
                return DataResult.success(HolderSet.direct(holders));
            }

            @Override
            public <T> DataResult<T> encode(HolderSet<E> value, DynamicOps<T> ops, T prefix) {
                if (value instanceof HolderSet.Named<E> named)
                    return DataResult.success(ops.createString("#" + named.key().location()));
                // A set of one id goes out here as a one-element list, while Minecraft's version
                // of this codec writes a single-element set as a bare id.
                List<T> ids = new ArrayList<>();
                for (Holder<E> holder : value) {
                    if (holder.unwrapKey().isEmpty()) return DataResult.error(() -> "Holder without a key in " + registryKey);
                    ids.add(ops.createString(holder.unwrapKey().get().identifier().toString()));
                }
                return DataResult.success(ops.createList(ids.stream()));
            }
        };
    }

    private static DataResult<Identifier> id(String text) {
        try {
            return DataResult.success(Identifier.parse(text));
        } catch (IdentifierException exception) {
            return DataResult.error(() -> "Not a valid id: " + text);
        }
    }

    private static <E> DataResult<Holder<E>> holder(Registry<E> registry, String text) {
        return id(text).flatMap(id -> registry.get(id).<DataResult<Holder<E>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown id in " + registry.key() + ": " + id)));
    }
}
