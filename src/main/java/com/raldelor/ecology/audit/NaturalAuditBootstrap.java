/*
 * Runs a single natural audit across server ticks. On the first valid post-tick it arms a
 * collector and creates a pending receipt under the world root. Each later tick reads the
 * collector's tick-end snapshot and seals once both FRIENDLY and QUIET evidence exist or the tick
 * window has run out. Failures from start, tick or a stopping call go through fail, which aborts
 * the collector, completes the receipt with the first cause, and keeps later causes as suppressed.
 * Public methods are synchronized on the instance and wrap live server types, while the
 * package-private overloads take ServerView and Dependencies so the same state machine can be
 * driven without a live server.
 */
package com.raldelor.ecology.audit;

import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class NaturalAuditBootstrap {
    /**
     * The narrow server view the bootstrap relies on: a reference-compared identity, a thread
     * check, a readiness check, the tick count and the world root.
     */
    interface ServerView {
        Object identity();

        boolean sameThread();

        boolean startReady();

        long tick();

        Path root() throws IOException;
    }

    interface PostView {
        ServerView server();
    }

    /**
     * Mirrors NaturalAuditCollector one method for one, so LiveCollector only delegates.
     */
    interface CollectorRun {
        boolean arm();

        NaturalAuditLedger.Snapshot tickEnd();

        NaturalAuditLedger.Snapshot abort(Throwable cause);

        NaturalAuditLedger.Snapshot seal();

        NaturalAuditLedger.Snapshot snapshot();

        Throwable firstFailure();

        Map<UUID, NaturalAuditMetadata.Entry> metadata();

        Map<UUID, NaturalAuditCollector.SealObservation> sealObservations();
    }

    interface ReceiptRun {
        void complete(
                NaturalAuditLedger.Snapshot snapshot,
                Map<UUID, NaturalAuditMetadata.Entry> metadata,
                Map<UUID, NaturalAuditCollector.SealObservation> sealObservations,
                long tick,
                Throwable cause
        ) throws IOException;

        Path path();
    }

    /**
     * Raw server, level, runtime and catalog are carried as Object and cast back in LIVE, so the
     * package-private path can pass any values; publicationCurrent is worked out by the public
     * tick before this record is built.
     */
    record StartInputs(
            ServerView server,
            Object rawServer,
            Object rawLevel,
            Object rawRuntime,
            Object rawCatalog,
            boolean publicationCurrent
    ) {}

    /**
     * Factory seam for the collector and receipt; the public constructor always uses LIVE.
     */
    interface Dependencies {
        CollectorRun collector(
                StartInputs inputs,
                long window,
                int capacity,
                int censusLimit
        );

        ReceiptRun receipt(
                Path root,
                NaturalAuditAdmission.Identity identity,
                NaturalAuditLedger.Snapshot snapshot,
                long startTick,
                NaturalAuditRuntimeReceipt.DirectorySync sync
        ) throws IOException;
    }

    private static final class LiveServer implements ServerView {
        final MinecraftServer server;

        LiveServer(MinecraftServer server) {
            this.server = Objects.requireNonNull(server);
        }

        @Override
        public Object identity() {
            return server;
        }

        @Override
        public boolean sameThread() {
            return server.isSameThread();
        }

        @Override
        public boolean startReady() {
            // Start readiness needs all four: ready, running, not stopped and not shut down.
            return server.isReady()
                    && server.isRunning()
                    && !server.isStopped()
                    && !server.isShutdown();
        }

        @Override
        public long tick() {
            return server.getTickCount();
        }

        @Override
        public Path root() throws IOException {
            // toRealPath resolves symbolic links and throws IOException if the world directory is
            // missing, which surfaces as a start failure.
            return server.getWorldPath(LevelResource.ROOT).toRealPath();
        }
    }

    private static final class LiveCollector implements CollectorRun {
        final NaturalAuditCollector collector;

        LiveCollector(NaturalAuditCollector collector) {
            this.collector = collector;
        }

        @Override
        public boolean arm() {
            return collector.arm();
        }

        @Override
        public NaturalAuditLedger.Snapshot tickEnd() {
            return collector.tickEnd();
        }

        @Override
        public NaturalAuditLedger.Snapshot abort(Throwable e) {
            return collector.abort(e);
        }

        @Override
        public NaturalAuditLedger.Snapshot seal() {
            return collector.seal();
        }

        @Override
        public NaturalAuditLedger.Snapshot snapshot() {
            return collector.snapshot();
        }

        @Override
        public Throwable firstFailure() {
            return collector.firstFailure();
        }

        @Override
        public Map<UUID, NaturalAuditMetadata.Entry> metadata() {
            return collector.metadata();
        }

        @Override
        public Map<UUID, NaturalAuditCollector.SealObservation> sealObservations() {
            return collector.sealObservations();
        }
    }

    private static final class LiveReceipt implements ReceiptRun {
        final NaturalAuditRuntimeReceipt receipt;

        LiveReceipt(NaturalAuditRuntimeReceipt receipt) {
            this.receipt = receipt;
        }

        @Override
        public void complete(
                NaturalAuditLedger.Snapshot snapshot,
                Map<UUID, NaturalAuditMetadata.Entry> metadata,
                Map<UUID, NaturalAuditCollector.SealObservation> sealObservations,
                long tick,
                Throwable cause
        ) throws IOException {
            // Map.copyOf hands the receipt an unmodifiable copy and throws NullPointerException on
            // any null key or value.
            receipt.complete(snapshot, metadata, Map.copyOf(sealObservations), tick, cause);
        }

        @Override
        public Path path() {
            return receipt.path();
        }
    }

    private static final Dependencies LIVE = new Dependencies() {
        @Override
        public CollectorRun collector(
                StartInputs inputs,
                long window,
                int capacity,
                int censusLimit
        ) {
            // A wrong raw type fails here with ClassCastException, which start lets propagate so
            // tick routes it to fail.
            return new LiveCollector(new NaturalAuditCollector(
                    (MinecraftServer) inputs.rawServer(),
                    (ServerLevel) inputs.rawLevel(),
                    (HabitatRuntime) inputs.rawRuntime(),
                    (HabitatRegistry.CatalogSource) inputs.rawCatalog(),
                    window,
                    capacity,
                    censusLimit
            ));
        }

        @Override
        public ReceiptRun receipt(
                Path root,
                NaturalAuditAdmission.Identity identity,
                NaturalAuditLedger.Snapshot snapshot,
                long startTick,
                NaturalAuditRuntimeReceipt.DirectorySync sync
        ) throws IOException {
            return new LiveReceipt(NaturalAuditRuntimeReceipt.createPending(
                    root,
                    identity,
                    snapshot,
                    startTick,
                    sync
            ));
        }
    };

    private final NaturalAuditAdmission.Identity identity;
    private final long window;
    private final int capacity;
    private final int censusLimit;
    private final NaturalAuditRuntimeReceipt.DirectorySync sync;
    private final Dependencies dependencies;

    /**
     * Set at the top of start, so a failed start is never retried.
     */
    private boolean attempted;
    private boolean terminal;
    /**
     * Lets claimTerminalReport return true only once.
     */
    private boolean terminalReportClaimed;
    /**
     * Allows exactly one skipped tick while the server is not yet ready.
     */
    private boolean initialReadinessDeferred;
    /**
     * Stays -1 until start records the server tick it armed on.
     */
    private long startTick = -1L;
    private CollectorRun collector;
    private ReceiptRun receipt;
    private NaturalAuditLedger.Snapshot terminalSnapshot;
    private Throwable firstCause;
    private Path terminalReceipt;
    /**
     * Owner server and thread are recorded during start and checked by stopping, so teardown must
     * come from the same server on the same thread.
     */
    private Object ownerIdentity;
    private Thread ownerThread;

    public NaturalAuditBootstrap(
            NaturalAuditAdmission.Identity identity,
            NaturalAuditRuntimeReceipt.DirectorySync sync
    ) {
        this(identity, sync, LIVE);
    }

    /**
     * Limits are read once here; window, capacity and censusLimit never change for this run.
     */
    NaturalAuditBootstrap(
            NaturalAuditAdmission.Identity identity,
            NaturalAuditRuntimeReceipt.DirectorySync sync,
            Dependencies dependencies
    ) {
        this.identity = Objects.requireNonNull(identity);
        this.sync = Objects.requireNonNull(sync);
        this.dependencies = Objects.requireNonNull(dependencies);
        NaturalAuditAdmission.Limits limits = Objects.requireNonNull(identity.limits());
        this.window = limits.windowTicks();
        this.capacity = limits.capacity();
        this.censusLimit = limits.censusLimit();
    }

    public synchronized NaturalAuditLedger.Snapshot tick(
            ServerTickEvent.Post post,
            MinecraftServer server,
            HabitatRuntime runtime,
            HabitatRegistry.CatalogSource catalog
    ) throws IOException {
        Objects.requireNonNull(post);
        Objects.requireNonNull(server);
        MinecraftServer postServer = post.getServer();
        // Both views wrap MinecraftServer references, so the identity check in the overload
        // compares the event's server with the given server by reference.
        LiveServer postSnapshot = new LiveServer(postServer);
        LiveServer expected = new LiveServer(server);
        // False if runtime or catalog is null, the runtime has no current stamp, or the runtime
        // does not match this server and catalog; start then refuses to arm.
        boolean publicationCurrent = runtime != null
                && catalog != null
                && runtime.currentStamp().isPresent()
                && runtime.matches(postServer, catalog);
        StartInputs inputs = new StartInputs(
                postSnapshot,
                postServer,
                postServer.overworld(),
                runtime,
                catalog,
                publicationCurrent
        );
        // Defer once while an otherwise valid server has not reported ready yet.
        if (!attempted && !terminal && !initialReadinessDeferred
                && !postServer.isReady()
                && postServer == server
                && postServer.isSameThread()
                && postServer.isRunning()
                && !postServer.isStopped()
                && !postServer.isShutdown()
                && publicationCurrent) {
            // The flag stays set, so on the next tick start runs and throws if the server is still
            // not ready.
            initialReadinessDeferred = true;
            return null;
        }
        // The lambda serves as the PostView, returning the event's server view.
        return tick(() -> postSnapshot, expected, inputs);
    }

    synchronized NaturalAuditLedger.Snapshot tick(
            PostView view,
            ServerView expectedServer,
            StartInputs inputs
    ) throws IOException {
        Objects.requireNonNull(view);
        Objects.requireNonNull(expectedServer);
        Objects.requireNonNull(inputs);
        ServerView server = Objects.requireNonNull(view.server());
        // The owner check runs before the terminal check, so even a finished audit throws when
        // given a different server.
        if (server.identity() != expectedServer.identity()
                || server.identity() != inputs.server().identity()) {
            throw new IllegalStateException("Audit server owner changed");
        }
        if (terminal) {
            return terminalSnapshot;
        }
        if (!attempted) {
            try {
                start(inputs);
            } catch (IOException | RuntimeException | AssertionError e) {
                fail(server, exactFailure(e));
                throw e;
            }
        }
        if (terminal) {
            return terminalSnapshot;
        }
        try {
            NaturalAuditLedger.Snapshot snapshot = collector.tickEnd();
            boolean friendlyMatch = snapshot.records().values().stream()
                    .anyMatch(evidence -> evidence.rule() == NaturalAuditLedger.Rule.FRIENDLY);
            boolean quietMatch = snapshot.records().values().stream()
                    .anyMatch(evidence -> evidence.rule() == NaturalAuditLedger.Rule.QUIET);
            // Seal once both rules have been observed or the audit window has elapsed.
            if ((friendlyMatch && quietMatch)
                    || (server.tick() - startTick) >= window - 1L) {
                // If finish throws, it has already marked the run terminal and cleared the
                // collector, so the catch below reaches fail, where exactFailure returns e and
                // retain skips it as the same instance.
                finish(collector.seal(), server.tick(), null);
            }
            // After sealing, the terminal snapshot returned is the one from seal, not the tick-end
            // snapshot.
            return terminal ? terminalSnapshot : snapshot;
        } catch (IOException | RuntimeException | AssertionError e) {
            fail(server, exactFailure(e));
            throw e;
        }
    }

    /**
     * Owner fields are stored before validation so that stopping can match the owner even after a
     * start that threw.
     */
    private void start(StartInputs inputs) throws IOException {
        ServerView server = inputs.server();
        attempted = true;
        ownerIdentity = server.identity();
        ownerThread = Thread.currentThread();
        if (!server.sameThread() || !server.startReady() || !inputs.publicationCurrent()) {
            throw new IllegalStateException(
                    "Published staging runtime required before audit arm"
            );
        }
        startTick = server.tick();
        collector = dependencies.collector(inputs, window, capacity, censusLimit);
        // The pending receipt is built from the collector's pre-arm snapshot before arming, so an
        // arm failure can still be written into it by fail.
        receipt = dependencies.receipt(
                server.root(),
                identity,
                collector.snapshot(),
                startTick,
                sync
        );
        terminalReceipt = receipt.path();
        if (!collector.arm()) {
            throw new IllegalStateException("Natural audit observer ownership unavailable");
        }
    }

    /**
     * Prefers the failure the collector recorded itself over the exception that reached the
     * bootstrap, since the latter may be a result of the former.
     */
    private Throwable exactFailure(Throwable e) {
        if (collector == null) {
            return e;
        }
        Throwable collectorFailure = collector.firstFailure();
        if (collectorFailure != null) {
            return collectorFailure;
        }
        return e;
    }

    public synchronized NaturalAuditLedger.Snapshot stopping(
            MinecraftServer server,
            Throwable cause
    ) throws IOException {
        return stopping(new LiveServer(server), cause);
    }

    synchronized NaturalAuditLedger.Snapshot stopping(
            ServerView server,
            Throwable cause
    ) throws IOException {
        Objects.requireNonNull(server);
        Objects.requireNonNull(cause);
        // Returns null when no start was ever tried, and the stored snapshot when already
        // terminal; nothing is torn down twice.
        if (terminal || !attempted) {
            return terminalSnapshot;
        }
        if (server.identity() != ownerIdentity
                || Thread.currentThread() != ownerThread
                || !server.sameThread()) {
            // Teardown from another server or thread is refused, leaving the audit untouched.
            throw new IllegalStateException("Wrong audit teardown owner/thread");
        }
        fail(server, exactFailure(cause));
        return terminalSnapshot;
    }

    private void fail(ServerView server, Throwable cause) {
        // retain comes before the terminal check, so causes that arrive after the end are still
        // attached as suppressed.
        retain(cause);
        if (terminal) {
            return;
        }
        NaturalAuditLedger.Snapshot sealed = null;
        if (collector != null) {
            try {
                // abort gets the first cause overall, which may differ from the cause passed into
                // this call.
                sealed = collector.abort(firstCause);
            } catch (RuntimeException | AssertionError secondary) {
                retain(secondary);
                // If abort itself fails, the plain snapshot is used so the receipt can still be
                // completed.
                sealed = collector.snapshot();
            }
        }
        // When start failed before the collector or receipt existed, no receipt is written and
        // terminalSnapshot stays null.
        if (receipt != null && sealed != null) {
            try {
                receipt.complete(
                        sealed,
                        collector.metadata(),
                        Map.copyOf(collector.sealObservations()),
                        server.tick(),
                        firstCause
                );
            } catch (IOException | RuntimeException | AssertionError secondary) {
                // Unlike finish, a receipt failure here is kept only as a cause, so teardown
                // always ends terminal.
                retain(secondary);
            }
        }
        terminalSnapshot = sealed;
        terminal = true;
        // Clearing the collector is what lets clearRuntimeReferences pass afterwards.
        collector = null;
    }

    /**
     * Marks the run terminal whether or not the receipt write succeeds, but rethrows a failed
     * write to the tick caller.
     */
    private void finish(
            NaturalAuditLedger.Snapshot sealed,
            long tick,
            Throwable cause
    ) throws IOException {
        if (terminal) {
            return;
        }
        retain(cause);
        // This throws before terminal is set, so tick's catch sends it to fail, which aborts the
        // collector.
        if (sealed.state() == NaturalAuditLedger.State.ACTIVE && firstCause == null) {
            throw new IllegalStateException("Active audit cannot produce terminal receipt");
        }
        try {
            receipt.complete(
                    sealed,
                    collector.metadata(),
                    Map.copyOf(collector.sealObservations()),
                    tick,
                    firstCause
            );
        } catch (IOException | RuntimeException | AssertionError secondary) {
            retain(secondary);
            terminalSnapshot = sealed;
            terminal = true;
            collector = null;
            throw secondary;
        }
        terminalSnapshot = sealed;
        terminal = true;
        collector = null;
    }

    /**
     * Keeps the first non-null cause and attaches later distinct ones as suppressed; the identity
     * check matters because Throwable.addSuppressed rejects self-suppression with
     * IllegalArgumentException.
     */
    private void retain(Throwable cause) {
        if (cause == null) {
            return;
        }
        if (firstCause == null) {
            firstCause = cause;
        } else if (cause != firstCause) {
            firstCause.addSuppressed(cause);
        }
    }

    public synchronized void clearRuntimeReferences() {
        // Allowed only before any attempt or after the run is terminal; the terminal snapshot,
        // first cause and receipt path stay readable afterwards.
        if (collector != null || (attempted && !terminal)) {
            throw new IllegalStateException("Refuse to orphan an active or unsettled audit observer");
        }
        receipt = null;
        ownerIdentity = null;
        ownerThread = null;
    }

    /**
     * Returns true for exactly one caller once the run is terminal, and false before then or on
     * any later call.
     */
    public synchronized boolean claimTerminalReport() {
        if (!terminal || terminalReportClaimed) {
            return false;
        }
        terminalReportClaimed = true;
        return true;
    }

    public synchronized boolean attempted() {
        return attempted;
    }

    public synchronized boolean terminal() {
        return terminal;
    }

    public synchronized NaturalAuditLedger.Snapshot terminalSnapshot() {
        return terminalSnapshot;
    }

    public synchronized Throwable firstCause() {
        return firstCause;
    }

    public synchronized Path terminalReceipt() {
        return terminalReceipt;
    }
}
