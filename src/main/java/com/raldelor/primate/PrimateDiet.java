/*
 * Resolves a species diet's item ids and item tags against the live item registry, then tests one
 * stack against their union. An absent registry, an unresolved id, tag or member, or a tag or
 * union out of range yields HOLD instead of NO_MATCH, so callers can tell an unknown diet from a
 * refused item.
 */
package com.raldelor.primate;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Strict registry-only diet/item identity evaluator for primate ingredients. */
public final class PrimateDiet {
    public enum Status { MATCH, NO_MATCH, HOLD }
    /**
     * Reasons hold the failing check's code for HOLD and are empty otherwise; List.copyOf rejects
     * a null list or element and keeps the record unchangeable.
     */
    public record Result(Status status, List<String> reasons) {
        public Result { Objects.requireNonNull(status); reasons = List.copyOf(reasons); }
        public boolean matches() { return status == Status.MATCH; }
    }
    private PrimateDiet() {}
    private static Result hold(String reason) { return new Result(Status.HOLD, List.of(reason)); }
    /**
     * The allowed set is rebuilt on every call, so each evaluation reflects the registry as it
     * stands at that moment.
     */
    public static Result evaluate(PrimateSpeciesConfig.Diet diet, RegistryAccess access, ItemStack item) {
        Objects.requireNonNull(diet); Objects.requireNonNull(access); Objects.requireNonNull(item);
        Optional<Registry<Item>> optional = access.lookup(Registries.ITEM);
        if (optional.isEmpty()) return hold("item_registry_absent");
        Registry<Item> items = optional.orElseThrow(); Set<Item> allowed = new HashSet<>();
        for (String text : diet.itemIds()) {
            Optional<Holder.Reference<Item>> holder = items.get(ResourceKey.create(Registries.ITEM, Identifier.parse(text)));
            if (holder.isEmpty() || !holder.orElseThrow().isBound()) return hold("item_unresolved:" + text);
            allowed.add(holder.orElseThrow().value());
        }
        for (String text : diet.tagIds()) {
            Optional<HolderSet.Named<Item>> tag = items.get(TagKey.create(Registries.ITEM, Identifier.parse(text)));
            if (tag.isEmpty() || !tag.orElseThrow().isBound()) return hold("tag_unresolved:" + text);
            HolderSet.Named<Item> named = tag.orElseThrow(); if (named.size() < 1 || named.size() > 128) return hold("tag_size_outside_1_128:" + text);
            // The 256 cap counts distinct items collected so far, ids included, but is only
            // checked here: 200 ids plus a tag adding 57 new items fails on the 57th.
            for (Holder<Item> member : named) { if (!member.isBound()) return hold("tag_member_unbound:" + text); allowed.add(member.value()); if (allowed.size() > 256) return hold("diet_union_exceeds_256"); }
        }
        // Reached only when everything resolved; an empty stack never matches, so evaluating
        // ItemStack.EMPTY reports only whether the diet resolves.
        return new Result(!item.isEmpty() && allowed.contains(item.getItem()) ? Status.MATCH : Status.NO_MATCH, List.of());
    }
}
