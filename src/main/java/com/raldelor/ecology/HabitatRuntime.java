/*
 * Holds one server lifetime's habitat metadata. A start method records the start event once and
 * runs a reload. The reload builds a candidate mode authority and habitat registry, checks them
 * against a captured catalog, and publishes them together as a Bundle under a slot ticket. Every
 * read path rechecks live() and the ticket, and all but currentPublishedStamp also compare a fresh
 * catalog capture, holding the runtime on drift. live() needs a recorded start and the server
 * thread, so reloads and queries only work on the owner thread after a start. Stopping, stopped
 * and abort close the runtime for good.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Actual-lifetime composition of dimension-mode authority, the local habitat
 * catalog, and metadata-only queries. Construction binds the exact live server
 * and owner thread. Reload is owner-thread only and publishes mode+habitat
 * atomically after build-then-inspect; any exception or drift makes the whole
 * runtime hold. Gameplay stays separately gated.
 */
public final class HabitatRuntime {

    /**
     * Fixed scope and limits for one runtime. queryPositions must lie between 1 and the registry's
     * batchQueries limit, so with batchQueries 64 any value from 1 to 64 passes.
     */
    public record Inputs(
            Path worldRoot,
            String worldBinding,
            int modeDimensions,
            HabitatRegistry.Limits habitatLimits,
            int queryPositions) {

        public Inputs {
            Objects.requireNonNull(worldRoot);
            Objects.requireNonNull(worldBinding);
            Objects.requireNonNull(habitatLimits);
            // worldRoot is stored absolute and normalized, so later comparisons and file use do
            // not depend on the working directory.
            worldRoot = worldRoot.toAbsolutePath().normalize();
            if (worldBinding.isBlank() || modeDimensions < 1 || queryPositions < 1
                    || queryPositions > habitatLimits.batchQueries()) {
                throw new IllegalArgumentException("Explicit runtime limits/scope");
            }
        }
    }

    /**
     * Every refusal in this class pairs accepted false with epoch -1, so only an accepted update
     * carries a real epoch.
     */
    public record Update(boolean accepted, long epoch, String reason) {
    }

    /**
     * A refusal by the runtime itself gives hold true, epoch -1 and null metadata; otherwise hold
     * and reason are copied from the metadata answer.
     */
    public record Answer(
            boolean hold,
            long epoch,
            MinecraftHabitatQuery.Answer metadata,
            String reason) {
    }

    /** Identity of a published bundle: its epoch and the three revisions it was built from. */
    public record Stamp(
            long epoch,
            long modeRevision,
            long habitatRevision,
            long catalogRevision) {

        /**
         * catalogRevision may be 0, while epoch and both config revisions start at 1.
         */
        public Stamp {
            if (epoch < 1 || modeRevision < 1 || habitatRevision < 1
                    || catalogRevision < 0) {
                throw new IllegalArgumentException("Published habitat identity required");
            }
        }
    }

    private final MinecraftServer server;
    private final CatalogReloadBindings.Binding binding;
    private final Inputs inputs;
    /**
     * A bundle is served only while slot.current accepts its ticket, and every failure path calls
     * slot.hold before clearing active.
     */
    private final HabitatBundleSlot slot = new HabitatBundleSlot();
    /**
     * Set by a start method and cleared by close; while null, live() is false and nothing can
     * reload or answer.
     */
    private ServerStartedEvent actualStarted;
    /**
     * Never reset, so a closed runtime cannot start again.
     */
    private boolean closed;
    /**
     * Cleared at the start of every reload attempt, on hold and on close, so an older bundle never
     * outlives a reload attempt.
     */
    private Bundle active;

    /**
     * The catalog snapshot captured at publication is kept so that later captures can be compared
     * with equals to detect drift.
     */
    private record Bundle(HabitatBundleSlot.Ticket ticket, MinecraftHabitatQuery query,
            HabitatRegistry.CatalogSnapshot catalog) {
    }

    public HabitatRuntime(
            MinecraftServer server,
            CatalogReloadBindings.Binding binding,
            Inputs inputs) {
        this.server = Objects.requireNonNull(server);
        this.binding = Objects.requireNonNull(binding);
        this.inputs = Objects.requireNonNull(inputs);
        // The runtime must be built on the server thread, for the current server, before that
        // server stops.
        if (!server.isSameThread() || ServerLifecycleHooks.getCurrentServer() != server
                || server.isStopped() || server.isShutdown()) {
            throw new IllegalStateException("Invalid runtime lifetime binding");
        }
    }

