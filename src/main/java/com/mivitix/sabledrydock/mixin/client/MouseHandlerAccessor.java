package com.mivitix.sabledrydock.mixin.client;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Write access to Minecraft's internal cursor position tracker
 * ({@code xpos}/{@code ypos}) in {@link MouseHandler}.
 */
@Mixin(MouseHandler.class)
public interface MouseHandlerAccessor {
    /**
     * The generated setters write the private fields directly and bypass MouseHandler's own cursor
     * callbacks.
     */
    @Accessor("xpos")
    void sable_drydock$setXpos(double xpos);

    @Accessor("ypos")
    void sable_drydock$setYpos(double ypos);
}
