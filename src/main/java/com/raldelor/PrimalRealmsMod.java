/*
 * Wires the mod into NeoForge and runs one server lifetime at a time. The constructor registers
 * registry content, binds primate entity types when a species config file exists, and subscribes
 * instance methods to command, spawn, lifecycle and tick events. For each server, aboutToStart
 * opens the NPC ledger store under the world folder, starting freezes the habitat catalog and
 * runtime, and started publishes habitat metadata, the quiet-spawn scope, the natural population
 * lifetime and the encounter controller; stopping and stopped release them in a fixed order.
 * Shared fields are guarded by the instance monitor, any failure latches `held`, and every gate
 * checks it. Tick handlers run one-shot staging fixtures only on port 25566 with specific world
 * folder names.
 */
package com.raldelor;

import com.mojang.logging.LogUtils;
import com.raldelor.ecology.CatalogReloadBindings;
import com.raldelor.ecology.EncounterGuardBindings;
import com.raldelor.ecology.EncounterServerController;
import com.raldelor.ecology.EncounterServerStartup;
import com.raldelor.ecology.HabitatOperatorBundle;
import com.raldelor.ecology.HabitatRegistry;
import com.raldelor.ecology.HabitatRuntime;
import com.raldelor.ecology.HabitatStartupSlot;
import com.raldelor.ecology.HabitatTravelCommand;
import com.raldelor.ecology.HabitatTravelPlayerQuery;
import com.raldelor.ecology.HabitatTravelStagingVerification;
import com.raldelor.ecology.HabitatTravelView;
import com.raldelor.ecology.JungleSeedStagingSearch;
import com.raldelor.ecology.JungleSurfaceStagingProbe;
import com.raldelor.ecology.OverrideSpawnCompatibilityVerification;
import com.raldelor.ecology.PrimalSpawnBiomeModifier;
import com.raldelor.ecology.PrimalSpawnBiomeModifierVerification;
import com.raldelor.ecology.PrimalSpawnRegistration;
import com.raldelor.ecology.PrimateBiomeEnrollmentVerification;
import com.raldelor.ecology.PrimateEffectiveSpawnVerification;
import com.raldelor.ecology.PrimateLoadedHabitatStagingVerification;
import com.raldelor.ecology.PrimateStagingResidencyController;
import com.raldelor.ecology.QuietBiomeNoiseSearch;
import com.raldelor.ecology.QuietBiomeStagingSearch;
import com.raldelor.ecology.QuietHookStagingVerification;
import com.raldelor.ecology.QuietNaturalSpawnAttempt;
import com.raldelor.ecology.QuietNaturalSpawnEventAdapter;
import com.raldelor.ecology.QuietNaturalSpawnPolicy;
import com.raldelor.ecology.QuietNaturalSpawnQuery;
import com.raldelor.ecology.QuietNaturalSpawnScope;
import com.raldelor.ecology.QuietNaturalSpawnStagingVerification;
import com.raldelor.ecology.RainforestHabitatStagingProbe;
import com.raldelor.ecology.SanctuaryConfig;
import com.raldelor.ecology.SanctuaryEvents;
import com.raldelor.ecology.SanctuaryRuntime;
import com.raldelor.ecology.StageBiomeSearchCursor;
import com.raldelor.ecology.audit.NaturalAuditAdmission;
import com.raldelor.ecology.audit.NaturalAuditBootstrap;
import com.raldelor.npc.storage.NpcFileStore;
import com.raldelor.primate.ConfiguredPrimateBootstrap;
import com.raldelor.primate.ControlledPrimateBirth;
import com.raldelor.primate.ControlledPrimateNaturalAdd;
import com.raldelor.primate.OriginalPrimateSpawnGateAdapter;
import com.raldelor.primate.PrimateAdmissionStagingVerification;
import com.raldelor.primate.PrimateCensusMetricsStagingVerification;
import com.raldelor.primate.PrimateCensusStagingVerification;
import com.raldelor.primate.PrimateControlledAddStagingVerification;
import com.raldelor.primate.PrimateEngine;
import com.raldelor.primate.PrimateEntity;
import com.raldelor.primate.PrimateGenerationStagingVerification;
import com.raldelor.primate.PrimateInteractionGateAdapter;
import com.raldelor.primate.PrimateNaturalCoordinator;
import com.raldelor.primate.PrimateNaturalLifetimeSlot;
import com.raldelor.primate.PrimateNaturalLifetimeStagingVerification;
import com.raldelor.primate.PrimatePopulationPolicy;
import com.raldelor.primate.PrimatePopulationReadinessStagingVerification;
import com.raldelor.primate.PrimateRightsAuthority;
import com.raldelor.primate.PrimateRightsStagingVerification;
import com.raldelor.primate.PrimateSpeciesConfig;
import com.raldelor.primate.PrimateSpeciesJson;
import com.raldelor.primate.PrimateSpatialCapFixture;
import com.raldelor.primate.PrimateBirthObserver;
import com.raldelor.survival.SurvivalLifecycleBindings;
import com.raldelor.survival.SurvivalServerClock;
import com.raldelor.survival.SurvivalStagingVerification;
import com.raldelor.survival.persistence.SurvivalAttachments;
import com.raldelor.survival.persistence.SurvivalDiskLoadTracked;
import com.raldelor.survival.persistence.SurvivalLoadTracked;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Lifecycle root for durable storage and ecology operator metadata.
 */
@Mod(PrimalRealmsMod.MOD_ID)
public final class PrimalRealmsMod {
    /** Mod and resource namespace. */
    public static final String MOD_ID = "primalrealms";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Server this instance is bound to, from aboutToStart until stopped. Every handler compares
     * the event's server against it and ignores or refuses any other server.
     */
    private MinecraftServer owner;
    /**
     * NPC ledger store opened in aboutToStart. starting and verifyStagingCompatibility require it
     * to be present and healthy. It is closed in stopped or in closeAfterFailure.
     */
    private NpcFileStore store;
    /**
     * Latched failure flag. No code clears it. Gates return null, HOLD or early while it is set,
     * and aboutToStart refuses a new lifecycle, so once a failure is held, later server starts in
     * the same process are refused.
     */
    private boolean held;
    /**
     * Present only when NaturalAuditAdmission admits this port and world root. It is then ticked
     * until terminal and stopped on shutdown or failure.
     */
    private NaturalAuditBootstrap naturalAudit;
    private CatalogReloadBindings.Binding habitatCatalog;
    /**
     * Accepts installation offers between aboutToStart and starting. starting freezes it, and the
     * frozen result goes to habitatInstallation, which stays null when nothing was installed.
     */
    private HabitatStartupSlot habitatStartup;
    private HabitatStartupSlot.Installation habitatInstallation;
    private HabitatRuntime habitatRuntime;
    /**
     * Built in started from the installation's QUIET rules. It stays null when no habitat runtime
     * is published, and inspectQuietNaturalDecision treats that as habitat disabled.
     */
    private QuietNaturalSpawnScope quietNaturalScope;
    private PrimateEngine primateEngine;
    /**
     * Created in aboutToStart, rooted at the world's mod data directory. startNaturalPopulation
     * starts it and closeNaturalPopulation closes it and sets it to null.
     */
    private PrimateNaturalLifetimeSlot naturalSlot;
    /**
     * Static publication that lets the static naturalCoordinator reach the live instance. It is
     * written only under the class lock, set once per lifetime in startNaturalPopulation and
     * cleared in closeNaturalPopulation. volatile lets readers on any thread see the latest value
     * without the lock.
     */
    private static volatile PrimalRealmsMod naturalOwner;
    /**
     * Set when started runs for the owned server, so a second Started event fails its verify.
     * Quiet-spawn decisions and staging fixtures also wait for it.
     */
    private boolean habitatStartedHandled;
    private EncounterServerStartup encounterStartup;
    private EncounterGuardBindings encounterGuards;
    private EncounterServerController encounters;
    /**
     * null until started records the SanctuaryRuntime result. An empty Optional means no sanctuary
     * is configured. startEncounters needs a non-null value, and its validity predicate compares
     * against this exact object.
     */
    private Optional<SanctuaryConfig> encounterSanctuaryReceipt;
    /**
     * Together with the next flag, limits each kind of encounter error log to one entry per server
     * lifetime.
     */
    private boolean encounterFailureReported;
    private boolean encounterJoinAttemptReported;
    private boolean censusVerificationAttempted;
    private boolean spatialCapAttempted;
    private PrimateBirthObserver birthObserver;
    private boolean birthReconcileAttempted;
    /**
     * Tick at which birth reconciliation may run, or -1 while no deadline is set. The first
     * eligible tick sets it 300 ticks ahead.
     */
    private int birthReconcilePlayerReadyAt = -1;
    private boolean residencyAttempted;
    private boolean residencyReported;
    private PrimateStagingResidencyController residency;
    /**
     * Staging probes and searches owned by the tick fixtures. closeStagingResidency closes and
     * clears them, and each pair of Attempted/Reported flags makes its fixture run at most once
     * per server.
     */
    private JungleSeedStagingSearch seedSearch;
    private boolean seedSearchAttempted;
    private boolean seedSearchReported;
    private JungleSurfaceStagingProbe seedSurface;
    private boolean seedSurfaceAttempted;
    private boolean seedSurfaceReported;
    private RainforestHabitatStagingProbe rainforestHabitat;
    private boolean rainforestAttempted;
    private boolean rainforestReported;
    private QuietBiomeStagingSearch quietBiomeSearch;
    private boolean quietBiomeSearchReported;
    /**
     * Final fields created with the mod instance, so they outlive individual servers. survival is
     * registered once in the constructor, and quietNaturalAttempt wraps every quiet-spawn
     * evaluation.
     */
    private final SurvivalLifecycleBindings survival = new SurvivalLifecycleBindings();
    private final QuietNaturalSpawnAttempt quietNaturalAttempt = new QuietNaturalSpawnAttempt();
    /**
     * Stays null when the species config file is absent, because only bindConfiguredPrimates
     * assigns it.
     */
    private PrimateInteractionGateAdapter primateInteractions;

