// Stand-in for Minecraft's ServerLevel: a server-side level with its server, players, forced chunks and
// saved-data storage under the world folder.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    /** When set, saves of this level are skipped (the game's /save-off). */
    public boolean noSave;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dimensionFolder(server.getWorldDirectory(), dimension).resolve("data"),
                registryAccess());
    }

    /** The overworld lives in the world folder itself, other dimensions under dimensions/<ns>/<path>. */
    public static Path dimensionFolder(Path world, ResourceKey<Level> dimension) {
        if (dimension == Level.OVERWORLD) {
            return world;
        }
        ResourceLocation id = dimension.location();
        return world.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Saves the level's data (unless {@code skipSave}). {@code progress} is the game's progress
     * listener, unused here.
     */
    public void save(@Nullable Object progress, boolean flush, boolean skipSave) {
        if (skipSave) {
            return;
        }
        // NeoForge fires the save event here; Sable writes its sub-levels on it.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Save(this));
        dataStorage.save();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
