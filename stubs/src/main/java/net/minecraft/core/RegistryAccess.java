// Stand-in for Minecraft's RegistryAccess: the registry view a RegistryFriendlyByteBuf carries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
