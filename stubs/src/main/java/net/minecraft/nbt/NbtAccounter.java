// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.nbt;

/** Counts the bytes and nesting depth of one NBT read against its limits. */
public final class NbtAccounter {
    private static final int DEFAULT_MAX_DEPTH = 512;
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, DEFAULT_MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        if (bytes < 0 || usage + bytes > quota)
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: "
                    + (usage + bytes) + " bytes where max allowed: " + quota);
        usage += bytes;
    }

    public void pushDepth() {
        if (depth >= maxDepth) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        depth++;
    }

    /**
     * This stub lets depth go below zero, while the game's accounter throws on a pop at top level.
     */
    public void popDepth() {
        depth--;
    }
}
