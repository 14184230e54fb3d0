// Stand-in for the host: the loader's mixin launch as a Java agent; not NeoForge's own.
package net.neoforged.fml.loading.mixin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/**
 * Starts Mixin as the loader would: reads the mixin configs named by every
 * {@code META-INF/neoforge.mods.toml} on the class path, starts MixinExtras, moves Mixin to its
 * default phase and passes each class the JVM loads through the transformer. Run as
 * {@code -javaagent:primalrealms-stubs.jar[=CLIENT|SERVER]} (default SERVER).
 */
public final class MixinLaunch {
    /**
     * Only a config key with a double-quoted value alone on its line matches. Single-quoted
     * strings, inline tables or a trailing comment, all of which TOML allows, are not read as
     * configs.
     */
    private static final Pattern CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"\\s*$");
    private static final List<String> PASSED = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/spongepowered/", "com/llamalad7/mixinextras/", "org/objectweb/asm/", "com/google/",
            "org/junit/", "org/opentest4j/", "org/apache/", "org/slf4j/", "net/fabricmc/",
            "net/neoforged/fml/loading/mixin/");
    static String side = "SERVER";

    private MixinLaunch() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws IOException {
        side = arguments == null || arguments.isBlank() ? "SERVER" : arguments.trim().toUpperCase();
        MixinBootstrap.init();
        for (String config : configs()) {
            Mixins.addConfiguration(config);
        }
        MixinExtrasBootstrap.init();
        toDefaultPhase();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                // Classes from the bootstrap loader, redefinitions of loaded classes and the
                // listed library and loader packages pass untouched. Returning null tells the JVM
                // the bytes are unchanged.
                if (loader == null || name == null || redefined != null
                        || PASSED.stream().anyMatch(name::startsWith)) {
                    return null;
                }
                String binary = name.replace('/', '.');
                byte[] result = ClassPathMixinService.transformer.transformClassBytes(binary, binary, bytes);
                return result == bytes ? null : result;
            }
        });
    }

    /** The mixin configs that the mods' {@code [[mixins]]} entries name, in class-path order. */
    static List<String> configs() throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                boolean inMixins = false;
                for (String line; (line = reader.readLine()) != null; ) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("[")) {
                        // Any table header other than exactly [[mixins]] ends the section. A
                        // header with spaces around the name or with a trailing comment is
                        // therefore not recognised.
                        inMixins = trimmed.equals("[[mixins]]");
                        continue;
                    }
                    Matcher matcher = CONFIG.matcher(line);
                    if (inMixins && matcher.matches()) {
                        configs.add(matcher.group(1));
                    }
                }
            }
        }
        return configs;
    }

    private static void toDefaultPhase() {
        try {
            Method goTo = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            goTo.setAccessible(true);
            goTo.invoke(null, MixinEnvironment.Phase.INIT);
            goTo.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Mixin environment cannot reach its default phase", failure);
        }
    }

    /** Tells Mixin which side it runs on, so that a config's client mixins apply only on a client. */
    public static final class SideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        @Override
        public void init() {
        }

        @Override
        public String getSideName() {
            return side;
        }

        @Override
        public Collection<IContainerHandle> getMixinContainers() {
            return List.of();
        }
    }

    /** Mixin's global properties, held in memory. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(((Key) key).name());
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(((Key) key).name(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(((Key) key).name());
            return value == null ? defaultValue : value.toString();
        }
    }
}
