/*
 * Keeps one small ASCII JSON-line receipt per staging run, recording the two owned UUIDs, under a
 * fixed subdirectory of a world folder that must be named WORLD. createPending writes a new
 * PENDING receipt named after the run id. markCleanupObserved on the returned instance atomically
 * replaces it with a CLEANUP_OBSERVED record. reconciledOwned lists owned pairs only when every
 * receipt in the folder is CLEANED and carries this world's path digest; otherwise it throws. All
 * paths are checked to be plain and unlinked, and every read is size-limited and must round-trip
 * to canonical bytes. Static entry points synchronize on the class, and instance methods
 * synchronize on the receipt.
 */
package com.raldelor.primate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Durable, synced ownership receipt for staging-fixture add cleanup. */
public final class PrimateControlledAddOwnershipReceipt {
    /**
     * Caller-supplied directory sync, invoked after creating a directory entry or renaming into
     * one, so that the new entry is durable.
     */
    @FunctionalInterface public interface DirectorySync { void force(Path directory) throws IOException; }
    public record Owned(UUID first,UUID second) {}
    public static final String WORLD="v101-biomes004-jungle-seed";
    public static final String SUBDIR="primalrealms/staging-fixtures/controller-core14";
    /**
     * MAX_BYTES caps any single receipt file. MAX_RUNS caps how many receipts the folder may hold.
     */
    private static final int MAX_BYTES=4_096,MAX_RUNS=8;
    private static final String ID="[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Matches exactly one receipt in encode's field order. That means a 64-char lowercase hex
     * root, lowercase UUIDs, one of three statuses, a tick without leading zeros of at most 19
     * digits, and a trailing newline.
     */
    private static final Pattern RECORD=Pattern.compile("\\{\"schema\":1,\"world\":\""+WORLD+"\",\"root\":\"([0-9a-f]{64})\",\"run\":\"("+
            ID+")\",\"first\":\"("+ID+")\",\"second\":\"("+ID+")\",\"status\":\"(PENDING|CLEANUP_OBSERVED|CLEANED)\",\"tick\":(0|[1-9][0-9]{0,18})\\}\\n");
    private record Entry(String root,UUID run,UUID first,UUID second,String status,long tick){}
    private final Path world,directory,file;private final Entry pending;private final byte[] pendingBytes;
    /**
     * completed is set after a successful markCleanupObserved. uncertain is set after any failure
     * in it. Either flag makes later calls throw, so a receipt is finalized at most once.
     */
    private final DirectorySync sync;private boolean completed,uncertain;
    private PrimateControlledAddOwnershipReceipt(Path w,Path d,Path f,Entry p,byte[] raw,DirectorySync s){
        world=w;directory=d;file=f;pending=p;pendingBytes=raw;sync=s;
    }
    /**
     * Order: validate the ids and tick, canonicalize the world, create the folders, and compute
     * the root digest. Then check the archive, write with CREATE_NEW so an existing receipt for
     * this run fails, sync the folder, and read back the exact bytes.
     */
    public static synchronized PrimateControlledAddOwnershipReceipt createPending(Path worldPath,UUID run,UUID a,UUID b,long tick,DirectorySync sync)throws IOException{
        Objects.requireNonNull(sync);identities(run,a,b);if(tick<0)throw new IOException("Negative fixture tick");
        Path w=world(worldPath),dir=directories(w,sync);String root=digest(w.toString());
        // archives also throws if any existing receipt is not CLEANED or belongs to another root.
        // A PENDING receipt left by an earlier run therefore blocks new ones.
        if(archives(dir,root).size()>=MAX_RUNS)throw new IOException("Fixture receipt archive limit reached");
        Entry e=new Entry(root,run,a,b,"PENDING",tick);byte[] raw=encode(e);Path f=dir.resolve(run+".json");writeNew(f,raw);
        sync.force(dir);if(!Arrays.equals(read(f),raw))throw new IOException("Pending receipt readback mismatch");
        return new PrimateControlledAddOwnershipReceipt(w,dir,f,e,raw,sync);
    }
    public static synchronized List<Owned> reconciledOwned(Path worldPath)throws IOException{
        // A missing folder, checked without following links, means no owned ids and returns an
        // empty list.
        Path w=world(worldPath),dir=w.resolve(SUBDIR);if(!Files.exists(dir,LinkOption.NOFOLLOW_LINKS))return List.of();
        if(!plain(dir).isDirectory()||!dir.toRealPath().equals(dir))throw new IOException("Linked fixture archive");
        return archives(dir,digest(w.toString())).stream().map(e->new Owned(e.first(),e.second())).toList();
    }
    private static List<Entry> archives(Path dir,String root)throws IOException{ArrayList<Entry>out=new ArrayList<>();
        // Every directory entry, including a leftover .tmp file, must decode and be a CLEANED
        // receipt named after its run id. The limit check runs before each entry, so a ninth entry
        // throws.
        try(DirectoryStream<Path>s=Files.newDirectoryStream(dir)){for(Path p:s){if(out.size()>=MAX_RUNS)throw new IOException("Fixture receipt archive limit exceeded");
            Entry e=decode(read(p));if(!p.getFileName().toString().equals(e.run()+".json")||!e.root().equals(root)||!e.status().equals("CLEANED"))throw new IOException("Unreconciled or foreign fixture receipt");out.add(e);}}
        return List.copyOf(out);
    }
    public synchronized void markCleanupObserved(long tick)throws IOException{
        // The observed cleanup tick may not be earlier than the tick recorded in the pending
        // receipt.
        if(completed||uncertain||tick<pending.tick())throw new IOException("Invalid receipt completion");
        // Rechecks that the world and receipt folder are still the same real, unlinked directories
        // before touching the file.
        try{if(!world(world).equals(world)||!plain(directory).isDirectory()||!directory.toRealPath().equals(directory))throw new IOException("Receipt directory changed");
            if(!Arrays.equals(read(file),pendingBytes))throw new IOException("Original pending receipt changed");
            Entry done=new Entry(pending.root(),pending.run(),pending.first(),pending.second(),"CLEANUP_OBSERVED",tick);
            // The temp file uses CREATE_NEW, so a stale .tmp makes this fail. The pending bytes
            // are compared again just before the rename.
            byte[] raw=encode(done);Path tmp=directory.resolve(pending.run()+".tmp");writeNew(tmp,raw);if(!Arrays.equals(read(file),pendingBytes))throw new IOException("Pending receipt changed before completion");
            // The atomic move swaps the new record in one step, and the folder sync makes the
            // rename durable before the readback.
            Files.move(tmp,file,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);sync.force(directory);
            if(!Arrays.equals(read(file),raw))throw new IOException("Cleanup-observed receipt readback mismatch");completed=true;
        }catch(IOException|RuntimeException e){uncertain=true;throw e;}
    }
    /**
     * The normalized absolute path must equal its real path, so no component is a link, and it
     * must end in the WORLD folder name.
     */
    private static Path world(Path p)throws IOException{Path w=p.toAbsolutePath().normalize();
        if(!plain(w).isDirectory()||!w.toRealPath().equals(w)||!w.getFileName().toString().equals(WORLD))throw new IOException("Wrong staging world path");
        return w;
    }
    private static Path directories(Path world,DirectorySync sync)throws IOException{Path cur=world;
        // Creates each missing segment separately and syncs its parent, so every new directory
        // entry is durable.
        for(String part:SUBDIR.split("/")){Path next=cur.resolve(part);if(!Files.exists(next,LinkOption.NOFOLLOW_LINKS)){Files.createDirectory(next);sync.force(cur);}
            if(!plain(next).isDirectory()||!next.toRealPath().equals(next))throw new IOException("Linked fixture directory");cur=next;}
        return cur;
    }
    /**
     * Reads attributes of the link itself, so a symlink or special file is rejected rather than
     * followed.
     */
    private static BasicFileAttributes plain(Path p)throws IOException{BasicFileAttributes a=Files.readAttributes(p,BasicFileAttributes.class,LinkOption.NOFOLLOW_LINKS);
        if(a.isSymbolicLink()||a.isOther())throw new IOException("Non-plain fixture path");return a;
    }
    private static byte[] read(Path p)throws IOException{BasicFileAttributes a=plain(p);
        if(!a.isRegularFile()||a.size()<1||a.size()>MAX_BYTES)throw new IOException("Invalid fixture receipt size/type");
        // The buffer is one byte larger than the limit so that a file grown past it is detected.
        // The loop reads until the buffer is full or the file ends.
        ByteBuffer b=ByteBuffer.allocate(MAX_BYTES+1);try(FileChannel c=FileChannel.open(p,StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS)){
            while(b.hasRemaining()&&c.read(b)!=-1){} if(c.size()!=b.position())throw new IOException("Receipt changed or exceeded limit");}
        // Comparing the file key and size before and after the read detects a file that was
        // replaced or resized while it was being read.
        BasicFileAttributes after=plain(p);if(!Objects.equals(a.fileKey(),after.fileKey())||a.size()!=after.size()||b.position()>MAX_BYTES)throw new IOException("Fixture receipt changed during read");
        return Arrays.copyOf(b.array(),b.position());
    }
    private static void writeNew(Path p,byte[] raw)throws IOException{if(raw.length>MAX_BYTES)throw new IOException("Oversize fixture record");
        // CREATE_NEW fails if the file exists. force(true) flushes data and metadata before the
        // channel closes.
        try(FileChannel c=FileChannel.open(p,StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS)){ByteBuffer b=ByteBuffer.wrap(raw);while(b.hasRemaining())c.write(b);c.force(true);}
    }
    /**
     * Decodes as ASCII and requires a full regex match.
     */
    private static Entry decode(byte[] raw)throws IOException{Matcher m=RECORD.matcher(new String(raw,StandardCharsets.US_ASCII));if(!m.matches())throw new IOException("Malformed fixture receipt");
        // A 19-digit tick above Long.MAX_VALUE makes parseLong throw, which is reported below as
        // an invalid tick.
        try{Entry e=new Entry(m.group(1),UUID.fromString(m.group(2)),UUID.fromString(m.group(3)),UUID.fromString(m.group(4)),m.group(5),Long.parseLong(m.group(6)));
            // Re-encoding and comparing bytes accepts only the exact form that encode produces.
            identities(e.run(),e.first(),e.second());if(!Arrays.equals(raw,encode(e)))throw new IOException("Noncanonical fixture receipt");return e;
        }catch(IllegalArgumentException ex){throw new IOException("Invalid receipt identity/tick",ex);}
    }
    /**
     * All three ids must be non-null and pairwise distinct.
     */
    private static void identities(UUID run,UUID a,UUID b){Objects.requireNonNull(run);Objects.requireNonNull(a);Objects.requireNonNull(b);
        if(run.equals(a)||run.equals(b)||a.equals(b))throw new IllegalArgumentException("Distinct owned fixture identities required");
    }
    private static byte[] encode(Entry e){return("{\"schema\":1,\"world\":\""+WORLD+"\",\"root\":\""+e.root()+"\",\"run\":\""+e.run()+"\",\"first\":\""+e.first()+"\",\"second\":\""+e.second()+"\",\"status\":\""+e.status()+"\",\"tick\":"+e.tick()+"}\n").getBytes(StandardCharsets.US_ASCII);}
    /**
     * The root is the lowercase hex SHA-256 of the UTF-8 world path, 64 characters long, which
     * ties each receipt to this exact world location.
     */
    private static String digest(String path){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8)));}catch(NoSuchAlgorithmException e){throw new AssertionError(e);}}
}
