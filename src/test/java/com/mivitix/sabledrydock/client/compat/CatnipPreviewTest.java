/*
 * Draws a vessel of chests in the manager's preview, with the chest renderer swapped for one that
 * only records the level each chest is drawn in. With Create loaded, both chests are drawn in a
 * CatnipPreviewLevel that holds the vessel's blocks. Once create is marked unloaded, a second
 * vessel's chests are drawn in the client level.
 */
package com.mivitix.sabledrydock.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.GameTest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/** With Create, the manager's 3D preview hosts a vessel's block entities in a Catnip level. */
class CatnipPreviewTest extends GameTest {

    @RegisterExtension
    static final BeforeAllCallback MODS = context -> System.setProperty("drydock.mods", "create");

    /** Opens the manager on a vessel of chests; the levels the chests were drawn in. */
    private static List<Level> drawnIn(String name, double x) {
        List<Level> drawn = new ArrayList<>();
        // The renderer is cast to take any BlockEntity. Each render call adds the chest's level to
        // the list instead of drawing anything.
        game.minecraft.getBlockEntityRenderDispatcher().register(BlockEntityType.CHEST,
                (BlockEntityRenderer<BlockEntity>) (chest, tick, pose, buffers, light, overlay) -> drawn.add(chest.getLevel()));
        // A 2 by 1 by 1 vessel of chests, so two chest draws are expected.
        console.vessel(name, x, 64, 2, 1, 1, 2, "chest");
        game.tick(1);
        // Closes any open screen before aiming at the vessel's first block and pressing k.
        game.minecraft.setScreen(null);
        console.look(x + 0.5, 64.5, 2.5);
        console.key("k");
        game.tick(10);
        return drawn;
    }

    @Test
    void blockEntitiesLiveInTheCatnipLevelWithCreateAndInTheClientLevelWithout() {
        List<Level> drawn = drawnIn("crates", 2);
        assertEquals(2, drawn.size());
        CatnipPreviewLevel level = assertInstanceOf(CatnipPreviewLevel.class, drawn.getFirst());
        // The preview level holds the vessel's own blocks.
        assertSame(Blocks.CHEST, level.getBlockState(BlockPos.ZERO).getBlock());

        // Later vessels now take the path used when Create is absent.
        ModList.get().setLoaded("create", false);
        assertSame(game.clientLevel, drawnIn("lockers", 4).getFirst());
    }
}
