/*
 * Loads one world's encounter configuration from a JSON file and checks it into an immutable
 * record whose compact constructors enforce every range and cross-reference rule. parse decodes
 * strict UTF-8 through a bounded recursive reader into a Gson tree, maps each object onto the
 * nested records, and stores the SHA-256 of the exact bytes as the config hash. readInput finds
 * primalrealms/encounters.json under an absolute world root, pins directory identities through
 * file keys and a SecureDirectoryStream, and accepts the bytes only if nothing changed during the
 * read. mapping later resolves a membership scope to a current or retained profile.
 */
package com.raldelor.ecology;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Current profiles are keyed by scopes built from this config's own worldBinding and sha256, so
 * changing any byte of the file changes every current scope; retainedProfiles holds other scopes
 * that must never collide with a current one.
 */
public record EncounterConfig(
    long revision,
    String worldBinding,
    UUID namespace,
    boolean enabled,
    String rightsScope,
    Map<String, String> expectedMods,
    Set<String> expectedPacks,
    WorkLimits limits,
    Map<Pool, PoolBudget> budgets,
    List<Profile> currentProfiles,
    Map<EncounterMembership.Scope, Historical> retainedProfiles,
    String sha256) {
  public static final String FILE_NAME = "encounters.json";
  public static final String RIGHTS_SCOPE = "VANILLA_ONLY_NO_CLAIMS";
  /**
   * 65536 bytes, enforced on the raw input, on the file attributes before opening, and inside the
   * read loop.
   */
  public static final int MAX_BYTES = 64 * 1024;
  public static final int MAX_PROFILES = 32;
  public static final int MAX_HISTORY = 128;
  public static final int MAX_POINTS = 64;
  public static final int MAX_POOLS = 64;
  /**
   * object() compares key sets with equals, so a root object with any missing or extra key is
   * rejected.
   */
  private static final Set<String> ROOT = Set.of("schema", "revision",
      "worldBinding", "namespace", "enabled", "rightsScope", "expectedMods",
      "expectedPacks", "limits", "budgets", "currentProfiles",
      "retainedProfiles");
  /**
   * The same exact key set applies to profiles under currentProfiles and to the profile inside
   * each retainedProfiles entry.
   */
  private static final Set<String> PROFILE = Set.of("id", "revision",
      "controller", "enabled", "kind", "entity", "category", "dimension",
      "mode", "rule", "regionKey", "bounds", "sampling", "candidates",
      "waypoints", "minGroup", "maxGroup", "attemptIntervalTicks",
      "routeIntervalTicks", "lifetimeTicks", "arrivalRadiusBlocks");
  private static final Set<String> HISTORY = Set.of("scope", "profile");
  private static final Set<String> SCOPE = Set.of("worldBinding",
      "configSha256", "profileId", "profileRevision", "controller", "kind");
  private static final Set<String> BOX = Set.of("minX", "minY", "minZ", "maxX",
      "maxY", "maxZ");

  /**
   * Null collections or null elements make the copyOf calls throw NullPointerException, which
   * parse turns into its generic IOException.
   */
  public EncounterConfig {
    positive(revision);
    // Excluding Long.MAX_VALUE leaves room to add one to the revision without overflow.
    check(revision != Long.MAX_VALUE);
    world(worldBinding);
    Objects.requireNonNull(namespace);
    check(RIGHTS_SCOPE.equals(rightsScope));
    hash(sha256);
    Objects.requireNonNull(limits);
    // The later field assignments store these unmodifiable copies, so collections the caller keeps
    // cannot alter the record afterwards.
    var mods = Map.copyOf(expectedMods);
    var packs = Set.copyOf(expectedPacks);
    var pools = Map.copyOf(budgets);
    var current = List.copyOf(currentProfiles);
    var history = Map.copyOf(retainedProfiles);
    // expectedMods and expectedPacks each need 1 to 128 entries, while budgets, current profiles
    // and history may be empty up to their caps.
    check(!mods.isEmpty() && mods.size() <= 128
        && !packs.isEmpty() && packs.size() <= 128
        && pools.size() <= MAX_POOLS && current.size() <= MAX_PROFILES
        && history.size() <= MAX_HISTORY);
    mods.forEach((id, version) -> {
      check(id.matches("[a-z][a-z0-9_]{0,63}"));
      textValue(version);
    });
    packs.forEach(EncounterConfig::textValue);
    // ids and scopes are shared with the history loop below, so a retained scope equal to any
    // current profile's scope fails; definitions makes sure one controller, id, revision and kind
    // never name two different profiles.
    var ids = new HashSet<String>();
    var scopes = new HashSet<EncounterMembership.Scope>();
    var definitions = new HashMap<Definition, Profile>();
    for (var profile : current) {
      definition(definitions, profile);
      check(ids.add(profile.id())
          && scopes.add(profile.scope(worldBinding, sha256)));
      // Each current profile needs a budget for its exact dimension and mode; its maxGroup must
      // fit both that budget and membersPerRun, and its minGroup must fit candidatesPerTick.
      var budget = pools.get(profile.pool());
      check(budget != null);
      check(profile.maxGroup() <= budget.maxGroup()
          && profile.maxGroup() <= limits.membersPerRun());
      check(profile.minGroup() <= limits.candidatesPerTick());
    }
    // Each retained entry must be keyed by its own scope, belong to this world, point to a pool
    // with a budget, and not repeat a scope already seen.
    for (var historical : history.entrySet()) {
      var value = historical.getValue();
      definition(definitions, value.profile());
      check(historical.getKey().equals(value.scope())
          && worldBinding.equals(value.scope().worldBinding())
          && pools.containsKey(value.pool()) && scopes.add(value.scope()));
    }
    // An enabled config needs at least one enabled current profile; a disabled one may have none.
    check(!enabled || current.stream().anyMatch(Profile::enabled));
    expectedMods = mods;
    expectedPacks = packs;
    budgets = pools;
    currentProfiles = current;
    retainedProfiles = history;
  }

  /**
   * putIfAbsent returns the earlier profile under the same key. For example, two entries with the
   * same controller, id and revision 3 of kind PATROL but different bounds are not equal and fail,
   * while an identical repeat passes.
   */
  private static void definition(Map<Definition, Profile> definitions,
      Profile profile) {
    var existing = definitions.putIfAbsent(new Definition(profile.controller(),
        profile.id(), profile.revision(), profile.kind()), profile);
    check(existing == null || existing.equals(profile));
  }

  /**
   * A scope from another world yields empty. If the hash is this config's, the at most 32 current
   * profiles are searched and a match is wrapped in a fresh Historical; with no match, or any
   * other hash, the retained map decides.
   */
  public Optional<Historical> mapping(EncounterMembership.Scope scope) {
    if (scope == null || !worldBinding.equals(scope.worldBinding())) {
      return Optional.empty();
    }
    if (sha256.equals(scope.configSha256())) {
      for (var profile : currentProfiles) {
        if (profile.scope(worldBinding, sha256).equals(scope)) {
          return Optional.of(new Historical(scope, profile));
        }
      }
    }
    return Optional.ofNullable(retainedProfiles.get(scope));
  }

  /**
   * Record constructors signal bad values with IllegalArgumentException; parse catches it and
   * rethrows its own IOException.
   */
  private static void check(boolean value) {
    if (!value) throw new IllegalArgumentException("Invalid encounter input");
  }

  private static void positive(long value) {
    check(value > 0L);
  }

  /**
   * Between 1 and 96 characters, starting with a letter or digit.
   */
  private static void world(String value) {
    check(value != null && value.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,95}"));
  }

  private static void hash(String value) {
    check(value != null && value.matches("[0-9a-f]{64}"));
  }

  /**
   * A lowercase namespace:path identifier of up to 256 characters, such as minecraft:pillager.
   */
  private static void resource(String value) {
    check(value != null && value.length() <= 256
        && value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"));
  }

  /**
   * Needs a non-blank value of at most 256 UTF-16 units with no control characters and only
   * complete surrogate pairs. A high surrogate as the last unit fails because ++i reaches the
   * length; when the pair is valid, ++i also skips over the low half.
   */
  private static void textValue(String value) {
    check(value != null && !value.isBlank() && value.length() <= 256);
    for (var i = 0; i < value.length(); i++) {
      var character = value.charAt(i);
      check(!Character.isISOControl(character));
      if (Character.isHighSurrogate(character)) {
        check(++i < value.length()
            && Character.isLowSurrogate(value.charAt(i)));
      } else {
        check(!Character.isLowSurrogate(character));
      }
    }
  }

  /**
   * Gives an inclusive range inside plus or minus limit, with minimum at most maximum; equal ends
   * are allowed.
   */
  private static boolean axis(int minimum, int maximum, int limit) {
    return minimum >= -limit && maximum <= limit && minimum <= maximum;
  }

  /**
   * Only two combinations pass: TRAVELLER with minecraft:wandering_trader and FRIENDLY, or PATROL
   * with minecraft:pillager and DANGER. Any other kind fails through the false branch.
   */
  private static void identity(EncounterRoutePolicy.Kind kind, String entity,
      HabitatRegistry.Category category) {
    Objects.requireNonNull(kind);
    Objects.requireNonNull(category);
    resource(entity);
    check(kind == EncounterRoutePolicy.Kind.TRAVELLER
        ? "minecraft:wandering_trader".equals(entity)
            && category == HabitatRegistry.Category.FRIENDLY
        : kind == EncounterRoutePolicy.Kind.PATROL
            && "minecraft:pillager".equals(entity)
            && category == HabitatRegistry.Category.DANGER);
  }

  /**
   * Needs 1 to 64 points with no duplicates by record equality. Under FIXED sampling every point
   * must lie in the bounds; PLAYER_RELATIVE skips that test.
   */
  private static List<Position> positions(List<Position> values, Bounds bounds,
      Sampling sampling) {
    var copy = List.copyOf(values);
    check(!copy.isEmpty() && copy.size() <= MAX_POINTS
        && new HashSet<>(copy).size() == copy.size());
    check(sampling == Sampling.PLAYER_RELATIVE
        || copy.stream().allMatch(bounds::contains));
    return copy;
  }

  /**
   * Every parse failure shares this one message, so the error never says which field was at fault.
   */
  private static IOException invalid() {
    return new IOException("Invalid bounded encounter configuration");
  }

  private static void need(boolean value) throws IOException {
    if (!value) throw invalid();
  }

  /**
   * nodes is a one-element array so the count is shared across the recursion: at most 8192 values
   * in the whole document and a depth of at most 8, with the root at depth 0.
   */
  private static JsonElement value(JsonReader reader, int depth, int[] nodes)
      throws IOException {
    need(depth <= 8 && ++nodes[0] <= 8192);
    return switch (reader.peek()) {
    case BEGIN_OBJECT -> {
      reader.beginObject();
      var object = new JsonObject();
      while (reader.hasNext()) {
        var name = reader.nextName();
        // Names are limited to 64 characters and repeated names are rejected before their value is
        // read, so a later duplicate cannot silently replace an earlier value.
        need(name.length() <= 64 && !object.has(name));
        object.add(name, value(reader, depth + 1, nodes));
      }
      reader.endObject();
      yield object;
    }
    case BEGIN_ARRAY -> {
      reader.beginArray();
      var array = new JsonArray();
      while (reader.hasNext()) {
        // The size is checked before each add, so the 129th element fails.
        need(array.size() < 128);
        array.add(value(reader, depth + 1, nodes));
      }
      reader.endArray();
      yield array;
    }
    // textValue rejects blank or control-character strings; its IllegalArgumentException is caught
    // in parse.
    case STRING -> {
      var text = reader.nextString();
      textValue(text);
      yield new JsonPrimitive(text);
    }
    case NUMBER -> {
      // On a NUMBER token nextString returns the literal text. The pattern admits only plain
      // integers, with no sign other than minus, no leading zeros, fraction or exponent.
      // 9223372036854775808 passes the pattern, but Long.parseLong throws NumberFormatException,
      // which parse also catches.
      var text = reader.nextString();
      need(text.length() <= 20 && text.matches("-?(0|[1-9][0-9]*)"));
      yield new JsonPrimitive(Long.parseLong(text));
    }
    case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
    // Nulls fall into this branch and are rejected.
    default -> throw invalid();
    };
  }

  /**
   * A null names skips the key check; it is used for expectedMods, whose keys are free-form.
   */
  private static JsonObject object(JsonElement value, Set<String> names)
      throws IOException {
    need(value != null && value.isJsonObject());
    var object = value.getAsJsonObject();
    if (names != null) need(object.keySet().equals(names));
    return object;
  }

  private static JsonArray array(JsonObject object, String name, int maximum)
      throws IOException {
    var value = object.get(name);
    need(value != null && value.isJsonArray());
    var array = value.getAsJsonArray();
    need(array.size() <= maximum);
    return array;
  }

  private static JsonPrimitive primitive(JsonObject object, String name)
      throws IOException {
    var value = object.get(name);
    need(value != null && value.isJsonPrimitive());
    return value.getAsJsonPrimitive();
  }

  private static String string(JsonObject object, String name)
      throws IOException {
    var value = primitive(object, name);
    need(value.isString());
    return value.getAsString();
  }

  /**
   * value() stores every number as a long, so getAsLong returns it exactly.
   */
  private static long number(JsonObject object, String name)
      throws IOException {
    var value = primitive(object, name);
    need(value.isNumber());
    return value.getAsLong();
  }

  /**
   * Narrows with a range check, so 3000000000 is rejected instead of wrapping to a negative int.
   */
  private static int integer(JsonObject object, String name)
      throws IOException {
    var value = number(object, name);
    need(value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE);
    return (int) value;
  }

  private static boolean bool(JsonObject object, String name)
      throws IOException {
    var value = primitive(object, name);
    need(value.isBoolean());
    return value.getAsBoolean();
  }

  /**
   * The round trip requires the canonical lowercase 36-character form, because UUID.fromString
   * also accepts uppercase or shortened groups that toString would print differently.
   */
  private static UUID uuid(JsonObject object, String name) throws IOException {
    var text = string(object, name);
    var value = UUID.fromString(text);
    need(value.toString().equals(text));
    return value;
  }

  /**
   * valueOf throws IllegalArgumentException for an unknown name, and the Pool constructor also
   * refuses UNKNOWN.
   */
  private static Pool pool(JsonObject object) throws IOException {
    return new Pool(string(object, "dimension"),
        EcologyPolicy.Mode.valueOf(string(object, "mode")));
  }

  private static Bounds bounds(JsonObject object) throws IOException {
    var value = object(object.get("bounds"), BOX);
    return new Bounds(integer(value, "minX"), integer(value, "minY"),
        integer(value, "minZ"), integer(value, "maxX"), integer(value, "maxY"),
        integer(value, "maxZ"));
  }

  private static List<Position> points(JsonObject object, String name)
      throws IOException {
    var result = new ArrayList<Position>();
    for (var element : array(object, name, MAX_POINTS)) {
      var value = object(element, Set.of("x", "y", "z"));
      result.add(
          new Position(integer(value, "x"), integer(value, "y"), integer(value, "z")));
    }
    return result;
  }

  private static WorkLimits limits(JsonObject object) throws IOException {
    var value = object(object.get("limits"), Set.of("candidatesPerTick",
        "routesPerTick", "queryPositions", "membersPerRun", "pendingRuns",
        "storedRuns"));
    return new WorkLimits(integer(value, "candidatesPerTick"),
        integer(value, "routesPerTick"), integer(value, "queryPositions"),
        integer(value, "membersPerRun"), integer(value, "pendingRuns"),
        integer(value, "storedRuns"));
  }

  /**
   * Two budgets with the same dimension and mode make putIfAbsent return non-null and fail. The
   * PoolBudget is built, and so validated, before that duplicate test.
   */
  private static Map<Pool, PoolBudget> budgets(JsonObject object)
      throws IOException {
    var result = new LinkedHashMap<Pool, PoolBudget>();
    var names = Set.of("dimension", "mode", "maxOccupied", "maxPending",
        "maxGroup", "attemptsPerWindow", "windowTicks", "cooldownTicks");
    for (var element : array(object, "budgets", MAX_POOLS)) {
      var value = object(element, names);
      need(result.putIfAbsent(pool(value), new PoolBudget(
          integer(value, "maxOccupied"), integer(value, "maxPending"),
          integer(value, "maxGroup"), integer(value, "attemptsPerWindow"),
          number(value, "windowTicks"), number(value, "cooldownTicks"))) == null);
    }
    return result;
  }

  private static List<Profile> profiles(JsonObject object) throws IOException {
    var result = new ArrayList<Profile>();
    for (var element : array(object, "currentProfiles", MAX_PROFILES)) {
      result.add(profile(object(element, PROFILE)));
    }
    return result;
  }

  /**
   * Key presence was already checked against PROFILE, so each accessor here fails only on a wrong
   * type or an invalid value.
   */
  private static Profile profile(JsonObject value) throws IOException {
    return new Profile(string(value, "id"), number(value, "revision"),
        uuid(value, "controller"), bool(value, "enabled"),
        EncounterRoutePolicy.Kind.valueOf(string(value, "kind")),
        string(value, "entity"),
        HabitatRegistry.Category.valueOf(string(value, "category")),
        pool(value), string(value, "rule"), string(value, "regionKey"),
        bounds(value), Sampling.valueOf(string(value, "sampling")),
        points(value, "candidates"), points(value, "waypoints"),
        integer(value, "minGroup"), integer(value, "maxGroup"),
        number(value, "attemptIntervalTicks"), number(value,
            "routeIntervalTicks"),
        integer(value, "lifetimeTicks"), integer(value, "arrivalRadiusBlocks"));
  }

  /**
   * Each scope is read from its own object and paired with a full profile; Historical checks that
   * the two agree, and a repeated scope fails.
   */
  private static Map<EncounterMembership.Scope, Historical> history(
      JsonObject object) throws IOException {
    var result = new LinkedHashMap<EncounterMembership.Scope, Historical>();
    for (var element : array(object, "retainedProfiles", MAX_HISTORY)) {
      var item = object(element, HISTORY);
      var scopeValue = object(item.get("scope"), SCOPE);
      var scope = new EncounterMembership.Scope(
          string(scopeValue, "worldBinding"), string(scopeValue, "configSha256"),
          string(scopeValue, "profileId"), number(scopeValue, "profileRevision"),
          uuid(scopeValue, "controller"),
          EncounterRoutePolicy.Kind.valueOf(string(scopeValue, "kind")));
      need(result.putIfAbsent(scope, new Historical(scope,
          profile(object(item.get("profile"), PROFILE)))) == null);
    }
    return result;
  }

  /**
   * expectedWorld must equal the file's worldBinding, which ties a file to the world directory it
   * was found in.
   */
  public static EncounterConfig parse(byte[] input, String expectedWorld)
      throws IOException {
    need(input != null && input.length > 0 && input.length <= MAX_BYTES
        && expectedWorld != null);
    // The digest and the parser both read this private copy, so changes to the caller's array
    // cannot make them see different bytes.
    var bytes = input.clone();
    // A UTF-8 byte order mark is rejected.
    need(bytes.length < 3 || bytes[0] != (byte) 0xEF || bytes[1] != (byte) 0xBB
        || bytes[2] != (byte) 0xBF);
    // REPORT makes bad UTF-8 raise an IOException instead of being replaced with substitute
    // characters, which would let different bytes parse the same.
    var decoder = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT);
    try (var reader = new JsonReader(new InputStreamReader(
        new ByteArrayInputStream(bytes), decoder))) {
      reader.setStrictness(Strictness.STRICT);
      // This nesting limit mirrors the depth check in value().
      reader.setNestingLimit(8);
      var root = object(value(reader, 0, new int[1]), ROOT);
      // END_DOCUMENT rules out trailing content after the root object; only schema 1 is accepted.
      need(reader.peek() == JsonToken.END_DOCUMENT
          && number(root, "schema") == 1L
          && expectedWorld.equals(string(root, "worldBinding")));
      var modsValue = object(root.get("expectedMods"), null);
      need(modsValue.size() <= 128);
      var mods = new LinkedHashMap<String, String>();
      // Only the value types are checked here; key format and count are checked again in the
      // record constructor.
      for (var key : modsValue.keySet()) mods.put(key,
          string(modsValue, key));
      var packs = new LinkedHashSet<String>();
      // Duplicate pack names in the array are rejected instead of being merged by the set.
      for (var element : array(root, "expectedPacks", 128)) {
        need(element.isJsonPrimitive()
            && element.getAsJsonPrimitive().isString());
        need(packs.add(element.getAsString()));
      }
      // The hash covers the exact raw bytes, so even a whitespace change gives a new sha256 and
      // thus new current scopes.
      var digest = HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(bytes));
      return new EncounterConfig(number(root, "revision"),
          string(root, "worldBinding"), uuid(root, "namespace"),
          bool(root, "enabled"), string(root, "rightsScope"), mods, packs,
          limits(root), budgets(root), profiles(root), history(root), digest);
    } catch (IOException | IllegalArgumentException | IllegalStateException
        | NullPointerException exception) {
      throw invalid();
    } catch (NoSuchAlgorithmException exception) {
      throw new IOException("Required digest unavailable");
    }
  }

  /**
   * Returns null only when the path does not exist; other I/O errors propagate. NOFOLLOW_LINKS
   * makes a symlink report as a link instead of its target.
   */
  private static BasicFileAttributes optionalAttributes(Path path)
      throws IOException {
    try {
      return Files.readAttributes(path, BasicFileAttributes.class,
          LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException ignored) {
      return null;
    }
  }

  /**
   * A null file key means the file system gives no stable identity, and reading is refused instead
   * of relying on paths alone.
   */
  private static void identityAvailable(BasicFileAttributes attributes)
      throws IOException {
    if (attributes.fileKey() == null) {
      throw new IOException("Stable encounter path identity unsupported; held");
    }
  }

  /**
   * Comparing with toRealPath rejects a path that goes through a symlinked ancestor or is spelled
   * in another form.
   */
  private static BasicFileAttributes directory(Path path) throws IOException {
    var attributes = Files.readAttributes(path, BasicFileAttributes.class,
        LinkOption.NOFOLLOW_LINKS);
    identityAvailable(attributes);
    need(attributes.isDirectory() && !attributes.isSymbolicLink()
        && !attributes.isOther() && path.equals(path.toRealPath()));
    return attributes;
  }

  /**
   * Fails unless path now resolves to a directory with the expected file key.
   */
  private static void sameDirectory(Path path,
      BasicFileAttributes expected) throws IOException {
    need(expected.fileKey().equals(directory(path).fileKey()));
  }

  /**
   * These attributes come from the open stream itself, so they describe the directory actually
   * opened even if its path now points elsewhere.
   */
  private static BasicFileAttributes handle(SecureDirectoryStream<Path> stream)
      throws IOException {
    var view = stream.getFileAttributeView(BasicFileAttributeView.class);
    need(view != null);
    var attributes = view.readAttributes();
    identityAvailable(attributes);
    need(attributes.isDirectory() && !attributes.isSymbolicLink()
        && !attributes.isOther());
    return attributes;
  }

  /**
   * Looks up name relative to the open directory without following links; it must be a regular
   * file of 1 to MAX_BYTES bytes.
   */
  private static BasicFileAttributes leaf(SecureDirectoryStream<Path> stream,
      Path name) throws IOException {
    var view = stream.getFileAttributeView(name, BasicFileAttributeView.class,
        LinkOption.NOFOLLOW_LINKS);
    need(view != null);
    var attributes = view.readAttributes();
    identityAvailable(attributes);
    need(attributes.isRegularFile() && !attributes.isSymbolicLink()
        && !attributes.isOther() && attributes.size() > 0
        && attributes.size() <= MAX_BYTES);
    return attributes;
  }

  /**
   * expected holds the attributes taken by path before the secure open; the relative lookup must
   * show the same file key, size and modification time.
   */
  private static byte[] bytes(SecureDirectoryStream<Path> stream, Path name,
      BasicFileAttributes expected) throws IOException {
    var before = leaf(stream, name);
    need(expected.fileKey().equals(before.fileKey())
        && expected.size() == before.size()
        && expected.lastModifiedTime().equals(before.lastModifiedTime()));
    byte[] result;
    try (var channel = stream.newByteChannel(name,
        Set.of(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS));
        var output = new ByteArrayOutputStream()) {
      need(channel.size() == before.size());
      // Cleared after each read; a zero-byte read fails, and the running total may never pass
      // MAX_BYTES even if the file grows during the loop.
      var buffer = ByteBuffer.allocate(MAX_BYTES);
      while (true) {
        var read = channel.read(buffer);
        if (read < 0) break;
        need(read > 0 && (long) output.size() + read <= MAX_BYTES);
        output.write(buffer.array(), 0, read);
        buffer.clear();
      }
      // Checking the channel size again catches growth or truncation that happened during the
      // loop.
      need(channel.size() == before.size());
      result = output.toByteArray();
    }
    // The file must not have changed while it was read.
    var after = leaf(stream, name);
    need(before.fileKey().equals(after.fileKey())
        && before.size() == after.size() && after.size() == result.length
        && before.lastModifiedTime().equals(after.lastModifiedTime()));
    return result;
  }

  /**
   * Keeps the parsed config and drops the raw bytes.
   */
  public static Optional<EncounterConfig> read(Path worldRoot)
      throws IOException {
    return readInput(worldRoot).map(Input::config);
  }

  /**
   * The root must be absolute, normalized and not a file-system root, because its last name
   * becomes the expected world binding; a root ending in alpha expects worldBinding alpha.
   */
  public static Optional<Input> readInput(Path worldRoot) throws IOException {
    need(worldRoot != null && worldRoot.isAbsolute()
        && worldRoot.equals(worldRoot.normalize())
        && worldRoot.getFileName() != null);
    var root = worldRoot;
    // The root's key is taken first and compared again before every return, so a root that changes
    // meanwhile fails instead of giving empty or data.
    var rootKey = EncounterPathIdentity.key(root, true);
    var directory = root.resolve("primalrealms");
    // A missing primalrealms directory means no configuration, which is accepted only if the root
    // is unchanged.
    if (optionalAttributes(directory) == null) {
      need(rootKey.equals(EncounterPathIdentity.key(root, true)));
      return Optional.empty();
    }
    var directoryKey = EncounterPathIdentity.key(directory, true);
    var file = directory.resolve(FILE_NAME);
    var first = optionalAttributes(file);
    // A missing file is treated the same way, after both directory keys are checked again.
    if (first == null) {
      need(directoryKey.equals(EncounterPathIdentity.key(directory, true))
          && rootKey.equals(EncounterPathIdentity.key(root, true)));
      return Optional.empty();
    }
    // These checks by path run before any open; toRealPath rejects a file reached through a
    // symlink.
    need(first.isRegularFile() && !first.isSymbolicLink() && !first.isOther()
        && first.size() > 0 && first.size() <= MAX_BYTES
        && file.equals(file.toRealPath()));
    byte[] bytes;
    try (var probe = Files.newDirectoryStream(root)) {
      // Only a SecureDirectoryStream can open entries relative to an open directory; without one
      // the read is refused.
      if (!(probe instanceof SecureDirectoryStream<Path> stream)) {
        throw new IOException(
            "Secure relative encounter reads unsupported; held");
      }
      var rootAttributes = directory(root);
      var directoryAttributes = directory(directory);
      identityAvailable(first);
      // The key from EncounterPathIdentity, the path attributes and the open handle must all name
      // the same root, and the first two must agree for primalrealms.
      need(rootKey.equals(rootAttributes.fileKey())
          && directoryKey.equals(directoryAttributes.fileKey())
          && rootAttributes.fileKey().equals(handle(stream).fileKey()));
      // Opening the child relative to the root handle without following links means the directory
      // read is the child of the root just checked.
      try (var primal = stream.newDirectoryStream(
          root.getFileSystem().getPath("primalrealms"),
          LinkOption.NOFOLLOW_LINKS)) {
        // The handle is checked before and after the read so a swap during the read fails.
        need(directoryAttributes.fileKey().equals(handle(primal).fileKey()));
        bytes = bytes(primal, root.getFileSystem().getPath(FILE_NAME), first);
        need(directoryAttributes.fileKey().equals(handle(primal).fileKey()));
      }
      need(rootAttributes.fileKey().equals(handle(stream).fileKey()));
    }
    // Both directories must still be the ones identified before the read.
    need(directoryKey.equals(EncounterPathIdentity.key(directory, true))
        && rootKey.equals(EncounterPathIdentity.key(root, true)));
    return Optional.of(
        new Input(parse(bytes, root.getFileName().toString()), bytes));
  }

  /**
   * Pairs a config with the exact bytes it came from; the constructor parses the bytes again with
   * the config's world binding and requires an equal result, so an Input cannot hold bytes that
   * would yield a different config.
   */
  public record Input(EncounterConfig config, byte[] bytes) {
    public Input {
      Objects.requireNonNull(config);
      Objects.requireNonNull(bytes);
      bytes = bytes.clone();
      try {
        if (!config.equals(parse(bytes, config.worldBinding()))) {
          throw new IllegalArgumentException("Encounter input binding differs");
        }
      } catch (IOException exception) {
        throw new IllegalArgumentException("Invalid encounter input binding",
            exception);
      }
    }

    /**
     * Hands out a copy so callers cannot change the stored bytes.
     */
    public byte[] bytes() {
      return bytes.clone();
    }
  }

  /**
   * A budget key: a resource-style dimension id plus a known mode.
   */
  public record Pool(String dimension, EcologyPolicy.Mode mode) {
    public Pool {
      resource(dimension);
      Objects.requireNonNull(mode);
      check(mode != EcologyPolicy.Mode.UNKNOWN);
    }
  }

  /**
   * Every value must be positive, with maxGroup at most maxPending, maxPending at most
   * maxOccupied, and maxGroup at most 16. For example, 8, 4, 2 passes, while a maxGroup of 5 with
   * maxPending 4 fails.
   */
  public record PoolBudget(int maxOccupied, int maxPending, int maxGroup,
      int attemptsPerWindow, long windowTicks, long cooldownTicks) {
    public PoolBudget {
      positive(maxOccupied);
      positive(maxPending);
      positive(maxGroup);
      positive(attemptsPerWindow);
      positive(windowTicks);
      positive(cooldownTicks);
      check(maxPending <= maxOccupied && maxGroup <= maxPending
          && maxGroup <= 16);
    }
  }

  /**
   * Per-tick counts are capped at 64 and membersPerRun at 16, with pendingRuns at most storedRuns,
   * which is at most 4096.
   */
  public record WorkLimits(int candidatesPerTick, int routesPerTick,
      int queryPositions, int membersPerRun, int pendingRuns,
      int storedRuns) {
    public WorkLimits {
      positive(candidatesPerTick);
      positive(routesPerTick);
      positive(queryPositions);
      positive(membersPerRun);
      positive(pendingRuns);
      positive(storedRuns);
      check(candidatesPerTick <= MAX_POINTS && routesPerTick <= MAX_POINTS
          && queryPositions <= MAX_POINTS && membersPerRun <= 16
          && pendingRuns <= storedRuns && storedRuns <= 4096);
    }
  }

  public record Position(int x, int y, int z) {
    public Position {
      // The casts to long happen before Math.abs, because Math.abs(Integer.MIN_VALUE) stays
      // negative as an int and would slip past the limit.
      check(Math.abs((long) x) <= 30_000_000 && Math.abs((long) z) <= 30_000_000
          && Math.abs((long) y) <= 4096);
    }
  }

  /**
   * FIXED points must lie inside the profile bounds; PLAYER_RELATIVE points are not checked
   * against them.
   */
  public enum Sampling {FIXED, PLAYER_RELATIVE}

  /**
   * Both ends of each axis are inclusive, in contains and in the constructor.
   */
  public record Bounds(int minX, int minY, int minZ, int maxX, int maxY,
      int maxZ) {
    public Bounds {
      check(axis(minX, maxX, 30_000_000) && axis(minY, maxY, 4096)
          && axis(minZ, maxZ, 30_000_000));
    }

    public boolean contains(Position position) {
      return position != null && position.x >= minX && position.x <= maxX
          && position.y >= minY && position.y <= maxY && position.z >= minZ
          && position.z <= maxZ;
    }

    public EncounterRoutePolicy.Territory territory() {
      return new EncounterRoutePolicy.Territory(minX, minY, minZ, maxX, maxY,
          maxZ);
    }
  }

  /**
   * A profile needs at least as many distinct candidates as its maxGroup; a maxGroup of 4 needs at
   * least four, all inside the bounds under FIXED sampling.
   */
  public record Profile(String id, long revision, UUID controller,
      boolean enabled, EncounterRoutePolicy.Kind kind, String entity,
      HabitatRegistry.Category category, Pool pool, String rule,
      String regionKey, Bounds bounds, Sampling sampling,
      List<Position> candidates, List<Position> waypoints, int minGroup,
      int maxGroup, long attemptIntervalTicks, long routeIntervalTicks,
      int lifetimeTicks, int arrivalRadiusBlocks) {
    public Profile {
      resource(id);
      positive(revision);
      check(revision != Long.MAX_VALUE);
      Objects.requireNonNull(controller);
      Objects.requireNonNull(pool);
      identity(kind, entity, category);
      resource(rule);
      resource(regionKey);
      Objects.requireNonNull(bounds);
      Objects.requireNonNull(sampling);
      var sourcePoints = positions(candidates, bounds, sampling);
      var sourceRoute = positions(waypoints, bounds, sampling);
      positive(minGroup);
      positive(maxGroup);
      check(minGroup <= maxGroup && maxGroup <= 16
          && sourcePoints.size() >= maxGroup);
      positive(attemptIntervalTicks);
      positive(routeIntervalTicks);
      positive(lifetimeTicks);
      positive(arrivalRadiusBlocks);
      candidates = sourcePoints;
      waypoints = sourceRoute;
    }

    /**
     * The scope includes the config hash, so the same profile read from changed file bytes
     * produces a different scope.
     */
    public EncounterMembership.Scope scope(String worldBinding,
        String configSha256) {
      return new EncounterMembership.Scope(worldBinding, configSha256, id,
          revision, controller, kind);
    }
  }

  /**
   * The scope must agree with its profile on id, revision, controller and kind; its world and hash
   * are checked by the outer constructor, not here.
   */
  public record Historical(EncounterMembership.Scope scope, Profile profile) {
    public Historical {
      Objects.requireNonNull(scope);
      Objects.requireNonNull(profile);
      check(scope.profileId().equals(profile.id())
          && scope.profileRevision() == profile.revision()
          && scope.controller().equals(profile.controller())
          && scope.kind() == profile.kind());
    }

    public Pool pool() {
      return profile.pool();
    }

    public String entity() {
      return profile.entity();
    }

    public HabitatRegistry.Category category() {
      return profile.category();
    }

    public String regionKey() {
      return profile.regionKey();
    }

    public Bounds bounds() {
      return profile.bounds();
    }
  }

  /**
   * The key for the check that one controller, id, revision and kind always describe the same
   * profile.
   */
  private record Definition(UUID controller, String id, long revision,
      EncounterRoutePolicy.Kind kind) {}
}
