/*
 * Reads a world's primalrealms directory at startup and turns it into a habitat installation, or
 * into nothing when the directory or operator file is absent and encounters are off. read checks
 * that the world root is canonical and then looks for each file without following links. It parses
 * the dimension modes and the operator document under fixed limits. When encounters are enabled,
 * validateEncounterRules resolves each enabled profile to a named rule and dimension mode, then
 * hands the resulting rule-to-entity routes to validateRules for a per-entity check. A document
 * that is not quiet-only also needs a verified engine before primate, zombie and routed vanilla
 * affinities are built.
 */
package com.raldelor.ecology;

import com.raldelor.primate.PrimateEngine;
import com.raldelor.primate.PrimateRegistrationVerification;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Startup parser for the operator-authored primalrealms files. */
public final class HabitatOperatorBundle {
    /**
     * validateEncounterRules also uses the entries() bound of these limits to cap how many
     * dimension entries a mode config may hold.
     */
    private static final DimensionModeJson.Limits MODE_LIMITS =
            new DimensionModeJson.Limits(16_384, 4, 64, 256);
    private static final HabitatJson.Limits JSON_LIMITS =
            new HabitatJson.Limits(65_536, 6, 32, 16, 16, 8, 256, 2);
    /**
     * rules() and selectorsPerRule() bound the proposed rules and each named rule's selectors, and
     * the same limits go into HabitatRuntime.Inputs.
     */
    private static final HabitatRegistry.Limits REGISTRY_LIMITS =
            new HabitatRegistry.Limits(32, 16, 16, 4_096, 64, 64, 100, 16);
    /**
     * The zombie is admitted without any encounter routing, but only inside DANGER rules. It
     * receives SURVIVAL_ONLY affinity when any DANGER rule names it.
     */
    private static final HabitatRegistry.Id VANILLA_DANGER_ZOMBIE =
            HabitatRegistry.Id.parse("minecraft:zombie");
    /**
     * The trader and the pillager are admitted only through enabled encounter profiles: the trader
     * as a FRIENDLY traveller, the pillager as a DANGER patrol.
     */
    private static final HabitatRegistry.Id TRADER =
            HabitatRegistry.Id.parse("minecraft:wandering_trader");
    private static final HabitatRegistry.Id PILLAGER =
            HabitatRegistry.Id.parse("minecraft:pillager");

    private HabitatOperatorBundle() {
    }

    /**
     * Attributes are read on the link itself, so a dangling symlink counts as present and is then
     * rejected by later checks. Only NoSuchFileException means absent; any other I/O failure
     * propagates.
     */
    private static boolean present(Path file) throws IOException {
        try {
            Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return true;
        } catch (NoSuchFileException e) {
            return false;
        }
    }

    /**
     * An empty route map leaves only the two original primates and the DANGER zombie as acceptable
     * entities; the returned set is discarded.
     */
    static void validateOriginalRules(List<HabitatRegistry.RuleDto> proposed) throws IOException {
        validateRules(proposed, Map.of());
    }

