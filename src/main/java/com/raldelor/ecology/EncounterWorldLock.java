/*
 * Ties encounter storage to one running server through its vanilla session lock and the real world
 * root. The constructor takes the storage source from a mixin accessor and records the root's real
 * path and directory identity. Every check re-validates the thread, the current server, the
 * server's running state, the root path and identity, the storage object and the vanilla lock.
 * verify only passes before any level exists; loaded binds the started event once, after which
 * currentLoaded confirms the same lifetime.
 */
package com.raldelor.ecology;

import com.raldelor.mixin.EncounterServerStorageAccess;
import com.raldelor.mixin.EncounterStorageLockAccess;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Actual-startup/static capability over the retained vanilla session lock. */
public final class EncounterWorldLock implements EncounterConfigArchive.WorldLock, AutoCloseable {
  private final MinecraftServer owner;
  private final Thread thread = Thread.currentThread();
  private final LevelStorageSource.LevelStorageAccess storage;
  private final Path root;
  private final Object rootKey;
  private boolean closed;
  // Set once by loaded() from the actual started event.
  private ServerStartedEvent started;

  private EncounterWorldLock(MinecraftServer server) throws IOException {
    this.owner = server;
    if (!(server instanceof EncounterServerStorageAccess access)) {
      throw new IOException("Required server storage accessor not applied");
    }
    this.storage = access.primalrealms$storageSource();
    // toRealPath resolves links, so later checks compare against the real directory.
    this.root = server.getWorldPath(LevelResource.ROOT).toRealPath();
    // Record the directory identity so a later replacement is detected.
    this.rootKey = EncounterPathIdentity.key(root, true);
    // Construction fails if levels already exist or the server is already ready.
    verify(root);
  }

  /** Called before ServerLevels are loaded, but after vanilla has locked them. */
  public static EncounterWorldLock beforeLevels(ServerAboutToStartEvent event)
      throws IOException {
    if (event == null || event.getServer() == null) {
      throw new IOException("Actual startup event required");
    }
    return new EncounterWorldLock(event.getServer());
  }

  public MinecraftServer owner() { return owner; }
  public Path root() { return root; }

  private void current(Path requested) throws IOException {
    // Any mismatch retires the binding: another thread, another or stopped server, a moved or
    // replaced root, or a different storage source.
    if (closed || Thread.currentThread() != thread || !owner.isSameThread()
        || ServerLifecycleHooks.getCurrentServer() != owner
        || owner.isStopped() || owner.isShutdown()
        || !root.equals(requested)
        || !root.equals(owner.getWorldPath(LevelResource.ROOT).toRealPath())
        || !rootKey.equals(EncounterPathIdentity.key(root, true))
        || !(owner instanceof EncounterServerStorageAccess access)
        || access.primalrealms$storageSource() != storage
        || !(storage instanceof EncounterStorageLockAccess lockAccess)) {
      throw new IOException("Encounter world lock/lifetime binding retired");
    }
    try {
      // Re-check the vanilla session lock.
      lockAccess.primalrealms$checkWorldLock();
    } catch (RuntimeException failure) {
      throw new IOException("Vanilla world lock is no longer valid", failure);
    }
  }

  @Override public void verify(Path requested) throws IOException {
    current(requested);
    // Only valid before the server is ready and before any level exists.
    if (owner.isReady() || owner.getAllLevels().iterator().hasNext()) {
      throw new IOException("Encounter saved scan must precede level/entity loading");
    }
  }

  /** Bind the exact started event after vanilla has constructed its levels. */
  public void loaded(ServerStartedEvent event) throws IOException {
    current(root);
    // Succeeds once, only for this server's own event and only once at least one level exists.
    if (started != null || event == null || event.getServer() != owner
        || !owner.getAllLevels().iterator().hasNext()) {
      throw new IOException("Actual same-lifetime started levels required");
    }
    started = event;
  }

  /** Verify that this instance remains connected to real loaded levels. */
  public void currentLoaded() throws IOException {
    current(root);
    // Needs the bound started event and at least one live level, along with every check in
    // current.
    if (started == null || started.getServer() != owner
        || !owner.getAllLevels().iterator().hasNext()) {
      throw new IOException("Encounter loaded lifetime retired");
    }
  }

  @Override public void close() throws IOException {
    if (Thread.currentThread() != thread) {
      throw new IOException("Foreign world-lock binding close");
    }
    // Only marks this binding closed; the vanilla lock held by the storage is left as it is.
    closed = true;
  }
}
