/*
 * Draws displaced duplicates of a player's head as an extra layer on the player renderer, driven
 * by the player's shared cyberpsychosis client state. The render override checks the phase,
 * snapshots model visibility, switches it with applyHeadOnlyVisibility, and then draws either two
 * sliding copies (phase 3) or briefly flashing copies at preset spots (phase 4 and up). Visibility
 * is restored at the end. Each copy renders the base head and then replays the renderer's
 * head-related layers at the shifted pose. All randomness comes from mix64 hashing of the shared
 * eye seed, the player UUID and the client tick, so the pattern is deterministic for a given seed,
 * player and tick.
 */
package com.zaldevia.client.cyberpsychosis;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.client.FaceOverlayRenderLayer;
import com.zaldevia.mixin.HumanoidArmorLayerAccessor;
import com.zaldevia.mixin.LivingEntityRendererLayerAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ArrowLayer;
import net.minecraft.client.renderer.entity.layers.BeeStingerLayer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.Deadmau5EarsLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ParrotOnShoulderLayer;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.SpinAttackEffectLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EquipmentSlot;

public final class CyberpsychosisHeadGlitchRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	/**
	 * Layer class names that have already had a replay failure logged; the concurrent set makes
	 * add atomic, so each class is logged at most once per run even if rendering happens on
	 * several threads.
	 */
	private static final Set<String> REPORTED_REPLAY_ERRORS = ConcurrentHashMap.newKeySet();
	/**
	 * Phase 3 copy offsets, one each side of the real head on x; the z offset comes only from
	 * jitter.
	 */
	private static final CopyOffset[] PHASE_THREE_OFFSETS = new CopyOffset[] {
		new CopyOffset(-0.11F, 0.0F),
		new CopyOffset(0.11F, 0.0F)
	};
	/**
	 * Phase 4 candidate spots as x, y, z pose offsets; renderBlinkingCopies uses only one of them
	 * per blink.
	 */
	private static final BlinkPlacement[] PHASE_FOUR_BLINK_PLACEMENTS = new BlinkPlacement[] {
		new BlinkPlacement(-0.74F, 0.18F, 0.34F),
		new BlinkPlacement(0.72F, 0.16F, 0.36F),
		new BlinkPlacement(-0.58F, 0.40F, 0.38F),
		new BlinkPlacement(0.60F, 0.38F, 0.38F),
		new BlinkPlacement(0.0F, 0.52F, 0.34F),
		new BlinkPlacement(-0.34F, 0.26F, 0.44F),
		new BlinkPlacement(0.36F, 0.24F, 0.44F)
	};
	/**
	 * Phase 5 candidate spots, spread wider than phase 4; three distinct entries are picked per
	 * blink.
	 */
	private static final BlinkPlacement[] PHASE_FIVE_BLINK_PLACEMENTS = new BlinkPlacement[] {
		new BlinkPlacement(-0.96F, 0.18F, 0.30F),
		new BlinkPlacement(-0.72F, 0.42F, 0.34F),
		new BlinkPlacement(-0.48F, 0.24F, 0.46F),
		new BlinkPlacement(0.0F, 0.60F, 0.34F),
		new BlinkPlacement(0.50F, 0.26F, 0.46F),
		new BlinkPlacement(0.74F, 0.40F, 0.34F),
		new BlinkPlacement(0.98F, 0.18F, 0.30F),
		new BlinkPlacement(-0.26F, 0.46F, 0.50F),
		new BlinkPlacement(0.28F, 0.48F, 0.50F)
	};

	/**
	 * Kept as the concrete renderer because getReplayLayers casts it to the layer-list accessor.
	 */
	private final PlayerRenderer playerRenderer;

	public CyberpsychosisHeadGlitchRenderLayer(PlayerRenderer parent) {
		super(parent);
		this.playerRenderer = parent;
	}

	@Override
	public void m_6494_(
		PoseStack poseStack,
		MultiBufferSource buffer,
		int packedLight,
		AbstractClientPlayer player,
		float limbSwing,
		float limbSwingAmount,
		float partialTick,
		float ageInTicks,
		float netHeadYaw,
		float headPitch
	) {
		UUID playerId = player.m_20148_();
		CyberpsychosisClientState.SharedPlayerState state = CyberpsychosisClientState.getSharedState(playerId);
		PlayerModel<AbstractClientPlayer> model = this.m_117386_();
		// Nothing is drawn without state, below phase 3, or when model.f_102808_ is null or its
		// f_104207_ flag is false.
		if (state == null || state.renderPhase < 3 || model.f_102808_ == null || !model.f_102808_.f_104207_) {
			return;
		}
		// Phases 3 and 4 draw only while sharedEyeBurstActive is set; phase 5 and up draw every
		// frame that passes the checks above.
		if (state.renderPhase < 5 && !state.sharedEyeBurstActive) {
			return;
		}

		long ticks = CyberpsychosisClientState.getClientTicks();
		CyberpsychosisPlayerHeadRenderUtil.VisibilitySnapshot snapshot = CyberpsychosisPlayerHeadRenderUtil.captureVisibility(model);
		// Visibility is changed on the shared model, so the finally block must restore the
		// snapshot even if a replayed layer throws; otherwise later layers and later frames would
		// render with the altered visibility.
		CyberpsychosisPlayerHeadRenderUtil.applyHeadOnlyVisibility(model, snapshot);
		try {
			if (state.renderPhase >= 4) {
				this.renderBlinkingCopies(poseStack, buffer, packedLight, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch, state, playerId, ticks);
			} else {
				// Reached only in phase 3. All copies share one progress value, so they slide out
				// from the real head together.
				float motionProgress = resolveMotionProgress(state, playerId, ticks);
				for (int i = 0; i < PHASE_THREE_OFFSETS.length; i++) {
					CopyOffset copyOffset = PHASE_THREE_OFFSETS[i];
					CopyJitter jitter = resolveCopyJitter(state, playerId, i);
					poseStack.m_85836_();
					// Offset and jitter are scaled by motionProgress, so at progress 0 a copy sits
					// on the real head. The extra z step of 0.00075 per copy (0.00075, then
					// 0.0015) keeps overlapping copies from sharing an exact depth.
					poseStack.m_85837_(
						(copyOffset.x() + jitter.x()) * motionProgress,
						(copyOffset.y() + jitter.y()) * motionProgress,
						jitter.z() * motionProgress - (0.00075D * (i + 1))
					);
					CyberpsychosisPlayerHeadRenderUtil.renderBaseHead(model, poseStack, buffer, packedLight, player);
					this.replayHeadLayers(poseStack, buffer, packedLight, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
					poseStack.m_85849_();
				}
			}
		} finally {
			CyberpsychosisPlayerHeadRenderUtil.restoreVisibility(model, snapshot);
		}
	}

	private void renderBlinkingCopies(
		PoseStack poseStack,
		MultiBufferSource buffer,
		int packedLight,
		AbstractClientPlayer player,
		float limbSwing,
		float limbSwingAmount,
		float partialTick,
		float ageInTicks,
		float netHeadYaw,
		float headPitch,
		CyberpsychosisClientState.SharedPlayerState state,
		UUID playerId,
		long ticks
	) {
		// A blink seed that changes only between blinks keeps the chosen spots fixed for the whole
		// visible window.
		long blinkSeed = resolveBlinkSeed(state, playerId, ticks);
		// Long.MIN_VALUE marks ticks where no blink copy is visible.
		if (blinkSeed == Long.MIN_VALUE) {
			return;
		}

		BlinkPlacement[] candidates = state.renderPhase >= 5 ? PHASE_FIVE_BLINK_PLACEMENTS : PHASE_FOUR_BLINK_PLACEMENTS;
		// Phase 5 draws three copies and phase 4 draws one. The min keeps the count within the
		// candidate array, which pickBlinkCandidateIndex needs in order to always find a free
		// slot.
		int copyCount = Math.min(state.renderPhase >= 5 ? 3 : 1, candidates.length);
		boolean[] usedCandidates = new boolean[candidates.length];
		for (int i = 0; i < copyCount; i++) {
			int candidateIndex = pickBlinkCandidateIndex(candidates.length, blinkSeed, i, usedCandidates);
			usedCandidates[candidateIndex] = true;
			BlinkPlacement placement = candidates[candidateIndex];
			CopyJitter jitter = resolveBlinkJitter(state.renderPhase, blinkSeed, i, ticks);
			poseStack.m_85836_();
			poseStack.m_85837_(
				placement.x() + jitter.x(),
				placement.y() + jitter.y(),
				placement.z() + jitter.z() - (0.00075D * (i + 1))
			);
			CyberpsychosisPlayerHeadRenderUtil.renderBaseHead(this.m_117386_(), poseStack, buffer, packedLight, player);
			this.replayHeadLayers(poseStack, buffer, packedLight, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
			poseStack.m_85849_();
		}
	}

	/**
	 * Re-runs the renderer's layers at the current copy pose. It skips this layer and any other
	 * instance of this class to avoid recursion, and routes face, eye and armor layers to
	 * head-only entry points.
	 */
	private void replayHeadLayers(
		PoseStack poseStack,
		MultiBufferSource buffer,
		int packedLight,
		AbstractClientPlayer player,
		float limbSwing,
		float limbSwingAmount,
		float partialTick,
		float ageInTicks,
		float netHeadYaw,
		float headPitch
	) {
		for (RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer : this.getReplayLayers()) {
			if (layer == this || layer instanceof CyberpsychosisHeadGlitchRenderLayer || !isHeadReplayCandidate(layer)) {
				continue;
			}
			if (layer instanceof FaceOverlayRenderLayer) {
				FaceOverlayRenderLayer.renderOverlay(poseStack, buffer, packedLight, this.m_117386_(), player);
				continue;
			}
			if (layer instanceof CyberpsychosisEyeRenderLayer) {
				CyberpsychosisEyeRenderLayer.renderGlitchEyesForHeadGlitch(poseStack, buffer, packedLight, this.m_117386_(), player, CyberpsychosisClientState.getSharedState(player.m_20148_()));
				continue;
			}
			if (layer instanceof HumanoidArmorLayer) {
				replayHeadArmorLayer(layer, poseStack, buffer, packedLight, player);
				continue;
			}
			replayLayerSafely(layer, poseStack, buffer, packedLight, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
		}
	}

	private List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> getReplayLayers() {
		return ((LivingEntityRendererLayerAccessor) this.playerRenderer).zaldevia$getLayers();
	}

	/**
	 * Known head layer types pass first. Otherwise the lowercased fully qualified name, package
	 * included, must hold a head-like fragment and no body-like one. For example, "helmetlayer"
	 * passes, but "headarmorlayer" fails because it contains "arm".
	 */
	private static boolean isHeadReplayCandidate(RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer) {
		if (layer instanceof FaceOverlayRenderLayer
			|| layer instanceof CyberpsychosisEyeRenderLayer
			|| layer instanceof HumanoidArmorLayer
			|| layer instanceof CustomHeadLayer
			|| layer instanceof Deadmau5EarsLayer) {
			return true;
		}

		if (shouldSkipLayer(layer)) {
			return false;
		}

		String className = layer.getClass().getName().toLowerCase(Locale.ROOT);
		boolean looksHeadBound = className.contains("head")
			|| className.contains("helmet")
			|| className.contains("helm")
			|| className.contains("hat")
			|| className.contains("face")
			|| className.contains("mask")
			|| className.contains("visor")
			|| className.contains("skull")
			|| className.contains("ocular")
			|| className.contains("eyewear")
			|| className.contains("goggle");
		boolean looksBodyBound = className.contains("body")
			|| className.contains("chest")
			|| className.contains("arm")
			|| className.contains("leg")
			|| className.contains("back")
			|| className.contains("spine")
			|| className.contains("hand")
			|| className.contains("gorilla")
			|| className.contains("sandevistan");
		return looksHeadBound && !looksBodyBound;
	}

	/**
	 * Skips vanilla layers drawn away from the head, plus any other class whose name contains one
	 * of their fragments.
	 */
	private static boolean shouldSkipLayer(RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer) {
		if (layer instanceof CapeLayer
			|| layer instanceof ElytraLayer
			|| layer instanceof ParrotOnShoulderLayer
			|| layer instanceof PlayerItemInHandLayer
			|| layer instanceof ArrowLayer
			|| layer instanceof BeeStingerLayer
			|| layer instanceof SpinAttackEffectLayer) {
			return true;
		}

		String className = layer.getClass().getName().toLowerCase(Locale.ROOT);
		return className.contains("cape")
			|| className.contains("elytra")
			|| className.contains("shoulder")
			|| className.contains("parrot")
			|| className.contains("iteminhand")
			|| className.contains("arrow")
			|| className.contains("stinger")
			|| className.contains("spinattack")
			|| className.contains("spin_attack");
	}

	/**
	 * The seed has no tick input, so a copy's jitter stays fixed while the eye seed and player
	 * stay the same. Each axis reads a different byte of the mixed seed (bits 8–15, 24–31 and
	 * 40–47), so the three axes vary independently.
	 */
	private static CopyJitter resolveCopyJitter(CyberpsychosisClientState.SharedPlayerState state, UUID playerId, int index) {
		long seed = mix64(
			((long) state.sharedEyeSeed << 32)
				^ playerId.getMostSignificantBits()
				^ playerId.getLeastSignificantBits()
				^ (-3335678366873096957L * (index + 1L))
		);
		// Phases outside 3 to 5 get a zero range, and sampleSigned then returns 0 for that axis.
		float lateralRange = switch (state.renderPhase) {
			case 3 -> 0.010F;
			case 4 -> 0.020F;
			case 5 -> 0.028F;
			default -> 0.0F;
		};
		float verticalRange = switch (state.renderPhase) {
			case 3 -> 0.008F;
			case 4 -> 0.015F;
			case 5 -> 0.010F;
			default -> 0.0F;
		};
		float depthRange = switch (state.renderPhase) {
			case 3 -> 0.010F;
			case 4 -> 0.020F;
			case 5 -> 0.030F;
			default -> 0.0F;
		};
		return new CopyJitter(
			sampleSigned(seed >>> 8, lateralRange),
			sampleSigned(seed >>> 24, verticalRange),
			sampleSigned(seed >>> 40, depthRange)
		);
	}

	/**
	 * Combines a per-blink offset with a tremor that changes every tick; the index*3 shifts each
	 * copy's tremor sequence. Phase 5 lateral jitter can reach ±(0.016+0.020) = ±0.036.
	 */
	private static CopyJitter resolveBlinkJitter(int phase, long blinkSeed, int index, long ticks) {
		long seed = mix64(blinkSeed ^ (-3335678366873096957L * (index + 1L)));
		long tremorSeed = mix64(seed ^ ((ticks + (index * 3L)) * 0x94D049BB133111EBL));
		float lateralRange = phase >= 5 ? 0.016F : 0.012F;
		float verticalRange = phase >= 5 ? 0.014F : 0.010F;
		float depthRange = phase >= 5 ? 0.018F : 0.014F;
		float tremorLateralRange = phase >= 5 ? 0.020F : 0.014F;
		float tremorVerticalRange = phase >= 5 ? 0.018F : 0.012F;
		float tremorDepthRange = phase >= 5 ? 0.022F : 0.016F;
		return new CopyJitter(
			sampleSigned(seed >>> 8, lateralRange) + sampleSigned(tremorSeed >>> 8, tremorLateralRange),
			sampleSigned(seed >>> 24, verticalRange) + sampleSigned(tremorSeed >>> 24, tremorVerticalRange),
			sampleSigned(seed >>> 40, depthRange) + sampleSigned(tremorSeed >>> 40, tremorDepthRange)
		);
	}

	/**
	 * Maps the low byte to roughly [-range, range]. Byte 0 gives -range, 255 gives +range, and 128
	 * gives about +0.004*range.
	 */
	private static float sampleSigned(long bits, float range) {
		if (range <= 0.0F) {
			return 0.0F;
		}

		float unit = (float) ((bits & 0xFFL) / 255.0F - 0.5F);
		return unit * 2.0F * range;
	}

	/**
	 * Catches Throwable so that one failing third-party layer cannot abort the copy loop or skip
	 * the visibility restore.
	 */
	private static void replayLayerSafely(
		RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer,
		PoseStack poseStack,
		MultiBufferSource buffer,
		int packedLight,
		AbstractClientPlayer player,
		float limbSwing,
		float limbSwingAmount,
		float partialTick,
		float ageInTicks,
		float netHeadYaw,
		float headPitch
	) {
		try {
			layer.m_6494_(poseStack, buffer, packedLight, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
		} catch (Throwable throwable) {
			reportReplayFailure(layer, throwable);
		}
	}

	/**
	 * Draws only the head-slot armor piece through the accessor, so chest, leg and boot armor
	 * never appear on the floating copies.
	 */
	private static void replayHeadArmorLayer(
		RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer,
		PoseStack poseStack,
		MultiBufferSource buffer,
		int packedLight,
		AbstractClientPlayer player
	) {
		try {
			HumanoidArmorLayer armorLayer = (HumanoidArmorLayer) layer;
			HumanoidArmorLayerAccessor accessor = (HumanoidArmorLayerAccessor) armorLayer;
			HumanoidModel armorModel = accessor.zaldevia$invokeGetArmorModel(EquipmentSlot.HEAD);
			accessor.zaldevia$invokeRenderArmorPiece(poseStack, buffer, player, EquipmentSlot.HEAD, packedLight, armorModel);
		} catch (Throwable throwable) {
			reportReplayFailure(layer, throwable);
		}
	}

	/**
	 * Only the first failure per layer class name is logged; later failures from the same class
	 * are silently dropped.
	 */
	private static void reportReplayFailure(RenderLayer<?, ?> layer, Throwable throwable) {
		String className = layer.getClass().getName();
		if (!REPORTED_REPLAY_ERRORS.add(className)) {
			return;
		}

		ZaldeviaMod.LOGGER.warn("Failed to replay player head layer {} during cyberpsychosis head glitch.", className, throwable);
	}

	/**
	 * Phase 4 is visible during the first 5 ticks of each 20-tick cycle, and phase 5 during the
	 * first 4 of 16. A per-player offset shifts the cycle. With offset 7, tick 100 gives slot 107
	 * mod 20 = 7, which is hidden. Tick 113 gives 120, slot 0, which is visible with blinkIndex 6.
	 */
	private static long resolveBlinkSeed(CyberpsychosisClientState.SharedPlayerState state, UUID playerId, long ticks) {
		int cycleTicks = state.renderPhase >= 5 ? 16 : 20;
		int visibleTicks = state.renderPhase >= 5 ? 4 : 5;
		long cycleSeed = mix64(
			((long) state.sharedEyeSeed << 32)
				^ playerId.getMostSignificantBits()
				^ playerId.getLeastSignificantBits()
				^ 0xA24BAED4963EE407L
		);
		int cycleOffset = Math.floorMod((int) (cycleSeed >>> 32), cycleTicks);
		long shiftedTicks = ticks + cycleOffset;
		int cycleSlot = Math.floorMod((int) shiftedTicks, cycleTicks);
		if (cycleSlot >= visibleTicks) {
			// Signals "no copies this tick" to renderBlinkingCopies.
			return Long.MIN_VALUE;
		}
		long blinkIndex = Math.floorDiv(shiftedTicks, cycleTicks);
		return mix64(cycleSeed ^ (blinkIndex * -3335678366873096957L));
	}

	/**
	 * Picks a hashed start index and walks forward with wraparound to the next unused slot. With 9
	 * candidates, a start at 8 that is already used moves to 0.
	 */
	private static int pickBlinkCandidateIndex(int candidateCount, long blinkSeed, int ordinal, boolean[] usedCandidates) {
		long offsetSeed = mix64(blinkSeed ^ (0x9E3779B97F4A7C15L * (ordinal + 1L)));
		int candidateIndex = Math.floorMod((int) (offsetSeed >>> 16), candidateCount);
		while (usedCandidates[candidateIndex]) {
			candidateIndex = (candidateIndex + 1) % candidateCount;
		}
		return candidateIndex;
	}

	/**
	 * The copies ease out cubically over the first 70% of each cycle, hold at full offset, then
	 * snap back when the cycle wraps. With 26 ticks and slot 13: progress is 0.5, normalized is
	 * 0.714, and 1 - 0.286³ ≈ 0.977. Slots 19 to 25 return 1.
	 */
	private static float resolveMotionProgress(CyberpsychosisClientState.SharedPlayerState state, UUID playerId, long ticks) {
		int cycleTicks = state.renderPhase >= 5 ? 14 : state.renderPhase >= 4 ? 20 : 26;
		long cycleSeed = mix64(
			((long) state.sharedEyeSeed << 32)
				^ playerId.getMostSignificantBits()
				^ playerId.getLeastSignificantBits()
		);
		int cycleOffset = Math.floorMod((int) (cycleSeed >>> 32), cycleTicks);
		float cycleProgress = (float) Math.floorMod(ticks + cycleOffset, cycleTicks) / cycleTicks;
		if (cycleProgress >= 0.70F) {
			return 1.0F;
		}

		float normalized = cycleProgress / 0.70F;
		float inverse = 1.0F - normalized;
		return 1.0F - inverse * inverse * inverse;
	}

	/**
	 * Xor-shift and multiply rounds that spread every input bit across the output, so nearby seeds
	 * or ticks give unrelated values.
	 */
	private static long mix64(long value) {
		value ^= value >>> 30;
		value *= 0xBF58476D1CE4E5B9L;
		value ^= value >>> 27;
		value *= 0x94D049BB133111EBL;
		value ^= value >>> 31;
		return value;
	}

	private record CopyOffset(float x, float y) {
	}

	private record BlinkPlacement(float x, float y, float z) {
	}

	private record CopyJitter(float x, float y, float z) {
	}
}
