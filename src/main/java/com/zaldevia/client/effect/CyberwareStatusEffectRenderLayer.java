/*
 * Draws two status visuals on living entities: a translucent blue shell for cryolock and Palladium
 * lightning sparks for electroshock. For each effect, the remaining time comes from the entity's
 * MobEffectInstance when the client has one, and otherwise from CyberwareStatusEffectClientState.
 * One static spark layer is shared by every instance of this class. A static per-entity map of the
 * last ticked game time keeps the spark animation to one step per game tick.
 * CyberwareStatusEffectClientEvents empties that map through clearEntity and clearSharedState.
 */
package com.zaldevia.client.effect;

import com.zaldevia.registry.CyberpunkEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.client.renderer.DynamicColor;
import net.threetag.palladium.client.renderer.renderlayer.LightningSparksRenderLayer;
import net.threetag.palladium.util.context.DataContext;

public final class CyberwareStatusEffectRenderLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    private static final Color ELECTRIC_CORE_COLOR = new Color(0x2F8CFF);
    private static final Color ELECTRIC_GLOW_COLOR = new Color(0xB7EAFF);
    private static final LightningSparksRenderLayer ELECTROSHOCK_SPARKS_LAYER = new LightningSparksRenderLayer(
            1.0F,
            28,
            DynamicColor.staticColor(ELECTRIC_CORE_COLOR),
            DynamicColor.staticColor(ELECTRIC_GLOW_COLOR),
            1.0F,
            1.0F,
            0.026F,
            0.95F,
            false);
    /**
     * Maps each entity id to the game time at which its spark state was last ticked.
     */
    private static final Map<Integer, Long> LAST_PALLADIUM_SPARK_TICK = new ConcurrentHashMap<>();
    /**
     * Cryolock alpha falls linearly over the last 45 remaining ticks.
     */
    private static final float CRYO_FADE_TICKS = 45.0F;

    public CyberwareStatusEffectRenderLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    public static void clearEntity(int entityId) {
        LAST_PALLADIUM_SPARK_TICK.remove(entityId);
    }

    public static void clearSharedState() {
        LAST_PALLADIUM_SPARK_TICK.clear();
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        if (entity.m_20145_()) {
            return;
        }

        MobEffectInstance cryolock = entity.m_21124_(CyberpunkEffects.CRYOLOCK.get());
        // Subtracting partialTick lets the remaining time fall smoothly between game ticks instead
        // of in whole-tick steps.
        float cryolockRemaining = cryolock != null
                ? Math.max(0.0F, cryolock.m_19557_() - partialTick)
                : CyberwareStatusEffectClientState.cryolockRemaining(entity, partialTick);
        if (cryolockRemaining > 0.0F) {
            renderCryolockTint(poseStack, buffer, packedLight, entity, cryolockRemaining);
        }

        MobEffectInstance electroshock = entity.m_21124_(CyberpunkEffects.ELECTROSHOCK.get());
        float electroshockRemaining = electroshock != null
                ? Math.max(0.0F, electroshock.m_19557_() - partialTick)
                : CyberwareStatusEffectClientState.electroshockRemaining(entity, partialTick);
        if (electroshockRemaining > 0.0F) {
            renderElectroshockLayer(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        }
    }

    private void renderCryolockTint(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            T entity,
            float remainingTicks) {
        // Example: 9 ticks left gives a fade of 0.2 and an alpha of 0.164; from 45 ticks left
        // upward, alpha stays at 0.82.
        float fade = Mth.m_14036_(remainingTicks / CRYO_FADE_TICKS, 0.0F, 1.0F);
        float alpha = 0.82F * fade;
        // Below an alpha of 0.01, which means under roughly 0.55 ticks left, the draw is skipped.
        if (alpha <= 0.01F) {
            return;
        }

        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(m_117347_(entity)));
        poseStack.m_85836_();
        // The slight upscale places the tint just outside the model surface; the push and pop must
        // stay paired so the scale does not leak into later layers.
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        m_117386_().m_7695_(
                poseStack,
                consumer,
                packedLight,
                OverlayTexture.f_118083_,
                0.10F,
                0.52F,
                1.0F,
                alpha);
        poseStack.m_85849_();
    }

    private void renderElectroshockLayer(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        LightningSparksRenderLayer.State state = ELECTROSHOCK_SPARKS_LAYER.getState(entity);
        if (state == null) {
            return;
        }

        // Tick the spark state at most once per game tick per entity.
        long gameTime = entity.m_9236_().m_46467_();
        // put returns the previous time, so the first frame of each game tick ticks the state and
        // later frames in that tick reuse it; an entity seen for the first time is ticked as well.
        Long lastTick = LAST_PALLADIUM_SPARK_TICK.put(entity.m_19879_(), gameTime);
        if (lastTick == null || lastTick.longValue() != gameTime) {
            state.tick(entity);
        }

        ELECTROSHOCK_SPARKS_LAYER.render(
                DataContext.forEntity(entity),
                poseStack,
                buffer,
                entityModel(),
                Math.max(packedLight, 15728880),
                limbSwing,
                limbSwingAmount,
                partialTick,
                ageInTicks,
                netHeadYaw,
                headPitch);
    }

    @SuppressWarnings("unchecked")
    private EntityModel<Entity> entityModel() {
        // The cast goes through Object because the model's type parameter cannot be cast straight
        // to EntityModel<Entity>, the type the Palladium render call expects; the same model
        // object is passed.
        return (EntityModel<Entity>) (Object) m_117386_();
    }
}
