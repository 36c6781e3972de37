/*
 * Opens the Modonomicon book project_zaldevia:guide when this item's m_7203_ override runs on a
 * level whose m_5776_() is true, then returns the held stack. The open call goes through
 * DistExecutor for Dist.CLIENT, so BookGuiManager is only reached on the client distribution.
 */
package com.zaldevia.content.item;

import com.klikli_dev.modonomicon.client.gui.BookGuiManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public class GuideBookItem extends Item {

    private static final ResourceLocation BOOK_ID =
            new ResourceLocation("project_zaldevia", "guide");

    public GuideBookItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (level.m_5776_()) {
            // The supplier-of-runnable form keeps the BookGuiManager reference out of code that
            // runs on a server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    BookGuiManager.get().openBook(BOOK_ID));
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }
}
