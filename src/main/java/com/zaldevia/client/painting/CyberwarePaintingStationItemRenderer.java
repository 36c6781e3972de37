/*
 * Draws the painting station item with the item model and adjusts it for each display context
 * before GeckoLib renders the bones. preRender first lets the superclass set up the pose. For GUI,
 * hand, ground and fixed views it then moves the model's reference point onto the slot centre and
 * scales the model down, and GUI and fixed views also turn it 180 degrees. Other contexts get no
 * extra transform.
 */
package com.zaldevia.client.painting;

import com.zaldevia.content.painting.CyberwarePaintingStationBlockItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class CyberwarePaintingStationItemRenderer extends GeoItemRenderer<CyberwarePaintingStationBlockItem> {

    private static final float GUI_SCALE = 0.4F;
    private static final float HAND_SCALE = 0.38F;
    private static final float GROUND_SCALE = 0.3F;
    private static final float FIXED_SCALE = 0.36F;
    /**
     * Reference point in the model, in block units, that centerModel moves onto the slot centre;
     * the x and z values are 15/32 and 17/32.
     */
    private static final double MODEL_CENTER_X = 0.46875;
    private static final double MODEL_CENTER_Y = 1.0;
    private static final double MODEL_CENTER_Z = 0.53125;
    private static final double ITEM_CENTER = 0.5;
    /**
     * Target height in GUI views, slightly above ITEM_CENTER, so the icon sits 0.06 blocks higher
     * than in the other views.
     */
    private static final double GUI_Y_CENTER = 0.56;

    public CyberwarePaintingStationItemRenderer() {
        super(new CyberwarePaintingStationItemModel());
    }

    @Override
    public void preRender(PoseStack poseStack,
                          CyberwarePaintingStationBlockItem animatable,
                          BakedGeoModel model,
                          MultiBufferSource bufferSource,
                          VertexConsumer buffer,
                          boolean isReRender,
                          float partialTick,
                          int packedLight,
                          int packedOverlay,
                          float red,
                          float green,
                          float blue,
                          float alpha) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // Order matters here: rotate, then translate, then scale, so the centring offset is
        // applied in the rotated frame but before shrinking, in full block units.
        if (renderPerspective == ItemDisplayContext.GUI) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            centerModel(poseStack, GUI_Y_CENTER);
            poseStack.m_85841_(GUI_SCALE, GUI_SCALE, GUI_SCALE);
        } else if (isHandPerspective(renderPerspective)) {
            centerModel(poseStack, ITEM_CENTER);
            poseStack.m_85841_(HAND_SCALE, HAND_SCALE, HAND_SCALE);
        } else if (renderPerspective == ItemDisplayContext.GROUND) {
            centerModel(poseStack, ITEM_CENTER);
            poseStack.m_85841_(GROUND_SCALE, GROUND_SCALE, GROUND_SCALE);
        } else if (renderPerspective == ItemDisplayContext.FIXED) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            centerModel(poseStack, ITEM_CENTER);
            poseStack.m_85841_(FIXED_SCALE, FIXED_SCALE, FIXED_SCALE);
        }
    }

    // Shifts the model so its centre lines up with the item slot centre at the given height.
    private static void centerModel(PoseStack poseStack, double targetY) {
        // With ITEM_CENTER as the target, the shift is (0.03125, -0.5, -0.03125); the GUI target
        // of 0.56 gives a y shift of -0.44 instead.
        poseStack.m_85837_(
                ITEM_CENTER - MODEL_CENTER_X,
                targetY - MODEL_CENTER_Y,
                ITEM_CENTER - MODEL_CENTER_Z
        );
    }

    private static boolean isHandPerspective(ItemDisplayContext perspective) {
        return perspective == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || perspective == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || perspective == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || perspective == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }
}