    /**
     * QUIET rules must carry no entities and no budget. Every other rule must be FRIENDLY or
     * DANGER with entities and a budget, and each entity must be an original primate, the DANGER
     * zombie, or a routed vanilla entity. Example: FRIENDLY rule "r1" listing the trader passes
     * only if routes map r1 to a set holding the trader. Parse failures and other runtime errors
     * become one IOException.
     */
    private static Set<HabitatRegistry.Id> validateRules(
            List<HabitatRegistry.RuleDto> proposed,
            Map<HabitatRegistry.Id, Set<HabitatRegistry.Id>> enabledRoutes
    ) throws IOException {
        if (proposed == null || proposed.isEmpty()) {
            throw new IOException("Explicit encounter rules required");
        }
        Set<HabitatRegistry.Id> original =
                Set.of(OriginalPrimateCatalogVerifier.CAPUCHIN, OriginalPrimateCatalogVerifier.GORILLA);
        Set<HabitatRegistry.Id> configured = new HashSet<>();
        try {
            for (HabitatRegistry.RuleDto r : proposed) {
                if ("QUIET".equals(r.category())) {
                    if (!r.entities().isEmpty() || r.budget() != null) {
                        throw new IllegalArgumentException("Malformed quiet rule");
                    }
                    continue;
                }
                if (!Set.of("FRIENDLY", "DANGER").contains(r.category())
                        || r.entities().isEmpty() || r.budget() == null) {
                    throw new IllegalArgumentException("Invalid encounter rule");
                }
                for (String entity : r.entities()) {
                    HabitatRegistry.Id entityId = HabitatRegistry.Id.parse(entity);
                    boolean fixedOriginal = original.contains(entityId);
                    boolean fixedDanger = "DANGER".equals(r.category())
                            && VANILLA_DANGER_ZOMBIE.equals(entityId);
                    // Category must match the entity's kind, and the rule's own id must route to
                    // this exact entity.
                    boolean enabledVanilla = !enabledRoutes.isEmpty()
                            && ((TRADER.equals(entityId) && "FRIENDLY".equals(r.category()))
                            || (PILLAGER.equals(entityId) && "DANGER".equals(r.category())))
                            && enabledRoutes.getOrDefault(
                                    HabitatRegistry.Id.parse(r.id()), Set.of()).contains(entityId);
                    if (!fixedOriginal && !fixedDanger && !enabledVanilla) {
                        throw new IllegalArgumentException("Unconfigured encounter entity/category");
                    }
                    // Only routed vanilla entities are returned; originals and the zombie pass but
                    // are not collected.
                    if (enabledVanilla) {
                        configured.add(entityId);
                    }
                }
            }
            return Set.copyOf(configured);
        } catch (RuntimeException e) {
            throw new IOException("Original/configured encounter rule proposal invalid", e);
        }
    }

