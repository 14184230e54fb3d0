/*
 * Scans a world's saved entity region files for a chosen set of entity UUIDs and returns an
 * immutable Result with where each one sits, a set of every saved UUID, and content hashes. scan
 * checks its inputs, has Discovery walk the fixed entity storage layout into an Inventory, then
 * feeds each region file's bytes through Scan, which decodes chunk headers, decompresses and
 * parses NBT, normalizes the data version and records entities. The tree is then captured twice
 * more and every file re-hashed, so a change between steps fails the call. Malformed, oversized or
 * linked entries raise IOException rather than being skipped.
 */
package com.raldelor.ecology;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;

public final class EncounterSavedEntityScan {
    /**
     * SECTOR is the region sector size in bytes; NBT_LIMIT (8 MiB) caps both decompressed chunk
     * size and the NBT reader's byte quota.
     */
    private static final int SECTOR=4096,NBT_LIMIT=8_388_608;
    /**
     * MAX_FILE is 128 MiB per region file and MAX_TOTAL 256 MiB summed over all files in one scan.
     */
    private static final long MAX_FILE=134_217_728L,MAX_TOTAL=268_435_456L;
    /**
     * MAX_ENTRIES counts every directory entry listed during one discovery, not per directory;
     * MAX_DEPTH bounds dimension folder recursion.
     */
    private static final int MAX_FILES=512, MAX_REGIONS_PER_DIRECTORY=64,MAX_ENTRIES=8_192,MAX_DEPTH=32;
    private static final int MAX_CHUNKS=16_384,MAX_ENTITIES=100_000,MAX_PASSENGER_DEPTH=64;
    /**
     * Region coordinates may be negative, e.g. r.-1.2.mca gives rx=-1, rz=2.
     */
    private static final Pattern REGION=Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    private static final Pattern ID=Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Pattern PART=Pattern.compile("[a-z0-9_.-]+");
    /**
     * Accepts entities, DIM-1/entities, DIM1/entities, or dimensions/<a>/<b>[/...]/entities;
     * dimensions/a/entities is rejected because at least two parts must sit between dimensions and
     * entities.
     */
    private static final Pattern EXPECTED=Pattern.compile("(?:entities|DIM-1/entities|DIM1/entities|dimensions/[a-z0-9_.-]+/(?:[a-z0-9_.-]+/)+entities)");
    /**
     * Ordinals are written into the manifest hash, so reordering these constants changes every
     * contentManifestSha256.
     */
    public enum Kind { DIRECTORY,ABSENT,FILE }
    /**
     * ABSENT nodes carry a null identity and null modified time; DIRECTORY nodes always report
     * zero bytes.
     */
    public record Node(Kind kind, Object identity, long bytes, FileTime modified) {}
    /**
     * chunks is the number of non-empty header entries this file contributed to the scan total.
     */
    public record FileRow(Node node, String sha256, int chunks) {}
    /**
     * passenger is true when the entity was reached through a Passengers list rather than directly
     * from the chunk's Entities list.
     */
    public record Match(UUID uuid,String entityType,String relativeFile,int chunkX,int chunkZ,boolean passenger) {}
    public record Result(Path root,Object rootIdentity,int dataVersion,Set<String> expectedEntityDirectories,Map<String,Node> storageManifest,Map<String,FileRow> files,String contentManifestSha256,Map<UUID,String> selectedTypes,Map<UUID,List<Match>> matches,Set<UUID> allSavedUuids,long bytes,int chunks,int entities) {
        /**
         * Each match list is copied on its own, because Map.copyOf alone would leave the inner
         * lists mutable; Map.copyOf and Set.copyOf also reject null keys, values and elements.
         */
        public Result { expectedEntityDirectories=Set.copyOf(expectedEntityDirectories); storageManifest=Map.copyOf(storageManifest);files=Map.copyOf(files);selectedTypes=Map.copyOf(selectedTypes);allSavedUuids=Set.copyOf(allSavedUuids);HashMap<UUID,List<Match>> m=new HashMap<>();matches.forEach((k,v)->m.put(k,List.copyOf(v)));matches=Map.copyOf(m); }
    }
    private EncounterSavedEntityScan() {}
    /**
     * expectedVersion is the DataVersion every chunk must have, or be converted to, before its
     * entities are read.
     */
    public static Result scan(Path world,Map<UUID,String> selected,Set<String> expectedDirectories,int expectedVersion) throws IOException {
        Objects.requireNonNull(world);Objects.requireNonNull(selected);Objects.requireNonNull(expectedDirectories);
        if(expectedVersion<=0||selected.size()>100_000||expectedDirectories.isEmpty()||expectedDirectories.size()>8_192) throw new IOException("Invalid explicit scan inputs");
        // Type ids must be lowercase namespace:path of at most 256 chars, e.g. a:b/c passes and
        // A:b fails; the copy stops later changes to the caller's map from affecting the scan.
        Map<UUID,String> selectedCopy=Map.copyOf(selected); for(var e:selectedCopy.entrySet()) if(e.getValue().length()>256||!ID.matcher(e.getValue()).matches()) throw new IOException("Invalid selected registered entity type");
        // The explicit dot-segment check is needed because the part pattern itself admits . and ..
        // as names.
        Set<String> expected=Set.copyOf(expectedDirectories); for(String s:expected) if(s.length()>1_024||!EXPECTED.matcher(s).matches()||Arrays.stream(s.split("/")).anyMatch(x->x.equals(".")||x.equals("..")))throw new IOException("Invalid expected entity storage path");
        // toRealPath resolves links, so a root reached through a symbolic link, or one that does
        // not exist, is refused here.
        Path root=world.toAbsolutePath().normalize(); if(!root.equals(root.toRealPath()))throw new IOException("Real world root required");
        // The root identity key is taken before any discovery so that it can be compared again at
        // the end.
        Object expectedRoot=EncounterPathIdentity.key(root,true); Inventory first=new Discovery(root,expected).capture(); Scan scan=new Scan(selectedCopy,expectedVersion); Map<String,FileRow> rows=new TreeMap<>();
        // Files are read in sorted path order; the byte total is raised before each read, so the
        // ceiling trips before the offending file is loaded, and addExact turns overflow into an
        // exception.
        long bytes=0; for(String f:new TreeSet<>(first.files())){Node n=first.nodes().get(f);bytes=Math.addExact(bytes,n.bytes());if(bytes>MAX_TOTAL)throw new IOException("Aggregate entity storage byte ceiling");byte[] data=bytes(root.resolve(f),n);int chunksBefore=scan.chunks;scan.region(data,f);rows.put(f,new FileRow(n,sha(data),scan.chunks-chunksBefore));}
        // Re-discover and re-hash so that the tree, metadata and content are unchanged since the scan
        Inventory second=new Discovery(root,expected).capture(); if(!first.equals(second))throw new IOException("Entity storage tree or file metadata drift");
        // Reading through bytes() again also repeats the before-and-after metadata checks on each
        // file.
        for(var e:rows.entrySet())if(!e.getValue().sha256().equals(sha(bytes(root.resolve(e.getKey()),e.getValue().node()))))throw new IOException("Entity storage content drift");
        // A third capture plus the root identity key catch changes made while the rehash was
        // running.
        Inventory third=new Discovery(root,expected).capture(); if(!first.equals(third)||!expectedRoot.equals(EncounterPathIdentity.key(root,true)))throw new IOException("World/storage identity drift");
        // The manifest and counts come from the first inventory, which the later captures proved
        // equal.
        return new Result(root,expectedRoot,expectedVersion,expected,first.nodes(),rows,manifestHash(root,rows,first.nodes()),selectedCopy,scan.matches,scan.seen,bytes,scan.chunks,scan.entities);
    }
    /**
     * Equality of two inventories compares every Node, including the identity keys, which is what
     * the drift checks rely on.
     */
    private record Inventory(Map<String,Node> nodes,Set<String> files){Inventory{nodes=Map.copyOf(nodes);files=Set.copyOf(files);}}
    /**
     * Keeps one sorted node map keyed by root-relative path, with the root itself under the empty
     * string, plus the set of region file paths; a new instance is needed per capture because the
     * maps and entry counter only grow.
     */
    private static final class Discovery {
        private final Path root; private final Set<String> expected; private final Map<String,Node> nodes=new TreeMap<>(); private final Set<String> files=new TreeSet<>(); private int entries; Discovery(Path r,Set<String>x){root=r;expected=x;}
        Inventory capture()throws IOException{
            // Case variants such as Entities are refused outright, so the later exact-name lookups
            // cannot miss storage that a case-insensitive file system would treat as the same
            // folder.
            directory("");Set<String> top=new HashSet<>(names(""));for(String n:top)for(String canon:List.of("entities","DIM-1","DIM1","dimensions"))if(n.equalsIgnoreCase(canon)&&!n.equals(canon))throw new IOException("Noncanonical storage selector case");
            // Each of the four top-level selectors ends up as a node: ABSENT if missing, a region
            // set for entities, a recursive walk for dimensions, and a child entities lookup for
            // DIM-1 and DIM1.
            for(String canon:List.of("entities","DIM-1","DIM1","dimensions")) if(!top.contains(canon)) absent(canon); else if(canon.equals("entities")) regionSet(canon); else { directory(canon); if(canon.equals("dimensions")) dimension(canon,0); else { Set<String> n=new HashSet<>(names(canon));for(String x:n)if(x.equalsIgnoreCase("entities")&&!x.equals("entities"))throw new IOException("Noncanonical legacy entity storage case");if(n.contains("entities"))regionSet(canon+"/entities");else absent(canon+"/entities"); } }
            // An expected path not reached by discovery may still exist on disk; its existing
            // components are each given an identity key, and if the full path exists the scan
            // fails, otherwise it is recorded as ABSENT.
            for(String e:expected)if(!nodes.containsKey(e)){Path p=root;for(String part:e.split("/")){p=p.resolve(part);if(!existsStrict(p))break;EncounterPathIdentity.key(p,true);}if(existsStrict(root.resolve(e)))throw new IOException("Expected entity storage escaped discovery");absent(e);}
            return new Inventory(nodes,files);
        }
        /**
         * Inside dimensions, folders must match the part pattern and recurse, a folder named
         * entities becomes a region set, regular files are skipped, and anything else fails; depth
         * reaching 33 throws.
         */
        private void dimension(String path,int depth)throws IOException{ if(depth>MAX_DEPTH)throw new IOException("Dimension storage depth ceiling");for(String n:names(path)){String c=path+"/"+n;Path p=root.resolve(c);BasicFileAttributes a=attributes(p);if(n.equalsIgnoreCase("entities")&&!n.equals("entities"))throw new IOException("Noncanonical dimension entity storage case");if(n.equals("entities")&&!a.isDirectory())throw new IOException("Entity storage path is not a directory");if(a.isDirectory()){if(!PART.matcher(n).matches())throw new IOException("Unknown dimension path component");if(n.equals("entities"))regionSet(c);else{directory(c);dimension(c,depth+1);}}else if(!a.isRegularFile())throw new IOException("Unsupported dimension storage entry");} }
        /**
         * Every entry of an entities folder must be a region file name, so a subfolder or stray
         * file fails the scan; 64 regions per folder and 512 across all folders are the limits.
         */
        private void regionSet(String dir)throws IOException{directory(dir);int regions=0;for(String n:names(dir)){if(!REGION.matcher(n).matches())throw new IOException("Unsupported entity payload");String c=dir+"/"+n;Node f=regular(root.resolve(c));if(++regions>MAX_REGIONS_PER_DIRECTORY||!files.add(c)||files.size()>MAX_FILES)throw new IOException("Entity region count ceiling or duplicate path");nodes.put(c,f);} }
        /**
         * Names colliding after lowercasing in Locale.ROOT, such as A.mca and a.mca, are refused;
         * the result is sorted so traversal order does not depend on the file system.
         */
        private List<String> names(String dir)throws IOException{List<String> names=new ArrayList<>();Set<String> folded=new HashSet<>();try(DirectoryStream<Path> s=Files.newDirectoryStream(root.resolve(dir))){for(Path p:s){if(++entries>MAX_ENTRIES)throw new IOException("Discovery entry ceiling");String n=p.getFileName().toString();if(n.equals(".")||n.equals("..")||n.contains("/")||n.contains("\\")||!folded.add(n.toLowerCase(Locale.ROOT)))throw new IOException("Invalid or case-colliding storage name");names.add(n);}}names.sort(String::compareTo);return names;}
        /**
         * putIfAbsent lets a path be registered twice only when both nodes are equal; a differing
         * second node is treated as drift.
         */
        private void directory(String c)throws IOException{Path p=root.resolve(c);BasicFileAttributes a=attributes(p);if(!a.isDirectory())throw new IOException("Entity storage directory required");Node n=new Node(Kind.DIRECTORY,EncounterPathIdentity.key(p,true),0,a.lastModifiedTime());Node race=nodes.putIfAbsent(c,n);if(race!=null&&!race.equals(n))throw new IOException("Directory identity drift");}
        private void absent(String c){nodes.put(c,new Node(Kind.ABSENT,null,0,null));}
    }
    /**
     * Only a missing path counts as absent; links and special files still throw through
     * attributes.
     */
    private static boolean existsStrict(Path p)throws IOException{try{attributes(p);return true;}catch(NoSuchFileException e){return false;}}
    /**
     * NOFOLLOW_LINKS makes a symbolic link report as itself, so it is refused instead of being
     * followed.
     */
    private static BasicFileAttributes attributes(Path p)throws IOException{BasicFileAttributes a=Files.readAttributes(p,BasicFileAttributes.class,LinkOption.NOFOLLOW_LINKS);if(a.isSymbolicLink()||a.isOther())throw new IOException("Linked/special storage refused");return a;}
    /**
     * A region file must be a whole number of sectors and hold at least the two header sectors,
     * e.g. 12288 bytes passes while 10000 or 4096 fail.
     */
    private static Node regular(Path p)throws IOException{BasicFileAttributes a=attributes(p);long bytes=a.size();if(!a.isRegularFile()||bytes<SECTOR*2L||bytes>MAX_FILE||(bytes%SECTOR)!=0)throw new IOException("Invalid entity region extent/type");return new Node(Kind.FILE,EncounterPathIdentity.key(p,false),bytes,a.lastModifiedTime());}
    /**
     * The node is compared before and after reading and an extra one-byte read must hit end of
     * file, so growth, truncation or replacement while reading fails; toIntExact cannot overflow
     * because MAX_FILE is well under the int range.
     */
    private static byte[] bytes(Path p,Node n)throws IOException{if(!n.equals(regular(p)))throw new IOException("Entity file changed before read");byte[] data=new byte[Math.toIntExact(n.bytes())];try(FileChannel c=FileChannel.open(p,StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS)){ByteBuffer b=ByteBuffer.wrap(data);while(b.hasRemaining()){int r=c.read(b);if(r<=0)throw new IOException("Truncated/no-progress entity read");}if(c.read(ByteBuffer.allocate(1))!=-1||c.size()!=data.length)throw new IOException("Entity file grew during read");}if(!n.equals(regular(p)))throw new IOException("Entity file identity/metadata changed after read");return data;}
    /**
     * For each non-empty header int h, off=h>>>8 and len=h&255, e.g. 0x00000302 gives sectors 3 to
     * 4 and needs a file of at least 20480 bytes; a BitSet of used sectors starts with the two
     * header sectors set and refuses overlaps; chunk data is a 4-byte length covering the scheme
     * byte and payload, then scheme 1 gzip, 2 zlib or 3 uncompressed; chunk index i maps to
     * x=rx*32+i%32, z=rz*32+i/32, e.g. rx=rz=-1 and i=33 give (-31,-31), which must equal
     * Position.
     */
    private static final class Scan {
        /**
         * seen, chunks and entities accumulate over every file of one scan, so duplicate UUIDs are
         * caught across files; every selected UUID gets an empty match list up front, so unmatched
         * ones still appear in the Result.
         */
        private final Map<UUID,String>types;private final int version;private final Set<UUID>seen=new HashSet<>();private final Map<UUID,List<Match>>matches=new HashMap<>();private int chunks,entities;Scan(Map<UUID,String>t,int v){types=t;version=v;t.keySet().forEach(u->matches.put(u,new ArrayList<>()));}
        // Walks the 1024-entry region header: each entry is a 24-bit sector offset and an 8-bit sector count
        void region(byte[] data,String file)throws IOException{Matcher m=REGION.matcher(Path.of(file).getFileName().toString());if(!m.matches())throw new IOException("Malformed region name");int rx,rz;try{rx=Integer.parseInt(m.group(1));rz=Integer.parseInt(m.group(2));}catch(NumberFormatException e){throw new IOException("Region coordinate overflow",e);}ByteBuffer b=ByteBuffer.wrap(data);BitSet s=new BitSet(data.length/SECTOR);s.set(0,2);for(int i=0;i<1_024;i++){int h=b.getInt(i*4);if(h==0)continue;if(++chunks>MAX_CHUNKS)throw new IOException("Entity chunk ceiling");int off=h>>>8,len=h&255;if(off<2||len==0||(long)(off+len)*SECTOR>data.length)throw new IOException("Invalid sector allocation");int next=s.nextSetBit(off);if(next>=0&&next<off+len)throw new IOException("Overlapping sectors");s.set(off,off+len);int at=off*SECTOR,payload=b.getInt(at),scheme=data[at+4]&255;if(payload<=1||payload>len*SECTOR-4||scheme<1||scheme>3)throw new IOException("Invalid payload or unsupported/external compression");byte[] raw=decode(Arrays.copyOfRange(data,at+5,at+4+payload),scheme);CompoundTag tag;try(DataInputStream in=new DataInputStream(new ByteArrayInputStream(raw))){tag=NbtIo.read(in,new NbtAccounter(NBT_LIMIT,64));if(in.read()!=-1)throw new IOException("Trailing NBT bytes");}tag=normalizeEntityChunk(tag,version);int x,z;try{x=Math.addExact(Math.multiplyExact(rx,32),i%32);z=Math.addExact(Math.multiplyExact(rz,32),i/32);}catch(ArithmeticException e){throw new IOException("Chunk coordinate overflow",e);}int[]pos=tag.getIntArray("Position").orElseThrow(()->new IOException("Missing chunk Position"));if(pos.length!=2||pos[0]!=x||pos[1]!=z)throw new IOException("Chunk coordinate mismatch");ListTag es=tag.getList("Entities").orElseThrow(()->new IOException("Missing Entities list"));for(int e=0;e<es.size();e++)entity(es.getCompound(e).orElseThrow(()->new IOException("Malformed entity compound")),file,x,z,0);}}
        /**
         * The UUID joins the four ints high to low, masking the low halves so a negative int does
         * not sign-extend, e.g. {0,1,0,2} gives most=1, least=2; a passenger is placed at its
         * vehicle's chunk, and the counter includes passengers.
         */
        private void entity(CompoundTag t,String f,int x,int z,int depth)throws IOException{if(++entities>MAX_ENTITIES||depth>MAX_PASSENGER_DEPTH)throw new IOException("Entity/depth ceiling");if(t.get("UUIDMost")!=null||t.get("UUIDLeast")!=null)throw new IOException("Legacy UUID unsupported");String id=t.getString("id").orElseThrow(()->new IOException("Missing entity id"));if(id.length()>256||!ID.matcher(id).matches())throw new IOException("Malformed entity id");int[]u=t.getIntArray("UUID").orElseThrow(()->new IOException("Missing entity UUID"));if(u.length!=4)throw new IOException("Malformed entity UUID");UUID uuid=new UUID(((long)u[0]<<32)|((long)u[1]&0xffff_ffffL),((long)u[2]<<32)|((long)u[3]&0xffff_ffffL));if(!seen.add(uuid))throw new IOException("Duplicate saved entity UUID across managed world storage");if(types.containsKey(uuid)){if(!types.get(uuid).equals(id))throw new IOException("Selected UUID entity type mismatch");matches.get(uuid).add(new Match(uuid,id,f,x,z,depth>0));}if(t.get("Passengers")!=null&&!(t.get("Passengers") instanceof ListTag))throw new IOException("Malformed Passengers list");Optional<ListTag>p=t.getList("Passengers");if(p.isPresent())for(int i=0;i<p.get().size();i++)entity(p.get().getCompound(i).orElseThrow(()->new IOException("Malformed passenger")),f,x,z,depth+1);}
    }

