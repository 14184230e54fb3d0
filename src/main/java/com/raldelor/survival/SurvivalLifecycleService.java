/*
 * Keeps per-player survival state on the server thread and stores it as a player attachment. On
 * login, the admission gate decides whether to build a fresh policy envelope or resume a saved
 * one, and the result is committed before a session opens. Each server tick re-captures the
 * player's context. The session is resumed when realm, revision or tick continuity breaks;
 * otherwise the kernel is stepped with sampled exposure, the new state is committed, and health
 * damage may follow. Water use, clone and respawn events update or carry the same record, and any
 * rejection moves the player into the holds map. Every method that reaches requireOwner throws
 * once the service is closed.
 */
package com.raldelor.survival;

import com.raldelor.ecology.ConfiguredModeAuthority;
import com.raldelor.ecology.EcologyPolicy;
import com.raldelor.survival.exposure.SurvivalExposurePolicy;
import com.raldelor.survival.persistence.PlayerSurvivalData;
import com.raldelor.survival.persistence.SurvivalAdmissionGate;
import com.raldelor.survival.persistence.SurvivalAttachments;
import com.raldelor.survival.persistence.SurvivalLoadTracked;
import com.raldelor.survival.persistence.SurvivalPlayerLoadState;
import com.raldelor.survival.persistence.SurvivalPolicyEnvelope;
import com.raldelor.survival.persistence.SurvivalSavedRecord;
import com.raldelor.survival.persistence.SurvivalSessionResume;
import com.raldelor.survival.sampler.SurvivalEnvironmentSampler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Server-owned lifecycle authority for survival sessions, bound to one server and its thread.
 * There is deliberately no automatic rollback after a post-write ownership change.
 */
public final class SurvivalLifecycleService {
  /**
   * Health settings: the damage schedule policy, an on/off flag per mode, and a grace period
   * counted in ticks.
   */
  public record Health(SurvivalHealthSchedule.Policy policy,
                       Map<EcologyPolicy.Mode, Boolean> enabled, int graceTicks) {
    /**
     * Map.copyOf rejects null keys or values. The key set must be exactly PVE, PVP and TRAINER, so
     * a map that lacks TRAINER or adds UNKNOWN throws, as does a negative grace period.
     */
    public Health {
      Objects.requireNonNull(policy);
      enabled = Map.copyOf(Objects.requireNonNull(enabled));
      if (graceTicks < 0
          || !enabled.keySet().equals(Set.of(EcologyPolicy.Mode.PVE, EcologyPolicy.Mode.PVP,
          EcologyPolicy.Mode.TRAINER))) {
        throw new IllegalArgumentException("Explicit complete health configuration required");
      }
    }
  }

