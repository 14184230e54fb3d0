// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.mojang.datafixers;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import com.mojang.serialization.Dynamic;

/** Upgrades saved data between data versions with the fixes the host registered, per data type. */
public final class DataFixer {
    private final Map<String, TreeMap<Integer, List<UnaryOperator<Dynamic<?>>>>> fixes = new ConcurrentHashMap<>();

    /** Applies, in version order, the fixes after fromVersion up to toVersion. */
    public synchronized <T> Dynamic<T> update(String type, Dynamic<T> input, int fromVersion, int toVersion) {
        Dynamic<?> current = input;
        if (fromVersion < toVersion) {
            var byVersion = fixes.getOrDefault(type, new TreeMap<>()).subMap(fromVersion, false, toVersion, true);
            for (List<UnaryOperator<Dynamic<?>>> step : byVersion.values())
                for (UnaryOperator<Dynamic<?>> fix : step) current = fix.apply(current);
        }
        return current.convert(input.getOps());
    }
}
