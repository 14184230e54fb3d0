/*
 * Records a primate birth as a two-step ASCII JSON receipt in a per-species directory under a
 * staged world. `begin` writes `pending.json` with a fresh run id, the parents, species,
 * dimension, tick and the prior census. `complete` is called on the instance `begin` returned and
 * writes `birth-result.json`, which repeats the pending text and appends the completion fields.
 * `read` re-validates both files and returns them as a `Stored`. Every path must be a plain,
 * non-linked directory or regular file. Files are only ever created new, then forced to disk and
 * read back.
 */
package com.raldelor.primate;

import com.raldelor.npc.storage.NpcFileStore;
import com.raldelor.primate.PrimateEngine.Species;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plain fixture-local immutable birth evidence. */
final class PrimateBirthReceipt {

	/**
	 * The stage directory's final name must equal this value. The same value is embedded in both
	 * the encoded JSON and the `PENDING` pattern.
	 */
	static final String WORLD = "v101-biomes004-jungle-seed";
	/**
	 * Size cap shared by reads and writes; files outside 1..8192 bytes are rejected.
	 */
	private static final int MAX_BYTES = 8 * 1024;
	private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
	/**
	 * Matches non-negative decimals without leading zeros, up to 19 digits. This is exactly how
	 * Java prints a non-negative long or int. An int field that overflows fails `parseInt` with a
	 * `NumberFormatException`, which callers catch as `IllegalArgumentException`.
	 */
	private static final String NUM = "(0|[1-9][0-9]{0,18})";
	/**
	 * Must match the whole `pending.json` text, trailing newline included. Groups: 1 root hash,
	 * 2–4 run/first/second, 5 species, 6 dimension, 7 tick, 8 before count, 9 `beforeHash`.
	 */
	private static final java.util.regex.Pattern PENDING = java.util.regex.Pattern.compile(
			"\\{\"schema\":1,\"task\":969,\"layout\":8,\"world\":\"" + WORLD + "\",\"root\":\"([0-9a-f]{64})\""
					+ ",\"run\":\"(" + ID + ")\",\"first\":\"(" + ID + ")\",\"second\":\"(" + ID + ")\""
					+ ",\"species\":\"(primalrealms:capuchin_monkey|primalrealms:gorilla)\""
					+ ",\"dimension\":\"([a-z0-9_.-]+:[a-z0-9/._-]+)\",\"tick\":" + NUM
					+ ",\"before\":" + NUM + ",\"beforeHash\":\"([0-9a-f]{64})\"\\}\\n");
	/**
	 * Matches only the text that follows the pending prefix in `birth-result.json`. Groups: 1
	 * child, 2 after count, 3 `afterHash`, 4 `xpDelta`.
	 */
	private static final java.util.regex.Pattern COMPLETED = java.util.regex.Pattern.compile(
			",\"status\":\"COMMITTED_LIVE_OBSERVED\",\"child\":\"(" + ID + ")\",\"after\":" + NUM
					+ ",\"afterHash\":\"([0-9a-f]{64})\",\"childAge\":-24000,\"firstAge\":6000"
					+ ",\"secondAge\":6000,\"xpDelta\":([01])"
					+ ",\"existingEntitiesUnchanged\":true,\"realLoveCausePlayers\":true"
					+ ",\"feedingConsumptionObserved\":false,\"reservationCountersVerified\":false\\}\\n");

	private final Path root;
	private final Path directory;
	private final Pending identity;
	/**
	 * Exact bytes `begin` wrote to `pending.json`. `complete` checks the file still equals them
	 * and builds the result text from them.
	 */
	private final byte[] original;

	record Stored(UUID run, UUID first, UUID second, UUID child, String species, String dimension,
			long tick, int before, int after, String beforeHash, String afterHash, int xpDelta) {}

	/**
	 * The `hash` field is the `beforeHash` value.
	 */
	private record Pending(UUID run, UUID first, UUID second, String species, String dimension,
			long tick, int before, String hash) {}

	private PrimateBirthReceipt(Path root, Path directory, Pending identity, byte[] original) {
		this.root = root;
		this.directory = directory;
		this.identity = identity;
		this.original = original;
	}

	UUID run() { return identity.run(); }

	/**
	 * Accepts only an absolute, normalized, non-link directory whose real path equals itself and
	 * whose name is `WORLD`. The real-path comparison also fails when any ancestor is a symlink.
	 */
	static void world(Path stage) throws IOException {
		if (!stage.isAbsolute() || !stage.equals(stage.normalize()) || !plain(stage).isDirectory()
				|| !stage.equals(stage.toRealPath())
				|| !stage.getFileName().toString().equals(WORLD)) {
			throw new IOException("Task969 exact canonical stage world required");
		}
	}

