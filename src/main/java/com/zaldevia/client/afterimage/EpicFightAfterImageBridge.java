/*
 * Reaches Epic Fight only through reflection. The first call to either public method resolves
 * every needed class, method and drawing-function constant under a class lock and records whether
 * all of them were found. captureEntitySnapshot turns a player into an opaque snapshot object
 * through its living-entity patch. renderSnapshot draws such an object in two passes, a stencil
 * pass and then a tinted translucent pass, inside its own pose stack push. Reflective failures at
 * setup or per call come back as null or false.
 */
package com.zaldevia.client.afterimage;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Function;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * Optional compat bridge for Epic Fight's entity snapshot renderer.
 */
public final class EpicFightAfterImageBridge {

    /**
     * Once set, it stays true, so resolution is attempted only once per run.
     */
    private static boolean initialized;
    /**
     * Result of that single attempt; the handles below are read only when it is true.
     */
    private static boolean available;

    private static Class<?> livingEntityPatchClass;
    private static Method getEntityPatchMethod;
    private static Method captureEntitySnapshotMethod;
    private static Method renderTexturedMethod;
    private static Method renderItemsMethod;
    private static Method getModelMatrixMethod;
    private static Method exportToMojangMatrixMethod;
    private static Method entityAfterimageStencilMethod;
    private static Method entityAfterimageTranslucentMethod;
    private static Method itemAfterimageStencilMethod;
    private static Method itemAfterimageTranslucentMethod;
    /**
     * Read from the DrawingFunction constants POSITION_TEX and NEW_ENTITY; pass 1 uses the first,
     * pass 2 the second.
     */
    private static Object drawingFunctionPositionTex;
    private static Object drawingFunctionNewEntity;

    private EpicFightAfterImageBridge() {
    }

