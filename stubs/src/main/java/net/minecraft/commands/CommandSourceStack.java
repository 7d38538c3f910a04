// Stand-in for Minecraft's CommandSourceStack: who runs a command (entity, level, position, permission) and where feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(
            Component.literal("A player is required to run this command here"));

    /** Receives every feedback line; failure is true for sendFailure. */
    @FunctionalInterface
    public interface Output {
        Output STDOUT = (message, failure) -> System.out.println((failure ? "[command failed] " : "[command] ") + message.getString());

        void send(Component message, boolean failure);
    }

    public record Sent(Component message, boolean failure) {
    }

    private final @Nullable Entity entity;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final String textName;
    private final Output output;
    private final List<Sent> sent = Collections.synchronizedList(new ArrayList<>());

    public CommandSourceStack(@Nullable Entity entity, ServerLevel level, Vec3 position, int permissionLevel, String textName,
            @Nullable Output output) {
        this.entity = entity;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.output = output != null ? output : Output.STDOUT;
    }

    /** A player's source at its own position and level. */
    public static CommandSourceStack forPlayer(ServerPlayer player, int permissionLevel, @Nullable Output output) {
        return new CommandSourceStack(player, player.serverLevel(), player.position(), permissionLevel,
                player.getName().getString(), output);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public String getTextName() { return textName; }
    public @Nullable Entity getEntity() { return entity; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if ((Object) entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /** broadcastToAdmins has no other operators to reach in the single-player host. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // The message is always built and sent here, whereas the game first checks that the source
        // accepts success feedback and is not silent, and calls the supplier only if something
        // will be sent.
        send(message.get(), false);
    }

    /**
     * This is always delivered and unstyled here, whereas the game checks acceptsFailure and
     * silence and colours the text red.
     */
    public void sendFailure(Component message) { send(message, true); }

    private void send(Component message, boolean failure) {
        sent.add(new Sent(message, failure));
        output.send(message, failure);
    }

    /** Everything sent through this source so far, in order. */
    public List<Sent> sent() { return List.copyOf(sent); }
}
