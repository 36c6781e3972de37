/*
 * Changes a third-party tailoring screen's preview so that recipe results that are not armor
 * appear in the preview armor stand's main hand. After the background render's Map.forEach call,
 * it reads the screen's stand and the static displayed recipe through reflection. It then calls
 * the recipe's getResults to get a map keyed by equipment slot. Body slots whose result is not
 * armor are emptied. The first such result, searched in chest, legs, head, feet order, is put in
 * the hand with the right arm raised; if there is none, the hand is emptied and the arm reset.
 * Reflection handles are cached in static fields.
 */
package com.zaldevia.mixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Rotations;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo lets this mixin load even when the target class is absent.
 */
@Pseudo
@Mixin(targets = "net.threetag.palladium.client.screen.TailoringScreen", remap = false)
public abstract class TailoringScreenPreviewMixin {
    /**
     * The two poses differ only in the x rotation: 0 degrees at rest and -65 degrees while holding
     * a preview item.
     */
    @Unique
    private static final Rotations CYBERPUNK$DEFAULT_RIGHT_ARM_POSE = new Rotations(0.0F, 0.0F, 0.0F);

    @Unique
    private static final Rotations CYBERPUNK$PREVIEW_RIGHT_ARM_POSE = new Rotations(-65.0F, 0.0F, 0.0F);

    @Unique
    private static Field cyberpunk$suitStandPreviewField;

    @Unique
    private static Field cyberpunk$displayedRecipeField;

    @Unique
    private static Method cyberpunk$getResultsMethod;

    /**
     * Set once lookup has been tried, whether it worked or not, so a failed lookup is never
     * retried.
     */
    @Unique
    private static boolean cyberpunk$resolvedFields;

    /**
     * Both the readable and the remapped method name are listed, and require = 0 means nothing
     * fails if neither matches.
     */
    @Inject(
            method = {
                    "renderBg(Lnet/minecraft/client/gui/GuiGraphics;FII)V",
                    "m_7286_(Lnet/minecraft/client/gui/GuiGraphics;FII)V"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/Map;forEach(Ljava/util/function/BiConsumer;)V",
                    shift = At.Shift.AFTER
            ),
            require = 0,
            remap = false
    )
    private void cyberpunk$showNonArmorResultInHand(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY, CallbackInfo ci) {
        ArmorStand standPreview = cyberpunk$getStandPreview(this);
        if (standPreview == null) {
            return;
        }

        // Either lookup may return null; the helpers that follow treat null or empty results as
        // "nothing to show".
        Object recipe = cyberpunk$getDisplayedRecipe(this);
        Map<?, ?> results = cyberpunk$getResultsMap(recipe);

        // Body slots are cleared before the hand is set, so a non-armor result is shown only in
        // the hand.
        cyberpunk$clearNonArmorPreviewSlots(standPreview, results);
        ItemStack previewStack = cyberpunk$getPreviewHandStack(results);
        if (!previewStack.m_41619_()) {
            // A copy is equipped, so the stand does not hold the same stack object as the recipe
            // results.
            standPreview.m_8061_(EquipmentSlot.MAINHAND, previewStack.m_41777_());
            standPreview.m_31628_(CYBERPUNK$PREVIEW_RIGHT_ARM_POSE);
        } else {
            standPreview.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            standPreview.m_31628_(CYBERPUNK$DEFAULT_RIGHT_ARM_POSE);
        }
    }