	/**
	 * Returns empty only when the species directory does not exist. A directory holding just
	 * `pending.json` is rejected by `entries` rather than treated as absent.
	 */
	static Optional<Stored> read(Path stage, Species species) throws IOException {
		Path root = stage.toAbsolutePath().normalize();
		world(root);
		Path directory = directory(root, species, false);
		// Checked without following links, so a dangling link counts as present and is then
		// rejected by `dir`.
		if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
		dir(directory);
		entries(directory, Set.of("pending.json", "birth-result.json"));
		byte[] pendingBytes = readFile(directory.resolve("pending.json"));
		var pending = PENDING.matcher(ascii(pendingBytes));
		// The stored root hash must equal the SHA-256 of this normalized stage path. A receipt
		// copied to a world at another location therefore fails here.
		if (!pending.matches() || !pending.group(1).equals(sha(root.toString()))
				|| !pending.group(5).equals(speciesId(species))) {
			throw new IOException("Task969 foreign/malformed pending observation");
		}
		final Pending identity;
		try {
			identity = new Pending(
					UUID.fromString(pending.group(2)), UUID.fromString(pending.group(3)),
					UUID.fromString(pending.group(4)), pending.group(5), pending.group(6),
					Long.parseLong(pending.group(7)), Integer.parseInt(pending.group(8)), pending.group(9));
			validate(identity);
		} catch (IllegalArgumentException exception) {
			throw new IOException("Task969 invalid pending identity/count", exception);
		}
		// Re-encoding the parsed fields must reproduce the file byte for byte, so only the exact
		// form `encode` writes is accepted.
		if (!java.util.Arrays.equals(pendingBytes, encode(root, identity))) {
			throw new IOException("Task969 noncanonical pending observation");
		}
		// Drops the trailing "}\n" (two bytes). The result file must continue the pending object
		// from that point, for example right after the closing quote of `beforeHash`.
		String prefix = ascii(pendingBytes).substring(0, pendingBytes.length - 2);
		String resultText = ascii(readFile(directory.resolve("birth-result.json")));
		if (!resultText.startsWith(prefix)) throw new IOException("Task969 pending/result identity mismatch");
		var result = COMPLETED.matcher(resultText.substring(prefix.length()));
		if (!result.matches()) throw new IOException("Task969 missing or invalid completion");
		try {
			UUID child = UUID.fromString(result.group(1));
			int after = Integer.parseInt(result.group(2));
			// The child must be a new id, distinct from the run and both parents. The census must
			// grow by exactly one; with before 4, only after 5 passes.
			if (child.equals(identity.run()) || child.equals(identity.first()) || child.equals(identity.second())
					|| after != identity.before() + 1) {
				throw new IllegalArgumentException("Task969 invalid child/census delta");
			}
			// Listing and directory are checked again after both reads, so a change made during
			// reading is caught.
			entries(directory, Set.of("pending.json", "birth-result.json"));
			dir(directory);
			return Optional.of(new Stored(identity.run(), identity.first(), identity.second(),
					child, identity.species(), identity.dimension(), identity.tick(), identity.before(),
					after, identity.hash(), result.group(3), Integer.parseInt(result.group(4))));
		} catch (IllegalArgumentException exception) {
			throw new IOException("Task969 invalid completion identity/count", exception);
		}
	}

	/**
	 * Builds and validates the identity first. An invalid argument escapes as
	 * `IllegalArgumentException`, not `IOException`.
	 */
	static PrimateBirthReceipt begin(Path stage, UUID first, UUID second, String species,
			String dimension, long tick, int before, String hash) throws IOException {
		Path root = stage.toAbsolutePath().normalize();
		world(root);
		Species parsed = species(species);
		// The run id is random; `validate` still requires it to differ from both parents.
		var identity = new Pending(UUID.randomUUID(), first, second, species, dimension, tick, before, hash);
		validate(identity);
		Path directory = directory(root, parsed, true);
		// `createDirectory` fails if the species directory already exists, so each species gets
		// one `begin` per stage.
		Files.createDirectory(directory);
		// Syncs the parent so the new directory entry is durable before any file is written into
		// it.
		force(directory.getParent());
		dir(directory);
		byte[] bytes = encode(root, identity);
		writeNew(directory.resolve("pending.json"), bytes);
		force(directory);
		if (!java.util.Arrays.equals(readFile(directory.resolve("pending.json")), bytes)) {
			throw new IOException("Task969 pending readback differs");
		}
		return new PrimateBirthReceipt(root, directory, identity, bytes);
	}