  public record Config(SurvivalKernel.Policy kernel,
                       Map<EcologyPolicy.Mode, SurvivalExposurePolicy.Config> exposure,
                       int maximumClockGap, int initialHydration, int initialStrain,
                       int waterRecovery, Health health,
                       Map<EcologyPolicy.Mode, Integer> thermalRecoveryByRealm) {
    /**
     * Leaves thermalRecoveryByRealm null, which selects format-version-2 envelopes and skips
     * thermal recovery during ticks.
     */
    public Config(SurvivalKernel.Policy kernel,
                  Map<EcologyPolicy.Mode, SurvivalExposurePolicy.Config> exposure,
                  int maximumClockGap, int initialHydration, int initialStrain,
                  int waterRecovery, Health health) {
      this(kernel, exposure, maximumClockGap, initialHydration, initialStrain, waterRecovery,
          health, null);
    }

    /**
     * Also leaves health null, so health() returns before any damage is decided.
     */
    public Config(SurvivalKernel.Policy kernel,
                  Map<EcologyPolicy.Mode, SurvivalExposurePolicy.Config> exposure,
                  int maximumClockGap, int initialHydration, int initialStrain,
                  int waterRecovery) {
      this(kernel, exposure, maximumClockGap, initialHydration, initialStrain, waterRecovery,
          null);
    }

    /**
     * The strain bound is checked on a long because Math.abs(Integer.MIN_VALUE) stays negative as
     * an int. Widened first it becomes 2147483648, which exceeds any int capacity and is rejected.
     */
    public Config {
      Objects.requireNonNull(kernel);
      exposure = Map.copyOf(Objects.requireNonNull(exposure));
      if (!exposure.keySet().equals(Set.of(EcologyPolicy.Mode.PVE, EcologyPolicy.Mode.PVP,
          EcologyPolicy.Mode.TRAINER)) || maximumClockGap < 1 || waterRecovery < 1
          || initialHydration < 0 || initialHydration > kernel.hydrationCapacity()
          || Math.abs((long) initialStrain) > kernel.strainCapacity()) {
        throw new IllegalArgumentException("Explicit complete survival configuration required");
      }
      // Builds and discards one exposure policy per mode, so a config that the policy constructor
      // rejects fails here rather than in the service constructor.
      exposure.values().forEach(value -> new SurvivalExposurePolicy(value, kernel));
      // When present, the recovery map must cover the same modes as exposure, and each budget must
      // lie between 0 and the kernel's maxExposurePerTick inclusive.
      if (thermalRecoveryByRealm != null) {
        thermalRecoveryByRealm = Map.copyOf(thermalRecoveryByRealm);
        if (!thermalRecoveryByRealm.keySet().equals(exposure.keySet())) {
          throw new IllegalArgumentException("Complete explicit recovery policy required");
        }
        for (int budget : thermalRecoveryByRealm.values()) {
          if (budget < 0 || budget > kernel.maxExposurePerTick()) {
            throw new IllegalArgumentException("Recovery outside kernel budget");
          }
        }
      }
      // The cold threshold is negated as a long before comparison. With coldAtOrBelow of -50 and
      // strain capacity 40, 50 > 40 and the config is rejected.
      if (health != null && (health.policy().hydrationAtOrBelow() > kernel.hydrationCapacity()
          || -(long) health.policy().coldAtOrBelow() > kernel.strainCapacity()
          || health.policy().heatAtOrAbove() > kernel.strainCapacity())) {
        throw new IllegalArgumentException("Health thresholds outside kernel bounds");
      }
    }
  }

  /**
   * Published after each accepted kernel step and read through notices(); it is dropped whenever
   * the session resumes, holds or ends.
   */
  public record Notice(UUID player, EcologyPolicy.Mode realm, SurvivalKernel.State state,
                       SurvivalKernel.Warnings warnings) {}

  /**
   * Snapshot taken by capture(); coherent() re-verifies every field against live server state
   * before the snapshot is trusted.
   */
  private record Context(ServerPlayer player, ServerLevel level, EcologyPolicy.Mode realm,
                         long revision, SurvivalServerClock.Snapshot clock) {}

  /**
   * Mutable per-player session. record is the exact attachment instance last committed, and
   * identity comparison with existing() detects any outside replacement. resume forces the resume
   * path on the next tick.
   */
  private static final class Session {
    final ServerPlayer player;
    SurvivalSavedRecord record;
    EcologyPolicy.Mode realm;
    long revision;
    long observedTick;
    boolean resume;
    SurvivalHealthSchedule.Cursor healthCursor;
    /**
     * Start of the health grace window; reset at session creation and on every resume.
     */
    long healthEnteredTick;

    Session(Context context, SurvivalSavedRecord record) {
      player = context.player(); this.record = record; realm = context.realm();
      revision = context.revision(); observedTick = context.clock().tick();
      healthCursor = new SurvivalHealthSchedule.Cursor(observedTick);
      healthEnteredTick = observedTick;
    }
  }

  /**
   * Carries the new player instance and the original's record from the clone event to the matching
   * respawn.
   */
  private record ClonePending(ServerPlayer player, SurvivalSavedRecord record) {}

