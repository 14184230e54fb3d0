// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.tags.TagKey;

/** A set of holders: a plain list, or a registry tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();

    boolean contains(Holder<T> holder);

    static <T> HolderSet<T> empty() {
        return new Direct<>(List.of());
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> contents) {
        return new Direct<>(List.copyOf(contents));
    }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
        @Override
        public int size() {
            return contents.size();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return contents.contains(holder);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }

    /** A tag of one registry; unbound until the registry binds its members. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents;

        Named(TagKey<T> key) {
            this.key = Objects.requireNonNull(key);
        }

        void bind(List<Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> key() {
            return key;
        }

        public boolean isBound() {
            return contents != null;
        }

        private List<Holder<T>> contents() {
            if (contents == null) throw new IllegalStateException("Trying to access unbound tag: " + key);
            return contents;
        }

        @Override
        public int size() {
            return contents().size();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return holder.is(key);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents().iterator();
        }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")[" + contents + "]";
        }
    }
}