	/**
	 * Only valid while `pending.json` is the sole entry; a second call fails because
	 * `birth-result.json` then exists. `xpDelta` must be 0 or 1.
	 */
	void complete(UUID child, int after, String afterHash, int xpDelta) throws IOException {
		world(root);
		dir(directory);
		entries(directory, Set.of("pending.json"));
		if (child == null || child.equals(identity.run()) || child.equals(identity.first())
				|| child.equals(identity.second()) || after != identity.before() + 1
				|| afterHash == null || !afterHash.matches("[0-9a-f]{64}") || xpDelta < 0 || xpDelta > 1) {
			throw new IOException("Task969 completion identity/count invalid");
		}
		// Ensures the pending evidence is unchanged since `begin` wrote it.
		if (!java.util.Arrays.equals(readFile(directory.resolve("pending.json")), original)) {
			throw new IOException("Task969 pending evidence changed");
		}
		// Must produce exactly the suffix `COMPLETED` matches; any edit here needs the same edit
		// in that pattern, or `read` rejects the receipt.
		byte[] bytes = (ascii(original).substring(0, original.length - 2)
				+ ",\"status\":\"COMMITTED_LIVE_OBSERVED\",\"child\":\"" + child + "\",\"after\":" + after
				+ ",\"afterHash\":\"" + afterHash + "\",\"childAge\":-24000,\"firstAge\":6000"
				+ ",\"secondAge\":6000,\"xpDelta\":" + xpDelta
				+ ",\"existingEntitiesUnchanged\":true,\"realLoveCausePlayers\":true"
				+ ",\"feedingConsumptionObserved\":false,\"reservationCountersVerified\":false}\n")
				.getBytes(StandardCharsets.US_ASCII);
		writeNew(directory.resolve("birth-result.json"), bytes);
		force(directory);
		// Reads back both files, so a result write that disturbed the pending file is also
		// detected.
		if (!java.util.Arrays.equals(readFile(directory.resolve("birth-result.json")), bytes)
				|| !java.util.Arrays.equals(readFile(directory.resolve("pending.json")), original)) {
			throw new IOException("Task969 result readback differs");
		}
		entries(directory, Set.of("pending.json", "birth-result.json"));
	}

	/**
	 * Requires a non-negative tick, a before count from 2 to 65535, three distinct non-null ids
	 * and a 64-char lowercase hex hash. The dimension must match the namespaced pattern and be at
	 * most 256 chars. The species must be one of the two accepted ids; null fails in `species`.
	 */
	private static void validate(Pending identity) {
		if (identity.tick() < 0L || identity.before() < 2
				|| identity.before() >= 65536
				|| identity.run() == null || identity.first() == null || identity.second() == null
				|| identity.run().equals(identity.first()) || identity.run().equals(identity.second())
				|| identity.first().equals(identity.second()) || identity.hash() == null
				|| !identity.hash().matches("[0-9a-f]{64}") || identity.dimension() == null
				|| !identity.dimension().matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
				|| identity.dimension().length() > 256) {
			throw new IllegalArgumentException("Task969 distinct identities and bounded real census required");
		}
		species(identity.species());
	}

	/**
	 * Field order and spelling must stay in step with `PENDING`, since `read` both matches and
	 * re-encodes.
	 */
	private static byte[] encode(Path root, Pending identity) {
		return ("{\"schema\":1,\"task\":969,\"layout\":8,\"world\":\"" + WORLD + "\",\"root\":\""
				+ sha(root.toString()) + "\",\"run\":\"" + identity.run() + "\",\"first\":\""
				+ identity.first() + "\",\"second\":\"" + identity.second() + "\",\"species\":\""
				+ identity.species() + "\",\"dimension\":\"" + identity.dimension()
				+ "\",\"tick\":" + identity.tick() + ",\"before\":" + identity.before()
				+ ",\"beforeHash\":\"" + identity.hash() + "\"}\n").getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Inverse of `species(String)`; the two must list the same ids.
	 */
	static String speciesId(Species species) {
		return switch (Objects.requireNonNull(species)) {
			case CAPUCHIN -> "primalrealms:capuchin_monkey";
			case GORILLA -> "primalrealms:gorilla";
		};
	}

	private static Species species(String species) {
		if ("primalrealms:capuchin_monkey".equals(species)) return Species.CAPUCHIN;
		if ("primalrealms:gorilla".equals(species)) return Species.GORILLA;
		throw new IllegalArgumentException("Task969 exact original species required");
	}

	/**
	 * Walks `primalrealms/staging-fixtures`, checking each part is a plain, non-linked directory.
	 * When `create` is set, missing parts are made and their parent synced. Only the parent chain
	 * is created; the species directory itself is left to the caller.
	 */
	private static Path directory(Path root, Species species, boolean create) throws IOException {
		String name = directoryName(species);
		var parent = root;
		for (String part : new String[] {"primalrealms", "staging-fixtures"}) {
			Path next = parent.resolve(part);
			if (!Files.exists(next, LinkOption.NOFOLLOW_LINKS)) {
				// Read-only lookups never create the fixture tree.
				if (!create) return root.resolve("primalrealms/staging-fixtures").resolve(name);
				Files.createDirectory(next);
				force(parent);
			}
			dir(next);
			parent = next;
		}
		return parent.resolve(name);
	}

	private static String directoryName(Species species) {
		return switch (Objects.requireNonNull(species)) {
			case CAPUCHIN -> "task969-birth-capuchin-v1";
			case GORILLA -> "task969-birth-gorilla-v1";
		};
	}

	/**
	 * Each entry must be an allowed name and a regular non-link file. The final set equality also
	 * fails if an allowed file is missing, e.g. pending present without result.
	 */
	private static void entries(Path directory, Set<String> allowed) throws IOException {
		var seen = new HashSet<String>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
			for (Path entry : stream) {
				if (!allowed.contains(entry.getFileName().toString()) || !plain(entry).isRegularFile()
						|| !seen.add(entry.getFileName().toString())) {
					throw new IOException("Task969 unknown/non-plain observation entry");
				}
			}
		}
		if (!seen.equals(allowed)) throw new IOException("Task969 incomplete pending observation; no replay");
	}

