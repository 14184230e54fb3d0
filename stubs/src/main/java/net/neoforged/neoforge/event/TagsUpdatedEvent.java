// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public abstract class TagsUpdatedEvent extends Event {
    /** Posted on the server after a reload has bound the new tags. */
    public static class ServerDataLoad extends TagsUpdatedEvent {
    }
}
