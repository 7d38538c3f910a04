/*
 * Builds the mod's server config spec once, in a static initializer. It holds the scale range, the
 * look-pick distance, two permission levels and a "scaledPhysicsLimits" section with five Limit
 * groups, each in its own subsection with an enabled flag. Every accessor reads through get(),
 * which falls back to a value's declared default while the spec is not loaded. This lets callers
 * read settings before a config file has been read.
 */
package com.mivitix.sabledrydock;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ScaleConfig {
    public static final ModConfigSpec SPEC;

    /**
     * Kept private so that reads always go through the accessors and their default fallback.
     */
    private static final ModConfigSpec.DoubleValue MIN_SCALE;
    private static final ModConfigSpec.DoubleValue MAX_SCALE;
    private static final ModConfigSpec.DoubleValue LOOK_DISTANCE;
    private static final ModConfigSpec.IntValue PERMISSION_LEVEL;
    private static final ModConfigSpec.IntValue MANAGER_PERMISSION_LEVEL;

    /**
     * Each Limit exposes its enabled flag and values through the same fallback as the scalar
     * settings.
     */
    public static final Limit SPEED_CAP;
    public static final Limit SPIN_CAP;
    public static final Limit STEP_GUARD;
    public static final Limit RESIZE_STEP_GUARD;
    public static final Limit EXTERNAL_IMPULSE_GUARD;

    static {
        // The order of define/push/pop calls sets the key order and nesting in the config file;
        // each push must be matched by a pop before build().
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        MIN_SCALE = builder
                .comment("Smallest scale a sub-level can be set to, on each axis.")
                .defineInRange("minScale", 0.0625D, 0.015625D, 1.0D);

        MAX_SCALE = builder
                .comment("Largest scale a sub-level can be set to, on each axis. Above 2 the physics is less tested; very large",
                        "sub-levels get huge colliders and bounds, which costs performance.")
                .defineInRange("maxScale", 2.0D, 1.0D, 32.0D);

        LOOK_DISTANCE = builder
                .comment("How far away a sub-level can be when it is picked by looking at it.")
                .defineInRange("lookDistance", 128.0D, 8.0D, 512.0D);

        PERMISSION_LEVEL = builder
                .comment("Permission level needed for the /drydock commands.")
                .defineInRange("permissionLevel", 2, 0, 4);

        MANAGER_PERMISSION_LEVEL = builder
                .comment("Permission level needed to open the sub-level manager (key K) and to use anything in it: the list,",
                        "the actions, the editing tools and the assembly dock. 2 means operators only; 0 lets every player in.")
                .defineInRange("managerPermissionLevel", 2, 0, 4);

        // Opens the section that all five Limit subsections nest in, until the pop before build().
        builder
                .comment("Safety limits for the physics of scaled sub-levels. Sub-levels at scale 1 are never limited.",
                        "Each limit can be switched off on its own with its 'enabled' flag.")
                .push("scaledPhysicsLimits");

        // Built with single(), so it has only one value, here limited to 1..100000; angular() is
        // only for pair-built limits, which have a second value.
        SPEED_CAP = Limit.single(builder, "speedCap", false,
                "Hard cap on the linear speed of a scaled sub-level. Off by default: scaled vehicles fly as fast as normal ones.",
                "maxSpeed", "Maximum speed, m/s.", 120.0D, 1.0D, 100000.0D);

        SPIN_CAP = Limit.single(builder, "spinCap", false,
                "Hard cap on the angular speed of a scaled sub-level. Off by default.",
                "maxSpin", "Maximum angular speed, rad/s.", 40.0D, 0.1D, 10000.0D);

        // pair() fixes the ranges itself: the first value 0.1..100000 and the second 0.1..10000.
        STEP_GUARD = Limit.pair(builder, "stepGuard", true,
                "Limits how much speed a scaled sub-level can gain in one tick. Catches physics blow-ups (for example",
                "after a collider rebuild) without limiting normal thrust: 100 m/s^2 is only 5 m/s per tick.",
                "maxDeltaV", "Maximum speed gained per tick, m/s.", 80.0D,
                "maxDeltaOmega", "Maximum angular speed gained per tick, rad/s.", 40.0D);

        RESIZE_STEP_GUARD = Limit.pair(builder, "resizeStepGuard", true,
                "Stricter per-tick limit used while a sub-level is changing size and its collider is being rebuilt.",
                "If off, stepGuard applies during resizing too.",
                "maxDeltaV", "Maximum speed gained per tick while resizing, m/s.", 12.0D,
                "maxDeltaOmega", "Maximum angular speed gained per tick while resizing, rad/s.", 8.0D);

        EXTERNAL_IMPULSE_GUARD = Limit.pair(builder, "externalImpulseGuard", true,
                "Limits the speed change a single outside impulse (a hit, an explosion, a collision) can give a",
                "scaled sub-level. Mostly protects very small sub-levels from being launched.",
                "maxDeltaV", "Maximum speed change per impulse, m/s.", 12.0D,
                "maxDeltaOmega", "Maximum angular speed change per impulse, rad/s.", 8.0D);

        builder.pop();
        // SPEC is assigned last; get() treats a null SPEC like an unloaded one.
        SPEC = builder.build();
    }

    private ScaleConfig() {
    }

    public static double minScale() {
        return get(MIN_SCALE);
    }

    public static double maxScale() {
        // The result never drops below minScale(); with the defaults 0.0625 and 2.0 it returns
        // 2.0.
        return Math.max(get(MAX_SCALE), minScale());
    }

    public static double lookDistance() {
        return get(LOOK_DISTANCE);
    }

    public static int permissionLevel() {
        return get(PERMISSION_LEVEL);
    }

    public static int managerPermissionLevel() {
        return get(MANAGER_PERMISSION_LEVEL);
    }

    /**
     * Reads the live value only once SPEC exists and is loaded; otherwise it returns the value's
     * declared default, so callers always get a usable number.
     */
    private static <T> T get(ModConfigSpec.ConfigValue<T> value) {
        return SPEC != null && SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * An enabled flag plus one or two numeric settings, defined together under their own named
     * subsection.
     */
    public static final class Limit {
        private final ModConfigSpec.BooleanValue enabled;
        private final ModConfigSpec.DoubleValue first;
        private final ModConfigSpec.DoubleValue second;

        private Limit(ModConfigSpec.BooleanValue enabled, ModConfigSpec.DoubleValue first, ModConfigSpec.DoubleValue second) {
            this.enabled = enabled;
            this.first = first;
            this.second = second;
        }

        /**
         * Pushes the subsection, defines "enabled" and one value with the caller's range, then
         * pops; the second value stays null.
         */
        private static Limit single(ModConfigSpec.Builder builder, String name, boolean enabledDefault, String comment,
                                    String firstKey, String firstComment, double firstDefault, double min, double max) {
            builder.comment(comment).push(name);
            ModConfigSpec.BooleanValue enabled = builder.define("enabled", enabledDefault);
            ModConfigSpec.DoubleValue first = builder.comment(firstComment).defineInRange(firstKey, firstDefault, min, max);
            builder.pop();
            return new Limit(enabled, first, null);
        }

        /**
         * Both comment lines go into one multi-line section comment; the value ranges are fixed
         * here, not passed in.
         */
        private static Limit pair(ModConfigSpec.Builder builder, String name, boolean enabledDefault, String comment,
                                  String comment2, String firstKey, String firstComment, double firstDefault, String secondKey,
                                  String secondComment, double secondDefault) {
            builder.comment(comment, comment2).push(name);
            ModConfigSpec.BooleanValue enabled = builder.define("enabled", enabledDefault);
            ModConfigSpec.DoubleValue first = builder.comment(firstComment).defineInRange(firstKey, firstDefault, 0.1D, 100000.0D);
            ModConfigSpec.DoubleValue second = builder.comment(secondComment).defineInRange(secondKey, secondDefault, 0.1D, 10000.0D);
            builder.pop();
            return new Limit(enabled, first, second);
        }

        public boolean enabled() {
            return get(enabled);
        }

        public double value() {
            return get(first);
        }

        public double angular() {
            return get(second);
        }
    }
}