  private final MinecraftServer server;
  private final Config config;
  private final ConfiguredModeAuthority authority;
  private final SurvivalServerClock clock;
  private final Map<EcologyPolicy.Mode, SurvivalExposurePolicy> exposure =
      new EnumMap<>(EcologyPolicy.Mode.class);
  /**
   * Keyed by UUID. hold() removes a player from sessions, clones and notices and records the
   * reason here.
   */
  private final Map<UUID, Session> sessions = new HashMap<>();
  private final Map<UUID, ClonePending> clones = new HashMap<>();
  private final Map<UUID, String> holds = new HashMap<>();
  private final Map<UUID, Notice> notices = new HashMap<>();
  /**
   * Weak-keyed set of water events already applied, so the same finish event is never applied
   * twice and handled events are not kept reachable.
   */
  private final Set<LivingEntityUseItemEvent.Finish> waterEvents =
      Collections.newSetFromMap(new WeakHashMap<>());
  private boolean closed;

  /**
   * Must itself run on the owner thread, and builds one exposure policy per configured mode for
   * use in ticks.
   */
  public SurvivalLifecycleService(MinecraftServer server, Config config,
                                  ConfiguredModeAuthority authority) {
    this.server = Objects.requireNonNull(server); this.config = Objects.requireNonNull(config);
    this.authority = Objects.requireNonNull(authority); requireOwner();
    clock = new SurvivalServerClock(server, config.maximumClockGap());
    config.exposure().forEach((mode, value) -> exposure.put(mode,
        new SurvivalExposurePolicy(value, config.kernel())));
  }

  /**
   * Fails when the service is closed, the caller is off the server thread, the hooks report
   * another current server, or the server is stopping.
   */
  private void requireOwner() {
    if (closed || !server.isSameThread() || ServerLifecycleHooks.getCurrentServer() != server
        || server.isStopped() || server.isShutdown()) {
      throw new IllegalStateException("Survival server lifetime/thread unavailable");
    }
  }

  /**
   * True only when the player is the instance currently registered for its UUID and sits in a
   * level that this server owns.
   */
  private boolean live(ServerPlayer player) {
    requireOwner();
    return player != null && !player.isRemoved()
        && player.level().getServer() == server
        && server.getLevel(player.level().dimension()) == player.level()
        && server.getPlayerList().getPlayer(player.getUUID()) == player;
  }

  /**
   * Returns null for a non-live player, a non-positive authority revision, or an UNKNOWN realm.
   * The snapshot is re-checked after the clock read so that every part of it agrees.
   */
  private Context capture(ServerPlayer player) {
    if (!live(player)) { return null; }
    ServerLevel level = player.level();
    long revision = authority.revision();
    EcologyPolicy.Mode realm = authority.resolve(level, player.blockPosition());
    if (revision <= 0 || realm == EcologyPolicy.Mode.UNKNOWN) { return null; }
    SurvivalServerClock.Snapshot time = clock.now();
    Context context = new Context(player, level, realm, revision, time);
    return coherent(context) ? context : null;
  }

  /**
   * Also requires the server tick count to equal the snapshot's raw tick, so a context is valid
   * only within the tick in which it was captured.
   */
  private boolean coherent(Context context) {
    return live(context.player()) && context.player().level() == context.level()
        && context.revision() == authority.revision()
        && context.realm() == authority.resolve(context.level(), context.player().blockPosition())
        && server.getTickCount() == context.clock().rawServerTick();
  }

  private SurvivalSavedRecord existing(ServerPlayer player) {
    return player.hasData(SurvivalAttachments.SURVIVAL_RECORD)
        ? player.getData(SurvivalAttachments.SURVIVAL_RECORD) : null;
  }

