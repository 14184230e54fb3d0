/*
 * Runs an action for a root entity only when the root and its whole passenger tree pass a bounded
 * depth-first walk in which any primate rejects the tree.
 */
package com.raldelor.primate;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ServerLevelAccessor;

public final class PrimateGenerationRootDispatch {
    private static final int MAX_TREE = 256;
    private PrimateGenerationRootDispatch() {}
    public static void route(ServerLevelAccessor accessor, Entity root, Runnable action) {
        Objects.requireNonNull(accessor); Objects.requireNonNull(action);
        if (generationTreeAllowed(root, entity -> entity instanceof PrimateEntity, Entity::getPassengers)) action.run();
    }
    /**
     * Returns false for a null root, a node seen twice by identity, a predicate hit, a null child
     * list or child, more than 256 visited or pending nodes, or any runtime exception; a root with
     * three non-matching passengers visits four nodes and returns true.
     */
    static <T> boolean generationTreeAllowed(T root, Predicate<T> predicate, Function<T, ? extends List<T>> children) {
        Objects.requireNonNull(predicate); Objects.requireNonNull(children); if (root == null) return false;
        Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<>()); ArrayDeque<T> pending = new ArrayDeque<>(); pending.add(root);
        try { while (!pending.isEmpty()) {
            T next = pending.removeLast(); if (!seen.add(next) || seen.size() > MAX_TREE || predicate.test(next)) return false;
            List<T> branches = children.apply(next); if (branches == null || branches.size() > MAX_TREE || pending.size() + branches.size() > MAX_TREE) return false;
            for (T branch : branches) { if (branch == null) return false; pending.addLast(branch); }
        } return true; } catch (RuntimeException exception) { return false; }
    }

    public interface Transformed {}
}
