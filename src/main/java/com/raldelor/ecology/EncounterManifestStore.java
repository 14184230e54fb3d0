/*
 * Binds run manifests to a generic atomic file store by supplying a format object whose hooks call
 * EncounterRunManifest's static size limit, codec and checks. The constructor passes the file,
 * opening mode, directory sync and fault settings, plus that format, to one EncounterAtomicStore.
 * Every public method forwards unchanged to it, so loading, health, poisoning, verification,
 * creation, persistence and closing follow that store's rules.
 */
package com.raldelor.ecology;

import java.io.IOException;
import java.nio.file.Path;

public final class EncounterManifestStore implements AutoCloseable {
    /**
     * One stateless format instance is shared by every store, and each hook only delegates to
     * EncounterRunManifest.
     */
    private static final EncounterAtomicStore.Format<EncounterRunManifest.Manifest> FORMAT =
            new EncounterAtomicStore.Format<>() {
        @Override
        public int maxFile() {
            return EncounterRunManifest.MAX_FILE;
        }

        @Override
        public long sequence(EncounterRunManifest.Manifest value) {
            return value.sequence();
        }

        @Override
        public byte[] encode(EncounterRunManifest.Manifest value) throws IOException {
            return EncounterRunManifest.encode(value);
        }

        @Override
        public EncounterRunManifest.Manifest decode(byte[] bytes)
                throws IOException {
            return EncounterRunManifest.decode(bytes);
        }

        // Validation hook for a starting manifest, which signals rejection by throwing
        // IOException.
        @Override
        public void initial(EncounterRunManifest.Manifest value)
                throws IOException {
            EncounterRunManifest.requireInitial(value);
        }

        // Validation hook for a step from previous to next, which also signals rejection by
        // throwing IOException.
        @Override
        public void transition(EncounterRunManifest.Manifest previous,
                EncounterRunManifest.Manifest next) throws IOException {
            EncounterRunManifest.requireTransition(previous, next);
        }
    };

    private final EncounterAtomicStore<EncounterRunManifest.Manifest> physical;

    public EncounterManifestStore(Path file, EncounterFileStore.Opening opening,
            EncounterFileStore.DirectorySync directorySync,
            EncounterFileStore.Faults faults) throws IOException {
        physical = new EncounterAtomicStore<>(file, opening, directorySync, faults, FORMAT);
    }

    public EncounterRunManifest.Manifest loaded() {
        return physical.loaded();
    }

    public boolean healthy() {
        return physical.healthy();
    }

    public void poison() {
        physical.poison();
    }

    public void verifyCurrent() throws IOException {
        physical.verifyCurrent();
    }

    public void createNew(EncounterRunManifest.Manifest manifest) throws IOException {
        physical.createNew(manifest);
    }

    /**
     * Takes the prior manifest as well as the new one, matching the persist signature of the
     * underlying store.
     */
    public void persist(EncounterRunManifest.Manifest previous,
            EncounterRunManifest.Manifest next) throws IOException {
        physical.persist(previous, next);
    }

    /**
     * The wrapped store is the only resource held, so closing it is all this wrapper does.
     */
    @Override
    public void close() throws IOException {
        physical.close();
    }
}
