/*
 * Takes a bounded snapshot of the entities held in the existing sections of an entity section
 * storage. `capture` checks the bounds and section count, walks the chunks in sorted packed-key
 * order, and gathers each section's entities into one list with no repeated objects. It then
 * compares the section count and chunk set with the values it started from. A null, a duplicate, a
 * breached bound, a change or a runtime exception yields an empty, incomplete result with a reason
 * instead of a partial one.
 */
package com.raldelor.ecology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;

public final class LoadedSectionCensus {

    /**
     * `complete` is true only after a full scan that found no change; `entities` is copied into an
     * unmodifiable list.
     */
    public record Capture<T>(boolean complete, int sections, List<T> entities, String reason) {

        public Capture(boolean complete, int sections, List<T> entities, String reason) {
            List<T> safe = List.copyOf(entities);
            this.complete = complete;
            this.sections = sections;
            this.entities = safe;
            this.reason = reason;
        }
    }

    private LoadedSectionCensus() {
    }

    /**
     * Failure result: zero sections and no entities, with the reason naming the check that stopped
     * the scan.
     */
    private static <T> Capture<T> held(String reason) {
        return new Capture<>(false, 0, List.of(), reason);
    }

    public static <T extends EntityAccess> Capture<T> capture(
            EntitySectionStorage<T> store,
            int maxSections,
            int maxEntities) {
        if (maxSections < 1 || maxEntities < 1) {
            throw new IllegalArgumentException("Explicit positive scan bounds required");
        }
        if (store == null) {
            return held("Section storage absent");
        }
        try {
            int size = store.count();
            // Checking the count first refuses an oversized storage before any section is walked.
            if (size < 0 || size > maxSections) {
                return held("Section scan bound");
            }
            long[] firstChunks = store.getAllChunksWithExistingSections().toLongArray();
            // Sorting makes the later `Arrays.equals` comparison independent of the set's
            // iteration order.
            Arrays.sort(firstChunks);
            // Identity membership rejects the same object reached through two sections, not merely
            // equal objects.
            Set<T> unique = Collections.newSetFromMap(new IdentityHashMap<>());
            ArrayList<T> entities = new ArrayList<>();
            int sections = 0;
            for (long packedChunk : firstChunks) {
                try (var existing = store.getExistingSectionsInChunk(packedChunk)) {
                    for (var iterator = existing.iterator(); iterator.hasNext();) {
                        EntitySection<T> section = iterator.next();
                        // With `maxSections` 3, the fourth section visited fails here even if
                        // `count()` reported 3.
                        if (section == null || ++sections > maxSections) {
                            return held("Invalid section scan");
                        }
                        try (var values = section.getEntities()) {
                            for (var valueIterator = values.iterator(); valueIterator.hasNext();) {
                                T entity = valueIterator.next();
                                // With `maxEntities` 2, the third entity fails because the list
                                // already holds 2.
                                if (entity == null || entities.size() >= maxEntities || !unique.add(entity)) {
                                    return held("Invalid or over-bound entity scan");
                                }
                                entities.add(entity);
                            }
                        }
                    }
                }
            }
            // The capture is only complete if the section set did not change while scanning.
            long[] afterChunks = store.getAllChunksWithExistingSections().toLongArray();
            Arrays.sort(afterChunks);
            if (sections != size || store.count() != size || !Arrays.equals(firstChunks, afterChunks)) {
                return held("Section membership changed during capture");
            }
            return new Capture<>(true, sections, entities, "Existing loaded sections only");
        } catch (RuntimeException exception) {
            return held("Section capture unavailable");
        }
    }
}