    /**
     * Registers mod-bus content and the server lifecycle, command and spawn hooks.
     *
     * @param modBus the mod lifecycle bus
     * @param dist the physical side
     * @param container the mod container
     */
    public PrimalRealmsMod(IEventBus modBus, Dist dist, ModContainer container) {
        // The two mod-bus registrations run whether or not a species config exists. The
        // config-dependent binding follows and may return early without registering primate types.
        SurvivalAttachments.register(modBus);
        PrimalSpawnRegistration.register(modBus);
        bindConfiguredPrimates(modBus, container);
        survival.register(NeoForge.EVENT_BUS);
        // The travel command reads its view through travelGuide, which returns an unavailable
        // description while no live habitat runtime is owned.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class,
                event -> HabitatTravelCommand.register(event.getDispatcher(), this::travelGuide));
        // LOWEST priority with receiveCanceled set to true, so the quiet-spawn adapter runs after
        // other listeners and also sees events that are already canceled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, FinalizeSpawnEvent.class,
                event -> QuietNaturalSpawnEventAdapter.accept(event, this::quietNaturalDecision));
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, this::aboutToStart);
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, this::starting);
        // Two listeners subscribe to ServerStartedEvent. verifyStagingCompatibility does its own
        // ownership and held check rather than relying on started.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, this::started);
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, this::verifyStagingCompatibility);
        NeoForge.EVENT_BUS.addListener(TagsUpdatedEvent.ServerDataLoad.class, CatalogReloadBindings::tagsReloaded);
        // Each tick listener runs every server tick and returns early unless its own gate passes.
        // Flags chain them: seed search, then surface, then rainforest, then quiet biome; census,
        // then residency.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, this::tickEncounters);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, this::verifyJungleSeedCandidate);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, this::verifyJungleSurfaceCandidate);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, this::verifyRainforestHabitat);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, this::verifyQuietBiomeCandidate);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, this::verifyStagingCensus);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, this::verifyStagingResidency);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, this::tickBirthReconciliation);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, this::tickNaturalAudit);
        // Shutdown is split in two. stopping releases runtime pieces while the server is still up,
        // and stopped finishes with the store, sanctuary and startup slot, then clears ownership.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, this::stopping);
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, this::stopped);
    }

    private void bindConfiguredPrimates(IEventBus modBus, ModContainer container) {
        // The config is always read from primalrealms/primate-species.json under the absolute,
        // normalized config directory.
        var path = FMLPaths.CONFIGDIR.get().toAbsolutePath().normalize()
                .resolve("primalrealms").resolve("primate-species.json");
        final PrimateSpeciesConfig config;
        try {
            // Reading attributes without following links throws NoSuchFileException only when
            // nothing exists at the path, so an absent file disables primates quietly. The
            // NoSuchFileException catch must come before IOException because it is a subclass.
            Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            config = PrimateSpeciesJson.read(path);
        } catch (NoSuchFileException absent) {
            LOGGER.info("Primate entity registration disabled: matching pack configuration absent");
            return;
        } catch (IOException corrupt) {
            // Any other read or parse IOException aborts mod construction instead of continuing
            // with primates disabled.
            throw new IllegalStateException("Invalid primate pack configuration", corrupt);
        }
        // The adapter pulls its context lazily through interactionContext, which returns null
        // until a server has installed the engine, slot, runtime, catalog and authority.
        primateInteractions = new PrimateInteractionGateAdapter(this::interactionContext);
        // The engine supplier reads primateEngine at call time because the field is assigned
        // below. The context supplier returns null while held or before starting has installed
        // both runtime and catalog.
        var naturalAdapter = new OriginalPrimateSpawnGateAdapter(() -> primateEngine, () -> {
            if (held || owner == null || habitatRuntime == null || habitatCatalog == null) {
                return null;
            }
            return new OriginalPrimateSpawnGateAdapter.Context(owner, habitatRuntime, habitatCatalog.catalog());
        });
        // The same interaction adapter fills two parameters of bind. Texture identifiers and the
        // two float values are passed through unchanged.
        primateEngine = new ConfiguredPrimateBootstrap().bind(
                modBus, container, config, naturalAdapter, primateInteractions, primateInteractions,
                Identifier.fromNamespaceAndPath(MOD_ID,
                        "textures/entity/capuchin_monkey.png"),
                Identifier.fromNamespaceAndPath(MOD_ID,
                        "textures/entity/gorilla.png"),
                0.5F, 0.8F);
        // A birth is held whenever no coordinator is published for the level, meaning no live
        // owner, a held lifecycle or a closed slot. Otherwise the second and third callback
        // arguments become observedBirth's dam and sire.
        primateEngine.bindBirthExecutor((level, controllerEntity, species) -> {
            var coordinator = naturalCoordinator(level);
            if (coordinator == null) {
                return ControlledPrimateBirth.Outcome.HOLD;
            }
            return observedBirth(level, controllerEntity, species, coordinator);
        });
        LOGGER.info("Primate entity types bound from matching pack config revision {}; world spawning still requires a live habitat rule",
                config.revision());
    }

    private synchronized void aboutToStart(ServerAboutToStartEvent started) {
        // Any leftover owner, store, probe or encounter object, or a latched held, means the
        // previous lifetime did not fully clear. Starting is refused rather than reusing that
        // state.
        if (owner != null || store != null || held || seedSurface != null || rainforestHabitat != null
                || encounterStartup != null || encounterGuards != null || encounters != null) {
            throw new IllegalStateException("NPC storage lifecycle already owned or held; no automatic retry");
        }
        owner = started.getServer();
        // Each server gets a fresh startup slot, and the flags below are reset so a later server
        // start in the same process begins clean.
        habitatStartup = new HabitatStartupSlot(owner);
        habitatStartedHandled = false;
        encounterSanctuaryReceipt = null;
        encounterFailureReported = false;
        encounterJoinAttemptReported = false;
        quietNaturalScope = null;
        censusVerificationAttempted = false;
        spatialCapAttempted = false;
        birthObserver = new PrimateBirthObserver();
        birthReconcileAttempted = false;
        birthReconcilePlayerReadyAt = -1;
        residencyAttempted = false;
        residencyReported = false;
        seedSearch = null;
        seedSearchAttempted = false;
        seedSearchReported = false;
        seedSurfaceAttempted = false;
        seedSurfaceReported = false;
        rainforestAttempted = false;
        rainforestReported = false;
        quietBiomeSearch = null;
        quietBiomeSearchReported = false;
        try {
            // toRealPath resolves links and fails if the world folder is missing. Because root is
            // already real, child paths built from it can be checked for links by comparing them
            // with their own real path.
            var root = owner.getWorldPath(LevelResource.ROOT).toRealPath();
            // An empty result disables encounters. When present, the join guards are registered
            // and bound to the startup before any storage is touched.
            encounterStartup = EncounterServerStartup.prepare(started).orElse(null);
            if (encounterStartup != null) {
                encounterGuards = new EncounterGuardBindings(owner);
                encounterGuards.register();
                encounterStartup.bindJoinGuard(encounterGuards);
            }
            // Each newly created directory is followed by a sync of its parent: root after the mod
            // data directory, then the data directory after npc-ledger. This makes the new entries
            // durable before the store opens.
            var data = root.resolve(MOD_ID);
            ensureDirectory(data);
            NpcFileStore.PLATFORM_DIRECTORY_SYNC.force(root);
            var directory = data.resolve("npc-ledger");
            var created = ensureDirectory(directory);
            NpcFileStore.PLATFORM_DIRECTORY_SYNC.force(data);
            // `created` tells the store whether the ledger directory was created in this call or
            // already existed.
            store = new NpcFileStore(directory, created,
                    NpcFileStore.PLATFORM_DIRECTORY_SYNC, NpcFileStore.NO_FAULT);
            if (!store.healthy()) {
                throw new IOException("Opened NPC store is unhealthy");
            }
            // The natural population slot is rooted at the same mod data directory as the ledger.
            naturalSlot = new PrimateNaturalLifetimeSlot(owner, data);
            LOGGER.info("Primal Realms NPC checkpoint validated; gameplay adapters remain disabled");
        } catch (IOException | RuntimeException | Error failure) {
            held = true;
            closeAfterFailure(failure);
            LOGGER.error("Primal Realms storage held; manual investigation required", failure);
            if (failure instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("NPC storage bootstrap failed; no fallback or reset", failure);
        }
    }

    /**
     * Returns true only when this call created the directory. An existing entry must be a
     * directory that is not a link and whose path equals its real path. For example, a symbolic
     * link at primalrealms fails with IOException even if it points to a directory.
     */
    private static boolean ensureDirectory(Path directory) throws IOException {
        if (Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                    || !directory.equals(directory.toRealPath())) {
                throw new IOException("Non-directory or linked NPC data path");
            }
            return false;
        }
        // createDirectory fails if the entry appeared after the exists check. The real-path check
        // afterwards rejects a path that resolves elsewhere.
        Files.createDirectory(directory);
        if (!directory.equals(directory.toRealPath())) {
            throw new IOException("NPC data path changed");
        }
        return true;
    }

    private synchronized void starting(ServerStartingEvent started) {
        // starting is accepted only for the server claimed in aboutToStart, with no held failure
        // and a healthy store.
        verify(started.getServer() == owner && !held && store != null && store.healthy(),
                "NPC storage lifecycle is not validated");
        try {
            var root = owner.getWorldPath(LevelResource.ROOT).toRealPath();
            // The audit is optional. Admission keys on the server port and world root, and a
            // refused admission leaves naturalAudit null.
            naturalAudit = NaturalAuditAdmission.admit(owner.getPort(), root)
                    .map(identity -> new NaturalAuditBootstrap(identity, NpcFileStore.PLATFORM_DIRECTORY_SYNC::force))
                    .orElse(null);
            // The operator bundle is read from the world root with the engine and, when encounters
            // are prepared, their config. An empty result means no habitat installation is
            // offered.
            var operatorInstallation = HabitatOperatorBundle.read(
                    root, primateEngine,
                    Optional.ofNullable(encounterStartup).map(EncounterServerStartup::config));
            if (operatorInstallation.isPresent()) {
                offerHabitatInstallation(operatorInstallation.get());
            }
            // freeze closes the offer window and yields the final installation, if any.
            var installed = habitatStartup.freeze(owner);
            habitatInstallation = installed.orElse(null);
            // The catalog is installed even without an installation, using an empty affinity map,
            // so reload bindings exist in every lifetime.
            habitatCatalog = CatalogReloadBindings.install(owner, installed
                    .map(HabitatStartupSlot.Installation::affinities)
                    .orElseGet(Map::of));
            // A runtime is created only with an installation. Otherwise habitatRuntime stays null,
            // and started treats that as habitat metadata disabled.
            if (installed.isPresent()) {
                habitatRuntime = new HabitatRuntime(owner, habitatCatalog,
                        installed.get().inputs());
            }
        } catch (IOException | RuntimeException | Error failure) {
            held = true;
            closeAfterFailure(failure);
            if (failure instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Habitat catalog lifecycle held", failure);
        }
        LOGGER.info("Primal Realms storage/catalog ready; configured encounter startup={}",
                encounterStartup == null ? "disabled" : "awaiting real Started reconciliation");
    }

    /**
     * Package-private entry for offering an installation. It requires an owned, non-held lifetime
     * with a startup slot, which holds from aboutToStart until stopped or a failure clears the
     * slot.
     */
    synchronized void offerHabitatInstallation(HabitatStartupSlot.Installation configured) {
        verify(owner != null && !held && habitatStartup != null,
                "Habitat lifecycle is not accepting input");
        habitatStartup.offer(owner, configured);
    }

    private synchronized void started(ServerStartedEvent started) {
        if (started.getServer() != owner) {
            return; // event for a server this instance does not own
        }
        // Handles Started once per lifetime. The flag is set before any work, so a failure part
        // way through still blocks a repeat.
        verify(!habitatStartedHandled, "Habitat Started event already handled");
        habitatStartedHandled = true;
        try {
            CatalogReloadBindings.started(started);
            // The sanctuary result is stored even when empty, because startEncounters requires a
            // non-null receipt. Encounters therefore start only after this assignment.
            var sanctuary = SanctuaryRuntime.start(started.getServer());
            encounterSanctuaryReceipt = sanctuary;
            if (sanctuary.isPresent() && sanctuary.get().enabled()) {
                var active = sanctuary.get();
                LOGGER.info("Primal Realms sanctuary active: revision={} dimension={} bounds={} configSha={}; explicit finite area, separate from habitat guidance",
                        active.revision(), active.dimension(),
                        new SanctuaryEvents.Region(active.minX(), active.minY(), active.minZ(),
                                active.maxX(), active.maxY(), active.maxZ()),
                        active.sha256());
            } else {
                LOGGER.info("Primal Realms sanctuary disabled: no explicit active operator configuration");
            }
            // Without a habitat runtime, enabled encounters or an admitted audit make startup
            // fail. Otherwise the natural population starts with null runtime and catalog.
            if (habitatRuntime == null) {
                if (encounterStartup != null) {
                    throw new IOException("Enabled encounters require the actual published habitat runtime");
                }
                verify(naturalAudit == null,
                        "Admitted natural audit requires a published habitat runtime; startup refused");
                LOGGER.info("Primal Realms ecology metadata disabled; no trusted operator habitat bundle supplied");
                startNaturalPopulation();
                return;
            }
            verify(habitatInstallation != null, "Frozen habitat installation missing");
            // The installed habitat is bound to a snapshot of the live catalog, then published
            // through the runtime for the installation's mode. A rejected update fails startup
            // with its reason.
            var document = habitatInstallation.habitat().bind(habitatCatalog.catalog().capture());
            var update = habitatRuntime.startedDocument(started, habitatInstallation.mode(), document);
            if (!update.accepted()) {
                throw new IllegalStateException(update.reason());
            }
            // An accepted update leaves a current stamp, and orElseThrow turns its absence into a
            // held failure.
            var stamp = habitatRuntime.currentStamp().orElseThrow();
            // Dimensions come only from rules whose category is exactly QUIET, and the HashSet
            // collapses duplicates. For example, two QUIET rules for the same dimension yield one
            // entry.
            var quietDimensions = new HashSet<HabitatRegistry.Id>();
            for (var rule : habitatInstallation.habitat().proposedRules()) {
                if ("QUIET".equals(rule.category())) {
                    quietDimensions.add(HabitatRegistry.Id
                            .parse(rule.dimension()));
                }
            }
            quietNaturalScope = new QuietNaturalSpawnScope(
                    stamp.modeRevision(), stamp.habitatRevision(), quietDimensions);
            LOGGER.info("Primal Realms ecology metadata ready at epoch={}; natural spawning additionally requires explicit population policy",
                    update.epoch());
            // The natural population is published before encounters are started, so encounter
            // startup runs with the population lifetime already in place.
            startNaturalPopulation();
            startEncounters(started);
        } catch (IOException | RuntimeException | Error failure) {
            held = true;
            closeAfterFailure(failure);
            if (failure instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Habitat runtime lifecycle held", failure);
        }
    }

    private void startEncounters(ServerStartedEvent started) throws IOException {
        if (encounterStartup == null) {
            return; // encounters are disabled
        }
        // Every dependency must be present and belong to this owner. A missing piece is an
        // IOException, which started turns into a held failure.
        if (started.getServer() != owner || held || encounters != null
                || encounterGuards == null || !encounterGuards.matches(owner)
                || encounterSanctuaryReceipt == null || habitatRuntime == null
                || habitatCatalog == null) {
            throw new IOException("Exact encounter startup dependencies unavailable");
        }
        // These locals capture the exact objects in use at creation. The validity predicate
        // compares the live fields against them, so clearing or replacing any one makes the
        // controller's checks fail. For example, after closeEncounters sets encounterStartup to
        // null, the predicate returns false.
        var startup = encounterStartup;
        var guards = encounterGuards;
        var runtime = habitatRuntime;
        var catalog = habitatCatalog;
        var sanctuary = encounterSanctuaryReceipt;
        // The controller is created only when reconciliation succeeds and the guards still match
        // the owner after it.
        startup.reconcile(started);
        if (!startup.reconciled() || !guards.matches(owner)) {
            throw new IOException("Encounter saved/loaded/join reconciliation held");
        }
        encounters = new EncounterServerController(owner, startup.config(), runtime,
                catalog.catalog(), startup.files(),
                (currentServer, controller) -> owner == currentServer && encounters == controller && !held
                        && encounterStartup == startup && startup.reconciled()
                        && encounterGuards == guards && guards.matches(currentServer)
                        && habitatRuntime == runtime && habitatCatalog == catalog
                        && encounterSanctuaryReceipt == sanctuary,
                startup.verifiedHistory());
        // The join guard is bound before start, so the controller holds its guard bindings before
        // it begins running.
        encounters.bindJoinGuard(startup, guards);
        encounters.start(started);
        LOGGER.info("Configured encounter controller started: configSha={} namespace={}; gameplay validation remains separate",
                startup.config().sha256(), startup.config().namespace());
    }

    private synchronized void tickEncounters(ServerTickEvent.Post tick) {
        if (tick.getServer() != owner || encounters == null) {
            return;
        }
        var active = encounters;
        // An exception from the controller latches held, is logged once per lifetime, and is
        // rethrown to the tick dispatcher.
        try {
            active.tick(tick);
        } catch (RuntimeException | Error failure) {
            held = true;
            if (!encounterFailureReported) {
                encounterFailureReported = true;
                LOGGER.error("Configured encounter controller failed; retained receipts, no automatic restart", failure);
            }
            throw failure;
        }
        // The tick may close or replace the controller on this thread, because the monitor is
        // reentrant. The status check then applies only to the controller that actually ticked.
        if (encounters != active) {
            return; // controller was replaced or closed during the tick
        }
        var failure = active.firstFailure();
        // A first failure or any status other than running latches held. Logging happens once per
        // lifetime, and the first held join attempt is reported.
        if (failure != null || !"running".equals(active.status())) {
            held = true;
            logEncounterJoinAttempt(encounterGuards);
            if (!encounterFailureReported) {
                encounterFailureReported = true;
                if (failure != null) {
                    LOGGER.error("Configured encounter controller held; retained first cause and receipts", failure);
                } else {
                    LOGGER.error("Configured encounter controller held: {}; no automatic restart",
                            active.status());
                }
            }
        }
    }

    private void closeEncounters() throws IOException {
        // Each field is cleared before closing, so a throwing close cannot leave stale references
        // and a second call finds nothing to close. The join attempt is logged first, then
        // controller, guards and startup close in that order.
        var active = encounters;
        encounters = null;
        var guards = encounterGuards;
        encounterGuards = null;
        var startup = encounterStartup;
        encounterStartup = null;
        encounterSanctuaryReceipt = null;
        Throwable first = null;
        try {
            logEncounterJoinAttempt(guards);
        } catch (RuntimeException | Error failure) {
            first = failure;
        }
        for (AutoCloseable closeable : new AutoCloseable[]{active, guards, startup}) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Throwable failure) {
                if (first == null) {
                    first = failure;
                } else if (first != failure) {
                    first.addSuppressed(failure);
                }
            }
        }
        // The first failure is rethrown by its own type where possible. Any other checked
        // throwable from close is wrapped in IOException.
        if (first instanceof IOException failure) {
            throw failure;
        }
        if (first instanceof RuntimeException failure) {
            throw failure;
        }
        if (first instanceof Error failure) {
            throw failure;
        }
        if (first != null) {
            throw new IOException("Encounter closure failed", first);
        }
    }

    private void logEncounterJoinAttempt(EncounterGuardBindings guards) {
        // The report is written at most once per lifetime and only when the guards recorded an
        // attempt.
        if (encounterJoinAttemptReported || guards == null) {
            return;
        }
        var attempt = guards.firstJoinAttempt();
        if (attempt == null) {
            return;
        }
        // The flag is set before logging, and a runtime exception from the log call is ignored, so
        // cleanup callers continue and the report is not retried.
        encounterJoinAttemptReported = true;
        try {
            LOGGER.warn("Configured encounter credited UUID join ATTEMPT held admission: uuid={} loadedFromDisk={} alreadyCanceled={} ownerThread={}; pre-add event only, no successful addition, removal or refund claim",
                    attempt.uuid(), attempt.loadedFromDisk(), attempt.alreadyCanceled(), attempt.ownerThread());
        } catch (RuntimeException ignored) {}
    }

    private void startNaturalPopulation() {
        verify(naturalSlot != null, "Natural population lifetime slot missing");
        // The server clock is created only when a population policy is present, so without a
        // policy the tick supplier passed below is null.
        var survivalClock = naturalSlot.policy().isPresent()
                ? new SurvivalServerClock(owner, Integer.MAX_VALUE) : null;
        var server = owner;
        // runtime and catalog may be null here when habitat metadata is disabled. The last two
        // suppliers are read each time they are called.
        naturalSlot.start(primateEngine, habitatRuntime,
                habitatCatalog == null ? null : habitatCatalog.catalog(),
                survivalClock == null ? null : () -> survivalClock.now().tick(),
                primateInteractions, () -> {
                    // The TreeMap orders the live mods by id. A duplicate id fails verify, and
                    // Map.copyOf returns an unmodifiable snapshot.
                    var map = new TreeMap<String, String>();
                    for (var mod : ModList.get().getMods()) {
                        verify(map.putIfAbsent(mod.getModId(), mod.getVersion().toString()) == null,
                                "Duplicate live mod identity");
                    }
                    return Map.copyOf(map);
                }, () -> Set.copyOf(server.getPackRepository().getSelectedIds()));
        // The class lock guards the static publication. A second instance publishing while another
        // is published fails instead of replacing it.
        synchronized (PrimalRealmsMod.class) {
            verify(naturalOwner == null, "Natural population publication already owned");
            naturalOwner = this;
        }
        LOGGER.info("Primal Realms natural population lifetime ready: policy={}; interaction policy={}; rate time unit=server ticks",
                naturalSlot.policy().map(PrimatePopulationPolicy::revision)
                        .orElse("absent-disabled"),
                naturalSlot.interactionPolicy()
                        .map(policy -> Long.toString(policy.revision()))
                        .orElse("absent-disabled"));
    }

    /**
     * Runs under the instance monitor. Pairs the observer does not watch, or a missing observer,
     * go straight to the coordinator.
     */
    private synchronized ControlledPrimateBirth.Outcome observedBirth(ServerLevel level, PrimateEntity dam,
            PrimateEntity sire, PrimateNaturalCoordinator coordinator) {
        var observer = birthObserver;
        if (observer == null || !PrimateBirthObserver.observes(level, dam, sire)) {
            return coordinator.performBirth(level, dam, sire);
        }
        final PrimateBirthObserver.Observation observation;
        // If the observation cannot be taken, the birth is held and never performed. An Error from
        // before is not caught and propagates.
        try {
            observation = observer.before(level, dam, sire, coordinator, primateEngine, habitatRuntime,
                    habitatCatalog.catalog(), naturalSlot.policy().orElseThrow(), primateInteractions);
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("Task969 tagged birth held: observation unavailable or already uncertain", failure);
            return ControlledPrimateBirth.Outcome.HOLD;
        }
        final ControlledPrimateBirth.Outcome outcome;
        // A failing birth is reported to the observer with its observation, then rethrown.
        try {
            outcome = coordinator.performBirth(level, dam, sire);
        } catch (RuntimeException | Error failure) {
            observer.failed(observation);
            throw failure;
        }
        // The outcome is returned even when the after-report fails, because the birth has already
        // been performed. The failure is only logged.
        try {
            var report = observer.after(observation, outcome);
            if (report != null) {
                LOGGER.info("Task969 live birth PASS: {}; restart reconciliation remains separate", report);
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("Task969 live birth evidence failed; retain pending receipt", failure);
        }
        return outcome;
    }

    private synchronized PrimateInteractionGateAdapter.Context interactionContext() {
        // Returns null until a non-held lifetime has the engine, slot, runtime and catalog
        // installed, and also while the slot has no rights authority.
        if (held || owner == null || primateEngine == null || naturalSlot == null
                || habitatRuntime == null || habitatCatalog == null) {
            return null;
        }
        PrimateRightsAuthority authority = naturalSlot.authority();
        return authority == null ? null : new PrimateInteractionGateAdapter.Context(
                owner, primateEngine, habitatRuntime, habitatCatalog.catalog(), authority);
    }

    private synchronized HabitatTravelView.View travelGuide(ServerPlayer player) {
        // The server and runtime are captured, the view is built, and the fields are checked
        // again. If the lifetime was held or replaced meanwhile, the unavailable description is
        // returned instead of a stale view.
        var server = owner;
        var runtime = habitatRuntime;
        if (held || server == null || runtime == null) {
            return HabitatTravelView.describe(null);
        }
        var view = HabitatTravelPlayerQuery.inspect(server, runtime, player);
        return held || owner != server || habitatRuntime != runtime
                ? HabitatTravelView.describe(null) : view;
    }

    private synchronized QuietNaturalSpawnPolicy.Decision quietNaturalDecision(
            FinalizeSpawnEvent event) {
        // Runs under the monitor. quietNaturalAttempt wraps each evaluation of the inspection
        // below.
        return quietNaturalAttempt.evaluate(() -> inspectQuietNaturalDecision(event));
    }

    private QuietNaturalSpawnPolicy.Decision inspectQuietNaturalDecision(FinalizeSpawnEvent event) {
        // Snapshots of the four fields. The final check compares the live fields against them to
        // detect a change during the query.
        var server = owner;
        var runtime = habitatRuntime;
        var installation = habitatInstallation;
        var scope = quietNaturalScope;
        // HOLD when not on the server thread, when the server is not the current lifecycle server,
        // or when it is not running and ready.
        if (held || server == null || !habitatStartedHandled || !server.isSameThread()
                || server != ServerLifecycleHooks.getCurrentServer()
                || !server.isRunning() || !server.isReady() || server.isStopped() || server.isShutdown()) {
            return QuietNaturalSpawnPolicy.Decision.HOLD;
        }
        // All three null means habitat metadata is disabled, so natural spawns pass UNCHANGED.
        if (installation == null && runtime == null && scope == null) {
            return QuietNaturalSpawnPolicy.Decision.UNCHANGED;
        }
        // Partial state, a missing event, or a level that is not the owned server's registered
        // level for its dimension all give HOLD. For example, a level from another server, or a
        // second level object for the same dimension key, is held.
        if (installation == null || runtime == null || scope == null || event == null
                || !(event.getLevel() instanceof ServerLevel dispatchedLevel)
                || dispatchedLevel.getServer() != server
                || server.getLevel(dispatchedLevel.dimension()) != dispatchedLevel) {
            return QuietNaturalSpawnPolicy.Decision.HOLD;
        }
        var stamp = runtime.currentStamp().orElse(null);
        // The scope is keyed by the dimension identifier text, such as minecraft:overworld, parsed
        // into a registry id.
        var dimension = HabitatRegistry.Id.parse(
                dispatchedLevel.dimension().identifier().toString());
        // Only MANAGED dimensions query the habitat. UNMANAGED ones pass through unchanged, and a
        // HOLD classification holds.
        var decision = switch (scope.classify(stamp, dimension)) {
            case MANAGED -> QuietNaturalSpawnQuery.inspect(server, runtime, event);
            case UNMANAGED -> QuietNaturalSpawnPolicy.Decision.UNCHANGED;
            case HOLD -> QuietNaturalSpawnPolicy.Decision.HOLD;
        };
        // The decision is released only if its stamp is still the published one, every snapshot
        // still matches its field, and the server and level checks still pass. Otherwise it
        // becomes HOLD, so a decision made against a replaced runtime or a stopping server is not
        // returned.
        return stamp != null && runtime.currentPublishedStamp(stamp)
                && !held && habitatStartedHandled && owner == server
                && habitatRuntime == runtime && quietNaturalScope == scope
                && habitatInstallation == installation
                && server.isSameThread() && server.isReady() && server.isRunning()
                && !server.isStopped() && !server.isShutdown()
                && server == ServerLifecycleHooks.getCurrentServer()
                && dispatchedLevel.getServer() == server
                && server.getLevel(dispatchedLevel.dimension()) == dispatchedLevel
                ? decision : QuietNaturalSpawnPolicy.Decision.HOLD;
    }

    /**
     * Returns the coordinator of the published natural population lifetime for this level, or
     * null when no lifetime is published or it cannot serve the level.
     */
    public static PrimateNaturalCoordinator naturalCoordinator(ServerLevel level) {
        // Reads the volatile publication without locking, then delegates to the instance lookup,
        // which runs under that instance's monitor.
        var published = naturalOwner;
        return published == null ? null : published.lookupNaturalPopulation(level);
    }

    private synchronized PrimateNaturalCoordinator lookupNaturalPopulation(ServerLevel level) {
        // Also returns null when this instance is no longer the published owner, which guards
        // calls that reach an unpublished instance.
        if (naturalOwner != this || held || naturalSlot == null) {
            return null;
        }
        return naturalSlot.coordinator(level);
    }

    private void closeNaturalPopulation() {
        // The instance is unpublished before the slot closes, so the static lookup stops offering
        // its coordinator first. The finally block clears the slot even when close throws.
        synchronized (PrimalRealmsMod.class) {
            if (naturalOwner == this) {
                naturalOwner = null;
            }
        }
        try {
            if (naturalSlot != null) {
                naturalSlot.close();
            }
        } finally {
            naturalSlot = null;
        }
    }

    private synchronized void tickBirthReconciliation(ServerTickEvent.Post tick) {
        var server = tick.getServer();
        // Runs at most once per lifetime, only on port 25566 in the named world folder, while
        // players are online and a population policy, runtime and catalog exist.
        if (birthReconcileAttempted || held || server != owner || server.getPort() != 25566
                || !server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                .getFileName().toString().equals("v101-biomes004-jungle-seed")
                || !server.isRunning() || !server.isReady() || server.isStopped()
                || server.isShutdown() || server.getPlayerCount() == 0
                || primateEngine == null || naturalSlot == null
                || naturalSlot.policy().isEmpty() || habitatRuntime == null
                || habitatCatalog == null) {
            return;
        }
        // The first eligible tick sets a deadline 300 ticks ahead. For example, tick 1000 gives
        // 1300. While conditions fail, the gate returns early but the deadline is kept.
        if (birthReconcilePlayerReadyAt < 0) {
            birthReconcilePlayerReadyAt = server.getTickCount() + 300;
            return;
        }
        if (server.getTickCount() < birthReconcilePlayerReadyAt) {
            return;
        }
        // Marked attempted before running, so a failure is never retried in this lifetime.
        birthReconcileAttempted = true;
        try {
            // Reconciliation runs for every species and logs only those that yield a report. An
            // IOException from any species ends the loop and is rethrown as IllegalStateException.
            for (var species : PrimateEngine.Species.values()) {
                PrimateBirthObserver.reconcile(server, primateEngine, habitatRuntime,
                        habitatCatalog.catalog(), naturalSlot.policy().orElseThrow(),
                        species).ifPresent(report -> LOGGER.info(
                        "Task969 current loaded reconciliation {}: {}; read-only, no birth replay or offline-save claim",
                        species, report));
            }
        } catch (IOException archiveFailure) {
            throw new IllegalStateException("Task969 prior birth evidence unavailable; preserve receipts",
                    archiveFailure);
        }
    }

    private synchronized void tickNaturalAudit(ServerTickEvent.Post tick) {
        if (tick.getServer() != owner || naturalAudit == null) {
            return;
        }
        try {
            // Before the audit is terminal, a run that has already been attempted is stopped once
            // the live context is gone. A live context is ticked. With no context and no attempt,
            // nothing happens yet.
            if (!naturalAudit.terminal()) {
                var liveContextInstalled = !held && habitatStartedHandled
                        && habitatRuntime != null && habitatCatalog != null;
                if (!liveContextInstalled && naturalAudit.attempted()) {
                    naturalAudit.stopping(owner, new IllegalStateException(
                            "Audit context retired before tick end"));
                } else if (liveContextInstalled) {
                    naturalAudit.tick(tick, owner, habitatRuntime, habitatCatalog.catalog());
                }
            }
            // The terminal outcome is logged only when claimTerminalReport returns true, as an
            // error with its first cause or as the terminal snapshot.
            if (naturalAudit.claimTerminalReport()) {
                var terminal = naturalAudit.terminalSnapshot();
                if (naturalAudit.firstCause() != null) {
                    LOGGER.error("Natural audit terminal failure; no automatic replay",
                            naturalAudit.firstCause());
                } else {
                    verify(terminal != null, "Terminal audit snapshot missing");
                    LOGGER.info("Natural audit terminal: state={} runId={} epoch={} records={} receipt={}; offline saved UUID/restart acceptance remains separate",
                            terminal.state(), terminal.runId(), terminal.epoch(),
                            terminal.records().size(), naturalAudit.terminalReceipt());
                }
            }
        } catch (IOException | RuntimeException | AssertionError failure) {
            held = true;
            LOGGER.error("Natural audit failed; no automatic replay", failure);
        }
    }

    private synchronized void stopping(ServerStoppingEvent stopping) {
        if (stopping.getServer() != owner) {
            return; // event for a server this instance does not own
        }
        // Every step runs even after an earlier one fails. The first failure is kept and later
        // ones are suppressed onto it. Steps run in order: audit, encounters, staging probes,
        // natural population, habitat runtime, then catalog.
        Throwable first = null;
        if (naturalAudit != null && !naturalAudit.terminal()) {
            try {
                naturalAudit.stopping(owner, new IllegalStateException(
                        "Server stopping before runtime audit seal"));
            } catch (Throwable failure) {
                first = failure;
                held = true;
            }
        }
        try {
            closeEncounters();
        } catch (Throwable failure) {
            if (first == null) {
                first = failure;
            } else if (first != failure) {
                first.addSuppressed(failure);
            }
        }
        try {
            closeStagingResidency();
        } catch (Throwable failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        try {
            closeNaturalPopulation();
        } catch (Throwable failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        try {
            if (habitatRuntime != null) {
                habitatRuntime.stopping(stopping);
            }
        } catch (Throwable failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        try {
            CatalogReloadBindings.stopping(stopping);
        } catch (Throwable failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        // Failures latch held but are not thrown, so the stopped event still runs its cleanup.
        if (first != null) {
            held = true;
            LOGGER.error("Primal Realms ecology stopping cleanup failed; stopped cleanup will continue", first);
        }
    }

    private synchronized void stopped(ServerStoppedEvent stopped) {
        if (stopped.getServer() != owner) {
            return; // event for a server this instance does not own
        }
        // stopped repeats the stopping steps that have their own clearing. closeEncounters finds
        // nulls if stopping already closed them. It then also closes sanctuary, store and startup
        // slot and releases ownership.
        seedSearch = null;
        Throwable first = null;
        if (naturalAudit != null) {
            try {
                if (!naturalAudit.terminal()) {
                    naturalAudit.stopping(owner, new IllegalStateException(
                            "Server stopped before runtime audit seal"));
                }
                // The audit reference is cleared only when its stop and clearing succeed.
                naturalAudit.clearRuntimeReferences();
                naturalAudit = null;
            } catch (Throwable failure) {
                first = failure;
                held = true;
            }
        }
        try {
            closeEncounters();
        } catch (Throwable failure) {
            if (first == null) {
                first = failure;
            } else if (first != failure) {
                first.addSuppressed(failure);
            }
        }
        try {
            SanctuaryRuntime.stop(stopped.getServer());
        } catch (Throwable failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        try {
            closeStagingResidency();
        } catch (Throwable failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        try {
            closeNaturalPopulation();
        } catch (Throwable failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        try {
            if (habitatRuntime != null) {
                habitatRuntime.stopped(stopped);
            }
        } catch (Throwable failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        try {
            CatalogReloadBindings.stopped(stopped);
        } catch (Throwable failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        // The store reference is cleared in finally even when close throws, and a close failure
        // latches held.
        if (store != null) {
            try {
                store.close();
            } catch (Throwable failure) {
                held = true;
                if (first == null) {
                    first = failure;
                } else {
                    first.addSuppressed(failure);
                }
            } finally {
                store = null;
            }
        }
        // Habitat references are cleared before the startup slot closes, so no gate can use them
        // during that close.
        habitatCatalog = null;
        habitatRuntime = null;
        quietNaturalScope = null;
        habitatInstallation = null;
        if (habitatStartup != null) {
            try {
                habitatStartup.close(stopped.getServer());
            } catch (Throwable failure) {
                if (first == null) {
                    first = failure;
                } else {
                    first.addSuppressed(failure);
                }
            } finally {
                habitatStartup = null;
            }
        }
        // Releasing owner and the Started flag lets the next aboutToStart pass its guard, unless
        // held has been latched.
        owner = null;
        habitatStartedHandled = false;
        if (first != null) {
            held = true;
            LOGGER.error("Primal Realms stopped cleanup failed; lifecycle held after full cleanup attempt", first);
        }
    }

    private synchronized void verifyJungleSeedCandidate(ServerTickEvent.Post tick) {
        var server = tick.getServer();
        // Gated on the owned, non-held, started and ready server, and on no prior report in this
        // lifetime.
        if (server != owner || held || !habitatStartedHandled || !server.isReady() || seedSearchReported) {
            return;
        }
        try {
            // Runs only on port 25566 with the named world folder, and returns silently on any
            // other server.
            if (server.getPort() != 25566 || !server.getWorldPath(LevelResource.ROOT)
                    .toRealPath().getFileName().toString().equals("v101-biomes004-jungle-seed")) {
                return;
            }
            // A player online defers the search for the rest of the lifetime: it is marked
            // reported and no search is created.
            if (server.getPlayerCount() != 0) {
                seedSearchReported = true;
                LOGGER.warn("Primal Realms staging noise-biome inspection deferred: player present; no measurement pass");
                return;
            }
            // The search is created once and advanced one step per tick. SEARCHING returns so the
            // next tick continues.
            if (!seedSearchAttempted) {
                seedSearchAttempted = true;
                seedSearch = new JungleSeedStagingSearch(server);
            }
            verify(seedSearch != null, "Seed search owner missing");
            seedSearch.tick();
            if (seedSearch.state() == StageBiomeSearchCursor.State.SEARCHING) {
                return;
            }
            seedSearchReported = true;
            // A HOLD result throws inside the try. The catch latches held, releases resources and
            // rethrows wrapped.
            if (seedSearch.state() == StageBiomeSearchCursor.State.HOLD) {
                throw new IllegalStateException("Seed search held: " + seedSearch.reason());
            }
            LOGGER.info("Primal Realms staging noise-biome candidate: status={} queries={} radiusBlocks=16384 candidate={}; noise only, surface and habitat admission unverified",
                    seedSearch.state(), seedSearch.queries(), seedSearch.candidate());
        } catch (IOException | RuntimeException failure) {
            held = true;
            closeAfterFailure(failure);
            throw new IllegalStateException("Staging seed search failed", failure);
        }
    }

    private synchronized void verifyJungleSurfaceCandidate(ServerTickEvent.Post tick) {
        var server = tick.getServer();
        // Runs only after the seed search finished with FOUND, and uses that search's candidate as
        // the probe location.
        if (server != owner || held || !habitatStartedHandled || !server.isReady()
                || seedSurfaceReported || !seedSearchReported || seedSearch == null
                || seedSearch.state() != StageBiomeSearchCursor.State.FOUND) {
            return;
        }
        try {
            // A player online closes the staging probes and defers for the lifetime. seedSurface
            // is then null, so the rainforest fixture never runs.
            if (server.getPlayerCount() != 0) {
                closeStagingResidency();
                seedSurfaceReported = true;
                LOGGER.warn("Primal Realms staging jungle surface inspection deferred: player present; no measurement pass");
                return;
            }
            if (!seedSurfaceAttempted) {
                seedSurfaceAttempted = true;
                seedSurface = new JungleSurfaceStagingProbe(server, seedSearch.candidate());
            }
            verify(seedSurface != null, "Surface setup owner missing");
            seedSurface.tick();
            if (!seedSurface.finished()) {
                return;
            }
            // A finished probe that is not ready means setup or ticket cleanup failed, and verify
            // turns that into a held failure.
            verify(seedSurface.ready(), "Surface setup or owned-ticket cleanup failed");
            LOGGER.info("Primal Realms staging jungle surface measurements: {}; setup can generate/tick terrain; no habitat admission or visual acceptance",
                    seedSurface.summary());
            seedSurfaceReported = true;
        } catch (IOException | RuntimeException failure) {
            held = true;
            closeAfterFailure(failure);
            throw new IllegalStateException("Staging jungle surface setup failed", failure);
        }
    }

    private synchronized void verifyRainforestHabitat(ServerTickEvent.Post tick) {
        var server = tick.getServer();
        // Requires a ready surface probe plus the habitat runtime and catalog. It repeats the port
        // and world checks before doing any work.
        if (server != owner || held || !habitatStartedHandled || !server.isReady()
                || rainforestReported || !seedSurfaceReported || seedSurface == null
                || !seedSurface.ready() || habitatRuntime == null || habitatCatalog == null) {
            return;
        }
        try {
            if (server.getPort() != 25566 || !server.getWorldPath(LevelResource.ROOT)
                    .toRealPath().getFileName().toString().equals("v101-biomes004-jungle-seed")) {
                return;
            }
            // A player online closes the probes and defers the whole fixture chain for this
            // lifetime.
            if (server.getPlayerCount() != 0) {
                closeStagingResidency();
                rainforestReported = true;
                LOGGER.warn("Primal Realms rainforest habitat inspection deferred: player present; no MATCH pass");
                return;
            }
            // The probe is created once with a FRIENDLY expectation and ticked until finished.
            if (!rainforestAttempted) {
                rainforestAttempted = true;
                rainforestHabitat = new RainforestHabitatStagingProbe(
                        server, habitatRuntime, habitatCatalog.catalog(),
                        RainforestHabitatStagingProbe.Expectation.FRIENDLY);
            }
            verify(rainforestHabitat != null, "Rainforest probe owner missing");
            rainforestHabitat.tick();
            if (!rainforestHabitat.finished()) {
                return;
            }
            verify(rainforestHabitat.ready(), "Rainforest query or owned cleanup held");
            LOGGER.info("Primal Realms rainforest habitat fixture PASS: {}; owned removal call returned; metadata only, no population admission or sanctuary enforcement",
                    rainforestHabitat.summary());
            // After the probe, the fixtures below run in sequence within one tick. Any failed
            // verify stops the rest, latches held and releases resources.
            var enrollment = PrimateBiomeEnrollmentVerification.verify(server);
            // Enrollment must match the codec with exactly 2 additions.
            verify(enrollment.codecMatch() && enrollment.additionsCount() == 2,
                    "Exact biome modifier enrollment failed");
            LOGGER.info("Primal Realms biome enrollment fixture PASS: additions={} codec={}; registry/codec definition only, no natural spawning proof",
                    enrollment.additionsCount(), enrollment.codecMatch());
            var effectiveTable = PrimateEffectiveSpawnVerification.verify(
                    server, rainforestHabitat.summary().positions());
            // The effective table must verify 4 positions with 2 original rows at each.
            verify(effectiveTable.verifiedPositionsCount() == 4
                            && effectiveTable.originalRowsPerPosition() == 2,
                    "Effective rainforest spawn-table verification failed");
            LOGGER.info("Primal Realms effective spawn table fixture PASS: positions={} originalRows={}; read-only effective table, no natural-add or cap proof",
                    effectiveTable.verifiedPositionsCount(), effectiveTable.originalRowsPerPosition());
            // Requires both a population policy and an interaction policy, a current authority
            // snapshot, and a published overworld coordinator.
            verify(naturalSlot != null && naturalSlot.policy().isPresent()
                            && naturalSlot.interactionPolicy().isPresent(),
                    "Explicit population and rights enrollment required");
            var authority = naturalSlot.authority();
            verify(authority != null, "Actual enrolled rights authority unavailable");
            var authoritySnapshot = authority.snapshot();
            verify(authoritySnapshot != null && authority.current(authoritySnapshot)
                            && naturalSlot.coordinator(server.overworld()) != null,
                    "Actual enrolled rights/controller fence failed");
            LOGGER.info("Primal Realms natural enrollment ready: authority=true controller=true; current exact mod/pack/world declaration, no player permission or natural-add proof");
            var rights = PrimateRightsStagingVerification.verify(
                    server, habitatRuntime, habitatCatalog.catalog(),
                    server.getWorldPath(LevelResource.ROOT).toRealPath());
            LOGGER.info("Primal Realms rights SDK fixture PASS: policy={} authority={} skipped={}; isolated fixture only, no live operator enrollment, player permission or birth proof",
                    rights.policyChecks(), rights.authorityChecks(), rights.skipped());
            int generationChecks = PrimateGenerationStagingVerification.verify(server, primateEngine);
            LOGGER.info("Primal Realms generation admission SDK fixture PASS: checks={}; required generation wrapper transformed; detached entities/callbacks only, no live generation attempt",
                    generationChecks);
            var readiness = PrimatePopulationReadinessStagingVerification.verify(
                    server, primateEngine, habitatRuntime, habitatCatalog.catalog(),
                    naturalSlot.policy().orElseThrow());
            // Any readiness status other than READY fails with the reported reason.
            if (readiness.status() != PrimatePopulationReadinessStagingVerification.Status.READY) {
                throw new IllegalStateException("Census readiness held: " + readiness.reason());
            }
            LOGGER.info("Primal Realms census readiness fixture PASS: status={} primates={} seeds={} capacity={}; read-only baseline census, no positive wild-add or saved population proof",
                    readiness.status(), readiness.totalPrimates(), readiness.seedsCount(), readiness.queryCapacity());
            var controlledAdd = PrimateControlledAddStagingVerification.verify(
                    server, primateEngine, habitatRuntime, habitatCatalog.catalog(),
                    naturalSlot.policy().orElseThrow(), authority,
                    rainforestHabitat.summary().positions());
            // A FRESH run must commit the first add, deny the second, clean up back to the
            // baseline count, and have no prior runs. Any execution other than FRESH must be
            // PRIOR_RECONCILED with no outcomes and an unchanged count, or the second verify
            // fails.
            if (controlledAdd.execution().equals("FRESH")) {
                verify(controlledAdd.t1Outcome() == ControlledPrimateNaturalAdd.Outcome.COMMITTED
                                && controlledAdd.t2Outcome() == ControlledPrimateNaturalAdd.Outcome.DENIED
                                && controlledAdd.firstAdded()
                                && !controlledAdd.secondAdded()
                                && controlledAdd.cleanedUp()
                                && controlledAdd.postCleanupActive() == controlledAdd.baselineActive()
                                && controlledAdd.priorRuns() == 0,
                        "Controlled add/cap staging harness verification failed");
                LOGGER.info("Primal Realms controlled-add fixture PASS: t1={} t2={} baseline={} postCleanup={} cap={}; HARNESS-DIRECT isolated SDK test; live cleanup observed only, blocking receipt awaits clean-save/offline UUID verification; no wild-origin or saved population proof",
                        controlledAdd.t1Outcome(), controlledAdd.t2Outcome(),
                        controlledAdd.baselineActive(), controlledAdd.postCleanupActive(),
                        controlledAdd.fixtureTargetCap());
            } else {
                verify(controlledAdd.execution().equals("PRIOR_RECONCILED")
                                && controlledAdd.priorRuns() >= 1
                                && controlledAdd.t1Outcome() == null
                                && controlledAdd.t2Outcome() == null
                                && !controlledAdd.firstAdded()
                                && !controlledAdd.secondAdded()
                                && !controlledAdd.cleanedUp()
                                && controlledAdd.postCleanupActive()
                                        == controlledAdd.baselineActive(),
                        "Prior controlled fixture receipt/census verification failed");
                LOGGER.info("Primal Realms controlled-add fixture RECONCILED: priorRuns={} loadedPrimates={}; archived coordinator save/offline readback plus current loaded absence; no fresh add or repeated SDK pass",
                        controlledAdd.priorRuns(), controlledAdd.baselineActive());
            }
            var admission = PrimateAdmissionStagingVerification.verify(
                    server, primateEngine, habitatRuntime, habitatCatalog.catalog(),
                    naturalSlot.policy().orElseThrow(), authority,
                    rainforestHabitat.summary().positions());
            // A FRESH admission run must have 4 cases split into 3 holds and 1 denial. A
            // reconciled run needs exactly 1 prior run and zero counts.
            if (admission.execution().equals("FRESH")) {
                verify(admission.cases() == 4
                                && admission.holds() == 3
                                && admission.denied() == 1
                                && admission.priorRuns() == 0,
                        "Negative admission staging cases incomplete");
                LOGGER.info("Primal Realms negative admission fixture PASS: cases={} holds={} denied={} added=0; HARNESS-DIRECT rejecting callbacks; live absence only, receipt awaits stopped reconciliation",
                        admission.cases(), admission.holds(), admission.denied());
            } else {
                verify(admission.execution().equals("PRIOR_RECONCILED")
                                && admission.priorRuns() == 1
                                && admission.cases() == 0
                                && admission.holds() == 0
                                && admission.denied() == 0,
                        "Prior negative admission receipt not reconciled");
                LOGGER.info("Primal Realms negative admission fixture RECONCILED: priorRuns={} loadedPrimates={}; no fresh rejection tests repeated",
                        admission.priorRuns(), admission.active());
            }
            // The spatial cap fixture runs once per lifetime. A fresh result must use layout 8,
            // commit one add and deny both cap checks, and end at its baseline. For example,
            // baseline 5 must read 6 after the add and 5 after cleanup.
            if (!spatialCapAttempted) {
                spatialCapAttempted = true;
                var spatial = PrimateSpatialCapFixture.verify(server, primateEngine,
                        habitatRuntime, habitatCatalog.catalog(),
                        naturalSlot.policy().orElseThrow(), authority,
                        rainforestHabitat.summary().positions());
                if (spatial.execution().equals("FRESH_LIVE_CLEANUP")) {
                    verify(spatial.layout() == 8
                                    && spatial.positive()
                                            == ControlledPrimateNaturalAdd.Outcome.COMMITTED
                                    && spatial.dimensionDenied()
                                            == ControlledPrimateNaturalAdd.Outcome.DENIED
                                    && spatial.regionalDenied()
                                            == ControlledPrimateNaturalAdd.Outcome.DENIED
                                    && spatial.addedActive() == spatial.baselineActive() + 1L
                                    && spatial.finalActive() == spatial.baselineActive(),
                            "Task968 spatial cap outcomes incomplete");
                    LOGGER.info("Primal Realms Task968 spatial cap fixture LIVE_CLEANUP_OBSERVED: {}; HARNESS-DIRECT test-only derived ceilings, offline owned UUID absence remains required",
                            spatial);
                } else {
                    verify(spatial.execution().equals("PRIOR_LIVE_CLEANUP_RECONCILED")
                                    && spatial.layout() == 8
                                    && spatial.positive() == null
                                    && spatial.dimensionDenied() == null
                                    && spatial.regionalDenied() == null,
                            "Task968 prior spatial cap receipt not reconciled");
                    LOGGER.info("Primal Realms Task968 spatial cap fixture RECONCILED: run={} first={} second={} layout=8; prior live cleanup/current loaded absence, no test/add replay or new saved proof",
                            spatial.run(), spatial.first(), spatial.second());
                }
            }
            // Metrics are logged without a verify, so only an exception from the call fails this
            // step.
            var metrics = PrimateCensusMetricsStagingVerification.verify(
                    server, primateEngine, habitatRuntime, habitatCatalog.catalog(),
                    naturalSlot.policy().orElseThrow(),
                    naturalSlot.coordinator(server.overworld()));
            LOGGER.info("Primal Realms census timing fixture PASS: samples={} windowReady={} windowHold={} window={} totalNanos={} maxNanos={} primates={} identityStable={} nullHeld={} closedSnapshotRefused={} closedSampleHeld={}; deliberate loaded-only raw census samples; latency totals cover retained window including earlier history, not TPS/AI budgets, natural spawn or cold population proof",
                    metrics.samples(), metrics.windowReady(), metrics.windowHold(),
                    metrics.window(), metrics.totalNanos(), metrics.maxNanos(),
                    metrics.primates(), metrics.loadedIdentityStable(),
                    metrics.nullContextHeld(), metrics.closedSnapshotRefused(),
                    metrics.closedSampleHeld());
            var travel = HabitatTravelStagingVerification.verify(
                    server, habitatRuntime, rainforestHabitat.summary().positions());
            LOGGER.info("Primal Realms habitat travel fixture PASS: positions={} friendly={} commandChecks={} unrestrictedTree={} consoleHeld={} nullPlayerHeld={} staleReplyHeld={} tickStable={}; loaded-position guide and isolated console rejection only; no native player, spawn or protection proof",
                    travel.positions(), travel.friendly(), travel.commandChecks(),
                    travel.unrestrictedTree(), travel.consoleHeld(),
                    travel.nullPlayerHeld(), travel.staleReplyHeld(), travel.tickStable());
            // The quiet fixture calls quietNaturalDecision directly. That method locks the monitor
            // this handler already holds, which the reentrant lock allows.
            var quietSpawn = QuietNaturalSpawnStagingVerification.verify(
                    server, habitatRuntime, rainforestHabitat.summary().positions(),
                    quietNaturalScope, this::quietNaturalDecision);
            LOGGER.info("Primal Realms quiet natural SDK fixture PASS: friendly={} reasons={} suppressed={} skipped={} staleHeld={} priorCancelledPreserved={} exceptionsHeld={} tickStable={} scopeChecks={} unmanagedPreserved={}; detached SDK events only, no live natural add, final-insert or sanctuary proof",
                    quietSpawn.friendly(), quietSpawn.reasons(), quietSpawn.suppressed(),
                    quietSpawn.skipped(), quietSpawn.staleHeld(),
                    quietSpawn.priorCancelledPreserved(), quietSpawn.exceptionsHeld(),
                    quietSpawn.tickStable(), quietSpawn.scopeChecks(),
                    quietSpawn.unmanagedPreserved());
            var quietHook = QuietHookStagingVerification.verify(
                    server, habitatRuntime, habitatCatalog.catalog(),
                    rainforestHabitat.summary().positions());
            // RUN_ONCE requires no prior runs and a probe. PRIOR_RECONCILED requires exactly one
            // prior run and no probe.
            if (quietHook.execution().equals("RUN_ONCE")) {
                verify(quietHook.priorRuns() == 0 && quietHook.probe() != null,
                        "Owned quiet hook fresh result unavailable");
                var probe = quietHook.probe();
                LOGGER.info("Primal Realms owned quiet hook fixture PASS: positiveInitializers={} heldInitializers={} positiveAdded={} heldRejected={} cleanupObserved={} tickStable={}; one caller-selected FRIENDLY anchor, actual registered EventHooks and current-pack insertion, caller-supplied NATURAL reason, not NaturalSpawner or QUIET habitat proof; receipt awaits clean-save/offline UUID verification",
                        probe.positiveInitializerCalls(), probe.heldInitializerCalls(),
                        probe.positiveAdded(), probe.heldRejected(),
                        probe.cleanupObserved(), probe.tickStable());
            } else {
                verify(quietHook.execution().equals("PRIOR_RECONCILED")
                                && quietHook.priorRuns() == 1
                                && quietHook.probe() == null,
                        "Owned quiet hook prior result unavailable");
                LOGGER.info("Primal Realms owned quiet hook fixture RECONCILED: priorRuns=1; current loaded absence, no hook or add replay");
            }
            // Marked reported only after every fixture passes. A failure leaves the flag false,
            // but the latched held stops any retry.
            rainforestReported = true;
        } catch (IOException | RuntimeException | Error failure) {
            held = true;
            closeAfterFailure(failure);
            LOGGER.error("Rainforest habitat verification failed; retain ownership receipts and inspect both owned UUIDs before any retry; autosave may retain residue",
                    failure);
            if (failure instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Rainforest habitat verification failed", failure);
        }
    }

    private synchronized void verifyStagingCensus(ServerTickEvent.Post tick) {
        var server = tick.getServer();
        // Runs once per lifetime on the owned, started, ready server with the engine, runtime and
        // catalog present.
        if (server != owner || censusVerificationAttempted || held || !server.isReady()
                || !habitatStartedHandled || habitatRuntime == null || habitatCatalog == null
                || primateEngine == null) {
            return;
        }
        try {
            // This fixture targets a different world folder name from the jungle fixtures, still
            // on port 25566.
            if (server.getPort() != 25566 || !server.getWorldPath(LevelResource.ROOT)
                    .toRealPath().getFileName().toString().equals("v101-biomes003-263-disposable")) {
                return; // runs only on the disposable staging world
            }
            // Marked attempted before the checks, so a failure is not retried. The flag also gates
            // the residency fixture.
            censusVerificationAttempted = true;
            var summary = PrimateCensusStagingVerification.verify(
                    server, primateEngine, habitatRuntime, habitatCatalog.catalog());
            LOGGER.info("Primal Realms loaded-census staging fixture PASS: checks={} dimensions={} primates={} epoch={} queryCapacity={}; no spawn/mutation/enforcement",
                    summary.checks(), summary.dimensions(), summary.primates(), summary.epoch(),
                    summary.queryCapacity());
            int lifetimeChecks = PrimateNaturalLifetimeStagingVerification.verify(
                    server, primateEngine, habitatRuntime, habitatCatalog.catalog(),
                    naturalSlot,
                    server.getWorldPath(LevelResource.ROOT).toRealPath()
                            .resolve(MOD_ID));
            LOGGER.info("Primal Realms natural lifetime staging fixture PASS: checks={}; transformed runtime root, cached policy, owner and teardown; no actual spawn/add enforcement test",
                    lifetimeChecks);
            var habitatVerification = PrimateLoadedHabitatStagingVerification.verify(
                    server, primateEngine, habitatRuntime, habitatCatalog.catalog());
            LOGGER.info("Primal Realms loaded-habitat staging probe: status={} positions={} batches={} checks={} matches={} biomes={} firstMatches={} reason={}; sampled only, no entities added",
                    habitatVerification.probe().status(),
                    habitatVerification.probe().positions().size(),
                    habitatVerification.probe().answers().size(),
                    habitatVerification.checks(),
                    habitatVerification.matchedPositions(),
                    habitatVerification.sampledBiomes(),
                    habitatVerification.firstMatches(),
                    habitatVerification.probe().reason());
        } catch (IOException | RuntimeException | AssertionError failure) {
            held = true;
            closeAfterFailure(failure);
            throw new IllegalStateException("Staging loaded census verification failed", failure);
        }
    }

    private synchronized void verifyStagingResidency(ServerTickEvent.Post tick) {
        var server = tick.getServer();
        // Starts only after the census fixture was attempted, on the same disposable world.
        if (server != owner || held || !censusVerificationAttempted || !server.isReady()
                || !habitatStartedHandled || habitatRuntime == null || habitatCatalog == null) {
            return;
        }
        try {
            if (server.getPort() != 25566 || !server.getWorldPath(LevelResource.ROOT)
                    .toRealPath().getFileName().toString().equals("v101-biomes003-263-disposable")) {
                return;
            }
            // The controller is created once, then ticked until finished. A finished controller
            // that is not ready throws with its reason.
            if (!residencyAttempted) {
                residencyAttempted = true;
                residency = new PrimateStagingResidencyController(
                        server, habitatRuntime, habitatCatalog.catalog());
            }
            if (residency == null || residencyReported) {
                return;
            }
            residency.tick();
            if (!residency.finished()) {
                return;
            }
            residencyReported = true;
            if (!residency.ready()) {
                throw new IllegalStateException("Staging residency did not produce a nonempty probe: "
                        + residency.reason());
            }
            var result = residency.result();
            LOGGER.info("Primal Realms temporary-residency staging fixture PASS: status={} positions={} batches={} center={} cleanupCallSucceeded=true; no population admission tested",
                    residency.status(), result.positions().size(), result.answers().size(),
                    residency.center());
            // Probes are closed right after a passing report, so the controller's resources are
            // released before later ticks.
            closeStagingResidency();
        } catch (IOException | RuntimeException | AssertionError failure) {
            held = true;
            closeAfterFailure(failure);
            throw new IllegalStateException("Staging temporary residency verification failed", failure);
        }
    }

    private synchronized void verifyQuietBiomeCandidate(ServerTickEvent.Post tick) {
        var server = tick.getServer();
        // Starts only after the rainforest chain has fully passed in this lifetime.
        if (server != owner || held || quietBiomeSearchReported || !rainforestReported) {
            return;
        }
        try {
            if (server.getPort() != 25566 || !server.getWorldPath(LevelResource.ROOT)
                    .toRealPath().getFileName().toString().equals("v101-biomes004-jungle-seed")) {
                return;
            }
            // A player online defers the search for the lifetime and drops the search object.
            if (server.getPlayerCount() != 0) {
                quietBiomeSearchReported = true;
                quietBiomeSearch = null;
                LOGGER.warn("Primal Realms quiet biome search DEFERRED: player present; no candidate proof");
                return;
            }
            if (quietBiomeSearch == null) {
                quietBiomeSearch = new QuietBiomeStagingSearch(server);
            }
            quietBiomeSearch.tick();
            var state = quietBiomeSearch.state();
            if (state == QuietBiomeNoiseSearch.State.SEARCHING) {
                return;
            }
            // The state, query count and candidate are read before the search is dropped, so it is
            // released whether the result passes or holds.
            quietBiomeSearchReported = true;
            int queries = quietBiomeSearch.queries();
            var candidate = quietBiomeSearch.candidate();
            quietBiomeSearch = null;
            verify(state != QuietBiomeNoiseSearch.State.HOLD, "Quiet noise search held");
            LOGGER.info("Primal Realms quiet biome search RESULT: state={} queries={} candidate={}; noise-only minecraft:plains search, no chunk load, tickets, surface, live habitat or NaturalSpawner proof",
                    state, queries, candidate);
        } catch (IOException | RuntimeException | AssertionError failure) {
            // Failures latch held and drop the search without calling closeAfterFailure.
            held = true;
            quietBiomeSearchReported = true;
            quietBiomeSearch = null;
            throw new IllegalStateException("Staging quiet biome search failed", failure);
        }
    }

    /**
     * Called from synchronized handlers. Each probe closes in its own try and its field is cleared
     * only after a successful close. The first failure is rethrown with later ones suppressed, and
     * the seed search is left untouched.
     */
    private void closeStagingResidency() {
        quietBiomeSearch = null;
        Throwable first = null;
        try {
            if (rainforestHabitat != null) {
                rainforestHabitat.close();
                rainforestHabitat = null;
            }
        } catch (RuntimeException | Error failure) {
            first = failure;
        }
        try {
            if (seedSurface != null) {
                seedSurface.close();
                seedSurface = null;
            }
        } catch (RuntimeException | Error failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        try {
            if (residency != null) {
                residency.close();
                residency = null;
            }
        } catch (RuntimeException | Error failure) {
            if (first == null) {
                first = failure;
            } else {
                first.addSuppressed(failure);
            }
        }
        if (first instanceof RuntimeException failure) {
            throw failure;
        }
        if (first instanceof Error failure) {
            throw failure;
        }
    }

    private synchronized void verifyStagingCompatibility(ServerStartedEvent started) {
        var server = started.getServer();
        // Requires the owned, non-held server with a healthy store.
        verify(server == owner && !held && store != null && store.healthy(),
                "Compatibility fixture lacks its live storage owner");
        try {
            if (server.getPort() != 25566 || !server.getWorldPath(LevelResource.ROOT)
                    .toRealPath().getFileName().toString().equals("v101-biomes003-263-disposable")) {
                return; // runs only on the disposable staging world
            }
            // Checks that Entity implements both load-tracking interfaces and that the survival
            // attachment is registered, which the failure message attributes to a load-time
            // transformation.
            verify(SurvivalLoadTracked.class.isAssignableFrom(Entity.class)
                            && SurvivalDiskLoadTracked.class.isAssignableFrom(Entity.class)
                            && SurvivalAttachments.SURVIVAL_RECORD.get() != null,
                    "Survival registry/load guard transformation missing");
            LOGGER.info("Primal Realms survival storage registry and load-guard transformation PASS; gameplay requires validated operator configuration");
            var survivalCompatibility = SurvivalStagingVerification.verify(server);
            LOGGER.info("Primal Realms survival staging fixtures PASS: water={} filesystem={} operator={} skippedLinks={}; player lifecycle/effects remain unverified",
                    survivalCompatibility.waterChecks(), survivalCompatibility.filesystemChecks(),
                    survivalCompatibility.operatorChecks(), survivalCompatibility.skippedLinkChecks());
            int overrideChecks = OverrideSpawnCompatibilityVerification.verify();
            LOGGER.info("Primal Realms override-spawn SDK fixture PASS: {} checks; natural-spawn candidates remain unconfigured", overrideChecks);
            // The bounded spawn serializer registered for this mod must be the very same codec
            // object as PrimalSpawnBiomeModifier.CODEC.
            verify(PrimalSpawnRegistration.BOUNDED.get() == PrimalSpawnBiomeModifier.CODEC,
                    "Bounded spawn serializer identity mismatch");
            int boundedChecks = PrimalSpawnBiomeModifierVerification.verify();
            LOGGER.info("Primal Realms bounded-spawn SDK fixture PASS: {} checks; datapack candidates remain unconfigured", boundedChecks);
        } catch (IOException | RuntimeException | AssertionError failure) {
            held = true;
            closeAfterFailure(failure);
            throw new IllegalStateException("Staging compatibility verification failed", failure);
        }
    }

    /**
     * Releases every per-server resource without throwing. Each cleanup failure is suppressed onto
     * the first failure, and the caller decides what to rethrow. The audit is stopped with the
     * first failure as its cause.
     */
    private void closeAfterFailure(Throwable first) {
        try {
            closeEncounters();
        } catch (Throwable failure) {
            if (failure != first) {
                first.addSuppressed(failure);
            }
        }
        if (naturalAudit != null && !naturalAudit.terminal() && owner != null) {
            try {
                naturalAudit.stopping(owner, first);
            } catch (Throwable failure) {
                if (failure != first) {
                    first.addSuppressed(failure);
                }
            }
        }
        if (owner != null) {
            try {
                SanctuaryRuntime.stop(owner);
            } catch (Throwable failure) {
                first.addSuppressed(failure);
            }
        }
        try {
            closeStagingResidency();
        } catch (Throwable failure) {
            first.addSuppressed(failure);
        }
        try {
            closeNaturalPopulation();
        } catch (Throwable failure) {
            first.addSuppressed(failure);
        }
        // Runtime, scope, catalog and startup slot references are cleared in finally even when
        // their abort or close throws.
        if (habitatRuntime != null) {
            try {
                habitatRuntime.abort();
            } catch (Throwable failure) {
                first.addSuppressed(failure);
            } finally {
                habitatRuntime = null;
                quietNaturalScope = null;
            }
        }
        if (owner != null && habitatCatalog != null) {
            try {
                CatalogReloadBindings.abort(owner);
            } catch (Throwable failure) {
                first.addSuppressed(failure);
            } finally {
                habitatCatalog = null;
            }
        }
        if (owner != null && habitatStartup != null) {
            try {
                habitatStartup.close(owner);
            } catch (Throwable failure) {
                first.addSuppressed(failure);
            } finally {
                habitatStartup = null;
            }
        }
        habitatInstallation = null;
        // owner is not cleared here, so the stopped event still matches and runs its own cleanup
        // later.
        if (store == null) {
            return;
        }
        try {
            store.close();
        } catch (Throwable failure) {
            first.addSuppressed(failure);
        } finally {
            store = null;
        }
    }

    /**
     * Throws IllegalStateException, which every handler's RuntimeException catch treats as a
     * failure that latches held.
     */
    private static void verify(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
