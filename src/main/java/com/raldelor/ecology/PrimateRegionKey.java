package com.raldelor.ecology;

/**
 * Deterministic, bounded ecology region keys. A region is identified by its carrier rule plus the spatial
 * cell containing its authority position. {@code spanChunks} is the side length, in chunks, of a spatial
 * cell; 0 keeps the plain per-rule key.
 */
public final class PrimateRegionKey {
    public static final int LEGACY_SPAN_CHUNKS=0;   // one region per carrier rule
    public static final int MAX_SPAN_CHUNKS=1024;
    public static final int MAX_KEY_LENGTH=256;
    private static final int BLOCKS_PER_CHUNK=16;

    private PrimateRegionKey(){}

    /** The region key for an authority position under the given rule. */
    public static String forBlock(HabitatRegistry.Id rule,int blockX,int blockZ,int spanChunks) {
        if(rule==null)throw new IllegalArgumentException("rule must not be null");
        String id=rule.value();
        if(id==null||id.isEmpty()||id.length()>MAX_KEY_LENGTH)
            throw new IllegalArgumentException("rule id missing or longer than "+MAX_KEY_LENGTH);
        if(spanChunks<0||spanChunks>MAX_SPAN_CHUNKS)
            throw new IllegalArgumentException("spanChunks must be 0 (legacy) or 1..1024, got "+spanChunks);
        if(spanChunks==LEGACY_SPAN_CHUNKS)return id;
        long span=(long)spanChunks*BLOCKS_PER_CHUNK;
        String key=id+"@s"+spanChunks+"@x"+Math.floorDiv(blockX,span)+"@z"+Math.floorDiv(blockZ,span);
        if(key.length()>MAX_KEY_LENGTH)
            throw new IllegalArgumentException("region key length "+key.length()+" exceeds "+MAX_KEY_LENGTH);
        return key;
    }
}
