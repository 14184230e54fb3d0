// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** A thing in a level: identity, position, riding links, removal and the saved-data read. */
public abstract class Entity extends AttachmentHolder implements EntityAccess {
    public static final String ATTACHMENTS_KEY = "neoforge:attachments";
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = new Vec3(0.0, 0.0, 0.0);
    private Entity.RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean addedToLevel;
    private boolean invulnerable;
    private int remainingFireTicks;
    /**
     * inWater and inLava are never assigned here, so isInWater and isInLava are always false,
     * whereas the game updates them as the entity moves through fluids.
     */
    private boolean inWater;
    private boolean inLava;
    private Runnable removalListener;
    private final Set<String> tags = new HashSet<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Holder<EntityType<?>> typeHolder() {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type);
    }

    /** The entity's scoreboard tags. */
    public Set<String> entityTags() {
        return Set.copyOf(tags);
    }

    public Level level() {
        return level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.position = new Vec3(x, y, z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** The host's movement entry point: the entity moves by the given offset (no collision in the stand-in). */
    public void move(MoverType type, Vec3 movement) {
        setPos(x + movement.x, y + movement.y, z + movement.z);
    }

    public EntityDimensions getDimensions() {
        return type.getDimensions();
    }

    public AABB getBoundingBox() {
        return getDimensions().makeBoundingBox(x, y, z);
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public Entity.RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** Marks the entity removed and tells its level (through the listener the level set) to drop it. */
    public void remove(Entity.RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        stopRiding();
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
        if (removalListener != null) removalListener.run();
    }

    public void discard() {
        remove(Entity.RemovalReason.DISCARDED);
    }

    /** Set by the level that holds the entity; run once when the entity is removed. */
    public void setRemovalListener(Runnable removalListener) {
        this.removalListener = removalListener;
    }

    public boolean isAddedToLevel() {
        return addedToLevel;
    }

    public void onAddedToLevel() {
        addedToLevel = true;
    }

    public void onRemovedFromLevel() {
        addedToLevel = false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isRemoved() || invulnerable;
    }

    /** Damage from the server; returns whether it took effect. */
    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public boolean isInWater() {
        return inWater;
    }

    public boolean isInLava() {
        return inLava;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void tick() {
        // tick only counts fire down here; the game's base tick also deals fire and lava damage,
        // checks fluids and does more.
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    /** Reads saved data: the subclass' own values, then the saved attachments under "neoforge:attachments". */
    public void load(ValueInput input) {
        // Only subclass data and attachments are read here; the game's load first restores
        // position, motion, rotation, UUID, fire time and the entity's tags.
        readAdditionalSaveData(input);
        if (input.keySet().contains(ATTACHMENTS_KEY)) readAttachments(input);
    }

    private void readAttachments(ValueInput input) {
        Tag tag = input.read(ATTACHMENTS_KEY, Codec.PASSTHROUGH)
                .orElseThrow(() -> new IllegalStateException("Unreadable " + ATTACHMENTS_KEY))
                .convert(NbtOps.INSTANCE).getValue();
        if (!(tag instanceof CompoundTag saved)) throw new IllegalStateException(ATTACHMENTS_KEY + " is not a compound");
        Registry<AttachmentType<?>> types = registryAccess().lookup(NeoForgeRegistries.Keys.ATTACHMENT_TYPES)
                .orElseThrow(() -> new IllegalStateException("Attachment type registry unavailable"));
        for (String key : saved.keySet()) {
            AttachmentType<?> type = types.getValue(Identifier.parse(key));
            // Attachments of types no longer registered, or not saved, are dropped.
            if (type == null || type.serializer() == null) continue;
            if (!(saved.get(key) instanceof CompoundTag value)) throw new IllegalStateException("Attachment " + key + " is not a compound");
            restore(type, TagValueInput.create(value));
        }
    }

    private <T> void restore(AttachmentType<T> type, ValueInput input) {
        setData(type, type.serializer().read(this, input));
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
