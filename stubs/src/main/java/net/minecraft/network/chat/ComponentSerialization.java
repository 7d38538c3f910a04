// Stand-in for Minecraft's ComponentSerialization: a binary wire codec for components (contents, style, siblings).
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public final class ComponentSerialization {
    private static final int MAX = 262144;

    /**
     * This stub writes its own byte layout rather than Minecraft's NBT-encoded codec form.
     * TRUSTED_STREAM_CODEC is the same object here, while Minecraft's trusted variant only drops
     * the NBT size limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private ComponentSerialization() {}

    public static void write(ByteBuf buf, Component component) {
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents t) {
            buf.writeByte(1);
            Utf8String.write(buf, t.getKey(), MAX);
            buf.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) Utf8String.write(buf, t.getFallback(), MAX);
            VarInt.write(buf, t.getArgs().length);
            for (Object arg : t.getArgs()) {
                if (arg instanceof Component c) {
                    buf.writeByte(0);
                    write(buf, c);
                } else {
                    buf.writeByte(1);
                    Utf8String.write(buf, String.valueOf(arg), MAX);
                }
            }
        } else {
            // Contents other than translatable ones go out as their resolved text and come back as
            // a literal, whereas Minecraft keeps contents such as keybinds and scores in their own
            // form.
            buf.writeByte(0);
            Utf8String.write(buf, contents instanceof PlainTextContents p ? p.text()
                    : MutableComponent.create(contents).getString(), MAX);
        }
        writeStyle(buf, component.getStyle());
        VarInt.write(buf, component.getSiblings().size());
        for (Component sibling : component.getSiblings()) write(buf, sibling);
    }

    public static Component read(ByteBuf buf) {
        MutableComponent component;
        if (buf.readByte() == 1) {
            String key = Utf8String.read(buf, MAX);
            String fallback = buf.readBoolean() ? Utf8String.read(buf, MAX) : null;
            Object[] args = new Object[VarInt.read(buf)];
            for (int i = 0; i < args.length; i++) {
                // A non-component argument always comes back as a String, unlike Minecraft, which
                // keeps numbers and booleans as such.
                args[i] = buf.readByte() == 0 ? read(buf) : Utf8String.read(buf, MAX);
            }
            component = MutableComponent.create(new TranslatableContents(key, fallback, args));
        } else {
            component = Component.literal(Utf8String.read(buf, MAX));
        }
        component.setStyle(readStyle(buf));
        int siblings = VarInt.read(buf);
        for (int i = 0; i < siblings; i++) component.append(read(buf));
        return component;
    }

    private static void writeStyle(ByteBuf buf, Style style) {
        TextColor color = style.getColor();
        buf.writeBoolean(color != null);
        if (color != null) buf.writeInt(color.value());
        for (Boolean flag : style.flags()) buf.writeByte(flag == null ? 0 : flag ? 2 : 1);
        ClickEvent click = style.getClickEvent();
        buf.writeBoolean(click != null);
        if (click != null) {
            VarInt.write(buf, click.action().ordinal());
            Utf8String.write(buf, click.value(), MAX);
        }
        Component hover = style.getHoverEvent() == null ? null : style.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        buf.writeBoolean(hover != null);
        if (hover != null) write(buf, hover);
        ResourceLocation font = style.rawFont();
        buf.writeBoolean(font != null);
        if (font != null) Utf8String.write(buf, font.toString(), MAX);
    }

    private static Style readStyle(ByteBuf buf) {
        TextColor color = buf.readBoolean() ? TextColor.fromRgb(buf.readInt()) : null;
        @Nullable Boolean[] flags = new Boolean[5];
        for (int i = 0; i < flags.length; i++) {
            byte b = buf.readByte();
            flags[i] = b == 0 ? null : b == 2;
        }
        ClickEvent click = buf.readBoolean()
                ? new ClickEvent(ClickEvent.Action.values()[VarInt.read(buf)], Utf8String.read(buf, MAX)) : null;
        HoverEvent hover = buf.readBoolean() ? new HoverEvent(HoverEvent.Action.SHOW_TEXT, read(buf)) : null;
        ResourceLocation font = buf.readBoolean() ? ResourceLocation.parse(Utf8String.read(buf, MAX)) : null;
        return Style.of(color, flags, click, hover, font);
    }
}
