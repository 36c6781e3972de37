/*
 * Registers the ripperdoc and cyberware painting station blocks under project_zaldevia through one
 * deferred register, which register attaches to the mod event bus. Each entry is a supplier, so a
 * block object is built only during the registry event. Other registries, such as
 * CyberpunkBlockEntities and CyberpunkItems, then look it up with RegistryObject.get inside their
 * own suppliers.
 */
package com.zaldevia.registry;

import com.zaldevia.content.painting.CyberwarePaintingStationBlock;
import com.zaldevia.content.ripperdoc.RipperDocBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CyberpunkBlocks {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "project_zaldevia");

    /**
     * Both blocks start from the same property chain with the same map colour and sound type. The
     * only difference is the first value given to m_60913_: 4.5F here against 4.0F for the
     * painting station.
     */
    public static final RegistryObject<Block> RIPPERDOC = BLOCKS.register(
            "ripperdoc",
            () -> new RipperDocBlock(
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283906_)
                            .m_60913_(4.5F, 6.0F)
                            .m_60918_(SoundType.f_56743_)
                            .m_60955_()
                            .m_60999_()
            )
    );

    /**
     * The path cyberware_painting_station is reused by the item, block entity and menu registries,
     * but each lives in its own registry, so the shared path does not clash.
     */
    public static final RegistryObject<Block> CYBERWARE_PAINTING_STATION = BLOCKS.register(
            "cyberware_painting_station",
            () -> new CyberwarePaintingStationBlock(
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283906_)
                            .m_60913_(4.0F, 6.0F)
                            .m_60918_(SoundType.f_56743_)
                            .m_60955_()
                            .m_60999_()
            )
    );

    private CyberpunkBlocks() {
    }

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
