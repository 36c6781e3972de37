/*
 * Reads and writes the "cyberware" compound kept in an entity's persistent data. The read paths
 * turn a null entity, null data or a missing tag into CyberwareState.empty() without touching the
 * data, while getOrCreateCyberwareTag attaches a new compound so edits made to it persist, and
 * putCyberwareTag replaces the stored compound outright.
 */
package com.zaldevia.cyberware;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class CyberwareStore {
    private CyberwareStore() {
    }

    public static CyberwareState read(@Nullable LivingEntity entity) {
        if (entity == null) {
            return CyberwareState.empty();
        }
        return read(entity.getPersistentData());
    }

    public static CyberwareState read(@Nullable CompoundTag persistentData) {
        return CyberwareState.fromCyberwareTag(getCyberwareTag(persistentData));
    }

    /**
     * Returns null instead of creating a tag, so plain reads never add a "cyberware" key.
     */
    @Nullable
    public static CompoundTag getCyberwareTag(@Nullable CompoundTag persistentData) {
        // 10 is the NBT compound tag type
        if (persistentData == null || !persistentData.m_128425_("cyberware", 10)) {
            return null;
        }
        return persistentData.m_128469_("cyberware");
    }

    public static CompoundTag getOrCreateCyberwareTag(Player player) {
        return getOrCreateCyberwareTag(player.getPersistentData());
    }

    public static CompoundTag getOrCreateCyberwareTag(CompoundTag persistentData) {
        if (persistentData.m_128425_("cyberware", 10)) {
            return persistentData.m_128469_("cyberware");
        }

        // When m_128425_ rejects the key, a new compound is stored under "cyberware" before it is
        // returned, so writes into it land in persistentData.
        CompoundTag cyberware = new CompoundTag();
        persistentData.m_128365_("cyberware", cyberware);
        return cyberware;
    }

    public static void putCyberwareTag(Player player, CompoundTag cyberware) {
        putCyberwareTag(player.getPersistentData(), cyberware);
    }

    public static void putCyberwareTag(CompoundTag persistentData, CompoundTag cyberware) {
        // A null argument is stored as a new empty compound, so the key holds a compound after
        // every call.
        persistentData.m_128365_("cyberware", cyberware == null ? new CompoundTag() : cyberware);
    }
}
