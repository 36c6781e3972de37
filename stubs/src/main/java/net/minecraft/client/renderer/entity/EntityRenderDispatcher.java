// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher, not the real class.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public final Map<String, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> playerRenderers = new LinkedHashMap<>();
    private final EntityRenderer<Entity> plain = new EntityRenderer<>(null) {
        @Override public ResourceLocation m_5478_(Entity entity) { return null; }
    };

    public EntityRenderDispatcher() {
        playerRenderers.put("default", new PlayerRenderer(null, false));
        playerRenderers.put("slim", new PlayerRenderer(null, true));
        // The host has a model renderer for each living mob; here each gets a plain living renderer that runs its layers.
        EntityType.standinBootstrap();
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            if (type != EntityType.f_20532_ && type.m_20615_(null) instanceof LivingEntity) renderers.put(type, new PlainLivingRenderer<>());
        }
    }

    private static final class PlainLivingRenderer<T extends LivingEntity> extends LivingEntityRenderer<T, EntityModel<T>> {
        PlainLivingRenderer() {
            super(null, new EntityModel<>() {
                @Override public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) { }
                @Override public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) { }
            }, 0.5F);
        }

        @Override public ResourceLocation m_5478_(T entity) { return null; }
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<?> r = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (r != null ? r : playerRenderers.get("default"));
        }
        EntityRenderer<?> r = renderers.get(entity.m_6095_());
        // An entity type with no registered renderer falls back to one that draws nothing, whereas
        // the host's lookup returns null.
        return (EntityRenderer<? super T>) (r != null ? r : plain);
    }

    /**
     * Every entity gets one fixed packed light here; the host reads the light at the entity.
     */
    public <E extends Entity> int m_114394_(E entity, float partialTick) { return LightTexture.f_173040_; }
}
