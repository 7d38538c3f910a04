// Stands in for the Mixin launch service of NeoForge's loader: boots the real Mixin library with the
// mod's config and hands out the class loader that passes every game/mod class through its transformer.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterJava;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

public class MixinHost implements IMixinService, IClassProvider, IClassBytecodeProvider {

    /** The mod's metadata file; its [[mixins]] tables name the mixin configs. */
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    /** One [[table]] (or [table]) of a TOML file with its plain key = value pairs. */
    public record TomlTable(String name, Map<String, String> values) {
    }

    private static MixinLoader loader;
    private static IMixinTransformerFactory transformerFactory;

    private final ReEntranceLock lock = new ReEntranceLock(1);
    private final Map<String, ILogger> loggers = new ConcurrentHashMap<>();

    /**
     * Boots Mixin once (service, config, phase DEFAULT, transformer, MixinExtras) and returns the
     * transforming loader; every class that touches a mixin target must load through it.
     */
    public static synchronized MixinLoader boot() {
        if (loader != null) return loader;
        System.setProperty("mixin.service", MixinHost.class.getName());
        System.setProperty("mixin.bootstrapService", MixinHostBootstrap.class.getName());
        // Mixin logs to java.util.logging through LoggerAdapterJava; a library asking log4j gets its simple logger.
        System.setProperty("mixin.env.disableRefMap", "true");
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        MixinLoader created = new MixinLoader(MixinHost.class.getClassLoader());
        loader = created;
        try {
            MixinBootstrap.init();
            for (String config : mixinConfigs()) Mixins.addConfiguration(config);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            // Mixin goes straight from the initial PREINIT phase to DEFAULT through reflection,
            // where the game's launch service moves it through its phases as the game starts.
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            if (transformerFactory == null) throw new IllegalStateException("Mixin offered no transformer factory");
            IMixinTransformer transformer = transformerFactory.createTransformer();
            created.setTransformer(transformer);
            com.llamalad7.mixinextras.MixinExtrasBootstrap.init();
        } catch (ReflectiveOperationException e) {
            loader = null;
            throw new IllegalStateException("Mixin boot failed", e);
        }
        return created;
    }

    /** The mixin configs the mods' neoforge.mods.toml files name. */
    public static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (TomlTable table : modsToml()) {
            if (table.name().equals("mixins") && table.values().containsKey("config")) configs.add(table.values().get("config"));
        }
        return configs;
    }

    /** The tables of every neoforge.mods.toml on the class path, in order (only plain key = value lines). */
    public static List<TomlTable> modsToml() {
        List<TomlTable> tables = new ArrayList<>();
        try {
            Enumeration<URL> files = MixinHost.class.getClassLoader().getResources(MODS_TOML);
            while (files.hasMoreElements()) {
                TomlTable current = new TomlTable("", new LinkedHashMap<>());
                tables.add(current);
                try (InputStream in = files.nextElement().openStream()) {
                    for (String raw : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                        String line = raw.strip();
                        if (line.isEmpty() || line.startsWith("#")) continue;
                        if (line.startsWith("[")) {
                            current = new TomlTable(line.replaceAll("[\\[\\]]", "").strip(), new LinkedHashMap<>());
                            tables.add(current);
                        } else if (line.contains("=")) {
                            String key = line.substring(0, line.indexOf('=')).strip();
                            String value = line.substring(line.indexOf('=') + 1).strip();
                            if (value.startsWith("\"") && value.lastIndexOf('"') > 0) value = value.substring(1, value.lastIndexOf('"'));
                            current.values().put(key, value);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + MODS_TOML, e);
        }
        return tables;
    }

    /** The transforming loader, or null before boot. */
    public static MixinLoader loader() {
        return loader;
    }

    // ------------------------------------------------------------------ IMixinService

    @Override public String getName() { return "SableDrydockHost"; }
    @Override public boolean isValid() { return true; }
    @Override public void prepare() { }
    @Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.PREINIT; }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) transformerFactory = factory;
    }

    @Override public void init() { }
    @Override public void beginPhase() { }
    @Override public void checkEnv(Object bootSource) { }
    @Override public ReEntranceLock getReEntranceLock() { return lock; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }

    @Override
    public InputStream getResourceAsStream(String name) {
        return MixinHost.class.getClassLoader().getResourceAsStream(name);
    }

    /** Client and server run in one process, so client mixins apply too. */
    @Override public String getSideName() { return "CLIENT"; }
    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_8; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_25; }

    @Override
    public ILogger getLogger(String name) {
        return loggers.computeIfAbsent(name, LoggerAdapterJava::new);
    }

    // ------------------------------------------------------------------ IClassProvider

    @Override public URL[] getClassPath() { return new URL[0]; }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), initialize, loader);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), initialize, MixinHost.class.getClassLoader());
    }

    // ------------------------------------------------------------------ IClassBytecodeProvider

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** The class file as it is on the class path (Mixin reads mixins and targets this way). */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // runTransformers is ignored: the node always holds the untransformed class file, whereas
        // a launcher's service can return the bytes after its other transformers have run.
        byte[] bytes = MixinLoader.classBytes(MixinHost.class.getClassLoader(), name.replace('/', '.'));
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }
}
