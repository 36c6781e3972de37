/*
 * Takes over client rain and snow rendering whenever TemporalClientHooks reports a local world
 * speed scale below 0.9999. Texture scrolling then comes from getWeatherVisualTime instead of the
 * raw tick count, so precipitation can slow smoothly. The HEAD injection first lets the level's
 * own renderSnowAndRain hook run. If that hook does not handle it, the injection builds one quad
 * per column in a square around the camera, batched by texture, and cancels the vanilla method.
 * The two static append helpers write the four vertices of each quad. A separate redirect in
 * tickRain drops particle spawns that TemporalClientHooks.shouldSpawnAt rejects.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalClientHooks;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererTemporalRainMixin {
	@Shadow @Final private Minecraft f_109461_;
	/**
	 * These two arrays are read with a 32-wide grid index centred on 16 (see offsetIndex) and
	 * halved, giving each column quad's half-extent along x and z.
	 */
	@Shadow @Final private float[] f_109451_;
	@Shadow @Final private float[] f_109452_;
	@Shadow @Final private static ResourceLocation f_109459_;
	@Shadow @Final private static ResourceLocation f_109460_;
	@Shadow private int f_109477_;
	@Shadow private ClientLevel f_109465_;
	/**
	 * Returns a packed light int whose high and low 16-bit halves are split apart in the snow
	 * branch.
	 */
	@Shadow
	public static int m_109541_(BlockAndTintGetter blockAndTintGetter, BlockPos blockPos) {
		throw new UnsupportedOperationException("Mixin shadow");
	}

	@Inject(method = "renderSnowAndRain", at = @At("HEAD"), cancellable = true)
	private void cyberpunk$renderSmoothTemporalWeather(
		LightTexture lightTexture,
		float partialTick,
		double camX,
		double camY,
		double camZ,
		CallbackInfo ci
	) {
		// Returning without cancelling hands rendering back to the vanilla method.
		if (this.f_109461_.f_91073_ == null || this.f_109465_ == null) {
			return;
		}

		// Near-normal speed keeps vanilla weather, so everything below runs only while the scale
		// is under 0.9999.
		if (TemporalClientHooks.getLocalWorldSpeedScale() >= 0.9999) {
			return;
		}

		// When this hook reports that it drew the weather, both vanilla and this replacement are
		// skipped.
		if (this.f_109465_.m_104583_().renderSnowAndRain(this.f_109465_, this.f_109477_, partialTick, lightTexture, camX, camY, camZ)) {
			ci.cancel();
			return;
		}

		// Cancelling here as well means vanilla does not redraw weather that has zero strength.
		float rainLevel = this.f_109461_.f_91073_.m_46722_(partialTick);
		if (rainLevel <= 0.0F) {
			ci.cancel();
			return;
		}

		lightTexture.m_109896_();
		Level level = this.f_109461_.f_91073_;
		int mutableCamBlockX = Mth.m_14107_(camX);
		int mutableCamBlockY = Mth.m_14107_(camY);
		int mutableCamBlockZ = Mth.m_14107_(camZ);

		Tesselator tesselator = Tesselator.m_85913_();
		BufferBuilder bufferbuilder = tesselator.m_85915_();
		RenderSystem.disableCull();
		RenderSystem.enableBlend();
		RenderSystem.enableDepthTest();
		// Radius 10 when m_91405_ is true, otherwise 5, so the loops cover a 21×21 or 11×11 square
		// of columns.
		int radius = Minecraft.m_91405_() ? 10 : 5;

		RenderSystem.depthMask(Minecraft.m_91085_());
		// Tracks the open vertex batch: -1 none, 0 rain texture, 1 snow texture. Switching type
		// ends the open batch before binding the other texture.
		int stage = -1;
		// This replaces the tick counter in every scroll and drift term below, which is what slows
		// the animation.
		double visualTime = TemporalClientHooks.getWeatherVisualTime(this.f_109477_, partialTick);
		RenderSystem.setShader(GameRenderer::m_172829_);
		BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

		for (int sampleZ = mutableCamBlockZ - radius; sampleZ <= mutableCamBlockZ + radius; sampleZ++) {
			for (int sampleX = mutableCamBlockX - radius; sampleX <= mutableCamBlockX + radius; sampleX++) {
				// Offsets run from -radius to +radius, so each term stays within 6..26 for radius
				// 10. The column under the camera maps to 16*32+16 = 528.
				int offsetIndex = (sampleZ - mutableCamBlockZ + 16) * 32 + sampleX - mutableCamBlockX + 16;
				double xOutward = this.f_109451_[offsetIndex] * 0.5D;
				double zOutward = this.f_109452_[offsetIndex] * 0.5D;

				// The biome is sampled at camera height, and columns whose biome fails m_264473_
				// draw nothing.
				mutablePos.m_122169_(sampleX, camY, sampleZ);
				Biome biome = level.m_204166_(mutablePos).m_203334_();
				if (!biome.m_264473_()) {
					continue;
				}

				int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, sampleX, sampleZ);
				// Both bounds are raised to the heightmap top. With camera block Y 64, radius 10
				// and top 70, the span is 70..74. With top 80, both bounds become 80 and the
				// equality check below skips the column.
				int minRenderY = Math.max(mutableCamBlockY - radius, top);
				int maxRenderY = Math.max(mutableCamBlockY + radius, top);
				int lightTopY = Math.max(top, mutableCamBlockY);

				if (minRenderY == maxRenderY) {
					continue;
				}

				// Seeded only from the column coordinates, so each column's random offsets stay
				// the same from frame to frame.
				RandomSource random = RandomSource.m_216335_(sampleX * sampleX * 3121 + sampleX * 45238971 ^ sampleZ * sampleZ * 418711 + sampleZ * 13761);
				mutablePos.m_122178_(sampleX, minRenderY, sampleZ);
				Biome.Precipitation precipitation = biome.m_264600_(mutablePos);

				if (precipitation == Biome.Precipitation.RAIN) {
					if (stage != 0) {
						if (stage >= 0) {
							tesselator.m_85914_();
						}

						stage = 0;
						RenderSystem.setShaderTexture(0, f_109459_);
						bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
					}

					// This uses the same terms as the random seed but joins them with + instead of
					// ^. Adding it to visualTime gives each column its own scroll phase.
					int particleSeed = sampleX * sampleX * 3121 + sampleX * 45238971 + sampleZ * sampleZ * 418711 + sampleZ * 13761;
					// The seed can be negative, so a plain % could yield a negative phase. The
					// positive modulo keeps particleTime in [0, 32).
					double particleTime = cyberpunk$positiveModulo(visualTime + particleSeed, 32.0D);
					// Scroll speed is scaled by 3 plus a per-column random float, so rainOffset
					// lies between about -4 and 0 over one 32-unit cycle.
					float rainOffset = (float) (-(particleTime / 32.0D * (3.0D + random.m_188501_())));
					double xDiff = (sampleX + 0.5D) - camX;
					double zDiff = (sampleZ + 0.5D) - camZ;
					// Worked values: at the camera distanceFade is 0 and alpha equals rainLevel.
					// At distance radius, alpha is half of rainLevel. At the square's corners
					// fade² reaches 2, alpha drops to 0 and the column is skipped.
					float distanceFade = (float) Math.sqrt(xDiff * xDiff + zDiff * zDiff) / radius;
					float alpha = ((1.0F - distanceFade * distanceFade) * 0.5F + 0.5F) * rainLevel;
					alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);

					if (alpha <= 0.0F) {
						continue;
					}

					mutablePos.m_122178_(sampleX, lightTopY, sampleZ);
					int light = m_109541_(level, mutablePos);
					cyberpunk$appendWeatherQuad(bufferbuilder, sampleX, sampleZ, minRenderY, maxRenderY, camX, camY, camZ, xOutward, zOutward, rainOffset, alpha, light);
				} else if (precipitation == Biome.Precipitation.SNOW) {
					if (stage != 1) {
						if (stage >= 0) {
							tesselator.m_85914_();
						}

						stage = 1;
						RenderSystem.setShaderTexture(0, f_109460_);
						bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
					}

					// Snow scrolls through one full texture height every 512 units of visual time.
					float snowOffset = (float) (-cyberpunk$positiveModulo(visualTime, 512.0D) / 512.0D);
					// Each column drifts in U and V at a rate set by visualTime times its own
					// random factor, ten times faster in U than in V.
					float snowU = (float) (random.m_188500_() + visualTime * 0.01D * random.m_188583_());
					float snowV = (float) (random.m_188500_() + visualTime * 0.001D * random.m_188583_());
					double xDiff = (sampleX + 0.5D) - camX;
					double zDiff = (sampleZ + 0.5D) - camZ;
					float distanceFade = (float) Math.sqrt(xDiff * xDiff + zDiff * zDiff) / radius;
					// Snow uses a 0.3 fade weight instead of 0.5: 0.8×rainLevel at the camera,
					// 0.5× at distance radius, and 0.2× at the corners.
					float alpha = ((1.0F - distanceFade * distanceFade) * 0.3F + 0.5F) * rainLevel;
					alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);

					if (alpha <= 0.0F) {
						continue;
					}

					mutablePos.m_122178_(sampleX, lightTopY, sampleZ);
					int light = m_109541_(level, mutablePos);
					// Snow is lit brighter: each light channel is blended three quarters toward full brightness
					int normalizedLight = (light >> 16 & 65535) * 3 + 240;
					// Each half is mapped to (value*3+240)/4, so 0 becomes 60, 120 becomes 150 and
					// 240 stays 240. The low half is passed first to the quad's two-value light
					// call.
					int fullBrightLight = (light & 65535) * 3 + 240;
					normalizedLight /= 4;
					fullBrightLight /= 4;
					cyberpunk$appendSnowQuad(bufferbuilder, sampleX, sampleZ, minRenderY, maxRenderY, camX, camY, camZ, xOutward, zOutward, snowU, snowOffset + snowV, alpha, fullBrightLight, normalizedLight);
				}
			}
		}

		// Closes whichever batch the loop left open. Nothing is drawn when every column was
		// skipped.
		if (stage >= 0) {
			tesselator.m_85914_();
		}

		// Restores the cull and blend state changed above before the light texture is turned back
		// off.
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
		lightTexture.m_109891_();
		// Always cancels once the replacement path has run, so vanilla weather is never drawn on
		// top of it.
		ci.cancel();
	}

	@Redirect(
		method = "tickRain",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/multiplayer/ClientLevel;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"
		)
	)
	private void cyberpunk$gateRainParticleSpawn(
		ClientLevel level,
		ParticleOptions particle,
		double x,
		double y,
		double z,
		double xd,
		double yd,
		double zd
	) {
		// A false result from the hook drops the particle. Otherwise the call goes through to the
		// level with the original arguments.
		if (!TemporalClientHooks.shouldSpawnAt(x, y, z, 25_088L)) {
			return;
		}
		level.m_7106_(particle, x, y, z, xd, yd, zd);
	}

	/**
	 * Worked value: value -40 with modulus 32 gives a remainder of -8, which is returned as 24.
	 */
	private static double cyberpunk$positiveModulo(double value, double modulus) {
		double remainder = value % modulus;
		return remainder < 0.0D ? remainder + modulus : remainder;
	}

	/**
	 * Writes one camera-relative vertical quad centred on the column. Its top edge is at
	 * maxRenderY and its bottom edge at minRenderY, and it spans ±xOutward/±zOutward. V is block
	 * height times 0.25 plus the scroll offset, so the texture repeats every four blocks.
	 */
	private static void cyberpunk$appendWeatherQuad(
		BufferBuilder bufferBuilder,
		int sampleX,
		int sampleZ,
		int minRenderY,
		int maxRenderY,
		double camX,
		double camY,
		double camZ,
		double xOutward,
		double zOutward,
		float rainOffset,
		float alpha,
		int light
	) {
		bufferBuilder.m_5483_(sampleX - camX - xOutward + 0.5D, maxRenderY - camY, sampleZ - camZ - zOutward + 0.5D).m_7421_(0.0F, minRenderY * 0.25F + rainOffset).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
		bufferBuilder.m_5483_(sampleX - camX + xOutward + 0.5D, maxRenderY - camY, sampleZ - camZ + zOutward + 0.5D).m_7421_(1.0F, minRenderY * 0.25F + rainOffset).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
		bufferBuilder.m_5483_(sampleX - camX + xOutward + 0.5D, minRenderY - camY, sampleZ - camZ + zOutward + 0.5D).m_7421_(1.0F, maxRenderY * 0.25F + rainOffset).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
		bufferBuilder.m_5483_(sampleX - camX - xOutward + 0.5D, minRenderY - camY, sampleZ - camZ - zOutward + 0.5D).m_7421_(0.0F, maxRenderY * 0.25F + rainOffset).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
	}

	/**
	 * Same geometry as the rain quad, but U is shifted by snowU and each vertex takes two separate
	 * light values instead of one packed int.
	 */
	private static void cyberpunk$appendSnowQuad(
		BufferBuilder bufferBuilder,
		int sampleX,
		int sampleZ,
		int minRenderY,
		int maxRenderY,
		double camX,
		double camY,
		double camZ,
		double xOutward,
		double zOutward,
		float snowU,
		float snowOffset,
		float alpha,
		int fullBrightLight,
		int normalizedLight
	) {
		bufferBuilder.m_5483_(sampleX - camX - xOutward + 0.5D, maxRenderY - camY, sampleZ - camZ - zOutward + 0.5D).m_7421_(0.0F + snowU, minRenderY * 0.25F + snowOffset).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_7120_(fullBrightLight, normalizedLight).m_5752_();
		bufferBuilder.m_5483_(sampleX - camX + xOutward + 0.5D, maxRenderY - camY, sampleZ - camZ + zOutward + 0.5D).m_7421_(1.0F + snowU, minRenderY * 0.25F + snowOffset).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_7120_(fullBrightLight, normalizedLight).m_5752_();
		bufferBuilder.m_5483_(sampleX - camX + xOutward + 0.5D, minRenderY - camY, sampleZ - camZ + zOutward + 0.5D).m_7421_(1.0F + snowU, maxRenderY * 0.25F + snowOffset).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_7120_(fullBrightLight, normalizedLight).m_5752_();
		bufferBuilder.m_5483_(sampleX - camX - xOutward + 0.5D, minRenderY - camY, sampleZ - camZ - zOutward + 0.5D).m_7421_(0.0F + snowU, maxRenderY * 0.25F + snowOffset).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_7120_(fullBrightLight, normalizedLight).m_5752_();
	}
}
