// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher, not the real class.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public final Map<String, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> playerRenderers = new LinkedHashMap<>();
    private final EntityRenderer<Entity> plain = new EntityRenderer<>(null) {
        @Override public ResourceLocation m_5478_(Entity entity) { return null; }
    };

    public EntityRenderDispatcher() {
        playerRenderers.put("default", new PlayerRenderer(null, false));
        playerRenderers.put("slim", new PlayerRenderer(null, true));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<?> r = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (r != null ? r : playerRenderers.get("default"));
        }
        EntityRenderer<?> r = renderers.get(entity.m_6095_());
        return (EntityRenderer<? super T>) (r != null ? r : plain);
    }

    public <E extends Entity> int m_114394_(E entity, float partialTick) { return LightTexture.f_173040_; }
}
