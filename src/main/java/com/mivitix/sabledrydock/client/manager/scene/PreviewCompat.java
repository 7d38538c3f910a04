/*
 * Looks up optional mod hooks by reflection once, when the class loads, and keeps each as a
 * nullable handle: Flywheel's backend field and its off backend, Ponder's virtual model property,
 * and Create's copycat material getter. Every lookup catches its own failure and yields null, so a
 * missing mod leaves only a null handle. Each entry point checks its handle first and, when it is
 * null, takes the plain path: running the action as is, returning the data unchanged, or returning
 * null.
 */
package com.mivitix.sabledrydock.client.manager.scene;

import com.mivitix.sabledrydock.SableDrydock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Mod compat for the scene preview.
 *
 * <p>All reflective, so each of these mods stays optional.</p>
 */
final class PreviewCompat {

    /**
     * Both Flywheel handles resolve independently, and the switch in withFlywheelOff needs both of
     * them.
     */
    private static final @Nullable Field FLYWHEEL_BACKEND = flywheelBackendField();
    private static final @Nullable Object FLYWHEEL_OFF = flywheelOffBackend();
    /**
     * The cast is unchecked, so a null from virtualProperty stays null and disables markVirtual.
     */
    @SuppressWarnings("unchecked")
    private static final @Nullable ModelProperty<Boolean> VIRTUAL = (ModelProperty<Boolean>) virtualProperty();
    private static final @Nullable Method COPYCAT_MATERIAL = copycatMaterialMethod();

    private PreviewCompat() {
    }

    /**
     * Runs the action with Flywheel's backend switched off, restoring the original backend afterwards.
     * Without Flywheel the action just runs.
     */
    static void withFlywheelOff(Runnable action) {
        // If either lookup failed, the action runs with the backend left alone.
        if (FLYWHEEL_BACKEND == null || FLYWHEEL_OFF == null) {
            action.run();
            return;
        }
        // The current backend is read before the swap so the finally block can put it back; if the
        // read or the swap throws, nothing was changed, so the action just runs.
        Object original;
        try {
            original = FLYWHEEL_BACKEND.get(null);
            FLYWHEEL_BACKEND.set(null, FLYWHEEL_OFF);
        } catch (ReflectiveOperationException e) {
            SableDrydock.LOGGER.warn("[sable_drydock] Could not switch Flywheel off for the preview", e);
            action.run();
            return;
        }
        // The restore sits in finally, so it also runs when the action throws.
        try {
            action.run();
        } finally {
            try {
                FLYWHEEL_BACKEND.set(null, original);
            } catch (ReflectiveOperationException e) {
                // A failed restore is only logged, so an exception from the action still
                // propagates.
                SableDrydock.LOGGER.error("[sable_drydock] Could not switch Flywheel back on after the preview", e);
            }
        }
    }

    /**
     * Sets Ponder's virtual render flag on the model data, so models know they render in a preview.
     */
    static ModelData markVirtual(ModelData data) {
        // When the property was found, a derived copy is built with the flag set to true; the
        // input itself is not modified.
        return VIRTUAL == null ? data : data.derive().with(VIRTUAL, true).build();
    }

    /**
     * The material block state a Create copycat model carries in its model data, or null when it can't be read.
     */
    static @Nullable BlockState copycatMaterial(ModelData data) {
        // RuntimeException is caught too, so a result that is not a BlockState, or a null receiver
        // on a non-static method, gives null instead of failing the render.
        if (COPYCAT_MATERIAL == null) return null;
        try {
            return (BlockState) COPYCAT_MATERIAL.invoke(null, data);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static @Nullable Field flywheelBackendField() {
        try {
            // getDeclaredField reaches non-public fields, which is why setAccessible follows; an
            // access refusal surfaces as a RuntimeException and gives null.
            var field = Class.forName("dev.engine_room.flywheel.impl.BackendManagerImpl").getDeclaredField("backend");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static @Nullable Object flywheelOffBackend() {
        try {
            return Class.forName("dev.engine_room.flywheel.impl.BackendManagerImpl")
                    .getField("OFF_BACKEND").get(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static @Nullable Object virtualProperty() {
        try {
            return Class.forName("net.createmod.ponder.render.VirtualRenderHelper")
                    .getField("VIRTUAL_PROPERTY").get(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static @Nullable Method copycatMaterialMethod() {
        try {
            // Only a public method matching the ModelData parameter type is found.
            return Class.forName("com.simibubi.create.content.decoration.copycat.CopycatModel")
                    .getMethod("getMaterial", ModelData.class);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