    private boolean live() {
        // Each read path calls this check, and queryBatch and currentStamp call it again after
        // their inner work.
        return !closed && actualStarted != null && server.isSameThread()
                && ServerLifecycleHooks.getCurrentServer() == server
                && server.isRunning() && !server.isStopped() && !server.isShutdown();
    }

    public synchronized Update started(
            ServerStartedEvent event,
            DimensionModeConfig.Config modeConfig,
            HabitatRegistry.ConfigDto habitatConfig) {
        // An event from another server is ignored and changes no state.
        if (event.getServer() != server) {
            return new Update(false, -1, "Foreign server event");
        }
        // A second start, a start after close, or a start off the owner thread closes the runtime
        // permanently instead of rebinding it.
        if (actualStarted != null || closed || !server.isSameThread()
                || ServerLifecycleHooks.getCurrentServer() != server) {
            close();
            return new Update(false, -1, "Duplicate/invalid lifetime start held");
        }
        // Recorded before the reload because live() requires a start event.
        actualStarted = event;
        return reload(modeConfig, habitatConfig);
    }

    public synchronized Update startedDocument(
            ServerStartedEvent event,
            DimensionModeConfig.Config modeConfig,
            HabitatJson.Document document) {
        if (event.getServer() != server) {
            return new Update(false, -1L, "Foreign server event");
        }
        if (actualStarted != null || closed || !server.isSameThread()
                || ServerLifecycleHooks.getCurrentServer() != server) {
            close();
            return new Update(false, -1L, "Duplicate/invalid lifetime start held");
        }
        actualStarted = event;
        return reloadDocument(modeConfig, document);
    }

    /** Owner-thread coherent reload from one habitat document. */
    public synchronized Update reloadDocument(
            DimensionModeConfig.Config modeConfig,
            HabitatJson.Document document) {
        if (!live()) {
            return new Update(false, -1L, "Exact started server/thread unavailable");
        }
        // Holding first retires the current bundle even if the document is missing or rejected
        // below.
        hold();
        try {
            if (document == null) {
                return new Update(false, -1L, "Missing habitat document; runtime held");
            }
            // The document is resolved against a catalog captured now, and its catalogRevision is
            // passed on so that reloadPinned rejects the candidate if the catalog moved in
            // between.
            HabitatRegistry.CatalogSnapshot catalog = binding.catalog().capture();
            HabitatRegistry.ConfigDto habitat = document.forCatalog(catalog);
            return reloadPinned(modeConfig, habitat, document.catalogRevision());
        } catch (IOException | RuntimeException rejected) {
            hold();
            return new Update(false, -1L, "Habitat document/catalog rejected; runtime held");
        }
    }

    /** Owner thread. Mode + catalog + habitat become live as one bundle or hold. */
    public synchronized Update reload(
            DimensionModeConfig.Config modeConfig,
            HabitatRegistry.ConfigDto habitatConfig) {
        // Passing null skips the document catalog-revision pin.
        return reloadPinned(modeConfig, habitatConfig, null);
    }