    @Unique
    private static ArmorStand cyberpunk$getStandPreview(Object screen) {
        // The null check covers the case where an earlier lookup failed, because the resolve
        // method then returns true without restoring the fields.
        if (!cyberpunk$resolveFields(screen) || cyberpunk$suitStandPreviewField == null) {
            return null;
        }

        try {
            Object value = cyberpunk$suitStandPreviewField.get(screen);
            return value instanceof ArmorStand armorStand ? armorStand : null;
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    @Unique
    private static Object cyberpunk$getDisplayedRecipe(Object screen) {
        if (!cyberpunk$resolveFields(screen) || cyberpunk$displayedRecipeField == null) {
            return null;
        }

        try {
            // DISPLAYED_RECIPE is read as a static field, so no instance is passed.
            return cyberpunk$displayedRecipeField.get(null);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    @Unique
    private static boolean cyberpunk$resolveFields(Object screen) {
        if (cyberpunk$resolvedFields) {
            return true;
        }

        // The flag is set before the lookup. On failure, both fields are nulled, so every later
        // call returns null instead of using a half-resolved state.
        cyberpunk$resolvedFields = true;
        try {
            Class<?> screenClass = screen.getClass();

            // Both fields are looked up on the screen's runtime class itself with
            // getDeclaredField.
            cyberpunk$suitStandPreviewField = screenClass.getDeclaredField("suitStandPreview");
            cyberpunk$suitStandPreviewField.setAccessible(true);

            cyberpunk$displayedRecipeField = screenClass.getDeclaredField("DISPLAYED_RECIPE");
            cyberpunk$displayedRecipeField.setAccessible(true);
            return true;
        } catch (ReflectiveOperationException ignored) {
            cyberpunk$suitStandPreviewField = null;
            cyberpunk$displayedRecipeField = null;
            return false;
        }
    }

    @Unique
    private static ItemStack cyberpunk$getPreviewHandStack(Map<?, ?> results) {
        if (results == null || results.isEmpty()) {
            return ItemStack.f_41583_;
        }

        // Search order is chest, legs, head, feet. For example, if chest holds armor and legs
        // holds a sword, the sword is returned.
        ItemStack chest = cyberpunk$getResultStack(results, EquipmentSlot.CHEST);
        if (cyberpunk$isNonArmor(chest)) {
            return chest;
        }

        ItemStack legs = cyberpunk$getResultStack(results, EquipmentSlot.LEGS);
        if (cyberpunk$isNonArmor(legs)) {
            return legs;
        }

        ItemStack head = cyberpunk$getResultStack(results, EquipmentSlot.HEAD);
        if (cyberpunk$isNonArmor(head)) {
            return head;
        }

        ItemStack feet = cyberpunk$getResultStack(results, EquipmentSlot.FEET);
        if (cyberpunk$isNonArmor(feet)) {
            return feet;
        }

        return ItemStack.f_41583_;
    }

    @Unique
    private static void cyberpunk$clearNonArmorPreviewSlots(ArmorStand standPreview, Map<?, ?> results) {
        // Each of the four armor slots is checked on its own, and only slots whose result is not
        // armor are emptied.
        if (standPreview == null || results == null || results.isEmpty()) {
            return;
        }

        cyberpunk$clearNonArmorPreviewSlot(standPreview, results, EquipmentSlot.CHEST);
        cyberpunk$clearNonArmorPreviewSlot(standPreview, results, EquipmentSlot.LEGS);
        cyberpunk$clearNonArmorPreviewSlot(standPreview, results, EquipmentSlot.HEAD);
        cyberpunk$clearNonArmorPreviewSlot(standPreview, results, EquipmentSlot.FEET);
    }

    @Unique
    private static void cyberpunk$clearNonArmorPreviewSlot(ArmorStand standPreview, Map<?, ?> results, EquipmentSlot slot) {
        ItemStack stack = cyberpunk$getResultStack(results, slot);
        if (cyberpunk$isNonArmor(stack)) {
            standPreview.m_8061_(slot, ItemStack.f_41583_);
        }
    }

    @Unique
    private static Map<?, ?> cyberpunk$getResultsMap(Object recipe) {
        // No recipe shown yet
        if (recipe == null) {
            return null;
        }

        try {
            // The method is looked up again whenever the cached one belongs to a class the current
            // recipe is not an instance of, so different recipe classes each get a matching
            // handle.
            if (cyberpunk$getResultsMethod == null || !cyberpunk$getResultsMethod.getDeclaringClass().isInstance(recipe)) {
                cyberpunk$getResultsMethod = recipe.getClass().getMethod("getResults");
                cyberpunk$getResultsMethod.setAccessible(true);
            }

            Object value = cyberpunk$getResultsMethod.invoke(recipe);
            // Any value that is not a Map counts as no results.
            return value instanceof Map<?, ?> map ? map : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    @Unique
    private static ItemStack cyberpunk$getResultStack(Map<?, ?> results, EquipmentSlot slot) {
        // Missing slots and values that are not ItemStacks both become the empty stack.
        Object value = results.get(slot);
        return value instanceof ItemStack stack ? stack : ItemStack.f_41583_;
    }

    @Unique
    private static boolean cyberpunk$isNonArmor(ItemStack stack) {
        // A stack counts as non-armor only if it is non-null, not empty and its item is not an
        // ArmorItem.
        return stack != null && !stack.m_41619_() && !(stack.m_41720_() instanceof ArmorItem);
    }
}
