// Stand-in for the host: NeoForge's loader and a Minecraft server started from one command; not the real launcher.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.modifier.AttributeModifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.IModInfo;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Does the host's part for the mods on the class path: builds the buses, constructs each {@code @Mod} class
 * as the loader does, resolves registrations, then runs a server over a world folder (its terrain read from
 * {@value #WORLD_FILE}) and answers console lines. Run under the mixin launch agent:
 * {@code java -javaagent:primalrealms-stubs.jar -cp ... net.minecraft.server.Main --world DIR --config DIR [--client] [--port N]}.
 */
public final class Main {
    public static final String WORLD_FILE = "host-world.json";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private final Path world;
    private final Consumer<String> out;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, BlockState> air = new HashMap<>();
    private Registry<Biome> biomes;
    private final Registry<AttachmentType<?>> attachmentTypes = new Registry<>(NeoForgeRegistries.Keys.ATTACHMENT_TYPES);
    private final Registry<MapCodec<? extends BiomeModifier>> modifierCodecs =
            new Registry<>(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS);
    private final Map<String, BlockState> blocks = new HashMap<>();
    private MinecraftServer server;

    private Main(Path world, Consumer<String> out) {
        this.world = world;
        this.out = out;
    }

    /**
     * Takes --world as a folder path and also accepts --config and --client, which the real server
     * launcher does not. The real one parses options with joptsimple, treats --world as a level
     * name under --universe, and reads server.properties and eula.txt; none of that happens here.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--client")) options.put("client", "true");
            else if (args[i].startsWith("--") && i + 1 < args.length) options.put(args[i].substring(2), args[++i]);
            else throw new IllegalArgumentException("Unknown option " + args[i]);
        }
        if (!options.containsKey("world") || !options.containsKey("config")) {
            System.err.println("Usage: Main --world DIR --config DIR [--client] [--port N]");
            System.exit(2);
        }
        Main host;
        try {
            // With no --port the port is 25565 here, while the real server takes it from
            // server.properties unless --port is given.
            host = start(Path.of(options.get("world")), Path.of(options.get("config")),
                    options.containsKey("client"), Integer.parseInt(options.getOrDefault("port", "25565")), System.out::println);
        } catch (Exception failure) {
            System.out.println("Start failed: " + failure);
            for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause()) {
                System.out.println("  caused by: " + cause);
            }
            System.exit(1);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The console is read on this thread, and the server never ticks by itself; the real
        // dedicated server runs its own tick loop and reads the console on a separate thread. When
        // input ends, the server is stopped here.
        for (String line; host.running() && (line = in.readLine()) != null; ) host.run(line);
        if (host.running()) host.run("stop");
    }

    /** Loads the mods and starts the server; a failure in a mod's start stops it and is thrown. */
    public static Main start(Path world, Path config, boolean client, int port, Consumer<String> out) throws IOException {
        Main host = new Main(world.toAbsolutePath().normalize(), out);
        host.load(config.toAbsolutePath().normalize(), client);
        host.startServer(port);
        return host;
    }

    /** Stops the server if it runs and starts it again over the same world, with the mods kept loaded. */
    public void restart(int port) throws IOException {
        if (running()) run("stop");
        players.clear();
        air.clear();
        startServer(port);
    }

    public boolean running() {
        return server != null && !server.isStopped();
    }

    public MinecraftServer server() {
        return server;
    }

    // ---- the loader ----

    private void load(Path config, boolean client) throws IOException {
        FMLPaths.CONFIGDIR.set(config);
        String modId = null;
        String version = null;
        // Reads only the first modId and version lines, by plain text splitting and quote
        // stripping, so exactly one mod is known. NeoForge parses the file as TOML and can load
        // several mods from one jar.
        try (InputStream toml = ClassLoader.getSystemResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (toml == null) throw new IOException("No META-INF/neoforge.mods.toml on the class path");
            for (String line : new String(toml.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] pair = line.split("=", 2);
                if (pair.length < 2) continue;
                String value = pair[1].trim().replace("\"", "");
                if (pair[0].trim().equals("modId") && modId == null) modId = value;
                if (pair[0].trim().equals("version") && version == null) version = value;
            }
        }
        String id = Objects.requireNonNull(modId, "modId");
        String modVersion = Objects.requireNonNull(version, "version");
        IModInfo info = new IModInfo() {
            @Override
            public String getModId() {
                return id;
            }

            @Override
            public String getVersion() {
                return modVersion;
            }
        };
        ModList.install(new ModList(List.of(info)));
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(info, modBus);
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        for (Class<?> mod : modClasses(id, dist)) construct(mod, modBus, container, dist);
        EntityTypes.PIG.getClass();
        Items.AIR.getClass();
        Potions.WATER.getClass();
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                BuiltInRegistries.ENTITY_TYPE, attachmentTypes, modifierCodecs)) {
            modBus.post(new RegisterEvent(registry));
        }
        EntityAttributeCreationEvent attributes = modBus.post(new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
        RegisterSpawnPlacementsEvent placements = modBus.post(new RegisterSpawnPlacementsEvent());
        placements.getPlacements().forEach(Main::place);
        out.accept("Loaded " + id + " " + modVersion + " (" + dist + "): "
                + BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(key -> key.getNamespace().equals(id)).sorted().toList());
        if (client) {
            Map<net.minecraft.client.model.geom.ModelLayerLocation, java.util.function.Supplier<
                    net.minecraft.client.model.geom.builders.LayerDefinition>> layers = new LinkedHashMap<>();
            Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> renderers = new LinkedHashMap<>();
            modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
            modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers));
            out.accept("Client: " + layers.size() + " layer definitions, " + renderers.size() + " renderers");
            // As the client's resource load does: bake the layers, then create each renderer from them.
            Map<net.minecraft.client.model.geom.ModelLayerLocation, net.minecraft.client.model.geom.builders.LayerDefinition> baked =
                    new LinkedHashMap<>();
            layers.forEach((layer, definition) -> baked.put(layer, definition.get()));
            var context = new net.minecraft.client.renderer.entity.EntityRendererProvider.Context(baked);
            // Renderers are only created and their texture looked up; nothing is drawn, and no
            // client window or resource reload runs as on a real client.
            renderers.forEach((type, provider) -> out.accept("Renderer " + BuiltInRegistries.ENTITY_TYPE.getKey(type)
                    + ": " + texture(provider.create(context))));
        }
    }

    /** The texture a mob renderer draws with, and whether the class path holds it. */
    private static <S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState> String texture(
            net.minecraft.client.renderer.entity.EntityRenderer<?, ?> renderer) {
        if (!(renderer instanceof net.minecraft.client.renderer.entity.MobRenderer<?, ?, ?> mob)) return "no texture";
        @SuppressWarnings("unchecked")
        var typed = (net.minecraft.client.renderer.entity.MobRenderer<?, S, ?>) mob;
        Identifier texture = typed.getTextureLocation(typed.createRenderState());
        boolean found = ClassLoader.getSystemResource("assets/" + texture.getNamespace() + "/" + texture.getPath()) != null;
        return texture + (found ? "" : " (missing)");
    }

    private static <T extends Entity> void place(RegisterSpawnPlacementsEvent.Placement<T> placement) {
        SpawnPlacements.register(placement.entityType(), placement.placementType(), placement.heightmap(), placement.predicate());
    }

    /** The classes of the mod's class-path root that carry {@code @Mod(id)} for this side, common ones first. */
    private static List<Class<?>> modClasses(String id, Dist dist) throws IOException {
        URI toml;
        try {
            toml = Objects.requireNonNull(ClassLoader.getSystemResource("META-INF/neoforge.mods.toml")).toURI();
        } catch (java.net.URISyntaxException impossible) {
            throw new IOException(impossible);
        }
        List<Class<?>> common = new ArrayList<>();
        List<Class<?>> sided = new ArrayList<>();
        FileSystem jar = toml.getScheme().equals("jar") ? FileSystems.newFileSystem(toml, Map.of()) : null;
        try {
            Path root = Path.of(toml).getParent().getParent();
            List<Path> classes;
            try (Stream<Path> walk = Files.walk(root)) {
                classes = walk.filter(path -> path.toString().endsWith(".class")).sorted().toList();
            }
            for (Path file : classes) {
                String[] found = new String[2];
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!descriptor.equals(MOD_ANNOTATION)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                if (name.equals("value")) found[0] = (String) value;
                            }

                            @Override
                            public AnnotationVisitor visitArray(String name) {
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visitEnum(String ignored, String type, String value) {
                                        found[1] = found[1] == null ? value : found[1] + "," + value;
                                    }
                                };
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
                if (!id.equals(found[0])) continue;
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()));
                if (found[1] == null) common.add(type);
                else if (List.of(found[1].split(",")).contains(dist.name())) sided.add(type);
            }
        } catch (ClassNotFoundException impossible) {
            throw new IOException(impossible);
        } finally {
            if (jar != null) jar.close();
        }
        common.addAll(sided);
        return common;
    }

    private static void construct(Class<?> mod, IEventBus modBus, ModContainer container, Dist dist) {
        try {
            Constructor<?> constructor = mod.getConstructors()[0];
            Object[] arguments = new Object[constructor.getParameterCount()];
            Class<?>[] types = constructor.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                arguments[i] = types[i] == IEventBus.class ? modBus : types[i] == ModContainer.class ? container
                        : types[i] == Dist.class ? dist : null;
                if (arguments[i] == null) throw new IllegalStateException("Cannot inject " + types[i] + " into " + mod);
            }
            constructor.newInstance(arguments);
        } catch (ReflectiveOperationException failure) {
            Throwable cause = failure.getCause() == null ? failure : failure.getCause();
            throw new IllegalStateException("Mod " + mod.getName() + " failed to construct", cause);
        }
    }

    // ---- the server ----

    private void startServer(int port) throws IOException {
        // Blocks, block tags, biomes with their spawn lists, and dimensions are all read from this
        // file, whereas the real server loads them from built-in data, datapacks and saved region
        // files.
        JsonObject terrain = JsonParser.parseString(Files.readString(world.resolve(WORLD_FILE))).getAsJsonObject();
        var blockTags = new HashMap<TagKey<Block>, List<Holder<Block>>>();
        BlockState airState = block("minecraft:air", true, false);
        for (var entry : terrain.getAsJsonObject("blocks").entrySet()) {
            BlockState state = block(entry.getKey(), false, true);
            for (JsonElement tag : entry.getValue().getAsJsonArray()) {
                blockTags.computeIfAbsent(TagKey.create(Registries.BLOCK, Identifier.parse(tag.getAsString())),
                        key -> new ArrayList<>()).add(state.typeHolder());
            }
        }
        BuiltInRegistries.BLOCK.bindTags(blockTags);
        biomes = new Registry<>(Registries.BIOME);
        for (var entry : terrain.getAsJsonObject("biomes").entrySet()) {
            JsonObject biome = entry.getValue().getAsJsonObject();
            var spawns = new MobSpawnSettings.Builder();
            for (var category : biome.getAsJsonObject("spawns").entrySet()) {
                MobCategory.valueOf(category.getKey().toUpperCase());
                for (JsonElement row : category.getValue().getAsJsonArray()) {
                    JsonObject spawn = row.getAsJsonObject();
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(spawn.get("type").getAsString()));
                    spawns.addSpawn(Objects.requireNonNull(type, spawn.get("type").getAsString()), spawn.get("weight").getAsInt(),
                            spawn.get("minCount").getAsInt(), spawn.get("maxCount").getAsInt());
                }
            }
            biomes.register(ResourceKey.create(Registries.BIOME, Identifier.parse(entry.getKey())),
                    new Biome(biome.get("temperature").getAsFloat(), EnvironmentAttributeMap.builder()
                            .modify(EnvironmentAttributes.NATURAL_MOB_SPAWNS, AttributeModifier.override(), spawns.build()).build()));
        }
        List<String> packs = new ArrayList<>(List.of("vanilla"));
        Path datapacks = world.resolve("datapacks");
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> list = Files.list(datapacks)) {
                list.sorted().forEach(pack -> packs.add("file/" + pack.getFileName()));
            }
        }
        Registry<LevelStem> stems = new Registry<>(Registries.LEVEL_STEM);
        for (String dimension : terrain.getAsJsonObject("dimensions").keySet()) {
            stems.register(ResourceKey.create(Registries.LEVEL_STEM, Identifier.parse(dimension)),
                    new LevelStem(new ChunkGenerator(new BiomeSource())));
        }
        RegistryAccess registries = new RegistryAccess(List.of(biomes, stems, attachmentTypes, modifierCodecs,
                BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE));
        PackRepository repository = new PackRepository(packs);
        repository.setSelected(packs);
        LevelStorageSource.LevelStorageAccess access = new LevelStorageSource(world.getParent())
                .createAccess(world.getFileName().toString());
        server = new MinecraftServer(access, registries, repository, port);
        ServerLifecycleHooks.setCurrentServer(server);
        try {
            applyBiomeModifiers(registries);
            NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
            for (var entry : terrain.getAsJsonObject("dimensions").entrySet()) {
                createLevel(entry.getKey(), entry.getValue().getAsJsonObject(), airState,
                        stems.getValue(Identifier.parse(entry.getKey())).generator());
            }
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        } catch (IOException | RuntimeException | Error failure) {
            stopServer();
            throw failure;
        }
        out.accept("Server started: " + world.getFileName() + " on port " + port);
    }

    private BlockState block(String id, boolean isAir, boolean full) {
        return blocks.computeIfAbsent(id, key -> {
            ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, Identifier.parse(key));
            Holder<Block> holder = BuiltInRegistries.BLOCK.get(blockKey)
                    .<Holder<Block>>map(reference -> reference)
                    .orElseGet(() -> BuiltInRegistries.BLOCK.register(blockKey, new Block()));
            return new BlockState(holder, isAir, full, new FluidState(0));
        });
    }

    /** The datapacks' biome modifiers, decoded through the registered serializers, applied to every biome. */
    private void applyBiomeModifiers(RegistryAccess registries) throws IOException {
        List<BiomeModifier> modifiers = new ArrayList<>();
        Path datapacks = world.resolve("datapacks");
        if (Files.isDirectory(datapacks)) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(datapacks)) {
                files = walk.filter(path -> path.toString().endsWith(".json")
                        && path.getParent().getFileName().toString().equals("biome_modifier")
                        && path.getParent().getParent().getFileName().toString().equals("neoforge")).sorted().toList();
            }
            var ops = RegistryOps.create(JsonOps.INSTANCE, registries);
            for (Path file : files) {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                MapCodec<? extends BiomeModifier> codec = modifierCodecs.getValue(Identifier.parse(json.get("type").getAsString()));
                if (codec == null) throw new IOException("Unknown biome modifier type in " + file);
                BiomeModifier modifier = codec.decode(ops, json::get).result()
                        .orElseThrow(() -> new IOException("Invalid biome modifier " + file));
                modifiers.add(modifier);
            }
        }
        for (Holder.Reference<Biome> biome : biomes.listElements()) {
            biome.value().modifiableBiomeInfo().applyBiomeModifiers(biome, modifiers, registries);
        }
    }

    private void createLevel(String id, JsonObject spec, BlockState airState, ChunkGenerator generator) {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
        int minY = spec.get("minY").getAsInt();
        int surface = spec.get("surface").getAsInt();
        BiomeSource source = generator.getBiomeSource();
        ServerLevel level = new ServerLevel(server, key, spec.has("seed") ? spec.get("seed").getAsLong() : 0L,
                generator, minY, spec.get("height").getAsInt(),
                new LevelData.RespawnData(new GlobalPos(key, new BlockPos(0, surface, 0)), 0, 0));
        server.addLevel(level);
        air.put(key, airState);
        BlockState ground = blocks.get(spec.get("ground").getAsString());
        var chunks = spec.getAsJsonArray("chunks");
        // Every chunk in the dimension's inclusive box is built up front rather than generated on
        // demand. Each gets one layer of the ground block just below the surface height, with
        // every heightmap set to the surface, and is loaded straight at entity-ticking status.
        for (int cx = chunks.get(0).getAsInt(); cx <= chunks.get(2).getAsInt(); cx++) {
            for (int cz = chunks.get(1).getAsInt(); cz <= chunks.get(3).getAsInt(); cz++) {
                Holder<Biome> biome = biomes.getOrThrow(ResourceKey.create(Registries.BIOME,
                        Identifier.parse(biomeAt(spec, cx, cz))));
                LevelChunk chunk = new LevelChunk(level, new ChunkPos(cx, cz), airState);
                for (int qx = 0; qx < 4; qx++) {
                    for (int qz = 0; qz < 4; qz++) {
                        for (int qy = minY >> 2; qy < (minY + spec.get("height").getAsInt()) >> 2; qy++) {
                            chunk.setNoiseBiome((cx << 2) + qx, qy, (cz << 2) + qz, biome);
                            source.setNoiseBiome((cx << 2) + qx, qy, (cz << 2) + qz, biome);
                        }
                    }
                }
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        chunk.setBlockState(new BlockPos((cx << 4) + x, surface - 1, (cz << 4) + z), ground);
                        for (Heightmap.Types type : Heightmap.Types.values()) chunk.setHeight(type, x, z, surface);
                    }
                }
                chunk.setFullStatus(FullChunkStatus.ENTITY_TICKING);
                level.getChunkSource().chunkMap.load(chunk);
            }
        }
    }

    private static String biomeAt(JsonObject spec, int cx, int cz) {
        String biome = spec.get("biome").getAsString();
        if (spec.has("regions")) {
            for (JsonElement element : spec.getAsJsonArray("regions")) {
                JsonObject region = element.getAsJsonObject();
                var box = region.getAsJsonArray("chunks");
                if (cx >= box.get(0).getAsInt() && cz >= box.get(1).getAsInt()
                        && cx <= box.get(2).getAsInt() && cz <= box.get(3).getAsInt()) {
                    biome = region.get("biome").getAsString();
                }
            }
        }
        return biome;
    }

    // ---- the console ----

    /** Runs one console line; what the server answers goes to the output. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "tick" -> {
                    int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                    // Each iteration runs one tick immediately, with none of the 50 ms pacing of
                    // the real server's loop.
                    for (int i = 0; i < count && running(); i++) server.tickServer();
                    out.accept("Ticked to " + server.getTickCount());
                }
                case "join" -> join(words[1], words.length > 2 ? words[2] : "minecraft:overworld",
                        words.length > 5 ? new Vec3(Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                                Double.parseDouble(words[5])) : null);
                case "leave" -> leave(player(words[1]));
                case "die" -> die(player(words[1]));
                case "as" -> command(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "spawn" -> {
                    ServerLevel level = level(words[1]);
                    var before = new java.util.HashSet<Entity>();
                    level.getAllEntities().forEach(before::add);
                    NaturalSpawner.spawnForChunk(level, level.getChunkSource().getChunkNow(
                            Integer.parseInt(words[2]), Integer.parseInt(words[3])), List.of(MobCategory.values()));
                    var added = new ArrayList<String>();
                    level.getAllEntities().forEach(entity -> { if (!before.contains(entity)) added.add(describe(entity)); });
                    out.accept("Natural spawn pass added " + added.size() + ": " + added);
                }
                case "entities" -> {
                    for (ServerLevel level : server.getAllLevels()) {
                        for (Entity entity : level.getAllEntities()) out.accept(describe(entity));
                    }
                }
                case "move" -> {
                    Entity entity = entity(words[1]);
                    BlockPos from = entity.blockPosition();
                    entity.move(MoverType.SELF, new Vec3(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                            Double.parseDouble(words[4])));
                    out.accept(entity.blockPosition().equals(from) ? "Not moved: " + describe(entity) : "Moved " + describe(entity));
                }
                case "use" -> {
                    ServerPlayer player = player(words[1]);
                    // The item is placed in the main hand, and its use starts and completes in the
                    // same call, so none of the ticks the real server waits for the use duration
                    // pass here.
                    player.setItemInHand(InteractionHand.MAIN_HAND, item(words[2]));
                    player.startUsingItem(InteractionHand.MAIN_HAND);
                    player.completeUsingItem();
                    out.accept(player.getGameProfile().name() + " used " + words[2] + "; holds "
                            + player.getItemInHand(InteractionHand.MAIN_HAND));
                }
                case "feed" -> {
                    ServerPlayer player = player(words[1]);
                    Entity target = entity(words[2]);
                    player.setItemInHand(InteractionHand.MAIN_HAND, item(words[3]));
                    var result = ((net.minecraft.world.entity.Mob) target).interact(player, InteractionHand.MAIN_HAND);
                    out.accept("Feed " + describe(target) + ": " + result
                            + (target instanceof Animal animal ? " inLove=" + animal.isInLove() : ""));
                }
                case "breed" -> {
                    Animal first = (Animal) entity(words[1]);
                    Animal second = (Animal) entity(words[2]);
                    if (!first.canMate(second)) {
                        out.accept("Cannot mate " + describe(first) + " with " + describe(second));
                    } else {
                        first.spawnChildFromBreeding((ServerLevel) first.level(), second);
                        out.accept("Bred " + describe(first) + " with " + describe(second));
                    }
                }
                case "break" -> {
                    ServerPlayer player = player(words[1]);
                    BlockPos pos = pos(words, 2);
                    if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(player.level(), pos, player)).isCanceled()) {
                        out.accept("Break at " + pos + " cancelled");
                    } else {
                        // Breaking only sets the block to this dimension's air state; nothing
                        // drops, unlike survival breaking on the real server.
                        setBlock(player.level(), pos, air.get(player.level().dimension()));
                        out.accept("Broke " + pos);
                    }
                }
                case "place" -> {
                    ServerPlayer player = player(words[1]);
                    BlockPos pos = pos(words, 3);
                    if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player.level(), pos, player)).isCanceled()) {
                        out.accept("Place at " + pos + " cancelled");
                    } else {
                        // The block state goes straight into the chunk, and no item is taken from
                        // the player's hand as the real server does in survival.
                        setBlock(player.level(), pos, block(words[2], false, true));
                        out.accept("Placed " + words[2] + " at " + pos);
                    }
                }
                case "explode" -> explode(level(words[1]), pos(words, 2), Float.parseFloat(words[5]));
                case "reload" -> {
                    var reload = server.reloadResources(server.getPackRepository().getSelectedIds());
                    server.tickServer();
                    out.accept("Reload " + (reload.isDone() && !reload.isCompletedExceptionally() ? "done" : "failed"));
                }
                case "stop" -> stop();
                default -> command(null, line.trim().startsWith("/") ? line.trim().substring(1) : line.trim());
            }
        } catch (RuntimeException | IOException failure) {
            out.accept("Error: " + failure);
        }
    }

    private void command(ServerPlayer player, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        CommandSourceStack source = new CommandSourceStack(player,
                message -> out.accept(message.getString()), message -> out.accept(message.getString()));
        try {
            server.getCommands().getDispatcher().execute(input, source);
        } catch (CommandSyntaxException failure) {
            out.accept("Unknown or incomplete command: " + input);
        }
    }

    private void join(String name, String dimension, Vec3 at) throws IOException {
        if (players.containsKey(name)) throw new IllegalStateException(name + " already joined");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = level(dimension);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        BlockPos spawn = level.getRespawnData().globalPos().pos();
        Vec3 position = at == null ? new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5) : at;
        player.setPos(position.x, position.y, position.z);
        Path saved = playerFile(id);
        if (Files.exists(saved)) {
            try (var input = new DataInputStream(Files.newInputStream(saved))) {
                player.load(TagValueInput.create(NbtIo.read(input, NbtAccounter.create(1 << 21))));
            }
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(player,
                server.getPlayerList().getPlayerIo().getPlayerDir(), id.toString()));
        server.getPlayerList().placeNewPlayer(player);
        player.connection.setClient(out);
        players.put(name, player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        out.accept(name + " joined " + dimension + " at " + player.blockPosition());
    }

    private void leave(ServerPlayer player) throws IOException {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        server.getPlayerList().remove(player);
        players.remove(player.getGameProfile().name());
        out.accept(player.getGameProfile().name() + " left");
    }

    /** The player dies and respawns: a new player object is cloned from the old one, as the server does. */
    private void die(ServerPlayer player) {
        // Respawn is done by hand: only attachments marked copyOnDeath are copied before the Clone
        // event, and the player always returns to its level's respawn point. The real respawn goes
        // through the player list, which also carries over other player state and can use a bed or
        // anchor position.
        server.getPlayerList().remove(player);
        ServerPlayer respawned = new ServerPlayer(server, player.level(), player.getGameProfile());
        BlockPos spawn = player.level().getRespawnData().globalPos().pos();
        respawned.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        for (var attachment : player.attachments().entrySet()) {
            if (attachment.getKey().copyOnDeath()) copy(attachment.getKey(), attachment.getValue(), respawned);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player));
        server.getPlayerList().placeNewPlayer(respawned);
        respawned.connection.setClient(out);
        players.put(respawned.getGameProfile().name(), respawned);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned));
        out.accept(respawned.getGameProfile().name() + " died and respawned at " + respawned.blockPosition());
    }

    @SuppressWarnings("unchecked")
    private static <T> void copy(AttachmentType<T> type, Object value, ServerPlayer to) {
        to.setData(type, (T) value);
    }

    /** Writes the player's saved attachments to its player file. */
    private void save(ServerPlayer player) throws IOException {
        // Only attachments whose type has a serializer are written, under neoforge:attachments.
        // The real server's player file also holds position, inventory, health and the rest of the
        // player's data, so none of that survives a leave and join here.
        CompoundTag attachments = new CompoundTag();
        for (var attachment : player.attachments().entrySet()) {
            TagValueOutput output = new TagValueOutput();
            if (write(attachment.getKey(), attachment.getValue(), output)) {
                attachments.put(attachmentTypes.getKey(attachment.getKey()).toString(), output.buildResult());
            }
        }
        CompoundTag data = new CompoundTag();
        data.put("neoforge:attachments", attachments);
        Path file = playerFile(player.getUUID());
        Files.createDirectories(file.getParent());
        try (var output = new DataOutputStream(Files.newOutputStream(file))) {
            NbtIo.write(data, output);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> boolean write(AttachmentType<T> type, Object value, TagValueOutput output) {
        return type.serializer() != null && type.serializer().write((T) value, output);
    }

    private Path playerFile(UUID id) {
        return server.getPlayerList().getPlayerIo().getPlayerDir().toPath().resolve(id + ".dat");
    }

    private void explode(ServerLevel level, BlockPos center, float radius) {
        Vec3 middle = new Vec3(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        ServerExplosion explosion = new ServerExplosion(level, null, middle, radius);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled()) {
            out.accept("Explosion at " + center + " cancelled");
            return;
        }
        List<BlockPos> blocks = new ArrayList<>();
        // Breaks every non-air block in a sphere of the radius and deals a flat 4 damage to every
        // entity within twice the radius. The real explosion casts rays weakened by block
        // resistance and scales damage by distance and exposure.
        int reach = (int) Math.ceil(radius);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    if (x * x + y * y + z * z <= radius * radius && level.hasChunkAt(pos) && !level.getBlockState(pos).isAir()) blocks.add(pos);
                }
            }
        }
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            Vec3 offset = entity.position().subtract(middle);
            if (offset.x * offset.x + offset.y * offset.y + offset.z * offset.z <= 4 * radius * radius) entities.add(entity);
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, blocks, entities));
        for (BlockPos pos : blocks) setBlock(level, pos, air.get(level.dimension()));
        for (Entity entity : entities) entity.hurtServer(level, new net.minecraft.world.damagesource.DamageSource("explosion", null, null), 4.0F);
        out.accept("Explosion at " + center + " broke " + blocks.size() + " blocks, hit " + entities.size() + " entities");
    }

    private static void setBlock(Level level, BlockPos pos, BlockState state) {
        LevelChunk chunk = ((ServerLevel) level).getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) throw new IllegalStateException("Chunk not loaded at " + pos);
        chunk.setBlockState(pos, state);
    }

    private void stop() throws IOException {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : List.copyOf(players.values())) leave(player);
        stopServer();
        out.accept("Server stopped");
    }

    private void stopServer() throws IOException {
        server.halt();
        try {
            server.stopServer();
        } finally {
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            ServerLifecycleHooks.setCurrentServer(null);
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("No player " + name);
        return player;
    }

    private ServerLevel level(String dimension) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)));
        if (level == null) throw new IllegalArgumentException("No dimension " + dimension);
        return level;
    }

    private Entity entity(String uuid) {
        UUID id = UUID.fromString(uuid);
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        throw new IllegalArgumentException("No entity " + uuid);
    }

    /** An item id, optionally with a potion as {@code /give} writes it: {@code minecraft:potion[potion_contents={potion:"minecraft:water"}]}. */
    private static ItemStack item(String id) {
        var potion = java.util.regex.Pattern.compile("(.+)\\[potion_contents=\\{potion:\"(.+)\"}]").matcher(id);
        boolean withPotion = potion.matches();
        var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(withPotion ? potion.group(1) : id));
        if (item == null) throw new IllegalArgumentException("No item " + id);
        ItemStack stack = new ItemStack(item);
        if (withPotion) {
            stack.set(DataComponents.POTION_CONTENTS, new PotionContents(BuiltInRegistries.POTION.get(Identifier.parse(potion.group(2)))
                    .orElseThrow(() -> new IllegalArgumentException("No potion " + potion.group(2)))));
        }
        return stack;
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static String describe(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " " + entity.getUUID() + " at " + entity.blockPosition();
    }
}
