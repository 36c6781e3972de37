/*
 * Declares the block entity types for the ripperdoc and cyberware painting station blocks in a
 * deferred register under the project_zaldevia namespace. register attaches that register to the
 * mod event bus. Each type's supplier runs only when Forge fires the registry event, which is why
 * it can fetch the matching block from CyberpunkBlocks with get.
 */
package com.zaldevia.registry;

import com.zaldevia.content.painting.CyberwarePaintingStationBlockEntity;
import com.zaldevia.content.ripperdoc.RipperDocBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CyberpunkBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "project_zaldevia");

    /**
     * The supplier pairs the block entity constructor with the one block it may attach to.
     * Fetching CyberpunkBlocks.RIPPERDOC here, rather than at class load, relies on blocks being
     * registered before block entity types.
     */
    public static final RegistryObject<BlockEntityType<RipperDocBlockEntity>> RIPPERDOC =
            BLOCK_ENTITY_TYPES.register("ripperdoc", () -> BlockEntityType.Builder.m_155273_(RipperDocBlockEntity::new, CyberpunkBlocks.RIPPERDOC.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<CyberwarePaintingStationBlockEntity>> CYBERWARE_PAINTING_STATION =
            BLOCK_ENTITY_TYPES.register("cyberware_painting_station", () -> BlockEntityType.Builder.m_155273_(CyberwarePaintingStationBlockEntity::new, CyberpunkBlocks.CYBERWARE_PAINTING_STATION.get()).m_58966_(null));

    private CyberpunkBlockEntities() {
    }

    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITY_TYPES.register(modEventBus);
    }
}
