package com.zaldevia.client.painting;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Open and save dialogs for appearance files, using the desktop's native dialog through LWJGL's
 * TinyFileDialogs. Empty means the player cancelled; native dialog code that cannot be loaded
 * throws a LinkageError.
 */
public final class CyberwareAppearanceFileDialog {
    private static final String EXTENSION = ".json";

    private CyberwareAppearanceFileDialog() {
    }

    public static Optional<Path> chooseImport() throws IOException {
        // No default path is given, so the dialog opens wherever the native implementation
        // chooses.
        return show(false, null);
    }

    /**
     * The suggested name loses characters that file systems reject and the quotes the native
     * dialog refuses, and a chosen name without the extension gets ".json" appended.
     */
    public static Optional<Path> chooseExport(String suggestedName) throws IOException {
        String name = suggestedName == null || suggestedName.isBlank()
                ? "appearance"
                : suggestedName.trim().replaceAll("[\\\\/:*?\"'<>|]", "_");
        // The extension check ignores case, so "Skin.JSON" is kept as is. A name typed without the
        // extension gets ".json" appended.
        return show(true, name + EXTENSION).map(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION)
                ? path
                : path.resolveSibling(path.getFileName() + EXTENSION));
    }

    private static Optional<Path> show(boolean save, String suggestedFile) {
        // The filter string lives on the stack frame. The dialog call returns inside this block,
        // so the string is still valid while the dialog is open.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            // flip sets the limit so the native call sees exactly one filter pattern.
            filters.put(stack.UTF8("*" + EXTENSION)).flip();
            String description = "Appearance files (*" + EXTENSION + ")";
            String chosen = save
                    ? TinyFileDialogs.tinyfd_saveFileDialog("Export Appearance", suggestedFile, filters, description)
                    : TinyFileDialogs.tinyfd_openFileDialog("Import Appearance", null, filters, description, false);
            return chosen == null ? Optional.empty() : Optional.of(Path.of(chosen));
        }
    }
}
