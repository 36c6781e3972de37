// Stand-in for the host's com.klikli_dev.modonomicon.client.gui.BookGuiManager, not the real class.
package com.klikli_dev.modonomicon.client.gui;

import net.minecraft.resources.ResourceLocation;

public class BookGuiManager {
    private static final BookGuiManager INSTANCE = new BookGuiManager();

    public static BookGuiManager get() {
        return INSTANCE;
    }

    // No book screen is opened by the stand-in: it prints which book was asked for.
    public void openBook(ResourceLocation bookId) {
        System.out.println("[client] open book " + bookId);
    }
}
