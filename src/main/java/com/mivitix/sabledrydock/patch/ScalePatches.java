package com.mivitix.sabledrydock.patch;

import com.mivitix.sabledrydock.SableDrydock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Which of Drydock's mixins took hold. The mixin config names this class as its plugin, so Mixin
 * reports every mixin it prepares ({@link #shouldApplyMixin}) and every one it applies
 * ({@link #postApply}); features that rely on a patch ask here before acting.
 *
 * <p>Mixin creates its own instance, so the records are static: they must be read from the same
 * class loader that Mixin loaded the plugin through.</p>
 */
public final class ScalePatches implements IMixinConfigPlugin {

    /**
     * Patches of the scaling core sit in a {@code pocket} package; scaling is refused while any
     * of them is declared but not applied.
     */
    private static final String CORE_PACKAGE = ".pocket.";

    /** Declared mixins (simple name) to the classes they target. */
    private static final Map<String, Set<String>> DECLARED = new ConcurrentHashMap<>();
    /** Simple names of the mixins applied to at least one target. */
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();
    /** Simple names of the scaling core's mixins. */
    private static final Set<String> CORE = ConcurrentHashMap.newKeySet();

    /** Made by Mixin from the config; the mod itself only uses the static side. */
    public ScalePatches() {
    }

    /**
     * Loads every target of the declared server-side mixins, so patches waiting for their class
     * are applied now, then logs any that still did not take. Runs once the server has started.
     */
    public static void verify() {
        loadTargets();
        final List<String> missing = missing(DECLARED.keySet());
        if (missing.isEmpty()) {
            SableDrydock.LOGGER.info("[sable_drydock] {} patches applied", APPLIED.size());
        } else {
            SableDrydock.LOGGER.warn("[sable_drydock] Patches not applied: {}", missing);
        }
    }

    /** Whether the mixin of this simple name was applied to its target. */
    public static boolean isApplied(String mixinSimpleName) {
        return APPLIED.contains(mixinSimpleName);
    }

    /** The scaling core's mixins that are declared but not applied; empty when scaling may run. */
    public static List<String> missingCritical() {
        // A core target not loaded yet would read as missing, so its class is loaded first.
        if (!APPLIED.containsAll(CORE)) {
            loadTargets();
        }
        return missing(CORE);
    }

    private static List<String> missing(Set<String> names) {
        final List<String> missing = new ArrayList<>();
        for (final String name : names) {
            if (!APPLIED.contains(name)) {
                missing.add(name);
            }
        }
        missing.sort(null);
        return missing;
    }

    private static void loadTargets() {
        DECLARED.forEach((mixin, targets) -> {
            if (APPLIED.contains(mixin)) {
                return;
            }
            for (final String target : targets) {
                try {
                    // Loading (not initialising) through this class's loader passes the class
                    // through Mixin's transformer, which applies the waiting mixin.
                    Class.forName(target, false, ScalePatches.class.getClassLoader());
                } catch (final ClassNotFoundException | LinkageError e) {
                    // An optional mod that is absent leaves its patch unapplied; verify reports it.
                }
            }
        });
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /** Nothing to set up: the records start empty. */
    @Override
    public void onLoad(String mixinPackage) {
    }

    /** No refmap: Drydock's mixins name their targets unmapped. */
    @Override
    public @Nullable String getRefMapperConfig() {
        return null;
    }

    /**
     * Records each declared mixin and its target, and lets it apply. Client mixins are not
     * recorded, so a server never tries to load client classes.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (!mixinClassName.contains(".client.")) {
            final String name = simpleName(mixinClassName);
            DECLARED.computeIfAbsent(name, n -> ConcurrentHashMap.newKeySet()).add(targetClassName.replace('/', '.'));
            if (mixinClassName.contains(CORE_PACKAGE)) {
                CORE.add(name);
            }
        }
        return true;
    }

    /** Other configs' targets are no concern of this one. */
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    /** Every mixin is listed in the config; none are added here. */
    @Override
    public @Nullable List<String> getMixins() {
        return null;
    }

    /** Nothing happens before a mixin applies. */
    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    /** Records that the mixin took hold. */
    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        APPLIED.add(simpleName(mixinClassName));
    }
}
