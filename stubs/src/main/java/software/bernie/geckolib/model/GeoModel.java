// Stand-in for the host's software.bernie.geckolib.model.GeoModel, not the real class.
package software.bernie.geckolib.model;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.loading.json.raw.ModelProperties;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    // Models are not loaded here: an empty model.
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // Texture size is fixed at 16 by 16 whatever the file says.
        return new BakedGeoModel(List.of(), new ModelProperties(16, 16));
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    /**
     * Does nothing here; GeckoLib's runs the animation processor on the model's bones.
     */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
