/*
 * Keeps one shared preview model and readies its animation before each draw. The baked model for
 * the animatable's current preview model is made active on the shared animation processor. Every
 * bone in its tree is registered, then the controllers run once under a fixed instance id. Callers
 * that switch the preview model must call prepareAnimation again, because the processor keeps the
 * model it was last given.
 */
package com.zaldevia.client.painting;

import net.minecraft.client.Minecraft;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;

public final class CyberwarePaintPreviewModels {
	private static final CyberwarePaintPreviewModel SHARED = new CyberwarePaintPreviewModel();
	/**
	 * Fixed id under which the preview's animation manager and controller state are kept.
	 */
	private static final long PREVIEW_INSTANCE_ID = 0L;

	private CyberwarePaintPreviewModels() {
	}

	public static CyberwarePaintPreviewModel shared() {
		return SHARED;
	}

	/**
	 * Registers the preview model and all of its bones with the shared animation processor,
	 * then runs the animation controllers once for the preview instance.
	 */
	public static void prepareAnimation(CyberwarePaintPreviewAnimatable animatable) {
		if (animatable == null || animatable.asset() == null) {
			return;
		}

		BakedGeoModel baked = SHARED.getBakedModel(animatable.previewModel());
		SHARED.getAnimationProcessor().setActiveModel(baked);
		registerBonesRecursive(baked);

		// Called for its effect on the instance cache; the returned manager is not used.
		animatable.getAnimatableInstanceCache().getManagerForId(PREVIEW_INSTANCE_ID);

		Minecraft minecraft = Minecraft.m_91087_();
		float partialTick = minecraft == null ? 0.0F : minecraft.m_91296_();
		AnimationState<CyberwarePaintPreviewAnimatable> state =
				new AnimationState<>(animatable, 0.0F, 0.0F, partialTick, false);
		SHARED.handleAnimations(animatable, PREVIEW_INSTANCE_ID, state);
	}

	private static void registerBonesRecursive(BakedGeoModel baked) {
		for (GeoBone bone : baked.topLevelBones()) {
			registerBoneTree(bone);
		}
	}

	/**
	 * Depth-first: each bone is registered before its children.
	 */
	private static void registerBoneTree(GeoBone bone) {
		SHARED.getAnimationProcessor().registerGeoBone(bone);
		for (GeoBone child : bone.getChildBones()) {
			registerBoneTree(child);
		}
	}
}
