// Stand-in for the host's net.minecraft.world.level.block.Blocks, not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks the mod names, registered under minecraft: ids. */
public final class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock(props().m_60910_().m_280170_().air()));
    /**
     * Only air and tripwire get their game classes here; every other entry is a plain Block, so
     * none has the game's own behaviour for pistons, wire, TNT or sensors, and flags such as
     * stone's required tool are left off.
     */
    public static final Block f_50069_ = register("stone", new Block(props().m_60913_(1.5F, 6.0F)));
    public static final Block f_50077_ = register("tnt", new Block(props()));
    public static final Block f_50724_ = register("respawn_anchor", new Block(props().m_60913_(50.0F, 1200.0F)));
    public static final Block f_152500_ = register("sculk_sensor", new Block(props().m_60978_(1.5F)));
    public static final Block f_276595_ = register("calibrated_sculk_sensor", new Block(props().m_60978_(1.5F)));
    public static final Block f_220858_ = register("sculk_shrieker", new Block(props().m_60978_(3.0F)));
    public static final Block f_50039_ = register("piston", new Block(props().m_60978_(1.5F)));
    public static final Block f_50032_ = register("sticky_piston", new Block(props().m_60978_(1.5F)));
    public static final Block f_50040_ = register("piston_head", new Block(props().m_60978_(1.5F)));
    public static final Block f_50110_ = register("dispenser", new Block(props().m_60978_(3.5F)));
    public static final Block f_50716_ = register("target", new Block(props().m_60978_(0.5F)));
    public static final Block f_50061_ = register("dropper", new Block(props().m_60978_(3.5F)));
    public static final Block f_50286_ = register("tripwire", new TripWireBlock(props().m_60910_()));
    public static final Block f_50325_ = register("observer", new Block(props().m_60978_(3.0F)));
    public static final Block f_50088_ = register("redstone_wire", new Block(props().m_60910_()));
    public static final Block f_50146_ = register("repeater", new Block(props()));
    public static final Block f_50328_ = register("comparator", new Block(props()));
    public static final Block f_50455_ = register("daylight_detector", new Block(props().m_60978_(0.2F)));
    public static final Block f_50174_ = register("redstone_torch", new Block(props().m_60910_()));
    public static final Block f_50123_ = register("redstone_lamp", new Block(props().m_60978_(0.3F)));
    public static final Block f_50142_ = register("nether_portal", new Block(props().m_60910_()));
    public static final Block f_50446_ = register("end_gateway", new Block(props().m_60910_()));
    public static final Block f_152499_ = register("powder_snow", new Block(props().m_60978_(0.25F).m_60910_()));

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() { return BlockBehaviour.Properties.m_284310_(); }

    private static Block register(String id, Block block) {
        BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", id), block);
        return block;
    }
}
