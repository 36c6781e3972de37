/*
 * Drives a running game through text commands to check two multiblock structures. The ripperdoc
 * fills a 3x3x3 cube and the painting station a 2x2 upright square; each is placed by one command
 * and removed whole by breaking any of its parts. The tests read block states and block entities
 * straight from the player's level, which findLevel caches before every test, and compare them
 * with the command replies. The station test also covers its menu's slot routing, the saved
 * PaintStack tag, loading that tag into a fresh block entity, and the item dropped on break.
 */
package com.zaldevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zaldevia.GameSession;
import com.zaldevia.content.painting.CyberwarePaintingStationBlock;
import com.zaldevia.content.painting.CyberwarePaintingStationBlockEntity;
import com.zaldevia.content.painting.gui.CyberwarePaintingStationMenu;
import com.zaldevia.content.ripperdoc.RipperDocBlock;
import com.zaldevia.content.ripperdoc.RipperDocBlockEntity;
import com.zaldevia.registry.CyberpunkBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

// S20: the ripperdoc 3x3x3 and painting station 2x2 multiblocks placed and broken whole, the
// station opening its menu from any part and its block entity keeping PaintStack.
class BlocksTest extends GameSession {
    /**
     * Reassigned before each test from the launcher's player, because the tests read blocks
     * directly instead of through commands.
     */
    private Level level;

    BlocksTest() {
        super("zaldevia-blocks");
    }

    @BeforeEach
    void findLevel() {
        level = launcher.player().m_9236_();
    }

