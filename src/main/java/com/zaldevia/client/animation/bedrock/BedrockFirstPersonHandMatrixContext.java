/*
 * Keeps a per-thread stack of hand render frames, so nested render calls each push their own equip
 * progress, swing progress and arm and read back the innermost one. Every push needs a matching
 * pop. A pop on an empty stack is ignored, and peek on an empty stack returns null.
 */
package com.zaldevia.client.animation.bedrock;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.entity.HumanoidArm;

/**
 * 按线程以栈形式记录第一人称手持物渲染时的装备进度、挥动进度与手臂。
 */
public final class BedrockFirstPersonHandMatrixContext {

    public record Frame(float equippedProgress, float swingProgress, HumanoidArm arm) {
    }

    private static final ThreadLocal<Deque<Frame>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private BedrockFirstPersonHandMatrixContext() {
    }

    public static void push(float equippedProgress, float swingProgress, HumanoidArm arm) {
        STACK.get().push(new Frame(equippedProgress, swingProgress, arm));
    }

    public static void pop() {
        Deque<Frame> d = STACK.get();
        if (!d.isEmpty()) {
            d.pop();
        }
    }

    public static Frame peek() {
        return STACK.get().peek();
    }
}
