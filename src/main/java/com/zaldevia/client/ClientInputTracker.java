/*
 * Buffers a jump press for 150 ms so a later consumeJumpBuffer call can still act on it. Key
 * presses or repeats and mouse presses that match the jump mapping while no screen is open set a
 * deadline. consumeJumpBuffer returns true once before that deadline and clears it, and
 * clearJumpBuffer drops it outright.
 */
package com.zaldevia.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientInputTracker {
	private static final long JUMP_BUFFER_NANOS = 150_000_000L;
	/**
	 * Deadline from System.nanoTime(), cleared to 0 once used or dropped; volatile so every thread
	 * reads the latest write.
	 */
	private static volatile long jumpQueuedUntilNanos;

	private ClientInputTracker() {
	}

	public static boolean consumeJumpBuffer() {
		long now = System.nanoTime();
		// Inclusive check: a press at time t is consumable until t + 150 ms, then cleared so it
		// counts once.
		if (now <= jumpQueuedUntilNanos) {
			jumpQueuedUntilNanos = 0L;
			return true;
		}
		return false;
	}

	public static void clearJumpBuffer() {
		jumpQueuedUntilNanos = 0L;
	}

	private static void queueJump() {
		jumpQueuedUntilNanos = System.nanoTime() + JUMP_BUFFER_NANOS;
	}

	@SubscribeEvent
	public static void onKeyInput(final InputEvent.Key event) {
		// Key repeats refresh the deadline; the mouse handler below counts only presses.
		if (event.getAction() != GLFW.GLFW_PRESS && event.getAction() != GLFW.GLFW_REPEAT) {
			return;
		}

		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.f_91066_ == null || mc.f_91080_ != null) {
			return;
		}

		KeyMapping jump = mc.f_91066_.f_92089_;
		// Checks the mapping read into jump against the key and scan code.
		if (jump != null && jump.m_90832_(event.getKey(), event.getScanCode())) {
			queueJump();
		}
	}

	@SubscribeEvent
	public static void onMouseInput(final InputEvent.MouseButton event) {
		if (event.getAction() != GLFW.GLFW_PRESS) {
			return;
		}

		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.f_91066_ == null || mc.f_91080_ != null) {
			return;
		}

		KeyMapping jump = mc.f_91066_.f_92089_;
		if (jump != null && jump.m_90830_(event.getButton())) {
			queueJump();
		}
	}
}
