/*
 * Checks, on the server thread of a running and ready server, that real census seeding publishes a
 * stable result, and then exercises a population ledger built from that result. verify snapshots
 * the live levels, seeds twice with the same bounds and limits, and requires the two outcomes to
 * be identical and tied to the current tick. It then gives each dimension a cap one above its
 * counted total, reconciles the census into a DimensionPopulationBudget, and runs a reserve, deny,
 * release and duplicate-release cycle on the first dimension. Any failed step throws
 * IllegalStateException, and the Summary counts the steps that passed.
 */
package com.raldelor.primate;

import com.raldelor.ecology.DimensionPopulationBudget;
import com.raldelor.ecology.EncounterBudget;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.PrimateCensusSeedAdapter;
import com.raldelor.ecology.PrimatePopulationCensus;
import com.raldelor.mixin.EntityManagerSectionsAccess;
import com.raldelor.mixin.ServerLevelEntityManagerAccess;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Fail-loud verifier for real census seeding against a live, ready server. */
public final class PrimateCensusStagingVerification {
    /**
     * The checks field counts passed steps. The dimensions and primates fields are sizes taken
     * from the second outcome, epoch comes from its stamp, and queryCapacity comes from the first
     * stamp.
     */
    public record Summary(int checks,int dimensions,int primates,long epoch,int queryCapacity) {}
    private PrimateCensusStagingVerification() {}
    private static Map<HabitatRegistry.Id,ServerLevel> levels(MinecraftServer s){
        TreeMap<HabitatRegistry.Id,ServerLevel> m=new TreeMap<>();
        for(ServerLevel l:s.getAllLevels()){
            // Levels are keyed by their parsed dimension id in a TreeMap, so iteration follows id
            // order. This line throws if a level is null, belongs to another server, is not what
            // the server returns for its own dimension, or shares an id with an earlier level. The
            // size check runs before insertion, so a seventeenth level throws.
            if(l==null||l.getServer()!=s||s.getLevel(l.dimension())!=l||m.size()>=16
                    ||m.putIfAbsent(HabitatRegistry.Id.parse(l.dimension().identifier().toString()),l)!=null)
                throw new IllegalStateException("Independent live level identity failed");
            // Every level must expose its entity manager through the mixin accessor, and that
            // manager must report a non-null loaded-section set.
            if(!(l instanceof ServerLevelEntityManagerAccess a)||!(a.primalrealms$entityManager()
                    instanceof EntityManagerSectionsAccess sec)||sec.primalrealms$loadedSections()==null)
                throw new IllegalStateException("Actual loaded-section accessor transformation missing");
        }
        if(m.isEmpty()) throw new IllegalStateException("No live levels");
        return m;
    }
    private static void require(boolean ok,String reason){if(!ok)throw new IllegalStateException(reason);}
    public static Summary verify(MinecraftServer server,PrimateEngine engine,HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog){
        // Requires that the argument is the lifecycle hooks' current server, that the call is on
        // that server's thread, and that the server is running, ready and not stopping.
        require(server!=null&&server==ServerLifecycleHooks.getCurrentServer()&&server.isSameThread()&&server.isRunning()
                &&server.isReady()&&!server.isStopped()&&!server.isShutdown(),
                "Census fixture requires exact ready server-thread owner");
        Objects.requireNonNull(engine);Objects.requireNonNull(runtime);Objects.requireNonNull(catalog);int checks=1;
        Map<HabitatRegistry.Id,ServerLevel> before=levels(server);checks++;
        // The second seed call reuses these same bounds and limits, so the two outcomes can be
        // compared field by field.
        PrimateLoadedCensusCapture.Bounds bounds=new PrimateLoadedCensusCapture.Bounds(16,65_536,32_768,1_024);
        EncounterBudget.Limits limits=new EncounterBudget.Limits(512,1_024,16,16,10,1_000L,500L);
        PrimateCensusSeedAdapter.Outcome one=PrimateCensusSeedAdapter.seed(server,engine,runtime,catalog,bounds,limits);
        require(one.status()==PrimateCensusSeedAdapter.Status.READY,"First real census held: "+one.reason());checks++;
        // The census must cover exactly the level ids captured before seeding, and its stamp must
        // be the one the runtime currently publishes.
        require(one.stamp()!=null&&one.epoch()!=null&&before.keySet().equals(one.dimensions())
                &&runtime.currentPublishedStamp(one.stamp()),"First census authority mismatch");
        int capacity=runtime.queryCapacity(one.stamp());require(capacity>0,"Published query capacity unavailable");checks++;
        PrimateCensusSeedAdapter.Outcome two=PrimateCensusSeedAdapter.seed(server,engine,runtime,catalog,bounds,limits);
        require(two.status()==PrimateCensusSeedAdapter.Status.READY,"Second real census held: "+two.reason());checks++;
        // Both captures happen inside this single call on the server thread. They must therefore
        // report the current tick and identical content, or the capture is not repeatable.
        require(one.serverTick()==two.serverTick()&&two.serverTick()==server.getTickCount()&&one.stamp().equals(two.stamp())
                &&one.epoch().equals(two.epoch())&&one.dimensions().equals(two.dimensions())
                &&one.seeds().equals(two.seeds())&&one.unassigned().equals(two.unassigned())
                &&one.dimensionTotals().equals(two.dimensionTotals())&&one.primates().equals(two.primates()),
                "Real population changed between complete captures");checks++;
        TreeMap<HabitatRegistry.Id,Integer> totals=new TreeMap<>();
        for(HabitatRegistry.Id d:two.dimensions()){Long raw=two.dimensionTotals().get(d);
            // The total must lie in [0, Integer.MAX_VALUE) so that adding one still fits in an
            // int. A dimension with 7 primates gets a cap of 8, which leaves room for exactly the
            // one reservation tested below.
            require(raw!=null&&raw>=0L&&raw<Integer.MAX_VALUE,"Actual dimension total missing");totals.put(d,Math.toIntExact(raw+1L));}
        DimensionPopulationBudget ledger=new DimensionPopulationBudget(totals,limits.pending());
        // Rewraps the second outcome as a READY census result so that the ledger can reconcile it
        // against the stamp.
        PrimatePopulationCensus.Result top=new PrimatePopulationCensus.Result(PrimatePopulationCensus.Status.READY,
                two.epoch(),two.dimensions(),two.seeds(),two.reason(),two.unassigned(),two.dimensionTotals());
        require(ledger.reconcile(two.stamp(),top)==DimensionPopulationBudget.Status.READY,
                "Real census partition rejected by dimension ledger");checks++;
        // After reconciliation, each dimension's active count must equal its census total, with
        // nothing reserved.
        for(HabitatRegistry.Id d:two.dimensions())
            require(ledger.counts(d).active()==two.dimensionTotals().get(d)&&ledger.counts(d).reserved()==0,
                    "Real active count mismatch");checks++;
        // The first dimension in id order is the one used for the reservation cycle. Its active
        // count is recorded to show that reserving never changes it.
        HabitatRegistry.Id first=totals.firstKey();long beforeActive=two.dimensionTotals().get(first);
        DimensionPopulationBudget.Reply reserved=ledger.reserve(first,1,two.stamp());
        require(reserved.status()==DimensionPopulationBudget.Status.RESERVED&&reserved.token()!=null
                &&ledger.counts(first).active()==beforeActive&&ledger.counts(first).reserved()==1,
                "Process-local never-added reservation failed");checks++;
        // With the cap at total plus one and one slot already held, a second reservation must be
        // refused and return no token.
        DimensionPopulationBudget.Reply denied=ledger.reserve(first,1,two.stamp());
        require(denied.status()==DimensionPopulationBudget.Status.DENIED&&denied.token()==null,
                "Process-local over-cap reservation accepted");checks++;
        // Releasing the token must bring the reserved count back to zero and leave the active
        // count unchanged. A second release of the same token must report DUPLICATE rather than
        // freeing a slot again.
        require(ledger.release(reserved.token())==DimensionPopulationBudget.Status.RELEASED
                &&ledger.counts(first).active()==beforeActive&&ledger.counts(first).reserved()==0
                &&ledger.release(reserved.token())==DimensionPopulationBudget.Status.DUPLICATE,
                "Never-added fixture reservation did not conserve counts");checks++;
        // Final drift check: the same levels, a runtime still matching this server and catalog,
        // the same published stamp, and no tick advance since the captures.
        require(before.equals(levels(server))&&runtime.matches(server,catalog)&&runtime.currentPublishedStamp(two.stamp())
                &&server.getTickCount()==two.serverTick(),"Final census fixture lifetime/published identity drift");checks++;
        return new Summary(checks,two.dimensions().size(),two.primates().size(),two.stamp().epoch(),capacity);
    }
}
