/*
 * Checks a snapshot of observed capuchins and gorillas against an epoch, the requested dimensions
 * and tracking limits, then turns it into ordered region groups that seed an encounter budget.
 * process returns a HOLD result at the first check that fails, and no partial output is kept. For
 * each observation, its mapping rules pick at most one managed rule. Quiet or unmatched
 * observations become Unassigned entries. Managed observations are keyed into regions, counted
 * against the limits and grouped by region and category, so the READY result lists its seeds in a
 * fixed order.
 */
package com.raldelor.ecology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public final class PrimatePopulationCensus {
    public static final HabitatRegistry.Id CAPUCHIN=HabitatRegistry.Id.parse("primalrealms:capuchin_monkey");
    public static final HabitatRegistry.Id GORILLA=HabitatRegistry.Id.parse("primalrealms:gorilla");
    private static final Set<HabitatRegistry.Id> SPECIES=Set.of(CAPUCHIN,GORILLA);
    public enum Status{READY,HOLD} public record Position(int blockX,int blockZ){}
    public record Observation(UUID uuid,HabitatRegistry.Id dimension,HabitatRegistry.Id species,EcologyPolicy.Mode mode,
            HabitatRegistry.Result mapping,Position position){
        public Observation(UUID uuid,HabitatRegistry.Id dimension,HabitatRegistry.Id species,EcologyPolicy.Mode mode,HabitatRegistry.Result mapping){this(uuid,dimension,species,mode,mapping,null);}}
    public record Snapshot(EncounterBudget.Epoch epoch,Set<HabitatRegistry.Id> scannedDimensions,List<Observation> observations,
            boolean complete,boolean failed){
        /**
         * Copies are made only when the collection is present; a null stays null so that process
         * can detect it and hold.
         */
        public Snapshot{scannedDimensions=scannedDimensions==null?null:Collections.unmodifiableSet(new HashSet<>(scannedDimensions));
            observations=observations==null?null:Collections.unmodifiableList(new ArrayList<>(observations));}}
    public record Unassigned(UUID uuid,HabitatRegistry.Id dimension,HabitatRegistry.Id species,EcologyPolicy.Mode mode,String reason){
        public Unassigned{Objects.requireNonNull(uuid);Objects.requireNonNull(dimension);Objects.requireNonNull(species);Objects.requireNonNull(mode);Objects.requireNonNull(reason);
            // Only the two known species, a known mode and a non-blank reason are accepted.
            if(!SPECIES.contains(species)||mode==EcologyPolicy.Mode.UNKNOWN||reason.isBlank())throw new IllegalArgumentException("Original observed identity/mode required");}}
    public record Result(Status status,EncounterBudget.Epoch epoch,Set<HabitatRegistry.Id> dimensions,List<EncounterBudget.Existing> seeds,
            String reason,List<Unassigned> unassigned,Map<HabitatRegistry.Id,Long> dimensionTotals){
        /**
         * Set.copyOf, List.copyOf and Map.copyOf throw on a null collection or element, so hold
         * passes empty collections.
         */
        public Result{Objects.requireNonNull(status);Objects.requireNonNull(reason);dimensions=Set.copyOf(dimensions);
            seeds=List.copyOf(seeds);unassigned=List.copyOf(unassigned);dimensionTotals=Map.copyOf(dimensionTotals);}
        public Result(Status status,EncounterBudget.Epoch epoch,Set<HabitatRegistry.Id> dimensions,List<EncounterBudget.Existing> seeds,String reason){this(status,epoch,dimensions,seeds,reason,List.of(),Map.of());}}
    private record Group(EncounterBudget.Region region,HabitatRegistry.Category category){}
    /**
     * Sorts by dimension id value, then region key, mode name and category name; two groups equal
     * on all four share one TreeMap entry.
     */
    private static final Comparator<Group> ORDER=Comparator.comparing((Group g)->g.region().dimension().value()).thenComparing(g->g.region().key()).thenComparing(g->g.region().mode().name()).thenComparing(g->g.category().name());
    private PrimatePopulationCensus(){}
    private static Result hold(String reason){return new Result(Status.HOLD,null,Set.of(),List.of(),reason);}
    public static Result process(Snapshot snapshot,EncounterBudget.Epoch epoch,Set<HabitatRegistry.Id> dimensions,EncounterBudget.Limits limits){return process(snapshot,epoch,dimensions,limits,0);}
    public static Result process(Snapshot snapshot,EncounterBudget.Epoch epoch,Set<HabitatRegistry.Id> dimensions,EncounterBudget.Limits limits,int spanChunks){
        // spanChunks must be in the range 0 to MAX_SPAN_CHUNKS inclusive.
        if(snapshot==null||epoch==null||limits==null||spanChunks<0||spanChunks>PrimateRegionKey.MAX_SPAN_CHUNKS||dimensions==null||dimensions.isEmpty()||dimensions.stream().anyMatch(Objects::isNull))return hold("Required census authority absent");
        dimensions=Set.copyOf(dimensions);
        // The requested dimensions must equal the scanned set exactly; a subset or a superset
        // holds.
        if(!snapshot.complete()||snapshot.failed()||!epoch.equals(snapshot.epoch())||snapshot.scannedDimensions()==null||!dimensions.equals(snapshot.scannedDimensions())||snapshot.observations()==null)return hold("Incomplete, foreign or retired census");
        HashSet<UUID> ids=new HashSet<>();TreeMap<Group,Set<UUID>> groups=new TreeMap<>(ORDER);HashMap<HabitatRegistry.Id,HabitatRegistry.Rule> rules=new HashMap<>();
        // Every requested dimension starts at 0, so dimensions with no observations still appear
        // in dimensionTotals.
        HashMap<EncounterBudget.Region,Long> regionTotals=new HashMap<>();ArrayList<Unassigned> unassigned=new ArrayList<>();TreeMap<HabitatRegistry.Id,Long> totals=new TreeMap<>();dimensions.forEach(d->totals.put(d,0L));
        for(Observation o:snapshot.observations()){
            // A repeated uuid fails ids.add and holds; a position is required only when spanChunks
            // is nonzero.
            if(o==null||o.uuid()==null||o.species()==null||!SPECIES.contains(o.species())||o.dimension()==null||!dimensions.contains(o.dimension())||o.mode()==null||o.mode()==EcologyPolicy.Mode.UNKNOWN||!ids.add(o.uuid())||(spanChunks!=0&&o.position()==null))return hold("Invalid, duplicate or foreign observation");
            HabitatRegistry.Result mapping=o.mapping();
            if(mapping==null||(mapping.status()!=HabitatRegistry.Match.MATCH&&mapping.status()!=HabitatRegistry.Match.NO_MATCH)||mapping.configRevision()!=epoch.config()||mapping.catalogRevision()!=epoch.catalog())return hold("Observation mapping unavailable or stale");
            // NO_MATCH must come with no rules, and MATCH with at least one rule.
            if((mapping.status()==HabitatRegistry.Match.NO_MATCH)!=mapping.rules().isEmpty())return hold("Mapping status/rules inconsistent");
            // This counts every valid observation, including those later left unassigned. With 4
            // regions and 50 per region, a dimension's 201st observation holds. The long cast
            // keeps the product from overflowing int.
            if(totals.merge(o.dimension(),1L,Long::sum)>(long)limits.regions()*limits.totalPerRegion())return hold("Loaded population exceeds structural tracking bound");
            HabitatRegistry.Rule selected=null;boolean quiet=false;
            // Each rule must fit the observation's dimension and mode, and must be equal to any
            // earlier rule with the same id. After a quiet rule, the remaining rules are still
            // checked. A second non-quiet rule that lists the species makes the region ambiguous.
            for(HabitatRegistry.Rule r:mapping.rules()){if(!r.dimension().equals(o.dimension())||!r.modes().contains(o.mode()))return hold("Observation mapping has foreign dimension or mode");HabitatRegistry.Rule previous=rules.putIfAbsent(r.id(),r);if(previous!=null&&!previous.equals(r))return hold("Rule content changed within census");if(r.category()==HabitatRegistry.Category.QUIET){if(!r.entities().isEmpty()||r.budget()!=null)return hold("Malformed quiet rule");quiet=true;continue;}if(!r.entities().contains(o.species()))continue;if(selected!=null)return hold("Ambiguous managed region");selected=r;}
            // A quiet rule outranks a selected rule; otherwise the reason is NO_MATCH when there
            // were no rules, and UNMATCHED_SPECIES when no rule listed the species.
            if(quiet||selected==null){unassigned.add(new Unassigned(o.uuid(),o.dimension(),o.species(),o.mode(),quiet?"QUIET":mapping.status()==HabitatRegistry.Match.NO_MATCH?"NO_MATCH":"UNMATCHED_SPECIES"));continue;}
            if(selected.budget()==null)return hold("No managed entity rule");
            HabitatRegistry.Budget b=selected.budget();
            // Counts and weights must be at least 1, and maxGroup must not be below minGroup.
            if(b.count()<1||b.weight()<1||b.minGroup()<1||b.maxGroup()<b.minGroup())return hold("Invalid rule budget");
            String key;
            // A null position can only reach this line when spanChunks is 0, and it is keyed as
            // block 0,0.
            try{Position p=o.position();key=PrimateRegionKey.forBlock(selected.id(),p==null?0:p.blockX(),p==null?0:p.blockZ(),spanChunks);}
            catch(IllegalArgumentException e){return hold("Spatial rule key cannot be represented within tracking bound");}
            EncounterBudget.Region region=new EncounterBudget.Region(o.dimension(),key,o.mode());
            long total=regionTotals.merge(region,1L,Long::sum);
            // The region limit counts distinct regions across all dimensions; with 50 per region,
            // a region's 51st observation holds.
            if(regionTotals.size()>limits.regions()||total>limits.totalPerRegion())return hold("Existing population exceeds managed capacity");
            // The TreeSet keeps each group's uuids sorted.
            groups.computeIfAbsent(new Group(region,selected.category()),x->new TreeSet<>()).add(o.uuid());
        }
        ArrayList<EncounterBudget.Existing> seeds=new ArrayList<>(groups.size());for(Map.Entry<Group,Set<UUID>> e:groups.entrySet())seeds.add(new EncounterBudget.Existing(e.getKey().region(),e.getKey().category(),e.getValue()));
        // Unassigned entries are sorted by uuid, and seeds follow ORDER, so identical snapshots
        // give equal results.
        unassigned.sort(Comparator.comparing(Unassigned::uuid));return new Result(Status.READY,epoch,dimensions,seeds,"Complete trusted loaded census; seed preparation only",unassigned,totals);
    }
}