    @Test
    void ripperdocIsPlacedAndBrokenAsOneThreeByThreeByThree() {
        // Placing at 5 64 5 must reply CONSUME; the clicked position becomes the middle of the
        // bottom layer, so the cube spans x 4..6, y 64..66, z 4..6.
        assertTrue(launcher.runLine("place project_zaldevia:ripperdoc 5 64 5").get(0).endsWith(": CONSUME"));
        // The player looks south, so the structure faces north: part x runs east, part z north.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                for (int z = 0; z < 3; z++) {
                    // Part z counts down in world z, so part (0,0,0) sits at 4 64 6 and part
                    // (2,2,2) at 6 66 4.
                    BlockPos pos = new BlockPos(4 + x, 64 + y, 6 - z);
                    BlockState state = level.m_8055_(pos);
                    assertEquals(CyberpunkBlocks.RIPPERDOC.get(), state.m_60734_(), pos.toString());
                    // Every block carries its own part coordinates; a wrong orientation fails
                    // here, with the position in the message.
                    assertEquals(List.of(x, y, z), List.of(state.m_61143_(RipperDocBlock.PART_X), state.m_61143_(RipperDocBlock.PART_Y),
                            state.m_61143_(RipperDocBlock.PART_Z)), pos.toString());
                }
            }
        }
        // Only the bottom-centre position where the item was placed holds the block entity, and
        // the top corner checked next holds none.
        assertInstanceOf(RipperDocBlockEntity.class, level.m_7702_(new BlockPos(5, 64, 5)));
        assertNull(level.m_7702_(new BlockPos(4, 66, 6)));

        // Breaking a top corner that has no block entity still reports the ripperdoc removed, and
        // every one of the 27 positions is then checked.
        assertEquals("[launcher] break 4 66 6 project_zaldevia:ripperdoc: removed", launcher.runLine("break 4 66 6").get(0));
        for (int x = 4; x <= 6; x++) {
            for (int y = 64; y <= 66; y++) {
                for (int z = 4; z <= 6; z++) {
                    assertTrue(level.m_8055_(new BlockPos(x, y, z)).m_60795_(), x + " " + y + " " + z);
                }
            }
        }
        assertNull(level.m_7702_(new BlockPos(5, 64, 5)));
    }

    @Test
    void aBlockInTheFootprintRefusesBothStructures() {
        // This stone sits at part (2,2,2) of the ripperdoc that a placement at 5 64 5 would build.
        launcher.runLine("place minecraft:stone 6 66 4");
        assertTrue(launcher.runLine("place project_zaldevia:ripperdoc 5 64 5").get(0).endsWith(": FAIL"));
        // A refused placement leaves nothing behind, neither at the clicked position nor at
        // another corner.
        assertTrue(level.m_8055_(new BlockPos(5, 64, 5)).m_60795_());
        assertTrue(level.m_8055_(new BlockPos(4, 64, 6)).m_60795_());

        launcher.runLine("place minecraft:stone 10 65 10");
        // Placed at 11 64 10, the station would also take 10 64 10, 11 65 10 and 10 65 10 (see the
        // next test), so the stone blocks its upper west part.
        assertTrue(launcher.runLine("place project_zaldevia:cyberware_painting_station 11 64 10").get(0).endsWith(": FAIL"));
        assertTrue(level.m_8055_(new BlockPos(11, 64, 10)).m_60795_());
        // The blocking stone is left as it was by the failed placement.
        assertEquals("[launcher] block 10 65 10: minecraft:stone", launcher.runLine("block 10 65 10").get(0));
    }

    @Test
    void paintingStationOpensFromAnyPartKeepsItsStackAndDropsItWhenBroken() {
        launcher.runLine("place project_zaldevia:cyberware_painting_station 3 64 3");
        BlockPos controller = new BlockPos(3, 64, 3);
        // The station covers the placed position, the block one lower in x, and the two blocks
        // above them.
        for (BlockPos pos : List.of(controller, new BlockPos(2, 64, 3), new BlockPos(2, 65, 3), new BlockPos(3, 65, 3))) {
            assertEquals(CyberpunkBlocks.CYBERWARE_PAINTING_STATION.get(), level.m_8055_(pos).m_60734_(), pos.toString());
        }
        // The upper row carries part y 1, which sets it apart from the bottom row.
        assertEquals(1, level.m_8055_(new BlockPos(3, 65, 3)).m_61143_(CyberwarePaintingStationBlock.PART_Y));

        launcher.runLine("give project_zaldevia:sandevistan_apogee");
        launcher.runLine("give project_zaldevia:hollow_bones");
        // The menu is opened from an upper part, not the controller, and the last reply line
        // describes it.
        List<String> use = launcher.runLine("use 2 65 3");
        // Of the 37 slots, the given items sit at 28 and 29, while slot 0 is the paint slot, as
        // the quick moves show.
        assertEquals("[launcher] menu CyberwarePaintingStationMenu id 1, 37 slots: 28=1 project_zaldevia:sandevistan_apogee 29=1 project_zaldevia:hollow_bones",
                use.get(use.size() - 1));
        // Only paintable cyberware goes into the paint slot.
        launcher.runLine("click 29 0 quick_move");
        // The bones' quick move is ignored, but the apogee's leaves its source slot empty; the
        // menu listing then shows it in slot 0 and the bones still at 29.
        assertTrue(launcher.runLine("click 28 0 quick_move").get(0).contains("slot=empty"));
        assertEquals("[launcher] menu CyberwarePaintingStationMenu id 1, 37 slots: 0=1 project_zaldevia:sandevistan_apogee 29=1 project_zaldevia:hollow_bones",
                launcher.runLine("menu").get(0));
        // After the menu is closed the apogee must still be held by the station, as the saved tag
        // below shows.
        launcher.runLine("close");

        CyberwarePaintingStationBlockEntity station = (CyberwarePaintingStationBlockEntity) level.m_7702_(controller);
        // The saved tag stores the paint item under PaintStack, with the item's registry id under
        // "id".
        CompoundTag saved = station.m_187481_();
        assertEquals("project_zaldevia:sandevistan_apogee", saved.m_128469_("PaintStack").m_128461_("id"));
        // A fresh block entity at the same position, loaded from that tag, must read the apogee
        // back in slot 0, so save and load use the same keys.
        CyberwarePaintingStationBlockEntity loaded = new CyberwarePaintingStationBlockEntity(controller, level.m_8055_(controller));
        loaded.m_142466_(saved);
        assertEquals("sandevistan_apogee", loaded.m_8020_(0).m_41720_().toString());
        assertTrue(station.m_6542_(launcher.player()));

        // Breaking the lower west part, not the controller, removes all four blocks.
        launcher.runLine("break 2 64 3");
        for (BlockPos pos : List.of(controller, new BlockPos(2, 64, 3), new BlockPos(2, 65, 3), new BlockPos(3, 65, 3))) {
            assertTrue(level.m_8055_(pos).m_60795_(), pos.toString());
        }
        // Items are collected from the controller's box grown by 2 on each side; the list must
        // hold exactly one item, the apogee.
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(controller).m_82400_(2));
        assertEquals(List.of("sandevistan_apogee"), drops.stream().map(e -> e.m_32055_().m_41720_().toString()).toList());
    }
}
