// Stands in for the game launcher's transforming class loader: loads the game's, the mod's and the
// stand-ins' classes itself, each through Mixin's transformer; libraries and the JDK come from the parent.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.throwables.IllegalClassLoadError;

public class MixinLoader extends ClassLoader {

    /** Packages left to the parent: the JDK, the real libraries, the test engine and this bootstrap. */
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.",
        "org.spongepowered.", "org.objectweb.asm.", "com.llamalad7.mixinextras.", "org.slf4j.", "org.joml.",
        "com.google.", "it.unimi.dsi.fastutil.", "io.netty.", "org.lwjgl.", "net.neoforged.bus.",
        "net.jodah.typetools.", "org.apache.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
        "org.jetbrains.annotations.", "org.intellij.", "kotlin.",
        "host.Launcher", "host.Mixin",
    };

    static {
        registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    public MixinLoader(ClassLoader parent) {
        super("mixin-host", parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The class file of a class as the class path holds it, or null. */
    public static byte[] classBytes(ClassLoader from, String name) throws IOException {
        try (InputStream in = from.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) loaded = findClass(name);
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = getParent().getResource(path);
        byte[] bytes;
        try {
            bytes = classBytes(getParent(), name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        IMixinTransformer current = transformer;
        if (current != null) {
            byte[] original = bytes;
            try {
                // A class Mixin generates (no class file) comes from generateClass.
                bytes = bytes == null ? current.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                        : current.transformClassBytes(name, name, bytes);
            } catch (IllegalClassLoadError e) {
                // A mixin class is never loaded as a class of its own.
                throw new ClassNotFoundException(name, e);
            }
            if (bytes != original && bytes != null) System.out.println("[mixin] transformed " + name);
        }
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length, url == null ? null : domain(url, path));
    }

    /** One protection domain per class path root, so CodeSource.getLocation() names the folder or jar. */
    private ProtectionDomain domain(URL url, String path) {
        String text = url.toString();
        String root = text.startsWith("jar:") && text.contains("!/") ? text.substring(4, text.indexOf("!/"))
                : text.endsWith(path) ? text.substring(0, text.length() - path.length()) : text;
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(r), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                return null;
            }
        });
    }
}
