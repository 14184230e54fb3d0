package com.raldelor.ecology.audit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Admits the natural-spawn audit on the jungle-seed staging world only, with the bounds its ledger,
 * metadata and census accept.
 */
public final class NaturalAuditAdmission {
    public static final String WORLD = "v101-biomes004-jungle-seed";
    public static final int PORT = 25566;

    private static final Limits LIMITS = new Limits(24_000L, 2, 65_536);

    private NaturalAuditAdmission() {}

    /**
     * @param windowTicks server ticks the audit observes before it seals
     * @param capacity admitted candidates the ledger and metadata may hold
     * @param censusLimit entities one census may scan across all levels
     */
    public record Limits(long windowTicks, int capacity, int censusLimit) {
        public Limits {
            if (windowTicks < 1 || windowTicks > 24_000 || capacity < 2 || capacity > 128
                    || censusLimit < 1 || censusLimit > 100_000) {
                throw new IllegalArgumentException("Bounded audit limits required");
            }
        }
    }

    /** @param root the canonical staging world root the audit was admitted for. */
    public record Identity(Path root, Limits limits) {
        public Identity {
            Objects.requireNonNull(root);
            Objects.requireNonNull(limits);
            if (!root.isAbsolute() || !root.equals(root.normalize()) || root.getFileName() == null
                    || !root.getFileName().toString().equals(WORLD)) {
                throw new IllegalArgumentException("Canonical staging world root required");
            }
        }
    }

    /**
     * Returns the audit identity for the staging server, or empty on any other port or world so the
     * audit stands aside.
     *
     * @throws IOException when the staging world root is missing, linked or not canonical
     */
    public static Optional<Identity> admit(int port, Path root) throws IOException {
        Path world = Objects.requireNonNull(root).toAbsolutePath().normalize();
        if (port != PORT || world.getFileName() == null || !world.getFileName().toString().equals(WORLD)) {
            return Optional.empty();
        }
        if (!Files.isDirectory(world, LinkOption.NOFOLLOW_LINKS) || !world.toRealPath().equals(world)) {
            throw new IOException("Linked or missing staging audit world");
        }
        return Optional.of(new Identity(world, LIMITS));
    }
}