    private Update reloadPinned(
            DimensionModeConfig.Config modeConfig,
            HabitatRegistry.ConfigDto habitatConfig,
            Long requiredCatalogRevision) {
        if (!live()) {
            return new Update(false, -1, "Exact started server/thread unavailable");
        }
        // A null config is passed as revision -1. A null ticket is reported as both revisions
        // needing to advance, so for example reusing mode revision 5 after publishing 5 is
        // refused.
        HabitatBundleSlot.Ticket ticket = slot.begin(
                modeConfig == null ? -1 : modeConfig.revision(),
                habitatConfig == null ? -1 : habitatConfig.revision());
        active = null;
        if (ticket == null) {
            return new Update(false, -1, "Both config revisions must advance; runtime held");
        }
        // Drives the finally block, so every early return and every exception leaves the slot held
        // and active null.
        boolean published = false;
        try {
            HabitatRegistry.CatalogSnapshot catalog = binding.catalog().capture();
            if (catalog.state() != HabitatRegistry.CatalogState.READY) {
                return new Update(false, -1, "Existing catalog held");
            }
            // The Long is unboxed for the comparison, so a document built against catalog revision
            // 3 fails once the catalog reports 4.
            if (requiredCatalogRevision != null
                    && catalog.revision() != requiredCatalogRevision) {
                return new Update(false, -1,
                        "Document catalog changed before candidate validation");
            }
            // A fresh authority is built for each attempt and fed the recorded start event, so a
            // rejected candidate leaves nothing half-applied.
            ConfiguredModeAuthority modes = new ConfiguredModeAuthority(
                    server, inputs.worldRoot(), inputs.worldBinding(),
                    inputs.modeDimensions());
            modes.started(actualStarted);
            DimensionModeConfig.Reload modeReload = modes.apply(modeConfig);
            if (modeReload.status() != DimensionModeConfig.Status.ACCEPTED) {
                return new Update(false, -1, "Candidate mode config rejected/held");
            }

            // The candidate registry is separate from any published one and is used only if every
            // check below passes.
            HabitatRegistry candidateRegistry = new HabitatRegistry(
                    binding.catalog(), inputs.habitatLimits());
            HabitatRegistry.Reload habitatReload = candidateRegistry.reload(habitatConfig);
            if (habitatReload.verdict() != HabitatRegistry.Verdict.ACCEPTED) {
                return new Update(false, -1, "Candidate habitat config rejected/held");
            }
            // Each rule's mode set must equal exactly the single mode its dimension resolves to: a
            // rule with modes {A, B} in a dimension resolving to A is rejected, and so is any rule
            // in an UNKNOWN dimension.
            for (HabitatRegistry.Rule rule : candidateRegistry.snapshot().rules()) {
                EcologyPolicy.Mode mode = modeReload.active().resolve(rule.dimension());
                if (mode == EcologyPolicy.Mode.UNKNOWN
                        || !rule.modes().equals(Set.of(mode))) {
                    return new Update(false, -1,
                            "Habitat rules must match explicit whole-dimension mode");
                }
            }
            // Final drift check before publishing: still live, the built revisions equal the
            // ticket's, the habitat was built against this catalog revision, and a fresh capture
            // still equals the one used.
            if (!live() || modes.revision() != ticket.modeRevision()
                    || habitatReload.active().revision() != ticket.habitatRevision()
                    || habitatReload.active().catalogRevision() != catalog.revision()
                    || !binding.catalog().capture().equals(catalog)) {
                return new Update(false, -1, "Candidate catalog/config/lifetime drift");
            }

            // Wraps the mode authority so that the query reports the ticket epoch as its revision
            // and resolves UNKNOWN once the ticket stops being current. A retired bundle kept
            // elsewhere therefore yields no modes.
            MinecraftHabitatQuery.ModeAuthority pinnedModes
                    = new MinecraftHabitatQuery.ModeAuthority() {
                @Override
                public long revision() {
                    return slot.current(ticket)
                            && modes.revision() == ticket.modeRevision()
                            ? ticket.epoch() : -1L;
                }

                @Override
                public EcologyPolicy.Mode resolve(
                        ServerLevel level, BlockPos position) {
                    return slot.current(ticket)
                            ? modes.resolve(level, position) : EcologyPolicy.Mode.UNKNOWN;
                }
            };
            MinecraftHabitatQuery query = new MinecraftHabitatQuery(
                    server, candidateRegistry, pinnedModes, inputs.queryPositions());
            query.started(actualStarted);
            Bundle bundle = new Bundle(ticket, query, catalog);
            // active is assigned only after publish succeeds, so a refused publication falls
            // through to the finally block and holds.
            if (!slot.publish(ticket)) {
                return new Update(false, -1, "Publication superseded or lifetime closed");
            }
            active = bundle;
            published = true;
            return new Update(true, ticket.epoch(),
                    "Coherent metadata bundle; gameplay remains separately gated");
        } catch (RuntimeException rejected) {
            return new Update(false, -1, "Candidate invalid; whole runtime held");
        } finally {
            if (!published) {
                slot.hold();
                active = null;
            }
        }
    }