	/**
	 * Comparing with the real path rejects any path that passes through a link.
	 */
	private static void dir(Path path) throws IOException {
		if (!plain(path).isDirectory() || !path.toRealPath().equals(path)) {
			throw new IOException("Task969 linked/non-directory path");
		}
	}

	/**
	 * Reads attributes without following links and rejects symlinks and "other" types such as
	 * devices or pipes.
	 */
	private static BasicFileAttributes plain(Path path) throws IOException {
		var attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		if (attributes.isSymbolicLink() || attributes.isOther()) throw new IOException("Task969 non-plain path");
		return attributes;
	}

	private static byte[] readFile(Path path) throws IOException {
		var before = plain(path);
		if (!before.isRegularFile() || before.size() < 1L || before.size() > MAX_BYTES) {
			throw new IOException("Task969 invalid observation type/size");
		}
		// One byte larger than the cap, so a file that grew past the limit fills the buffer and
		// then fails the size checks.
		var buffer = ByteBuffer.allocate(MAX_BYTES + 1);
		try (var channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
			// Reads until end of file or a full buffer; a zero-byte read is an error rather than a
			// spin.
			while (buffer.hasRemaining()) {
				int read = channel.read(buffer);
				if (read < 0) break;
				if (read == 0) throw new IOException("Task969 read made no progress");
			}
			if (channel.size() != buffer.position()) throw new IOException("Task969 observation size drift");
		}
		var after = plain(path);
		// Same file key, size and modification time before and after, so a file replaced or
		// rewritten during the read is rejected. `Objects.equals` tolerates platforms that report
		// no file key.
		if (!after.isRegularFile() || !Objects.equals(before.fileKey(), after.fileKey())
				|| before.size() != after.size()
				|| !before.lastModifiedTime().equals(after.lastModifiedTime())
				|| buffer.position() != before.size()) {
			throw new IOException("Task969 changed observation read");
		}
		return java.util.Arrays.copyOf(buffer.array(), buffer.position());
	}

	/**
	 * `CREATE_NEW` fails if the file exists, so existing evidence is never replaced. `force(true)`
	 * flushes content and metadata before close.
	 */
	private static void writeNew(Path path, byte[] value) throws IOException {
		if (value.length > MAX_BYTES) throw new IOException("Task969 oversized observation");
		try (var channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW,
				StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
			var buffer = ByteBuffer.wrap(value);
			// A write that makes no progress fails instead of looping forever.
			while (buffer.hasRemaining()) if (channel.write(buffer) <= 0) {
				throw new IOException("Task969 write made no progress");
			}
			channel.force(true);
		}
	}

	private static String ascii(byte[] value) {
		return new String(value, StandardCharsets.US_ASCII);
	}

	/**
	 * Directory durability is delegated to the platform sync held by `NpcFileStore`.
	 */
	private static void force(Path directory) throws IOException {
		com.raldelor.npc.storage.NpcFileStore.PLATFORM_DIRECTORY_SYNC.force(directory);
	}

	/**
	 * Lowercase hex SHA-256 of the UTF-8 string. The exception is unreachable because every Java
	 * platform must provide SHA-256.
	 */
	static String sha(String value) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException exception) {
			throw new AssertionError(exception);
		}
	}
}