  /**
   * A record is bound when it belongs to the expected owner, is neither quarantined nor unbound,
   * has a matching recovery format, and every stored realm state uses the current kernel policy
   * and exposure config. A change to any of these leaves old records unbound.
   */
  private boolean bound(SurvivalSavedRecord record, UUID expectedPlayer) {
    if (record == null || !record.owner().equals(expectedPlayer) || record.quarantined()
        || !record.policyBound()) { return false; }
    SurvivalPolicyEnvelope envelope = record.verifiedEnvelope();
    if (!recoveryMatches(config, envelope)) { return false; }
    for (var entry : envelope.data().realmStates().entrySet()) {
      if (!entry.getValue().policy().equals(config.kernel())
          || !java.util.Objects.equals(envelope.exposureByRealm().get(entry.getKey()),
          config.exposure().get(entry.getKey()))) {
        return false;
      }
    }
    return true;
  }

  /**
   * With no recovery map only format 2 matches; otherwise format 3 with an equal map is required.
   * A version-2 record read after the config gains a recovery map therefore fails.
   */
  static boolean recoveryMatches(Config config, SurvivalPolicyEnvelope envelope) {
    return config.thermalRecoveryByRealm() == null
        ? envelope.formatVersion() == 2
        : envelope.formatVersion() == 3
        && config.thermalRecoveryByRealm().equals(envelope.thermalRecoveryByRealm());
  }

  /**
   * Serializes the envelope into a tag and reads it back. The result is accepted only if it is
   * bound and decodes to an envelope equal to the input.
   */
  private SurvivalSavedRecord encode(UUID owner, SurvivalPolicyEnvelope envelope) {
    if (!envelope.data().owner().equals(owner)) {
      throw new IllegalArgumentException("Foreign envelope");
    }
    CompoundTag tag = new CompoundTag();
    tag.putString("survival_policy_envelope", envelope.encodeToString());
    SurvivalSavedRecord record = SurvivalSavedRecord.inspect(owner, tag);
    if (!bound(record, owner) || !record.verifiedEnvelope().equals(envelope)) {
      throw new IllegalStateException("Survival encoding did not round-trip");
    }
    return record;
  }

  /**
   * Encoding happens first, so an encoding failure leaves the attachment untouched. The write is a
   * compare-and-set on attachment identity, and the outcome is verified again after the write.
   */
  private SurvivalSavedRecord commit(Context context, SurvivalSavedRecord expected,
                                     SurvivalPolicyEnvelope next) {
    SurvivalSavedRecord candidate = encode(context.player().getUUID(), next);
    if (!coherent(context) || existing(context.player()) != expected || (expected != null
        && !bound(expected, context.player().getUUID()))) {
      throw new IllegalStateException("Survival expected state changed before commit");
    }
    context.player().setData(SurvivalAttachments.SURVIVAL_RECORD, candidate);
    if (!coherent(context) || existing(context.player()) != candidate) {
      throw new IllegalStateException("Survival post-write ownership changed; no automatic rollback");
    }
    return candidate;
  }

  /**
   * Creates one fresh kernel state per configured realm at the current tick, using the configured
   * initial hydration and strain. The envelope format follows whether a recovery map is set.
   */
  private SurvivalPolicyEnvelope initial(Context context) {
    EnumMap<EcologyPolicy.Mode, SurvivalKernel.State> states = new EnumMap<>(EcologyPolicy.Mode.class);
    for (EcologyPolicy.Mode realm : config.exposure().keySet()) {
      states.put(realm, SurvivalKernel.initializeNew(
          new SurvivalKernel.Key(context.player().getUUID(), realm), context.clock().runtime(),
          config.kernel(), context.clock().tick(), config.initialHydration(), config.initialStrain()));
    }
    var data = new PlayerSurvivalData(context.player().getUUID(), states);
    return config.thermalRecoveryByRealm() == null
        ? new SurvivalPolicyEnvelope(data, config.exposure())
        : new SurvivalPolicyEnvelope(data, config.exposure(), config.thermalRecoveryByRealm());
  }

