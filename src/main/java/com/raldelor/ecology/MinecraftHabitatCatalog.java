/*
 * Builds a read-only snapshot of the server's dimension, biome, biome-tag and entity-type
 * registries, and pairs each entity type with a configured affinity. Server lifecycle and reload
 * events are forwarded to a CatalogCaptureState, which decides when a capture may run. The
 * registries are only read through the Reader given to that state, which also reports whether the
 * caller is on the server thread and whether this server is still the current, running one.
 * Lifecycle events from any other server instance are ignored.
 */
package com.raldelor.ecology;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Captures Minecraft's registry catalogue for one server lifetime. */
public final class MinecraftHabitatCatalog implements HabitatRegistry.CatalogSource {

  private final MinecraftServer server;
  private final Map<HabitatRegistry.Id, EcologyPolicy.Affinity> affinities;
  private final CatalogCaptureState state;

  public MinecraftHabitatCatalog(
      final MinecraftServer server,
      final Map<HabitatRegistry.Id, EcologyPolicy.Affinity> affinities) {
    this.server = Objects.requireNonNull(server);
    // Map.copyOf fixes the classification at construction and rejects null keys or values.
    this.affinities = Map.copyOf(affinities);
    this.state = new CatalogCaptureState(new CatalogCaptureState.Reader() {
      @Override public boolean onServerThread() { return server.isSameThread(); }

      // The identity check against the global current server makes this report false once a
      // different server becomes current, even if this one still looks running.
      @Override public boolean currentAndLive() {
        return ServerLifecycleHooks.getCurrentServer() == server
            && server.isRunning()
            && !server.isStopped()
            && !server.isShutdown();
      }

      @Override public HabitatRegistry.CatalogSnapshot read() {
        return readEngine();
      }
    });
  }

  /**
   * Conversion goes through the identifier's string form, such as "minecraft:plains", so
   * HabitatRegistry.Id's parsing rules apply.
   */
  private static HabitatRegistry.Id id(final Identifier identifier) {
    return HabitatRegistry.Id.parse(identifier.toString());
  }

  private static java.util.Set<HabitatRegistry.Id> keys(
      final Registry<?> registry) {
    final java.util.HashSet<HabitatRegistry.Id> result = new java.util.HashSet<>();
    for (final var key : registry.keySet()) result.add(id(key));
    return java.util.Set.copyOf(result);
  }

  private HabitatRegistry.CatalogSnapshot readEngine() {
    final var access = this.server.registryAccess();
    final var dimensions = keys(access.lookupOrThrow(Registries.LEVEL_STEM));
    final var biomes = access.lookupOrThrow(Registries.BIOME);
    final var biomeKeys = keys(biomes);
    final var entities = keys(access.lookupOrThrow(Registries.ENTITY_TYPE));
    // One affinity key that is not a registered entity type fails the whole read instead of being
    // dropped.
    if (!entities.containsAll(this.affinities.keySet())) {
      throw new IllegalStateException("Affinity classification names an unregistered entity");
    }
    final java.util.HashMap<HabitatRegistry.Id, java.util.Set<HabitatRegistry.Id>> tags =
        new java.util.HashMap<>();
    biomes.getTags().forEach(tag -> {
      final java.util.HashSet<HabitatRegistry.Id> members = new java.util.HashSet<>();
      // A tag member without a registry key makes orElseThrow abort the read.
      tag.forEach(holder -> members.add(id(holder.unwrapKey()
          .orElseThrow()
          .identifier())));
      // put returns the previous value, so a second tag with the same id throws instead of
      // replacing the first tag's members.
      if (tags.put(id(tag.key().location()), Set.copyOf(members)) != null) {
        throw new IllegalStateException("Duplicate biome tag");
      }
    });
    final java.util.Map<HabitatRegistry.Id, EcologyPolicy.Affinity> classified =
        new java.util.HashMap<>();
    // Entity types absent from the affinity map get UNKNOWN, so classified has exactly the same
    // keys as entities.
    for (final var entity : entities) {
      classified.put(entity,
          this.affinities.getOrDefault(entity, EcologyPolicy.Affinity.UNKNOWN));
    }
    return new HabitatRegistry.CatalogSnapshot(
        0L,
        HabitatRegistry.CatalogState.READY,
        dimensions,
        biomeKeys,
        entities,
        tags,
        classified);
  }

  @Override
  public HabitatRegistry.CatalogSnapshot capture() {
    return this.state.capture();
  }

  public void started(final ServerStartedEvent event) {
    if (event.getServer() == this.server) this.state.start();
  }

  /**
   * Unlike the lifecycle handlers, this does not check which server the event came from.
   */
  public void tagsReloaded(final TagsUpdatedEvent.ServerDataLoad event) {
    this.state.invalidate();
  }

  /**
   * The returned ticket must be passed to reloadReturned or reloadThrew; reloadThrew completes it
   * with false.
   */
  public ReloadGate.Ticket reloadBeginning() {
    return this.state.beginReload();
  }

  public <T> CompletableFuture<T> reloadReturned(
      final ReloadGate.Ticket ticket, final CompletableFuture<T> returned) {
    return this.state.observeReload(ticket, returned);
  }

  public void reloadThrew(final ReloadGate.Ticket ticket) {
    this.state.completeReload(ticket, false);
  }

  public void stopping(final ServerStoppingEvent event) {
    // Both stopping and stopped close the state, so one shutdown calls close twice.
    if (event.getServer() == this.server) this.state.close();
  }

  public void stopped(final ServerStoppedEvent event) {
    if (event.getServer() == this.server) this.state.close();
  }

  void abort() {
    // Closes the state directly, with no event and no server check.
    this.state.close();
  }
}