    /**
     * With encounters disabled this is the original-only check. Otherwise the mode config must be
     * schema 1, have a revision above zero and below Long.MAX_VALUE, share the encounter's world
     * binding, and hold a bounded, non-empty entry list.
     */
    static Set<HabitatRegistry.Id> validateEncounterRules(
            List<HabitatRegistry.RuleDto> proposed,
            DimensionModeConfig.Config modes,
            EncounterConfig encounter
    ) throws IOException {
        try {
            Objects.requireNonNull(encounter);
            if (!encounter.enabled()) {
                return validateRules(proposed, Map.of());
            }
            if (modes == null || modes.schema() != 1L
                    || modes.revision() <= 0L || modes.revision() == Long.MAX_VALUE
                    || !encounter.worldBinding().equals(modes.worldBinding())
                    || modes.entries() == null || modes.entries().isEmpty()
                    || modes.entries().size() > MODE_LIMITS.entries()) {
                throw new IllegalArgumentException("Explicit current dimension mapping required");
            }
            // valueOf throws on an unrecognised mode name. UNKNOWN and a repeated dimension are
            // rejected, so each dimension maps to exactly one real mode.
            Map<HabitatRegistry.Id, EcologyPolicy.Mode> modeByDimension = new HashMap<>();
            for (DimensionModeConfig.Entry entry : modes.entries()) {
                HabitatRegistry.Id dimension = HabitatRegistry.Id.parse(entry.dimension());
                EcologyPolicy.Mode mode = EcologyPolicy.Mode.valueOf(entry.mode());
                if (mode == EcologyPolicy.Mode.UNKNOWN
                        || modeByDimension.putIfAbsent(dimension, mode) != null) {
                    throw new IllegalArgumentException("Unknown/duplicate dimension mode");
                }
            }
            if (proposed == null || proposed.isEmpty() || proposed.size() > REGISTRY_LIMITS.rules()) {
                throw new IllegalArgumentException("Explicit bounded rules required");
            }
            // Rules are indexed by parsed id so profiles can look them up by name, and a repeated
            // id fails here.
            Map<HabitatRegistry.Id, HabitatRegistry.RuleDto> rules = new HashMap<>();
            for (HabitatRegistry.RuleDto rule : proposed) {
                if (rules.putIfAbsent(HabitatRegistry.Id.parse(rule.id()), rule) != null) {
                    throw new IllegalArgumentException("Duplicate named rule");
                }
            }

            // Disabled profiles add no route, so their rules get no vanilla admission in the final
            // pass.
            Map<HabitatRegistry.Id, Set<HabitatRegistry.Id>> route = new HashMap<>();
            for (EncounterConfig.Profile profile : encounter.currentProfiles()) {
                if (!profile.enabled()) {
                    continue;
                }
                HabitatRegistry.Id entity = HabitatRegistry.Id.parse(profile.entity());
                boolean supported =
                        (profile.kind() == EncounterRoutePolicy.Kind.TRAVELLER
                                && TRADER.equals(entity)
                                && profile.category() == HabitatRegistry.Category.FRIENDLY)
                        || (profile.kind() == EncounterRoutePolicy.Kind.PATROL
                                && PILLAGER.equals(entity)
                                && profile.category() == HabitatRegistry.Category.DANGER);
                if (!supported) {
                    throw new IllegalArgumentException("Unsupported explicit encounter identity");
                }
                // The profile's pool dimension must be mapped, and the mapped mode must equal the
                // pool's declared mode.
                HabitatRegistry.Id dimension = HabitatRegistry.Id.parse(profile.pool().dimension());
                EcologyPolicy.Mode actual = modeByDimension.get(dimension);
                if (actual == null || actual == EcologyPolicy.Mode.UNKNOWN
                        || profile.pool().mode() != actual) {
                    throw new IllegalArgumentException("Profile dimension/mode mapping unavailable or different");
                }
                HabitatRegistry.Id ruleId = HabitatRegistry.Id.parse(profile.rule());
                HabitatRegistry.RuleDto rule = rules.get(ruleId);
                // The named rule must sit in the same dimension, carry the profile's category
                // name, and list the entity's string id.
                if (rule == null
                        || !dimension.equals(HabitatRegistry.Id.parse(rule.dimension()))
                        || !profile.category().name().equals(rule.category())
                        || !rule.entities().contains(entity.value())) {
                    throw new IllegalArgumentException("Profile named rule/dimension/category/entity differs");
                }
                // A rule serving a vanilla encounter must list exactly one mode, the dimension's
                // actual one; a list of two modes fails even if it contains the right one.
                if (rule.modes() == null || rule.modes().size() != 1
                        || EcologyPolicy.Mode.valueOf(rule.modes().get(0)) != actual) {
                    throw new IllegalArgumentException("Configured vanilla rule requires the exact actual mode");
                }
                if (rule.selectors() == null || rule.selectors().isEmpty()
                        || rule.selectors().size() > REGISTRY_LIMITS.selectorsPerRule()) {
                    throw new IllegalArgumentException("Named rule requires explicit bounded selectors");
                }
                // Selectors are de-duplicated on parsed kind and id; valueOf throws for an unknown
                // kind and the error is wrapped below.
                Set<HabitatRegistry.Selector> seen = new HashSet<>();
                for (HabitatRegistry.SelectorDto selector : rule.selectors()) {
                    if (!seen.add(new HabitatRegistry.Selector(
                            HabitatRegistry.SelectorKind.valueOf(selector.kind()),
                            HabitatRegistry.Id.parse(selector.id())))) {
                        throw new IllegalArgumentException("Duplicate named-rule selector");
                    }
                }
                route.computeIfAbsent(ruleId, ignored -> new HashSet<>()).add(entity);
            }
            // An enabled encounter config whose profiles are all disabled is rejected rather than
            // silently treated as off.
            if (route.isEmpty()) {
                throw new IllegalArgumentException("No enabled current encounter binding");
            }
            // The final pass re-checks every rule with the collected routes and returns the
            // admitted vanilla ids.
            return validateRules(proposed, route);
        } catch (RuntimeException e) {
            throw new IOException("Configured encounter habitat binding held", e);
        }
    }

    /**
     * Without an engine only quiet-only operator documents can be admitted; encounters are treated
     * as absent.
     */
    public static Optional<HabitatStartupSlot.Installation> read(Path worldRoot) throws IOException {
        return read(worldRoot, null, Optional.empty());
    }

    public static Optional<HabitatStartupSlot.Installation> read(Path worldRoot, PrimateEngine engine)
            throws IOException {
        return read(worldRoot, engine, Optional.empty());
    }