    /** Owner thread. Revalidates live lifetime + current bundle before and after. */
    public synchronized Answer queryBatch(
            List<MinecraftHabitatQuery.Position> positions) {
        // Kept locally so that a replacement of active during the query can be detected by
        // identity.
        Bundle bundle = active;
        if (!live() || bundle == null || !slot.current(bundle.ticket())) {
            return new Answer(true, -1, null, "Runtime held");
        }
        // The catalog is checked both before and after the batch, because the batch runs between
        // the two checks.
        if (!catalogCurrent(bundle)) {
            hold();
            return new Answer(true, -1, null, "Catalog changed; revalidation required");
        }
        MinecraftHabitatQuery.Answer metadata = bundle.query().queryBatch(positions);
        // A reload, hold or close triggered while the batch ran shows up as a changed active, a
        // stale ticket or a dead lifetime.
        if (!live() || active != bundle || !slot.current(bundle.ticket())) {
            return new Answer(true, -1, null, "Bundle retired during query");
        }
        if (!catalogCurrent(bundle)) {
            hold();
            return new Answer(true, -1, null, "Catalog drift during query");
        }
        return new Answer(metadata.hold(), bundle.ticket().epoch(),
                metadata, metadata.reason());
    }

    /** Owner thread. Atomically exposes the four revisions of a current bundle. */
    public synchronized Optional<Stamp> currentStamp() {
        Bundle bundle = active;
        if (!live() || bundle == null || !slot.current(bundle.ticket())) {
            return Optional.empty();
        }
        if (!catalogCurrent(bundle)) {
            // Holds only if this bundle is still the active one.
            if (active == bundle) {
                hold();
            }
            return Optional.empty();
        }
        if (!live() || active != bundle || !slot.current(bundle.ticket())) {
            return Optional.empty();
        }
        return Optional.of(new Stamp(
                bundle.ticket().epoch(), bundle.ticket().modeRevision(),
                bundle.ticket().habitatRevision(), bundle.catalog().revision()));
    }

    /** Owner thread. Re-proves identity without a fresh catalog read. */
    public synchronized boolean currentPublishedStamp(Stamp expected) {
        Bundle bundle = active;
        // Compares identity without capturing the catalog, so it cannot fail on a broken catalog
        // source. A catalog change goes unnoticed here until a method that captures runs.
        return expected != null && live() && bundle != null
                && slot.current(bundle.ticket())
                && expected.epoch() == bundle.ticket().epoch()
                && expected.modeRevision() == bundle.ticket().modeRevision()
                && expected.habitatRevision() == bundle.ticket().habitatRevision()
                && expected.catalogRevision() == bundle.catalog().revision();
    }

    /** Owner thread. Grants query capacity only for a currently published stamp. */
    public synchronized int queryCapacity(Stamp expected) {
        // Zero capacity doubles as refusal for a stale or null stamp.
        return currentPublishedStamp(expected) ? inputs.queryPositions() : 0;
    }

    /** Owner thread; also revalidates both runtime and catalog bundle authority. */
    public synchronized boolean current(long epoch) {
        Bundle bundle = active;
        // An epoch mismatch only returns false, while catalog drift also holds the runtime.
        if (!live() || bundle == null || bundle.ticket().epoch() != epoch
                || !slot.current(bundle.ticket())) {
            return false;
        }
        if (!catalogCurrent(bundle)) {
            hold();
            return false;
        }
        return true;
    }

    public synchronized boolean matches(MinecraftServer actual,
            HabitatRegistry.CatalogSource actualCatalog) {
        // Both checks use reference identity, so an equal but different catalog source does not
        // match.
        return actual != null && actualCatalog != null && server == actual
                && binding.catalog() == actualCatalog && live();
    }

    private boolean catalogCurrent(Bundle bundle) {
        try {
            // A capture that throws counts as drift, and callers then hold.
            return binding.catalog().capture().equals(bundle.catalog());
        } catch (RuntimeException broken) {
            return false;
        }
    }

    /**
     * Retires the bundle but leaves the runtime open, so a later reload can publish again.
     */
    private void hold() {
        slot.hold();
        active = null;
    }

    public synchronized void stopping(ServerStoppingEvent event) {
        if (event.getServer() == server) {
            close();
        }
    }

    public synchronized void stopped(ServerStoppedEvent event) {
        if (event.getServer() == server) {
            close();
        }
    }

    public synchronized void abort() {
        close();
    }

    /**
     * Safe to repeat; after this, live() stays false because closed is never reset.
     */
    private void close() {
        closed = true;
        slot.close();
        active = null;
        actualStarted = null;
    }
}
