// Stand-in for the host's net.minecraft.world.item.CreativeModeTab, not the real class.
package net.minecraft.world.item;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.level.ItemLike;

/** A creative tab keeps the stacks added to it. */
public class CreativeModeTab {
    /**
     * Equal stacks both stay; the game keeps one.
     */
    private final Set<ItemStack> displayItems = new LinkedHashSet<>();

    public Collection<ItemStack> m_260957_() { return displayItems; }

    public interface Output {
        void m_246342_(ItemStack stack, TabVisibility visibility);

        default void m_246342_(ItemStack stack) { m_246342_(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void m_246326_(ItemLike item) { m_246342_(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }
    }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }
}