    /**
     * A tag already at the target version is returned as the same object; only one source/target
     * pair is converted, on a copy, and the conversion must leave the set of UUIDs unchanged;
     * DataVersion must be an IntTag, not another numeric tag.
     */
    static CompoundTag normalizeEntityChunk(CompoundTag tag,int targetVersion)throws IOException{if(!(tag.get("DataVersion") instanceof IntTag versionTag))throw new IOException("Missing/malformed entity DataVersion");int source=versionTag.intValue();if(source==targetVersion)return tag;if(source==3_955&&targetVersion==5_023){Set<UUID>before=chunkUuids(tag);final CompoundTag fixedTag;try{fixedTag=DataFixTypes.ENTITY_CHUNK.update(DataFixers.getDataFixer(),tag.copy(),source,targetVersion);}catch(RuntimeException e){throw new IOException("Entity data fixer failed",e);}if(!before.equals(chunkUuids(fixedTag)))throw new IOException("Entity data fixer changed saved UUID census");fixedTag.putInt("DataVersion",targetVersion);return fixedTag;}throw new IOException("Unknown/mismatched entity DataVersion: "+source+" -> "+targetVersion);}
    /**
     * Used only to compare UUIDs before and after conversion, so it checks UUIDs and nesting but
     * not entity ids.
     */
    private static Set<UUID>chunkUuids(CompoundTag tag)throws IOException{HashSet<UUID>out=new HashSet<>();ListTag es=tag.getList("Entities").orElseThrow(()->new IOException("Missing Entities list"));for(int i=0;i<es.size();i++)collectUuid(es.getCompound(i).orElseThrow(()->new IOException("Malformed entity compound")),out,0);return out;}
    /**
     * Unlike Scan, the size limit here is per chunk, and duplicates are only detected within that
     * chunk.
     */
    private static void collectUuid(CompoundTag t,Set<UUID>out,int depth)throws IOException{if(depth>MAX_PASSENGER_DEPTH||out.size()>=MAX_ENTITIES)throw new IOException("Entity/depth ceiling during normalization");if(t.get("UUIDMost")!=null||t.get("UUIDLeast")!=null)throw new IOException("Legacy UUID unsupported");int[]u=t.getIntArray("UUID").orElseThrow(()->new IOException("Missing entity UUID"));if(u.length!=4)throw new IOException("Malformed entity UUID");if(!out.add(new UUID(((long)u[0]<<32)|((long)u[1]&0xffff_ffffL),((long)u[2]<<32)|((long)u[3]&0xffff_ffffL))))throw new IOException("Duplicate UUID during normalization");if(t.get("Passengers")!=null&&!(t.get("Passengers") instanceof ListTag))throw new IOException("Malformed Passengers list");Optional<ListTag>p=t.getList("Passengers");if(p.isPresent())for(int i=0;i<p.get().size();i++)collectUuid(p.get().getCompound(i).orElseThrow(()->new IOException("Malformed passenger")),out,depth+1);}
    /**
     * For gzip the ten-byte header and optional extra, name, comment and header-CRC fields are
     * parsed here, and the last eight bytes are held back as the trailer, so Inflater runs with
     * nowrap; zlib keeps its own wrapper; inflate is asked for at most NBT_LIMIT+1 minus what is
     * already written, so a stream just one byte over the ceiling is still caught; trailing or
     * concatenated data fails.
     */
    private static byte[] decode(byte[] raw,int scheme)throws IOException{if(scheme==3){if(raw.length>NBT_LIMIT)throw new IOException("Raw ceiling");return raw;}int off=0,len=raw.length;if(scheme==1){if(len<18||(raw[0]&255)!=31||(raw[1]&255)!=139||(raw[2]&255)!=8)throw new IOException("Malformed gzip header");int f=raw[3]&255;if((f&0xe0)!=0)throw new IOException("Reserved gzip flags");off=10;if((f&4)!=0){if(off+2>len-8)throw new IOException("Truncated gzip extra header");off+=2+((raw[off]&255)|((raw[off+1]&255)<<8));if(off>len-8)throw new IOException("Truncated gzip extra field");}for(int m:new int[]{8,16})if((f&m)!=0){while(off<len-8&&raw[off]!=0)off++;if(off>=len-8)throw new IOException("Unterminated gzip header field");off++;}if((f&2)!=0){if(off+2>len-8)throw new IOException("Truncated gzip header checksum");CRC32 c=new CRC32();c.update(raw,0,off);int v=(raw[off]&255)|((raw[off+1]&255)<<8);if(((int)c.getValue()&0xffff)!=v)throw new IOException("Bad gzip header checksum");off+=2;}len-=8;}if(off>=len)throw new IOException("Missing compressed stream");Inflater inflater=new Inflater(scheme==1);ByteArrayOutputStream out=new ByteArrayOutputStream();try{inflater.setInput(raw,off,len-off);byte[] buf=new byte[8192];while(!inflater.finished()){int n=inflater.inflate(buf,0,Math.min(buf.length,NBT_LIMIT+1-out.size()));out.write(buf,0,n);if(out.size()>NBT_LIMIT)throw new IOException("Decompression ceiling");if(!inflater.finished()&&(n==0||inflater.needsDictionary()||inflater.needsInput()))throw new IOException("Incomplete/unsupported compressed stream");}if(inflater.getRemaining()!=0)throw new IOException("Trailing compressed data/concatenated member");}catch(DataFormatException e){throw new IOException("Malformed compressed stream",e);}finally{inflater.end();}byte[]value=out.toByteArray();if(scheme==1){CRC32 c=new CRC32();c.update(value);if(c.getValue()!=little(raw,len)||(value.length&0xffff_ffffL)!=little(raw,len+4))throw new IOException("Bad gzip trailer");}return value;}
    /**
     * Reads four bytes little-endian as an unsigned value, e.g. 01 00 00 80 gives 0x80000001.
     */
    private static long little(byte[]b,int o){return(b[o]&255L)|((b[o+1]&255L)<<8)|((b[o+2]&255L)<<16)|((b[o+3]&255L)<<24);}
    /**
     * SHA-256 is required on every Java platform, so the checked exception is not expected.
     */
    private static String sha(byte[]b){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));}catch(NoSuchAlgorithmException e){throw new AssertionError(e);}}
    /**
     * Hashes a fixed label, the root path, the node count, then for each path in sorted order its
     * kind ordinal, size, modified time (empty for ABSENT) and, for files, the content SHA-256;
     * identity keys are not included.
     */
    private static String manifestHash(Path root,Map<String,FileRow>files,Map<String,Node>manifest)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();try(DataOutputStream d=new DataOutputStream(o)){d.writeUTF("task975-saved-scan-draft-v1");d.writeUTF(root.toString());d.writeInt(manifest.size());for(var e:new TreeMap<>(manifest).entrySet()){d.writeUTF(e.getKey());Node n=e.getValue();d.writeByte(n.kind().ordinal());d.writeLong(n.bytes());d.writeUTF(n.modified()==null?"":n.modified().toString());if(n.kind()==Kind.FILE)d.writeUTF(files.get(e.getKey()).sha256());}}return sha(o.toByteArray());}
}
