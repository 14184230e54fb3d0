// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.border.WorldBorder;

/**
 * A level: its dimension key, height range, time, weather and border. Where the real host would compute
 * from the world (sky exposure, regional difficulty), the level holds what the host set.
 */
public abstract class Level implements BlockGetter {
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    private final RandomSource random;
    private final int minY;
    private final int height;
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem(this);
    private final Set<BlockPos> skyVisible = new HashSet<>();
    private long gameTime;
    private boolean raining;
    private boolean thundering;
    private float effectiveDifficulty;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registryAccess,
            RandomSource random, int minY, int height) {
        this.dimension = Objects.requireNonNull(dimension);
        this.clientSide = clientSide;
        this.registryAccess = Objects.requireNonNull(registryAccess);
        this.random = Objects.requireNonNull(random);
        this.minY = minY;
        this.height = height;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** The server that runs this level, or null on a client. */
    public abstract MinecraftServer getServer();

    public abstract Entity getEntity(UUID id);

    public abstract boolean addFreshEntity(Entity entity);

    /** The biome at quart coordinates, as this level knows it. */
    protected abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

    public BiomeManager getBiomeManager() {
        return new BiomeManager(this::getNoiseBiome);
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= minY && pos.getY() < minY + height
                && pos.getX() >= -30_000_000 && pos.getX() < 30_000_000
                && pos.getZ() >= -30_000_000 && pos.getZ() < 30_000_000;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public boolean isThundering() {
        return raining && thundering;
    }

    /** Whether the sky is open above the position, counting water as open. */
    public boolean canSeeSkyFromBelowWater(BlockPos pos) {
        return skyVisible.contains(pos);
    }

    public boolean isRainingAt(BlockPos pos) {
        return raining && canSeeSkyFromBelowWater(pos);
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(effectiveDifficulty);
    }

    /** Plays a sound to the players near the position; the stand-in has no clients to hear it. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        Objects.requireNonNull(sound);
        Objects.requireNonNull(source);
    }

    /** Whether the entity may change the block: it lies inside the world border. */
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return worldBorder.isWithinBounds(pos);
    }
}
