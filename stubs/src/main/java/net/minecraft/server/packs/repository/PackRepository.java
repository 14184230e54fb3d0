// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The data packs a server knows and the ones it has selected, in order. */
public class PackRepository {
    private final Set<String> available;
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Collection<String> available) {
        this.available = new LinkedHashSet<>(available);
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    /** Selects exactly the given packs; an unknown id is refused. */
    public void setSelected(Collection<String> ids) {
        for (String id : ids) {
            if (!available.contains(id)) {
                throw new IllegalArgumentException("Unknown pack: " + id);
            }
        }
        selected.clear();
        selected.addAll(new LinkedHashSet<>(ids));
    }
}
