/*
 * Builds a 3x3x3 multiblock from 27 cells of this one block; each cell's state carries the facing
 * and its grid coordinates PART_X, PART_Y and PART_Z, each from 0 to 2. The controller cell at (1,
 * 0, 1), the middle of the bottom layer, is the one placement produces and the only one that
 * renders and gets a block entity. Placement first checks the other 26 cells with
 * canPlaceStructure, then fillStructure sets them as invisible parts. getPartPos and
 * getOriginFromPartPos convert between grid coordinates and world positions, so any cell can find
 * the origin and reach the whole grid. Replacing any cell with a different block clears every cell
 * through clearStructure.
 */
package com.zaldevia.content.ripperdoc;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Multiblock block for the RipperDoc structure.
 *
 * The full 3x3x3 structure is represented by one visible controller plus invisible parts.
 */
public final class RipperDocBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final IntegerProperty PART_X = IntegerProperty.m_61631_("part_x", 0, 2);
    public static final IntegerProperty PART_Y = IntegerProperty.m_61631_("part_y", 0, 2);
    public static final IntegerProperty PART_Z = IntegerProperty.m_61631_("part_z", 0, 2);

    public static final int CONTROLLER_X = 1;
    public static final int CONTROLLER_Y = 0;
    public static final int CONTROLLER_Z = 1;
    /**
     * Per-thread flag, false by default, read by m_6810_. Because it is thread-local, a clear
     * running on one thread does not suppress removal handling on another.
     */
    private static final ThreadLocal<Boolean> STRUCTURE_REMOVAL_GUARD = ThreadLocal.withInitial(() -> false);

    public RipperDocBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the controller facing NORTH, so placement only has to set the
        // facing to get a controller state.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(PART_X, CONTROLLER_X)
                .m_61124_(PART_Y, CONTROLLER_Y)
                .m_61124_(PART_Z, CONTROLLER_Z));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos controllerPos = context.m_8083_();
        // The facing comes from the context direction via m_122424_. The origin is then found by
        // treating the clicked position as the controller cell (1, 0, 1).
        Direction facing = context.m_8125_().m_122424_();
        BlockPos origin = getOriginFromPartPos(controllerPos, facing, CONTROLLER_X, CONTROLLER_Y, CONTROLLER_Z);
        if (!canPlaceStructure(context.m_43725_(), origin, controllerPos, facing)) {
            // Returning null cancels the placement when any of the other 26 cells is blocked.
            return null;
        }
        return this.m_49966_().m_61124_(FACING, facing);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Only the controller is drawn, through its block entity's animated renderer. The 26 part
        // cells are invisible but still collide through getPartShape.
        return isControllerState(state) ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Part cells get no block entity, so the controller is the only cell that holds one.
        if (!isControllerState(state)) {
            return null;
        }
        return new RipperDocBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        return null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Runs only when the level's f_46443_ flag is clear and only for the controller state. It
        // passes the controller's own position so that fillStructure skips that cell.
        if (level.f_46443_ || !isControllerState(state)) {
            return;
        }
        fillStructure(level, getOriginPos(pos, state), state.m_61143_(FACING), pos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Clearing requires the f_46443_ flag to be clear, a removal not caused by moving, and a
        // change to a different block, such as a part replaced by air. A state change within this
        // block, or a removal made by clearStructure itself, does nothing here.
        if (!level.f_46443_ && !isMoving && state.m_60734_() != newState.m_60734_()
                && !STRUCTURE_REMOVAL_GUARD.get()) {
            clearStructure(level, getOriginPos(pos, state), state.m_61143_(FACING));
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // A cell other than the controller drops one item of this block at its own position when
        // the player's m_7500_ is false and m_36298_ is true.
        if (!level.f_46443_ && !player.m_7500_() && !isControllerState(state) && player.m_36298_(state)) {
            m_49840_(level, pos, new ItemStack(this));
        }
        super.m_5707_(level, pos, state, player);
    }

    private static boolean isControllerState(BlockState state) {
        return state.m_61143_(PART_X) == CONTROLLER_X
                && state.m_61143_(PART_Y) == CONTROLLER_Y
                && state.m_61143_(PART_Z) == CONTROLLER_Z;
    }

    /**
     * Works from any cell, because each state carries its own grid coordinates.
     */
    private static BlockPos getOriginPos(BlockPos currentPos, BlockState state) {
        return getOriginFromPartPos(currentPos, state.m_61143_(FACING), state.m_61143_(PART_X), state.m_61143_(PART_Y), state.m_61143_(PART_Z));
    }

    /**
     * Inverse of getPartPos: it steps back partX along facing.m_122427_(), partY downward and
     * partZ along facing. For example, for the controller (1, 0, 1) at P, the origin is P moved
     * one step against m_122427_() and one step against facing, on the same layer.
     */
    public static BlockPos getOriginFromPartPos(BlockPos partPos, Direction facing, int partX, int partY, int partZ) {
        return partPos.m_5484_(facing.m_122427_(), -partX)
                .m_7918_(0, -partY, 0)
                .m_5484_(facing, -partZ);
    }

    /**
     * x runs along facing.m_122427_(), y straight up and z along facing. The origin is therefore
     * part (0, 0, 0), and the grid reaches two steps from it on each axis.
     */
    public static BlockPos getPartPos(BlockPos origin, Direction facing, int x, int y, int z) {
        return origin.m_5484_(facing.m_122427_(), x)
                .m_7918_(0, y, 0)
                .m_5484_(facing, z);
    }

    public static boolean canPlaceStructure(Level level, BlockPos origin, BlockPos controllerPos, Direction facing) {
        for (int partX = 0; partX < 3; partX++) {
            for (int partY = 0; partY < 3; partY++) {
                for (int partZ = 0; partZ < 3; partZ++) {
                    BlockPos targetPos = getPartPos(origin, facing, partX, partY, partZ);
                    // The controller's cell is skipped because it is the cell being placed into.
                    if (targetPos.equals(controllerPos)) {
                        continue;
                    }
                    // The scan stops at the first non-controller cell that m_151570_ rejects or
                    // whose state has m_247087_ false.
                    if (level.m_151570_(targetPos)) {
                        return false;
                    }
                    BlockState targetState = level.m_8055_(targetPos);
                    if (!targetState.m_247087_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void fillStructure(Level level, BlockPos origin, Direction facing, BlockPos controllerPos) {
        for (int partX = 0; partX < 3; partX++) {
            for (int partY = 0; partY < 3; partY++) {
                for (int partZ = 0; partZ < 3; partZ++) {
                    BlockPos targetPos = getPartPos(origin, facing, partX, partY, partZ);
                    if (targetPos.equals(controllerPos)) {
                        continue;
                    }
                    BlockState partState = this.m_49966_()
                            .m_61124_(FACING, facing)
                            .m_61124_(PART_X, partX)
                            .m_61124_(PART_Y, partY)
                            .m_61124_(PART_Z, partZ);
                    // Each part gets the controller's facing plus its own grid coordinates, and is
                    // set with flag 3.
                    level.m_7731_(targetPos, partState, 3);
                }
            }
        }
    }

    private void clearStructure(Level level, BlockPos origin, Direction facing) {
        // Keeps the removal of each part from triggering another structure clear
        STRUCTURE_REMOVAL_GUARD.set(true);
        try {
            for (int partX = 0; partX < 3; partX++) {
                for (int partY = 0; partY < 3; partY++) {
                    for (int partZ = 0; partZ < 3; partZ++) {
                        // All 27 cells are visited, including the controller's. Only cells that
                        // still hold this block are set to the default state of Blocks.f_50016_,
                        // so other blocks inside the grid are left alone.
                        BlockPos targetPos = getPartPos(origin, facing, partX, partY, partZ);
                        BlockState state = level.m_8055_(targetPos);
                        if (state.m_60734_() == this) {
                            level.m_7731_(targetPos, Blocks.f_50016_.m_49966_(), 3);
                        }
                    }
                }
            }
        } finally {
            // Reset in a finally block, so an exception during clearing cannot leave the guard set
            // and block later clears on this thread.
            STRUCTURE_REMOVAL_GUARD.set(false);
        }
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getPartShape(state);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getPartShape(state);
    }

    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    private static VoxelShape getPartShape(BlockState state) {
        // Cells in the back row (PART_Z 2) get a box only 8 of 16 units deep; every other cell
        // uses Shapes.m_83144_(). For example, NORTH keeps z 8 to 16, SOUTH keeps z 0 to 8, EAST
        // keeps x 0 to 8 and WEST keeps x 8 to 16.
        if (state.m_61143_(PART_Z) != 2) {
            return Shapes.m_83144_();
        }
        return switch (state.m_61143_(FACING)) {
            case NORTH -> Block.m_49796_(0.0D, 0.0D, 8.0D, 16.0D, 16.0D, 16.0D);
            case SOUTH -> Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 8.0D);
            case EAST -> Block.m_49796_(0.0D, 0.0D, 0.0D, 8.0D, 16.0D, 16.0D);
            case WEST -> Block.m_49796_(8.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
            default -> Shapes.m_83144_();
        };
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, PART_X, PART_Y, PART_Z);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter blockGetter, BlockPos pos, PathComputationType pathComputationType) {
        // Returns false for every path computation type.
        return false;
    }
}
