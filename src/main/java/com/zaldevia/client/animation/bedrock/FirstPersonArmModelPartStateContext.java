/*
 * Snapshots ModelPart fields so first-person arm rendering can change them and then put them back.
 * A caller opens a frame with pushFrame, calls save on each part before modifying it, and closes
 * the frame with popAndRestore, which writes every saved value back. Frames nest per thread. A
 * save with no open frame does nothing, and popping the last frame removes the thread's stack.
 */
package com.zaldevia.client.animation.bedrock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Saves and restores first-person arm model part state per thread in nested frames.
 */
public final class FirstPersonArmModelPartStateContext {

    private static final ThreadLocal<Deque<Frame>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private FirstPersonArmModelPartStateContext() {
    }

    public static void pushFrame() {
        STACK.get().push(new Frame());
    }

    public static void save(ModelPart part) {
        if (part == null) {
            return;
        }
        Deque<Frame> stack = STACK.get();
        if (stack.isEmpty()) {
            return;
        }
        // Saves into the innermost frame only; an outer frame keeps its own earlier snapshot of
        // the same part.
        stack.peek().save(part);
    }

    public static void popAndRestore() {
        Deque<Frame> stack = STACK.get();
        if (stack.isEmpty()) {
            return;
        }

        Frame frame = stack.pop();
        frame.restore();

        if (stack.isEmpty()) {
            // Removing the ThreadLocal drops this thread's empty deque; the next STACK.get creates
            // a fresh one.
            STACK.remove();
        }
    }

    private static final class Frame {
        private final List<SavedPart> savedParts = new ArrayList<>();

        private void save(ModelPart part) {
            // Only the first save of a part within a frame is kept, so the restore returns the
            // state from before any change made inside the frame, even if save is called again
            // after modifying the part.
            for (SavedPart saved : savedParts) {
                if (saved.part == part) {
                    return;
                }
            }
            savedParts.add(new SavedPart(part));
        }

        private void restore() {
            // Because save rejects duplicates, each part here is restored exactly once.
            for (int i = savedParts.size() - 1; i >= 0; i--) {
                savedParts.get(i).restore();
            }
        }
    }

    private static final class SavedPart {
        private final ModelPart part;
        private final boolean visible;
        private final boolean skipDraw;

        private final float x;
        private final float y;
        private final float z;
        private final float xRot;
        private final float yRot;
        private final float zRot;
        private final float xScale;
        private final float yScale;
        private final float zScale;

        /**
         * Captures the visibility flag, skip-draw flag, three offsets, three rotations and three
         * scales; restore writes back exactly these eleven values.
         */
        private SavedPart(ModelPart part) {
            this.part = part;
            this.visible = part.f_104207_;
            this.skipDraw = part.f_233556_;
            this.x = part.f_104200_;
            this.y = part.f_104201_;
            this.z = part.f_104202_;
            this.xRot = part.f_104203_;
            this.yRot = part.f_104204_;
            this.zRot = part.f_104205_;
            this.xScale = part.f_233553_;
            this.yScale = part.f_233554_;
            this.zScale = part.f_233555_;
        }

        private void restore() {
            part.f_104207_ = visible;
            part.f_233556_ = skipDraw;
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;
            part.f_104203_ = xRot;
            part.f_104204_ = yRot;
            part.f_104205_ = zRot;
            part.f_233553_ = xScale;
            part.f_233554_ = yScale;
            part.f_233555_ = zScale;
        }
    }
}
