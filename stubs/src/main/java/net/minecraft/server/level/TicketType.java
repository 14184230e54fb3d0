// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it lasts (0 = until removed), its flag bits and whether it is saved. */
public final class TicketType {
    private final long timeout;
    private final int flags;
    private final boolean persist;

    public TicketType(long timeout, int flags, boolean persist) {
        this.timeout = timeout;
        this.flags = flags;
        this.persist = persist;
    }
}
