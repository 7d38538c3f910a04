// Stand-in for Minecraft's Registry: a type marker for registry keys (ResourceKey<Registry<T>>).
package net.minecraft.core;

public interface Registry<T> {
}
