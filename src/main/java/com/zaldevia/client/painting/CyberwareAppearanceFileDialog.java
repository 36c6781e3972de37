package com.zaldevia.client.painting;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Open and save dialogs for appearance files, using the JDK's Swing file chooser on the Swing
 * thread. Empty means the player cancelled; a missing display or a failing dialog is an
 * IOException.
 */
public final class CyberwareAppearanceFileDialog {
    private static final String EXTENSION = ".json";

    private CyberwareAppearanceFileDialog() {
    }

    public static Optional<Path> chooseImport() throws IOException {
        return show(false, null);
    }

    /**
     * The suggested name loses characters that file systems reject, and a chosen name without
     * the extension gets ".json" appended.
     */
    public static Optional<Path> chooseExport(String suggestedName) throws IOException {
        String name = suggestedName == null || suggestedName.isBlank()
                ? "appearance"
                : suggestedName.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        return show(true, name + EXTENSION).map(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION)
                ? path
                : path.resolveSibling(path.getFileName() + EXTENSION));
    }

    private static Optional<Path> show(boolean save, String suggestedFile) throws IOException {
        if (GraphicsEnvironment.isHeadless()) {
            throw new IOException("No display is available for the file dialog.");
        }
        AtomicReference<Path> chosen = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle(save ? "Export Appearance" : "Import Appearance");
                chooser.setFileFilter(new FileNameExtensionFilter("Appearance files (*.json)", "json"));
                if (suggestedFile != null) {
                    chooser.setSelectedFile(new File(suggestedFile));
                }
                int answer = save ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
                if (answer == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
                    chosen.set(chooser.getSelectedFile().toPath());
                }
            });
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("The file dialog was interrupted.", exception);
        } catch (InvocationTargetException exception) {
            throw new IOException("The file dialog failed.", exception.getCause());
        }
        return Optional.ofNullable(chosen.get());
    }
}
