package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.SableDrydock;

import java.lang.reflect.Field;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The manager's pixel-art variant of the game's font. */
public final class UiFont {

    static final ResourceLocation ID = SableDrydock.id("ui");

    @Nullable private static Font font;
    @Nullable private static Font base;
    private static boolean warned;

    private UiFont() {
    }

    /** The variant, rebuilt whenever the game's font instance changes. */
    public static Font get() {
        Font game = Minecraft.getInstance().font;
        // An identity check: any new Font instance from the game rebuilds the variant. After a
        // failure, font is the game's own font, so it is not retried until that instance changes.
        if (font == null || base != game) {
            base = game;
            font = create(game);
        }
        return font;
    }

    /** The game's font with only its default family replaced; falls back to the game's font on failure. */
    private static Font create(Font game) {
        try {
            // This depends on Font having a field named "fonts". Any failure to read it falls
            // through to the catch.
            Field fonts = Font.class.getDeclaredField("fonts");
            fonts.setAccessible(true);
            @SuppressWarnings("unchecked")
            Function<ResourceLocation, FontSet> sets = (Function<ResourceLocation, FontSet>) fonts.get(game);
            // Only the default family is redirected to ID, and every other font id passes through
            // unchanged.
            return new Font(id -> sets.apply(Style.DEFAULT_FONT.equals(id) ? ID : id), false);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // The warning is logged only on the first failure.
            if (!warned) {
                warned = true;
                SableDrydock.LOGGER.warn("[sable_drydock] The manager's pixel font is unavailable; the game's font is used", failure);
            }
            return game;
        }
    }
}