    public static Optional<HabitatStartupSlot.Installation> read(
            Path worldRoot, PrimateEngine engine, Optional<EncounterConfig> encounter) throws IOException {
        // The root must already be its own real path, so a symlinked root or one containing ".."
        // is refused. A filesystem root has no file name and is refused too.
        if (worldRoot == null || !worldRoot.isAbsolute() || worldRoot.getFileName() == null
                || !worldRoot.equals(worldRoot.toRealPath())) {
            throw new IOException("Trusted world root unavailable");
        }
        if (encounter == null) {
            throw new IOException("Explicit optional encounter input required");
        }
        // A disabled encounter config is handled exactly like an absent one.
        EncounterConfig effectiveEncounter = encounter.filter(EncounterConfig::enabled).orElse(null);
        // The world binding compared against every config is the root's final directory name.
        String binding = worldRoot.getFileName().toString();
        if (effectiveEncounter != null && !binding.equals(effectiveEncounter.worldBinding())) {
            throw new IOException("Encounter input belongs to another world");
        }
        Path directory = worldRoot.resolve("primalrealms");
        if (!present(directory)) {
            if (effectiveEncounter != null) {
                throw new IOException("Enabled encounters require an explicit habitat bundle");
            }
            return Optional.empty();
        }
        // The directory's attributes are read again, not following links, to confirm it is a real
        // directory whose real path is unchanged.
        BasicFileAttributes directoryAttributes = Files.readAttributes(
                directory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!directoryAttributes.isDirectory() || directoryAttributes.isSymbolicLink()
                || !directory.equals(directory.toRealPath())) {
            throw new IOException("Unsafe habitat operator directory");
        }
        Path operator = directory.resolve("habitat-operator.json");
        if (!present(operator)) {
            if (effectiveEncounter != null) {
                throw new IOException("Enabled encounters require explicit named habitat rules");
            }
            return Optional.empty();
        }
        // Once an operator file exists, the modes file is mandatory even with encounters off.
        Path modes = directory.resolve("dimension-modes.json");
        if (!present(modes)) {
            throw new IOException("Habitat requires explicit dimension modes");
        }
        DimensionModeConfig.Config modeConfig = DimensionModeJson.read(worldRoot, modes, MODE_LIMITS);
        if (!binding.equals(modeConfig.worldBinding()) || modeConfig.entries().isEmpty()) {
            throw new IOException("Habitat dimension modes have wrong world binding or no entries");
        }
        HabitatJson.OperatorDocument document = HabitatJson.readOperator(worldRoot, operator, JSON_LIMITS);
        // With encounters off no vanilla entity is routed, so the set is empty.
        Set<HabitatRegistry.Id> enabledEncounters = effectiveEncounter == null
                ? Set.of()
                : validateEncounterRules(document.proposedRules(), modeConfig, effectiveEncounter);
        Map<HabitatRegistry.Id, EcologyPolicy.Affinity> primateAffinities = Map.of();
        // A quiet-only document skips engine checks and installs with an empty affinity map.
        if (!document.quietOnly()) {
            if (engine == null) {
                throw new IOException("Only quiet habitat metadata is admitted before species registration");
            }
            try {
                PrimateRegistrationVerification.verify(engine);
                if (!engine.capuchin.isBound() || !engine.gorilla.isBound()) {
                    throw new IllegalStateException("Original primate types are not registry bound");
                }
                // With encounters enabled, validateRules already ran inside
                // validateEncounterRules, so only the original-only check is needed here.
                if (effectiveEncounter == null) {
                    validateOriginalRules(document.proposedRules());
                }
                HashMap<HabitatRegistry.Id, EcologyPolicy.Affinity> affinities = new HashMap<>(Map.of(
                        OriginalPrimateCatalogVerifier.CAPUCHIN, EcologyPolicy.Affinity.SURVIVAL_ONLY,
                        OriginalPrimateCatalogVerifier.GORILLA, EcologyPolicy.Affinity.SURVIVAL_ONLY));
                boolean zombie = document.proposedRules().stream().anyMatch(rule ->
                        "DANGER".equals(rule.category())
                                && rule.entities().contains(VANILLA_DANGER_ZOMBIE.value()));
                if (zombie) {
                    affinities.put(VANILLA_DANGER_ZOMBIE, EcologyPolicy.Affinity.SURVIVAL_ONLY);
                }
                // Routed vanilla entities get NEUTRAL. This set only ever holds the trader or the
                // pillager, so it never overwrites the primate or zombie entries.
                for (HabitatRegistry.Id id : enabledEncounters) {
                    affinities.put(id, EcologyPolicy.Affinity.NEUTRAL);
                }
                primateAffinities = Map.copyOf(affinities);
            } catch (RuntimeException e) {
                throw new IOException("Original/configured primate habitat admission failed", e);
            }
        }
        HabitatRuntime.Inputs inputs = new HabitatRuntime.Inputs(
                worldRoot, binding, 64, REGISTRY_LIMITS, 64);
        return Optional.of(new HabitatStartupSlot.Installation(inputs, modeConfig, document, primateAffinities));
    }
}
