// Stand-in for Minecraft's Player: an entity with a game profile, permissions, reach and received messages.
package net.minecraft.world.entity.player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    /** How many received messages are kept for the host to print. */
    private static final int KEPT_MESSAGES = 100;

    private final GameProfile gameProfile;
    private final Deque<Message> messages = new ArrayDeque<>();

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    public double blockInteractionRange() {
        return 4.5;
    }

    /** The operator level (0-4) this player holds. */
    protected int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    /** A chat line ({@code overlay} false) or an action-bar line (true). */
    public void displayClientMessage(Component message, boolean overlay) {
        synchronized (messages) {
            messages.addLast(new Message(message, overlay));
            while (messages.size() > KEPT_MESSAGES) {
                messages.removeFirst();
            }
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    /** The messages received since the last drain, oldest first; they are then forgotten. */
    public List<Message> drainMessages() {
        synchronized (messages) {
            List<Message> out = new ArrayList<>(messages);
            messages.clear();
            return out;
        }
    }

    public record Message(Component text, boolean overlay) {
    }
}
