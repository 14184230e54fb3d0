/*
 * Runs a fixed sequence of checks on the overworld of a ready server, from the server thread. Each
 * passing check adds one to a running count, and the first failing check throws an AssertionError.
 * The checks confirm that no natural coordinator exists and take a loaded census capture. They
 * route one cow and two primate types through the natural root dispatch, then require a second
 * capture equal to the first. Finally the loaded habitat probe runs at its ceilings, and when it
 * is READY its answers are tallied into matched positions, up to 16 match descriptions and a
 * per-biome count.
 */
package com.raldelor.ecology;

import com.raldelor.PrimalRealmsMod;
import com.raldelor.primate.PrimateEngine;
import com.raldelor.primate.PrimateEntity;
import com.raldelor.primate.PrimateLoadedCensusCapture;
import com.raldelor.primate.PrimateNaturalRootDispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;

/**
 * Fail-fast staging verifier for the loaded habitat boundary. It requires that no natural coordinator
 * exists, that loaded census captures are complete and stable, that the natural root dispatch never adds
 * the routed entities, and that the loaded habitat probe is consistent; matched positions and sampled
 * biomes are reported.
 */
public final class PrimateLoadedHabitatStagingVerification {
    public record Verification(int checks, PrimateLoadedHabitatProbe.Result probe, int matchedPositions,
            List<String> firstMatches, SortedMap<String, Integer> sampledBiomes) {
        /**
         * Copies both inputs so later changes to the caller's collections do not show through. The
         * TreeMap copy keeps biome keys in natural order.
         */
        public Verification {
            firstMatches = List.copyOf(firstMatches);
            sampledBiomes = Collections.unmodifiableSortedMap(new TreeMap<>(sampledBiomes));
        }
    }

    private PrimateLoadedHabitatStagingVerification(){}
    /**
     * Returns 1 so each call can be added to the count. A full pass yields 10: five single checks,
     * two per primate type for the two types, and one probe check.
     */
    private static int require(boolean value) { if(!value) throw new AssertionError("Loaded habitat staging verification failed"); return 1; }

    public static Verification verify(MinecraftServer server, PrimateEngine engine,
            HabitatRuntime runtime, HabitatRegistry.CatalogSource source) {
        // Missing or not-ready dependencies throw IllegalStateException rather than
        // AssertionError, which separates misuse from a failed verification.
        if(!server.isSameThread()||!server.isReady()||engine==null||runtime==null||source==null)
            throw new IllegalStateException("Exact ready staging dependencies required");
        final ServerLevel level = server.overworld();
        int checks=0; checks+=require(PrimalRealmsMod.naturalCoordinator(level)==null);

        // The same bounds object serves both captures, so the later equality check compares like
        // with like.
        final PrimateLoadedCensusCapture.Bounds bounds=new PrimateLoadedCensusCapture.Bounds(3,4096,8192,64);
        PrimateLoadedCensusCapture.Capture capture=PrimateLoadedCensusCapture.capture(server,engine,bounds);
        checks+=require(capture.complete());

        // A foreign vanilla entity produces exactly one root decision and is never added by the dispatch.
        Cow foreign=EntityTypes.COW.create(level,EntitySpawnReason.NATURAL);
        checks+=require(foreign!=null&&!foreign.isAddedToLevel());
        // One counter is shared by every routing call. The cow must raise it to exactly 1, and the
        // primate routes must leave it there.
        AtomicInteger boundaryDecisions=new AtomicInteger();
        PrimateNaturalRootDispatch.route(level,foreign,boundaryDecisions::incrementAndGet);
        checks+=require(boundaryDecisions.get()==1&&!foreign.isAddedToLevel());
        for(EntityType<? extends PrimateEntity> primateType:List.of(engine.capuchin.get(),engine.gorilla.get())) {
            PrimateEntity unadmitted=primateType.create(level,EntitySpawnReason.NATURAL);
            checks+=require(unadmitted!=null&&!unadmitted.isAddedToLevel());
            // Primates produce no further root decision and stay unadded.
            PrimateNaturalRootDispatch.route(level,unadmitted,boundaryDecisions::incrementAndGet);
            // An unchanged count of 1 shows that routing this primate did not invoke the callback.
            checks+=require(!unadmitted.isAddedToLevel()&&boundaryDecisions.get()==1);
        }

        // A repeated capture must match the first one exactly: same tick, dimensions and primates.
        PrimateLoadedCensusCapture.Capture repeated=PrimateLoadedCensusCapture.capture(server,engine,bounds);
        // Equal tick, dimensions and primates show that the routing calls in between left the
        // loaded census unchanged.
        checks+=require(repeated.complete()&&repeated.serverTick()==capture.serverTick()
                &&repeated.dimensions().equals(capture.dimensions())&&
                repeated.primates().equals(capture.primates()));

        PrimateLoadedHabitatProbe.Result probe=PrimateLoadedHabitatProbe.probe(server,level,runtime,source,PrimateLoadedHabitatProbe.MAX_CHUNKS_CEILING,PrimateLoadedHabitatProbe.MAX_POSITIONS_CEILING);
        int matched=0; ArrayList<String> samples=new ArrayList<>(); TreeMap<String,Integer> biomes=new TreeMap<>();
        if(probe.status()==PrimateLoadedHabitatProbe.Status.READY) {
            int[] positions={0}; // counts every sampled position across all answers
            // Positions, samples and metadata results are read in parallel by index i, so each
            // answer's three lists are expected to line up.
            for(MinecraftHabitatQuery.Answer answer:probe.answers()) {
                for(int i=0;i<answer.positions().size();i++) {
                    HabitatRegistry.Query query=answer.samples().get(i);
                    // Math::addExact throws on int overflow instead of wrapping a biome count.
                    biomes.merge(query.biome().value(),1,Math::addExact);
                    HabitatRegistry.Result result=answer.metadata().results().get(i);
                    if(result.status()==HabitatRegistry.Match.MATCH) {
                        matched++;
                        // Only the first 16 matches are described, while matched keeps counting.
                        // For example, 20 matches give matched=20 with 16 sample strings.
                        if(samples.size()<16) samples.add(query.dimension().value()+"@"+
                            answer.positions().get(i).block().getX()+","+answer.positions().get(i).block().getY()+
                                      ","+answer.positions().get(i).block().getZ()+" biome="+query.biome().value()
                            +" mode="+query.mode()+" rules="+result.rules().stream().map(rule->rule.id().value()).toList());
                    }
                    positions[0]++;
                }
            }
            // A READY probe must report exactly as many positions as its answers hold, and at
            // least one.
            checks+=require(positions[0]==probe.positions().size()&&positions[0]>0);
        } else checks+=require(probe.positions().isEmpty()&&probe.answers().isEmpty());
        return new Verification(checks,probe,matched,samples,biomes);
    }
}
