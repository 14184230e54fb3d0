/*
 * Keeps at most one catalog binding per server object, keyed by identity, and routes reload and
 * lifecycle events to that binding's catalog. A binding must be installed on the server thread
 * while that server is current, before any reload hook or start event for it has been seen. A
 * server whose reload or start arrives first is recorded in MISSED and cannot be bound until it
 * stops or is aborted. around wraps a reload so the catalog sees it begin, return or throw.
 * stopping marks the binding retiring so later reloads bypass the catalog, and stopped or abort
 * remove it. All map access happens under the class lock.
 */
package com.raldelor.ecology;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class CatalogReloadBindings {
    /**
     * retiring is only read and written while the class lock is held.
     */
    public static final class Binding {
        private final MinecraftHabitatCatalog catalog;
        /**
         * Counts every around call for this server once bound, including pass-through calls that
         * took no ticket; atomic because it is incremented outside the lock.
         */
        private final AtomicLong hookCalls = new AtomicLong();
        /**
         * One-way flag set by stopping, stopped and abort; once true, around stops opening tickets
         * on the catalog.
         */
        private boolean retiring;
        private Binding(MinecraftServer server, Map<HabitatRegistry.Id, EcologyPolicy.Affinity> affinities) { catalog = new MinecraftHabitatCatalog(server, affinities); }
        public MinecraftHabitatCatalog catalog() { return catalog; }
        public long hookCalls() { return hookCalls.get(); }
    }
    /**
     * An identity map, so two server objects that compare equal still get separate bindings.
     */
    private static final IdentityHashMap<MinecraftServer, Binding> BINDINGS = new IdentityHashMap<>();
    /**
     * Servers whose reload hook or start event fired while unbound; install refuses them, so a
     * catalog never joins a lifecycle after missing one of these events.
     */
    private static final Set<MinecraftServer> MISSED = Collections.newSetFromMap(new IdentityHashMap<>());
    private CatalogReloadBindings() { }
    public static synchronized Binding install(MinecraftServer server, Map<HabitatRegistry.Id, EcologyPolicy.Affinity> affinities) {
        Objects.requireNonNull(server);
        // Any one failed condition refuses the install, including a second install for the same
        // server or one after the server was marked missed.
        if (!server.isSameThread() || ServerLifecycleHooks.getCurrentServer() != server || server.isStopped() || server.isShutdown() || MISSED.contains(server) || BINDINGS.containsKey(server)) throw new IllegalStateException("Invalid/late/duplicate reload-catalog binding");
        var binding = new Binding(server, affinities); BINDINGS.put(server, binding); return binding;
    }
    public static CompletableFuture<Void> around(MinecraftServer server, Supplier<CompletableFuture<Void>> reload) {
        Objects.requireNonNull(server); Objects.requireNonNull(reload); ReloadGate.Ticket ticket; Binding binding;
        // The ticket stays null when the server is unbound or its binding is retiring;
        // reloadBeginning is called under the lock.
        synchronized (CatalogReloadBindings.class) { binding = BINDINGS.get(server); if (binding == null) MISSED.add(server); ticket = binding == null || binding.retiring ? null : binding.catalog.reloadBeginning(); }
        if (binding != null) binding.hookCalls.incrementAndGet();
        // With no ticket the reload runs untouched and its own future is returned.
        if (ticket == null) return reload.get();
        // If the supplier itself throws, reloadThrew releases the ticket and the same exception is
        // rethrown; otherwise the catalog receives the returned future.
        try { return binding.catalog.reloadReturned(ticket, reload.get()); } catch (RuntimeException | Error ex) { binding.catalog.reloadThrew(ticket); throw ex; }
    }
    public static void started(ServerStartedEvent event) {
        Binding binding;
        // A start event for an unbound server also marks it missed.
        synchronized (CatalogReloadBindings.class) { binding = BINDINGS.get(event.getServer()); if (binding == null) MISSED.add(event.getServer()); }
        if (binding != null) binding.catalog.started(event);
    }
    public static void tagsReloaded(TagsUpdatedEvent.ServerDataLoad event) {
        // Bindings are copied under the lock and called outside it; every bound catalog receives
        // the event, whichever server raised it.
        List<Binding> snapshot; synchronized (CatalogReloadBindings.class) { snapshot = List.copyOf(BINDINGS.values()); }
        for (var binding : snapshot) binding.catalog.tagsReloaded(event);
    }
    public static void stopping(ServerStoppingEvent event) { synchronized (CatalogReloadBindings.class) { var binding = BINDINGS.get(event.getServer()); if (binding != null) { binding.retiring = true; binding.catalog.stopping(event); } } }
    /**
     * After removing the binding, the missed mark is also cleared for this server object.
     */
    public static void stopped(ServerStoppedEvent event) { synchronized (CatalogReloadBindings.class) { var binding = BINDINGS.get(event.getServer()); if (binding != null) { binding.retiring = true; binding.catalog.stopped(event); BINDINGS.remove(event.getServer()); } MISSED.remove(event.getServer()); } }
    /**
     * Removes and retires the binding without a stop event; callable only on the server's own
     * thread.
     */
    public static synchronized void abort(MinecraftServer server) { Objects.requireNonNull(server); if (!server.isSameThread()) throw new IllegalStateException("Catalog abort requires exact server thread"); var binding = BINDINGS.remove(server); if (binding != null) { binding.retiring = true; binding.catalog.abort(); } MISSED.remove(server); }
}