    public static Object captureEntitySnapshot(AbstractClientPlayer player) {
        // A null player or an unavailable bridge returns null before any reflective call.
        if (player == null || !ensureInitialized()) {
            return null;
        }

        try {
            // getEntityPatch is static and is passed the player plus the LivingEntityPatch class;
            // an entity without such a patch yields null.
            Object patch = getEntityPatchMethod.invoke(null, player, livingEntityPatchClass);
            if (patch == null) {
                return null;
            }
            return captureEntitySnapshotMethod.invoke(patch);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    public static boolean renderSnapshot(Object entitySnapshot,
                                         PoseStack poseStack,
                                         MultiBufferSource bufferSource,
                                         int packedLight,
                                         float r,
                                         float g,
                                         float b,
                                         float a) {
        // Returns true only when both passes complete; a failure after drawing has started still
        // returns false, though earlier geometry may already have been submitted.
        if (entitySnapshot == null || !ensureInitialized()) {
            return false;
        }

        try {
            // A null model matrix or export result returns false before the pose stack is touched.
            Object modelMatrix = getModelMatrixMethod.invoke(entitySnapshot);
            if (modelMatrix == null) {
                return false;
            }
            Matrix4f mojangMatrix = (Matrix4f) exportToMojangMatrixMethod.invoke(null, modelMatrix);
            if (mojangMatrix == null) {
                return false;
            }

            // Paired with the pop in the finally block, so the caller's pose stack stays balanced
            // even when an invoke throws.
            poseStack.m_85836_();
            try {
                // Rotates 180 degrees about Axis.f_252436_, then multiplies by the exported
                // matrix; swapping the two steps changes the result, since the transforms compose
                // in order.
                poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
                poseStack.m_252931_(mojangMatrix);

                // A reflective failure here falls back to RenderType.m_110458_ for that texture
                // instead of aborting the whole render; the translucent lookup falls back to
                // RenderType.m_110473_ in the same way.
                Function<ResourceLocation, RenderType> stencilTypeByTexture = texture -> {
                    try {
                        return (RenderType) entityAfterimageStencilMethod.invoke(null, texture);
                    } catch (ReflectiveOperationException ignored) {
                        return RenderType.m_110458_(texture);
                    }
                };
                Function<ResourceLocation, RenderType> translucentTypeByTexture = texture -> {
                    try {
                        return (RenderType) entityAfterimageTranslucentMethod.invoke(null, texture);
                    } catch (ReflectiveOperationException ignored) {
                        return RenderType.m_110473_(texture);
                    }
                };

                // Pass 1: stencil mask.
                renderTexturedMethod.invoke(
                        entitySnapshot,
                        poseStack,
                        bufferSource,
                        stencilTypeByTexture,
                        drawingFunctionPositionTex,
                        0,
                        0.0F,
                        0.0F,
                        0.0F,
                        1.0F
                );

                // The item stencil gets the caller's packedLight and alpha 1, while the entity
                // stencil above used light 0 and an opaque black colour.
                RenderType itemStencilRenderType = (RenderType) itemAfterimageStencilMethod.invoke(null);
                renderItemsMethod.invoke(
                        entitySnapshot,
                        poseStack,
                        bufferSource,
                        itemStencilRenderType,
                        drawingFunctionPositionTex,
                        packedLight,
                        1.0F
                );
                // Called between passes so the stencil buffers reach m_109911_ before any pass-2
                // geometry is queued.
                flushIfPossible(bufferSource);

                // Pass 2: visible afterimage.
                RenderType itemRenderType = (RenderType) itemAfterimageTranslucentMethod.invoke(null);
                // The visible pass tints the entity with the caller's r, g, b and a; the items
                // below receive only the alpha.
                renderTexturedMethod.invoke(
                        entitySnapshot,
                        poseStack,
                        bufferSource,
                        translucentTypeByTexture,
                        drawingFunctionNewEntity,
                        packedLight,
                        r,
                        g,
                        b,
                        a
                );

                renderItemsMethod.invoke(
                        entitySnapshot,
                        poseStack,
                        bufferSource,
                        itemRenderType,
                        drawingFunctionNewEntity,
                        packedLight,
                        a
                );
                // Flushes again so the translucent pass is submitted before returning.
                flushIfPossible(bufferSource);
                return true;
            } finally {
                poseStack.m_85849_();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean ensureInitialized() {
        // The fast path reads the flag without locking; the second check inside the lock stops a
        // racing thread from resolving everything twice.
        if (initialized) {
            return available;
        }

        synchronized (EpicFightAfterImageBridge.class) {
            if (initialized) {
                return available;
            }

            try {
                Class<?> capabilitiesClass = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
                livingEntityPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
                Class<?> entitySnapshotClass = Class.forName("yesman.epicfight.api.utils.EntitySnapshot");
                Class<?> drawingFunctionClass = Class.forName("yesman.epicfight.api.client.model.Mesh$DrawingFunction");
                Class<?> openMatrix4fClass = Class.forName("yesman.epicfight.api.utils.math.OpenMatrix4f");
                Class<?> renderTypesClass = Class.forName("yesman.epicfight.client.renderer.EpicFightRenderTypes");

                getEntityPatchMethod = capabilitiesClass.getMethod("getEntityPatch", Entity.class, Class.class);
                captureEntitySnapshotMethod = livingEntityPatchClass.getMethod("captureEntitySnapshot");
                renderTexturedMethod = entitySnapshotClass.getMethod(
                        "renderTextured",
                        PoseStack.class,
                        MultiBufferSource.class,
                        Function.class,
                        drawingFunctionClass,
                        int.class,
                        float.class,
                        float.class,
                        float.class,
                        float.class
                );
                renderItemsMethod = entitySnapshotClass.getMethod(
                        "renderItems",
                        PoseStack.class,
                        MultiBufferSource.class,
                        RenderType.class,
                        drawingFunctionClass,
                        int.class,
                        float.class
                );
                getModelMatrixMethod = entitySnapshotClass.getMethod("getModelMatrix");
                exportToMojangMatrixMethod = openMatrix4fClass.getMethod("exportToMojangMatrix", openMatrix4fClass);
                entityAfterimageStencilMethod = renderTypesClass.getMethod(
                        "entityAfterimageStencil",
                        ResourceLocation.class
                );
                entityAfterimageTranslucentMethod = renderTypesClass.getMethod(
                        "entityAfterimageTranslucent",
                        ResourceLocation.class
                );
                itemAfterimageStencilMethod = renderTypesClass.getMethod("itemAfterimageStencil");
                itemAfterimageTranslucentMethod = renderTypesClass.getMethod("itemAfterimageTranslucent");
                Field positionTexDrawingFunctionField = drawingFunctionClass.getField("POSITION_TEX");
                drawingFunctionPositionTex = positionTexDrawingFunctionField.get(null);
                Field newEntityDrawingFunctionField = drawingFunctionClass.getField("NEW_ENTITY");
                drawingFunctionNewEntity = newEntityDrawingFunctionField.get(null);

                // Set only after every lookup has succeeded; if any class or member is missing,
                // available stays false for good and any handles already assigned are never used.
                available = true;
            } catch (ReflectiveOperationException ignored) {
                available = false;
            }

            initialized = true;
            return available;
        }
    }

    /**
     * Only a MultiBufferSource.BufferSource gets m_109911_; any other implementation is left for
     * the caller to draw.
     */
    private static void flushIfPossible(MultiBufferSource bufferSource) {
        if (bufferSource instanceof MultiBufferSource.BufferSource immediateBufferSource) {
            immediateBufferSource.m_109911_();
        }
    }
}
