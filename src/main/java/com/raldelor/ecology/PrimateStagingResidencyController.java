/*
 * Keeps a chunk ticket around the overworld spawn on a dedicated staging server while a
 * StagingResidencyLease waits for the loaded habitat probe to settle. The constructor refuses to
 * build unless it runs on the server thread, on a specific port and in the named world directory,
 * with a live owner and no players online. The lease drives three port callbacks: install adds a
 * radius ticket at the spawn chunk, sample reruns the probe and maps its status, and remove drops
 * that same ticket. The caller calls tick() repeatedly, reads finished(), ready() and result(),
 * and must close() to release the ticket.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.util.Objects;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PrimateStagingResidencyController implements AutoCloseable {
    private static final String STAGING_WORLD="v101-biomes003-263-disposable";
    private static final int RADIUS=2, TIMEOUT=200;
    private final MinecraftServer owner; private final ServerLevel level; private final HabitatRuntime runtime;
    private final HabitatRegistry.CatalogSource catalog; private final ChunkPos center;
    /**
     * One TicketType instance is used for both adding and removing, so the removal targets the
     * same ticket that was installed.
     */
    private final TicketType type=new TicketType(240L,14,false); private final StagingResidencyLease lease;
    /**
     * Stays null until the first sample, and each sample overwrites it.
     */
    private PrimateLoadedHabitatProbe.Result result;

    public PrimateStagingResidencyController(MinecraftServer server,HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog) throws IOException {
        owner=Objects.requireNonNull(server); level=Objects.requireNonNull(server.overworld());
        this.runtime=Objects.requireNonNull(runtime); this.catalog=Objects.requireNonNull(catalog);
        // toRealPath resolves links and throws IOException if the world path does not exist, so
        // the directory name check runs on the actual folder.
        if(!server.isSameThread()||server.getPort()!=25566||!STAGING_WORLD.equals(
                server.getWorldPath(LevelResource.ROOT).toRealPath().getFileName().toString())||
                !liveOwner()||server.getPlayerCount()!=0)
            throw new IllegalStateException("Exact ready empty staging world required");
        GlobalPos spawn=level.getRespawnData().globalPos();
        if(!spawn.dimension().equals(level.dimension()))throw new IllegalStateException("Spawn anchor is not in the exact overworld");
        // floorDiv maps negative block coordinates to the correct chunk. For example, x=-1 gives
        // chunk -1, where plain division would give 0.
        center=new ChunkPos(Math.floorDiv(spawn.pos().getX(),16),Math.floorDiv(spawn.pos().getZ(),16));
        lease=new StagingResidencyLease(new StagingResidencyLease.Port() {
            public boolean ownerThread(){return server.isSameThread();}
            public boolean liveOwner(){return PrimateStagingResidencyController.this.liveOwner();}
            public boolean hasPlayers(){return server.getPlayerCount()!=0;}
            public int tick(){return server.getTickCount();}
            public void install(){level.getChunkSource().addTicketWithRadius(type,center,RADIUS);}
            public StagingResidencyLease.Sample sample(){
                result=PrimateLoadedHabitatProbe.probe(server,level,runtime,catalog,PrimateLoadedHabitatProbe.MAX_CHUNKS_CEILING,PrimateLoadedHabitatProbe.MAX_POSITIONS_CEILING);
                if(result.status()==PrimateLoadedHabitatProbe.Status.HOLD)return StagingResidencyLease.Sample.HOLD;
                if(result.status()==PrimateLoadedHabitatProbe.Status.EMPTY)return StagingResidencyLease.Sample.EMPTY;
                // A READY status carrying no positions or answers is treated as an error instead
                // of being reported as READY.
                if(result.positions().isEmpty()||result.answers().isEmpty())throw new IllegalStateException("READY requires actual nonempty samples");
                return StagingResidencyLease.Sample.READY;
            }
            public void remove(){level.getChunkSource().removeTicketWithRadius(type,center,RADIUS);}
        },TIMEOUT);
    }
    /**
     * Checked at construction and again by the lease. It requires that this server is still
     * current and running, still owns the same overworld instance, and that the runtime still
     * matches the catalog.
     */
    private boolean liveOwner(){return ServerLifecycleHooks.getCurrentServer()==owner&&owner.isSameThread()&&
            owner.isReady()&&owner.isRunning()&&!owner.isStopped()&&!owner.isShutdown()&&
            owner.overworld()==level&&level.getServer()==owner&&owner.getLevel(level.dimension())==level&&
            runtime.matches(owner,catalog);}
    public void tick(){lease.tick();}
    /**
     * Counts as finished once the lease has left both NEW and WAITING, whatever phase it ended in.
     */
    public boolean finished(){return lease.phase()!=StagingResidencyLease.Phase.NEW&&
            lease.phase()!=StagingResidencyLease.Phase.WAITING;}
    /**
     * Readiness also requires that no ticket cleanup is pending.
     */
    public boolean ready(){return lease.phase()==StagingResidencyLease.Phase.READY&&!lease.cleanupRequired();}
    public String status(){return lease.phase().name();}
    public String reason(){return lease.reason();}
    public ChunkPos center(){return center;}
    public PrimateLoadedHabitatProbe.Result result(){return result;}
    /**
     * The lease is closed first, and the close throws afterwards if the lease still reports that
     * cleanup is required.
     */
    @Override public void close(){lease.close(); if(lease.cleanupRequired())
        throw new IllegalStateException("Owned ticket cleanup remains uncertain");}
}
