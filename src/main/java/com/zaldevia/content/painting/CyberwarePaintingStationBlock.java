/*
 * Four-cell station, two wide and two high, where every cell is this block and PART_X and PART_Y
 * (each 0 or 1) mark a cell's place. Part (1, 0) is the controller, the only cell that is placed,
 * rendered and given a block entity. Positions convert through an origin at part (0, 0):
 * getOriginFromPartPos walks back from any part and getPartPos walks forward along the clockwise
 * side of FACING. Placing the controller first checks the other three cells, then m_6402_ fills
 * them on the server. Removing any part hands the controller's container to Containers.m_19002_
 * and clears all four cells.
 */
package com.zaldevia.content.painting;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public final class CyberwarePaintingStationBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final IntegerProperty PART_X = IntegerProperty.m_61631_("part_x", 0, 1);
    public static final IntegerProperty PART_Y = IntegerProperty.m_61631_("part_y", 0, 1);

    public static final int CONTROLLER_X = 1;
    public static final int CONTROLLER_Y = 0;

    // Set while the structure tears itself down, so removing each part does not re-trigger the teardown
    private static final ThreadLocal<Boolean> STRUCTURE_REMOVAL_GUARD = ThreadLocal.withInitial(() -> false);

    public CyberwarePaintingStationBlock(Properties properties) {
        super(properties);
        // The default state is the north-facing controller, which m_5573_ relies on so that the
        // placed block is the controller.
        m_49959_((BlockState) ((BlockState) ((BlockState) ((BlockState) f_49792_.m_61090_())
                .m_61124_(FACING, Direction.NORTH))
                .m_61124_(PART_X, CONTROLLER_X))
                .m_61124_(PART_Y, CONTROLLER_Y));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos controllerPos = context.m_8083_();
        Direction facing = context.m_8125_().m_122424_();
        // The clicked position becomes the controller, so the origin is found by treating it as
        // part (1, 0).
        BlockPos origin = getOriginFromPartPos(controllerPos, facing, CONTROLLER_X, CONTROLLER_Y);
        if (!canPlaceStructure(context.m_43725_(), origin, controllerPos, facing)) {
            // Null means no state is placed, which happens when any other cell is blocked.
            return null;
        }
        // Only FACING changes; PART_X and PART_Y keep the controller values of the default state.
        return (BlockState) m_49966_().m_61124_(FACING, facing);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return (BlockState) state.m_61124_(FACING, rotation.m_55954_((Direction) state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_((Direction) state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Only the controller is drawn, through its block entity; the other three parts draw
        // nothing.
        return isControllerState(state) ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The other parts have no block entity; code that reaches the station from them goes
        // through getControllerPos.
        return isControllerState(state) ? new CyberwarePaintingStationBlockEntity(pos, state) : null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // Clicking any part reaches the controller, whose position is also written into the
            // screen's extra data buffer.
            BlockPos controllerPos = getControllerPos(pos, state);
            BlockEntity blockEntity = level.m_7702_(controllerPos);
            if (blockEntity instanceof CyberwarePaintingStationBlockEntity station) {
                NetworkHooks.openScreen(serverPlayer, station, buf -> buf.m_130064_(controllerPos));
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (!level.f_46443_ && isControllerState(state)) {
            // Runs for the controller state only; fillStructure writes the other three cells and
            // skips the controller's own.
            fillStructure(level, getOriginPos(pos, state), (Direction) state.m_61143_(FACING), pos);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Piston moves and changes that keep this block (state.m_60734_() equal to newState's) are
        // ignored, so only a real removal tears the structure down.
        if (!level.f_46443_ && !isMoving && state.m_60734_() != newState.m_60734_()
                && !STRUCTURE_REMOVAL_GUARD.get()) {
            BlockPos controllerPos = getControllerPos(pos, state);
            // The controller's entity is read before clearStructure replaces the controller cell
            // with air.
            BlockEntity blockEntity = level.m_7702_(controllerPos);
            if (blockEntity instanceof CyberwarePaintingStationBlockEntity station) {
                Containers.m_19002_(level, controllerPos, station);
            }
            // The origin comes from the removed part's old state, which still carries its FACING
            // and part coordinates.
            clearStructure(level, getOriginPos(pos, state), (Direction) state.m_61143_(FACING));
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // For parts other than the controller, when m_7500_() is false and m_36298_(state) holds,
        // one station item is spawned at the broken part's position.
        if (!level.f_46443_ && !player.m_7500_() && !isControllerState(state) && player.m_36298_(state)) {
            m_49840_(level, pos, new ItemStack(this));
        }
        super.m_5707_(level, pos, state, player);
    }

    public static boolean isControllerState(BlockState state) {
        return (Integer) state.m_61143_(PART_X) == CONTROLLER_X && (Integer) state.m_61143_(PART_Y) == CONTROLLER_Y;
    }

    /**
     * Example: part (0, 1) at (9, 65, 10) facing north gives origin (9, 64, 10), then one step
     * clockwise (east) gives the controller at (10, 64, 10).
     */
    public static BlockPos getControllerPos(BlockPos currentPos, BlockState state) {
        BlockPos origin = getOriginPos(currentPos, state);
        return getPartPos(origin, (Direction) state.m_61143_(FACING), CONTROLLER_X, CONTROLLER_Y);
    }

    public static BlockPos getOriginPos(BlockPos currentPos, BlockState state) {
        return getOriginFromPartPos(currentPos, (Direction) state.m_61143_(FACING), (Integer) state.m_61143_(PART_X),
                (Integer) state.m_61143_(PART_Y));
    }

    // The origin is the bottom part at x = 0; x runs along the clockwise side of the facing
    public static BlockPos getOriginFromPartPos(BlockPos partPos, Direction facing, int partX, int partY) {
        // Steps -partX along the clockwise side and partY down. Example: controller (1, 0) at (10,
        // 64, 10) facing north moves one block west to origin (9, 64, 10).
        return partPos.m_5484_(facing.m_122427_(), -partX).m_6625_(partY);
    }

    public static BlockPos getPartPos(BlockPos origin, Direction facing, int x, int y) {
        return origin.m_5484_(facing.m_122427_(), x).m_6630_(y);
    }

    public static boolean canPlaceStructure(Level level, BlockPos origin, BlockPos controllerPos, Direction facing) {
        // The controller position is skipped because it is the cell being placed; any other cell
        // where level.m_151570_ is true or whose state's m_247087_() is false fails the whole
        // structure.
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                BlockPos targetPos = getPartPos(origin, facing, x, y);
                if (!targetPos.equals(controllerPos) && (level.m_151570_(targetPos) || !level.m_8055_(targetPos).m_247087_())) {
                    return false;
                }
            }
        }
        return true;
    }

    private void fillStructure(Level level, BlockPos origin, Direction facing, BlockPos controllerPos) {
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                BlockPos targetPos = getPartPos(origin, facing, x, y);
                if (targetPos.equals(controllerPos)) {
                    continue;
                }
                // Each part stores its own x and y with the shared FACING, so getOriginPos and
                // getControllerPos work from any single cell.
                BlockState partState = (BlockState) ((BlockState) ((BlockState) m_49966_().m_61124_(FACING, facing))
                        .m_61124_(PART_X, x))
                        .m_61124_(PART_Y, y);
                level.m_7731_(targetPos, partState, 3);
            }
        }
    }

    private void clearStructure(Level level, BlockPos origin, Direction facing) {
        // Set before the loop so that clearing each cell, which runs m_6810_ for it, skips the
        // teardown branch.
        STRUCTURE_REMOVAL_GUARD.set(true);
        try {
            for (int x = 0; x < 2; x++) {
                for (int y = 0; y < 2; y++) {
                    BlockPos targetPos = getPartPos(origin, facing, x, y);
                    BlockState existing = level.m_8055_(targetPos);
                    // Only cells still holding this block are cleared, the controller included; a
                    // cell already replaced by another block is left alone.
                    if (existing.m_60734_() == this) {
                        level.m_7731_(targetPos, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        } finally {
            // Reset in finally so a throwing write cannot leave the guard true, which would stop
            // every later removal on this thread from tearing its structure down.
            STRUCTURE_REMOVAL_GUARD.set(false);
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here for the constructor's default state and
        // fillStructure to set them.
        builder.m_61104_(FACING, PART_X, PART_Y);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos,
            PathComputationType type) {
        // Pathfinding through any part is refused for every computation type.
        return false;
    }
}
