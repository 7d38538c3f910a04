// Stand-in for Minecraft's ClientPacketListener: the client's end of the connection to the server (present while connected).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class ClientPacketListener {

    private final GameProfile localGameProfile;

    public ClientPacketListener(GameProfile localGameProfile) {
        this.localGameProfile = localGameProfile;
    }
}