  /**
   * Delegates to SurvivalSessionResume for the current realm, passing that realm's exposure config
   * and recovery budget, or null when no recovery map is set.
   */
  private SurvivalPolicyEnvelope resume(Context context, SurvivalSavedRecord record) {
    if (!bound(record, context.player().getUUID())) {
      throw new IllegalStateException("Unbound survival record");
    }
    return SurvivalSessionResume.resume(record, context.player().getUUID(), context.realm(),
        context.clock(), config.kernel(), config.exposure().get(context.realm()),
        config.thermalRecoveryByRealm() == null
            ? null : config.thermalRecoveryByRealm().get(context.realm()));
  }

  private void hold(UUID player, String reason) {
    sessions.remove(player); clones.remove(player); notices.remove(player); holds.put(player, reason);
  }

  /**
   * Any failure in capture, gate evaluation or commit ends in a hold, which also drops a session
   * this player already had.
   */
  public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
    requireOwner();
    try {
      Context context = capture(player);
      if (context == null) { hold(player.getUUID(), "Login identity or mode unavailable"); return; }
      boolean hadAttachment = player.hasData(SurvivalAttachments.SURVIVAL_RECORD);
      SurvivalSavedRecord inspected = hadAttachment
          ? player.getData(SurvivalAttachments.SURVIVAL_RECORD) : null;
      // The load-state snapshot is available only when the player implements SurvivalLoadTracked;
      // otherwise the gate receives null.
      SurvivalPlayerLoadState.Snapshot trackedLoadState = player instanceof SurvivalLoadTracked tracked
          ? tracked.primalrealms$survivalLoadSnapshot() : null;
      var assessment = SurvivalAdmissionGate.evaluate(
          player.getUUID(), trackedLoadState, hadAttachment, inspected);
      SurvivalPolicyEnvelope next;
      // Only INITIALIZE_FEATURE and RESTORE_EXISTING proceed. Every other decision holds the
      // player with the gate's diagnostic reason.
      switch (assessment.decision()) {
        case INITIALIZE_FEATURE -> next = initial(context);
        case RESTORE_EXISTING -> next = resume(context, inspected);
        default -> { hold(player.getUUID(), assessment.diagnosticReason()); return; }
      }
      // The expected value is the inspected attachment, or null when there was none, so a change
      // made during admission makes the commit throw.
      SurvivalSavedRecord committed = commit(context, inspected, next);
      sessions.put(player.getUUID(), new Session(context, committed));
      holds.remove(player.getUUID());
    } catch (RuntimeException ex) {
      hold(player.getUUID(), "Login admission/commit rejected");
    }
  }

  /**
   * Removes only entries whose stored instance is this exact player, so the logout of a stale
   * instance cannot drop a newer session. Holds are kept.
   */
  public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
    requireOwner();
    Session session = sessions.get(player.getUUID());
    if (session != null && session.player == player) {
      sessions.remove(player.getUUID()); notices.remove(player.getUUID());
    }
    ClonePending pending = clones.get(player.getUUID());
    if (pending != null && pending.player() == player) { clones.remove(player.getUUID()); }
  }

  public void onTick(ServerTickEvent.Post event) {
    if (event.getServer() != server) { return; }
    requireOwner();
    // Samples the clock every tick, even when no sessions exist.
    clock.now();
    // Iterates over a copy because hold() removes entries from sessions during the loop.
    for (Session session : new ArrayList<>(sessions.values())) {
      UUID uuid = session.player.getUUID();
      try {
        if (existing(session.player) != session.record || !bound(session.record, uuid)) {
          hold(uuid, "Actual admitted attachment changed"); continue;
        }
        Context context = capture(session.player);
        // Capture or sampling failures keep the session open but mark it for resume and drop its
        // notice.
        if (context == null) {
          session.resume = true; notices.remove(uuid); continue;
        }
        var sample = SurvivalEnvironmentSampler.sample(server, session.player, authority,
            context.clock().tick());
        if (!sample.accepted() || !coherent(context)) {
          session.resume = true; notices.remove(uuid); continue;
        }
        // Resume path. Taken when flagged, when realm or revision changed, or when ticks were
        // skipped: with observedTick 100 and a current tick of 102, the gap is 2, so the session
        // resumes instead of stepping. This path also resets the health cursor and grace start.
        if (session.resume || session.realm != context.realm()
            || session.revision != context.revision()
            || context.clock().tick() - session.observedTick > 1) {
          SurvivalPolicyEnvelope replacement = resume(context, session.record);
          session.record = commit(context, session.record, replacement);
          session.realm = context.realm(); session.revision = context.revision();
          session.observedTick = context.clock().tick();
          session.healthCursor = new SurvivalHealthSchedule.Cursor(context.clock().tick());
          session.healthEnteredTick = context.clock().tick(); session.resume = false;
          notices.remove(uuid); continue;
        }
        SurvivalKernel.Input input = exposure.get(context.realm()).evaluate(
            uuid, context.realm(), context.revision(), context.clock().tick(),
            config.exposure().get(context.realm()), config.kernel(), sample.facts());
        SurvivalKernel.State state = session.record.verifiedEnvelope().data().realmStates()
            .get(context.realm());
        // Shelter means no water, lava, fire or rain, with the biome temperature inside the
        // inclusive band between the cold and heat thresholds. For example, a dry position at 0.5
        // with thresholds 0.2 and 0.9 counts as shelter.
        if (config.thermalRecoveryByRealm() != null) {
          var facts = sample.facts();
          var exposureConfig = config.exposure().get(context.realm());
          boolean shelter = !facts.inWater() && !facts.inLava() && !facts.onFire()
              && !facts.rainingAtPos()
              && facts.biomeBaseTemperature() >= exposureConfig.coldThreshold()
              && facts.biomeBaseTemperature() <= exposureConfig.heatThreshold();
          input = SurvivalThermalRecovery.apply(state, input,
              config.thermalRecoveryByRealm().get(context.realm()), shelter);
        }
        SurvivalKernel.Result result = SurvivalKernel.step(state,
            new SurvivalKernel.Key(uuid, context.realm()), context.clock().runtime(),
            config.kernel(), input);
        // A non-monotonic result is skipped without a hold when the stored state already sits at
        // this tick. Every other rejection holds the player.
        if (!result.accepted()) {
          if (result.outcome() == SurvivalKernel.Outcome.NON_MONOTONIC_TICK
              && state.lastTick() == context.clock().tick()) {
            continue;
          }
          hold(uuid, "Kernel transition rejected: " + result.outcome()); continue;
        }
        // The notice and any health damage are produced only after the new state has been
        // committed.
        SurvivalPolicyEnvelope next = replace(session.record, context.realm(), result.next());
        session.record = commit(context, session.record, next);
        session.observedTick = context.clock().tick();
        notices.put(uuid, new Notice(uuid, context.realm(), result.next(), result.warnings()));
        health(context, session);
      } catch (RuntimeException ex) {
        hold(uuid, "Tick capture/commit rejected");
      }
    }
  }

  /**
   * Rechecks session identity, realm, revision and attachment, then requires the stored state to
   * be fresh for this tick. Damage is therefore decided only from the state committed this tick.
   */
  private void health(Context context, Session session) {
    Health health = config.health();
    if (health == null) { return; }
    ServerPlayer player = context.player();
    if (!coherent(context) || sessions.get(player.getUUID()) != session
        || session.player != player || session.resume || session.realm != context.realm()
        || session.revision != context.revision() || existing(player) != session.record
        || !bound(session.record, player.getUUID())) {
      return;
    }
    SurvivalKernel.State state = session.record.verifiedEnvelope().data().realmStates()
        .get(context.realm());
    if (state == null || !state.runtime().equals(context.clock().runtime())
        || state.lastTick() != context.clock().tick() || !state.policy().equals(config.kernel())) {
      return;
    }
    // Grace example: with 100 grace ticks and entry at tick 1000, tick 1050 is still suspended.
    boolean suspended = player.hasDisconnected() || player.isDeadOrDying()
        || !(player.getHealth() > 0.0F) || player.isCreative()
        || player.isSpectator() || player.isInvulnerable()
        || context.clock().tick() - session.healthEnteredTick < health.graceTicks();
    SurvivalHealthSchedule.Decision decision = SurvivalHealthSchedule.decide(
        health.policy(), session.healthCursor, new SurvivalHealthSchedule.Input(
            context.clock().tick(), state.hydration(), state.strain(), suspended,
            health.enabled().get(context.realm()), true));
    // The cursor advances on every decision, including suspended or zero-damage ones.
    session.healthCursor = decision.nextCursor();
    if (decision.damage() == 0.0F) { return; }
    // Maps the schedule's reason to a game damage source; any other reason throws and becomes a
    // hold in onTick.
    DamageSource source = switch (decision.reason()) {
      case THIRST -> context.level().damageSources().dryOut();
      case COLD -> context.level().damageSources().freeze();
      case HEAT -> context.level().damageSources().hotFloor();
      default -> throw new IllegalStateException("Unexpected health demand");
    };
    // Repeats the liveness checks and adds invulnerability to the chosen source, right before the
    // damage is applied.
    if (!coherent(context) || sessions.get(player.getUUID()) != session
        || existing(player) != session.record || player.hasDisconnected()
        || player.isDeadOrDying() || !(player.getHealth() > 0.0F) || player.isCreative()
        || player.isSpectator() || player.isInvulnerable()
        || player.isInvulnerableTo(context.level(), source)) {
      return;
    }
    player.hurtServer(context.level(), source, decision.damage());
  }

  /**
   * Copies all realm states, overwrites only the given realm, and keeps the envelope's other
   * fields through withData.
   */
  private SurvivalPolicyEnvelope replace(SurvivalSavedRecord expected,
                                         EcologyPolicy.Mode realm, SurvivalKernel.State state) {
    SurvivalPolicyEnvelope old = expected.verifiedEnvelope();
    EnumMap<EcologyPolicy.Mode, SurvivalKernel.State> states = new EnumMap<>(EcologyPolicy.Mode.class);
    states.putAll(old.data().realmStates()); states.put(realm, state);
    return old.withData(new PlayerSurvivalData(expected.owner(), states));
  }

  public void onWater(LivingEntityUseItemEvent.Finish event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
    requireOwner();
    if (waterEvents.contains(event)) { return; }
    Session session = sessions.get(player.getUUID());
    // Water is ignored without a hold when there is no session for this instance or a resume is
    // pending.
    if (session == null || session.player != player || session.resume) { return; }
    try {
      var water = SurvivalWaterUse.inspect(event);
      Context context = capture(player);
      // A stale or mismatched water use returns without a hold. The use must come from this raw
      // server tick and from a continuous, unchanged session.
      if (water.isEmpty() || context == null
          || !water.get().player().equals(player.getUUID())
          || water.get().rawServerTick() != context.clock().rawServerTick()
          || session.realm != context.realm() || session.revision != context.revision()
          || context.clock().tick() - session.observedTick > 1) {
        return;
      }
      // A replaced or unbound attachment, in contrast, is treated as a hold.
      if (existing(player) != session.record || !bound(session.record, player.getUUID())) {
        hold(player.getUUID(), "Water expected state changed"); return;
      }
      SurvivalKernel.State state = session.record.verifiedEnvelope().data().realmStates()
          .get(context.realm());
      if (!state.runtime().equals(context.clock().runtime())) {
        hold(player.getUUID(), "Water runtime changed"); return;
      }
      SurvivalKernel.State next = recoverWater(state, config.waterRecovery());
      SurvivalPolicyEnvelope envelope = replace(session.record, context.realm(), next);
      session.record = commit(context, session.record, envelope);
      // The event is marked handled only after a successful commit.
      waterEvents.add(event);
      notices.remove(player.getUUID());
    } catch (RuntimeException ex) {
      hold(player.getUUID(), "Water capture/commit rejected");
    }
  }

  /**
   * Adds the recovery amount and caps the result at hydration capacity, summing in long to avoid
   * overflow; with capacity 100, hydration 90 and recovery 25, the result is 100. lastTick and
   * strain are unchanged.
   */
  static SurvivalKernel.State recoverWater(SurvivalKernel.State state, int recovery) {
    Objects.requireNonNull(state);
    if (recovery < 1) { throw new IllegalArgumentException("Positive explicit water recovery required"); }
    int hydration = (int) Math.min(state.policy().hydrationCapacity(),
        (long) state.hydration() + recovery);
    return new SurvivalKernel.State(state.key(), state.runtime(), state.policy(),
        state.lastTick(), hydration, state.strain());
  }

  public void onClone(PlayerEvent.Clone event) {
    if (!(event.getEntity() instanceof ServerPlayer player)
        || !(event.getOriginal() instanceof ServerPlayer original)) { return; }
    requireOwner();
    UUID owner = player.getUUID();
    Session session = sessions.get(owner);
    try {
      // The clone is accepted only when the original is the session's instance, the new player
      // differs but shares its UUID, both belong to this server, and the original still holds the
      // bound session record.
      if (session == null || session.player != original || original == player
          || !owner.equals(original.getUUID()) || original.level().getServer() != server
          || player.level().getServer() != server
          || existing(original) != session.record || !bound(session.record, owner)) {
        hold(owner, "Unproved clone lineage"); return;
      }
      // The session ends here. Only the record moves to clones, to wait for the respawn of this
      // new instance.
      sessions.remove(owner); notices.remove(owner);
      clones.put(owner, new ClonePending(player, session.record));
    } catch (RuntimeException ex) {
      hold(owner, "Clone capture rejected");
    }
  }

  public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
    requireOwner();
    ClonePending pending = clones.get(player.getUUID());
    // A respawn without a pending clone for this exact instance is ignored.
    if (pending == null || pending.player() != player) { return; }
    try {
      Context context = capture(player); SurvivalSavedRecord inspected = existing(player);
      // The respawned player's attachment must be bound and carry the same saved tag as the
      // original's record.
      if (context == null || !bound(inspected, player.getUUID())
          || !inspected.savedTag().equals(pending.record().savedTag())) {
        hold(player.getUUID(), "Respawn publication/attachment unavailable"); return;
      }
      // Resumes from the inspected attachment and commits with it as the expected value, then
      // opens a fresh session.
      SurvivalSavedRecord committed = commit(context, inspected, resume(context, inspected));
      sessions.put(player.getUUID(), new Session(context, committed));
      clones.remove(player.getUUID()); holds.remove(player.getUUID());
    } catch (RuntimeException ex) {
      hold(player.getUUID(), "Respawn resume rejected");
    }
  }

  /**
   * Both accessors return copies, so callers cannot change service state through them.
   */
  public Map<UUID, String> holds() { requireOwner(); return Map.copyOf(holds); }
  public Map<UUID, Notice> notices() { requireOwner(); return Map.copyOf(notices); }

  /**
   * Checks only the thread, not requireOwner, so close can run while the server is stopping. A
   * second call returns early, and a null current server is accepted.
   */
  public void close() {
    if (!server.isSameThread()) {
      throw new IllegalStateException("Survival close must use owner thread");
    }
    if (closed) { return; }
    MinecraftServer current = ServerLifecycleHooks.getCurrentServer();
    if (current != null && current != server) {
      throw new IllegalStateException("Foreign close lifetime");
    }
    closed = true;
    sessions.clear(); clones.clear(); holds.clear(); notices.clear(); waterEvents.clear();
  }
}
