/*
 * Keeps undo and redo stacks of full-image snapshots for a set of named working images. Each
 * snapshot maps a texture key to a private RGBA copy. captureBeforeEdit must run before the images
 * change; it drops the redo history and stacks a copy. Undo and redo copy pixels back into the
 * caller's images in place, report each restored key, and close the snapshot they used. The
 * history owns its copies and closes them when they are trimmed, used or cleared.
 */
package com.zaldevia.client.painting;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class CyberwarePaintUndoHistory {
	/**
	 * Cap per stack; push adds at the front, so trimming removes and closes the oldest snapshots
	 * from the back.
	 */
	public static final int MAX_ENTRIES = 1024;

	private final Deque<Map<String, NativeImage>> undoStack = new ArrayDeque<>();
	private final Deque<Map<String, NativeImage>> redoStack = new ArrayDeque<>();

	public void clear() {
		closeAll(undoStack);
		closeAll(redoStack);
	}

	public boolean canUndo() {
		return !this.undoStack.isEmpty();
	}

	public boolean canRedo() {
		return !this.redoStack.isEmpty();
	}

	public void captureBeforeEdit(Map<String, NativeImage> workingImages) {
		if (workingImages == null || workingImages.isEmpty()) {
			return;
		}
		closeAll(this.redoStack);
		pushSnapshot(this.undoStack, cloneAll(workingImages));
		trimStack(this.undoStack);
	}

	public void undo(Map<String, NativeImage> workingImages, Consumer<String> onTextureUpdated) {
		if (!canUndo() || workingImages == null || workingImages.isEmpty()) {
			return;
		}
		// The current state goes onto the opposite stack before restoring, so the step can be
		// reversed.
		pushSnapshot(this.redoStack, cloneAll(workingImages));
		trimStack(this.redoStack);
		restoreSnapshot(this.undoStack.pop(), workingImages, onTextureUpdated);
	}

	public void redo(Map<String, NativeImage> workingImages, Consumer<String> onTextureUpdated) {
		if (!canRedo() || workingImages == null || workingImages.isEmpty()) {
			return;
		}
		pushSnapshot(this.undoStack, cloneAll(workingImages));
		trimStack(this.undoStack);
		restoreSnapshot(this.redoStack.pop(), workingImages, onTextureUpdated);
	}

	private static void pushSnapshot(Deque<Map<String, NativeImage>> stack, Map<String, NativeImage> snapshot) {
		// A working map with only null images yields an empty copy, which is not stacked.
		if (snapshot == null || snapshot.isEmpty()) {
			return;
		}
		stack.push(snapshot);
	}

	private static void trimStack(Deque<Map<String, NativeImage>> stack) {
		while (stack.size() > MAX_ENTRIES) {
			closeSnapshot(stack.removeLast());
		}
	}

	private static void restoreSnapshot(
			Map<String, NativeImage> snapshot,
			Map<String, NativeImage> workingImages,
			Consumer<String> onTextureUpdated) {
		if (snapshot == null) {
			return;
		}
		for (Map.Entry<String, NativeImage> entry : snapshot.entrySet()) {
			NativeImage target = workingImages.get(entry.getKey());
			NativeImage source = entry.getValue();
			// Keys absent from the working set, or with a different size, are skipped without a
			// callback; the snapshot is closed either way.
			if (target == null || source == null || source.m_84982_() != target.m_84982_()
					|| source.m_85084_() != target.m_85084_()) {
				continue;
			}
			copyPixels(source, target);
			if (onTextureUpdated != null) {
				onTextureUpdated.accept(entry.getKey());
			}
		}
		closeSnapshot(snapshot);
	}

	private static Map<String, NativeImage> cloneAll(Map<String, NativeImage> source) {
		Map<String, NativeImage> copy = new LinkedHashMap<>();
		for (Map.Entry<String, NativeImage> entry : source.entrySet()) {
			NativeImage image = entry.getValue();
			if (image == null) {
				continue;
			}
			// Copies are always RGBA, whatever the source format, and pixels are copied one at a
			// time.
			NativeImage snapshot = new NativeImage(NativeImage.Format.RGBA, image.m_84982_(), image.m_85084_(), false);
			copyPixels(image, snapshot);
			copy.put(entry.getKey(), snapshot);
		}
		return copy;
	}

	private static void copyPixels(NativeImage source, NativeImage target) {
		// Copies only the overlapping area; restoreSnapshot has already required equal sizes.
		int width = Math.min(source.m_84982_(), target.m_84982_());
		int height = Math.min(source.m_85084_(), target.m_85084_());
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				target.m_84988_(x, y, source.m_84985_(x, y));
			}
		}
	}

	private static void closeAll(Deque<Map<String, NativeImage>> stack) {
		while (!stack.isEmpty()) {
			closeSnapshot(stack.pop());
		}
	}

	private static void closeSnapshot(Map<String, NativeImage> snapshot) {
		if (snapshot == null) {
			return;
		}
		for (NativeImage image : snapshot.values()) {
			if (image != null) {
				image.close();
			}
		}
	}
}
