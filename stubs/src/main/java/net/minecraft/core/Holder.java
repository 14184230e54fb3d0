// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.core;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A value, either registered under a key (with the registry's tags) or held directly. */
public interface Holder<T> {
    T value();

    boolean isBound();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    boolean is(Holder<T> other);

    default Optional<String> getRegisteredNameIfPresent() {
        return unwrapKey().map(key -> key.identifier().toString());
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        public Direct {
            Objects.requireNonNull(value);
        }

        @Override
        public boolean isBound() {
            return true;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }

        @Override
        public boolean is(Holder<T> other) {
            return other instanceof Direct<T> direct && direct.value == value;
        }
    }

    /** A registry entry; its registry binds the value and the tags. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        /**
         * Tags start as an empty set, so is(TagKey) on an entry whose tags were never bound gives
         * false in this stub, unlike the game, which throws an IllegalStateException until tags
         * are bound.
         */
        private Set<TagKey<T>> tags = Set.of();

        Reference(ResourceKey<T> key) {
            this.key = Objects.requireNonNull(key);
        }

        public ResourceKey<T> key() {
            return key;
        }

        void bindValue(T value) {
            this.value = Objects.requireNonNull(value);
        }

        void bindTags(Collection<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value: " + key);
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public boolean is(Holder<T> other) {
            return other instanceof Reference<T> reference && reference.key == key;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
