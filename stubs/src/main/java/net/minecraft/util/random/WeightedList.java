// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.util.random;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

/** Values picked at random in proportion to their weights. */
public final class WeightedList<E> {
    private final List<Weighted<E>> items;
    private final int totalWeight;

    private WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
        long total = 0;
        for (Weighted<E> item : this.items) total += item.weight();
        if (total > Integer.MAX_VALUE) throw new IllegalArgumentException("Sum of weights must be <= " + Integer.MAX_VALUE);
        this.totalWeight = (int) total;
    }

    public static <E> Builder<E> builder() {
        return new Builder<>();
    }

    public List<Weighted<E>> unwrap() {
        return items;
    }

    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight == 0) return Optional.empty();
        int target = random.nextInt(totalWeight);
        for (Weighted<E> item : items) {
            target -= item.weight();
            if (target < 0) return Optional.of(item.value());
        }
        throw new IllegalStateException("Weighted pick out of range");
    }

    public static final class Builder<E> {
        private final List<Weighted<E>> items = new ArrayList<>();

        public Builder<E> add(E value, int weight) {
            items.add(new Weighted<>(value, weight));
            return this;
        }

        public List<Weighted<E>> getList() {
            return List.copyOf(items);
        }

        public WeightedList<E> build() {
            return new WeightedList<>(items);
        }
    }
}
