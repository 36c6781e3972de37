/*
 * Redraws Palladium's ability bar in a compact layout when the list is a cyberware list, taking
 * over both the background pass and the overlay pass. Each pass builds the visible abilities
 * through CyberwareAbilityBarLayout and cancels outright when no slot is visible. Otherwise it
 * pushes a pose, shifting it down for bottom-anchored bars, draws, pops the pose in a finally
 * block and cancels Palladium's own drawing. Slots stack 22 pixels apart. The background pass
 * draws slot art, state, cooldown, lock or icon, and tooltips; the overlay pass draws the frame,
 * color and key hints.
 */
package com.zaldevia.mixin.palladium;

import com.zaldevia.client.CyberwareAbilityBarLayout;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityColor;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.icon.IIcon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.threetag.palladium.client.screen.AbilityBarRenderer", remap = false)
public abstract class PalladiumCyberwareAbilityBarRendererMixin {
    /**
     * Texture coordinates into the supplied texture for each slot part. The state sprites use
     * columns 24 and 42, with row 56 for unlocked and row 74 for locked.
     */
    private static final int SLOT_BACKGROUND_U = 60;
    private static final int SLOT_BACKGROUND_V = 56;
    private static final int SLOT_STATE_DISABLED_U = 24;
    private static final int SLOT_STATE_ENABLED_U = 42;
    private static final int SLOT_STATE_UNLOCKED_V = 56;
    private static final int SLOT_STATE_LOCKED_V = 74;
    private static final int SLOT_COOLDOWN_U = 60;
    private static final int SLOT_COOLDOWN_V = 74;
    private static final int SLOT_LOCK_U = 42;
    private static final int SLOT_LOCK_V = 74;
    private static final int SLOT_OVERLAY_U = 0;
    private static final int SLOT_OVERLAY_V = 168;
    /**
     * SLOT_X and SLOT_Y inset the 18-pixel slot inside its 24-pixel overlay frame: 3 + 18 + 3 =
     * 24.
     */
    private static final int SLOT_X = 3;
    private static final int SLOT_Y = 3;
    private static final int SLOT_SIZE = 18;
    private static final int OVERLAY_SIZE = 24;

    @Inject(method = "renderAbilitiesBackground", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zaldevia$renderCompactCyberwareAbilityBackground(
            Minecraft minecraft,
            GuiGraphics graphics,
            PoseStack poseStack,
            AbilityBarRenderer.Position position,
            AbilityBarRenderer.AbilityList abilityList,
            ResourceLocation texture,
            boolean simple,
            CallbackInfo ci
    ) {
        // Other lists return without cancelling, so Palladium draws them as usual.
        if (!CyberwareAbilityBarLayout.isCyberwareList(abilityList)) {
            return;
        }

        List<CyberwareAbilityBarLayout.VisibleAbility> visible = CyberwareAbilityBarLayout.visibleAbilities(
                abilityList,
                abilityList.getDisplayedAbilities()
        );
        int slotCount = CyberwareAbilityBarLayout.visibleSlotCount(visible);
        // An empty cyberware bar still cancels, so nothing is drawn instead of Palladium's default
        // bar.
        if (slotCount <= 0) {
            ci.cancel();
            return;
        }

        poseStack.m_85836_();
        // The downward shift applies only in non-simple mode at a non-top position, and its amount
        // comes from bottomAnchorShift(slotCount).
        if (!simple && !CyberwareAbilityBarLayout.isTopPosition(position)) {
            poseStack.m_252880_(0.0F, CyberwareAbilityBarLayout.bottomAnchorShift(slotCount), 0.0F);
        }
        // The finally pop keeps the pose stack balanced even if drawing throws.
        try {
            renderCompactBackground(minecraft, graphics, poseStack, position, visible, texture);
        } finally {
            poseStack.m_85849_();
        }
        ci.cancel();
    }

    @Inject(method = "renderAbilitiesOverlay", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zaldevia$renderCompactCyberwareAbilityOverlay(
            Minecraft minecraft,
            GuiGraphics graphics,
            PoseStack poseStack,
            AbilityBarRenderer.Position position,
            AbilityBarRenderer.AbilityList abilityList,
            ResourceLocation texture,
            boolean simple,
            CallbackInfo ci
    ) {
        if (!CyberwareAbilityBarLayout.isCyberwareList(abilityList)) {
            return;
        }

        List<CyberwareAbilityBarLayout.VisibleAbility> visible = CyberwareAbilityBarLayout.visibleAbilities(
                abilityList,
                abilityList.getDisplayedAbilities()
        );
        int slotCount = CyberwareAbilityBarLayout.visibleSlotCount(visible);
        if (slotCount <= 0) {
            ci.cancel();
            return;
        }

        poseStack.m_85836_();
        if (!simple && !CyberwareAbilityBarLayout.isTopPosition(position)) {
            poseStack.m_252880_(0.0F, CyberwareAbilityBarLayout.bottomAnchorShift(slotCount), 0.0F);
        }
        try {
            renderCompactOverlay(minecraft, graphics, poseStack, visible, texture);
        } finally {
            poseStack.m_85849_();
        }
        ci.cancel();
    }

    private static void renderCompactBackground(
            Minecraft minecraft,
            GuiGraphics graphics,
            PoseStack poseStack,
            AbilityBarRenderer.Position position,
            List<CyberwareAbilityBarLayout.VisibleAbility> visible,
            ResourceLocation texture
    ) {
        // Tooltips are drawn only while the chat screen is open.
        boolean chatOpen = minecraft.f_91080_ instanceof ChatScreen;
        for (int displayIndex = 0; displayIndex < visible.size(); displayIndex++) {
            AbilityInstance ability = visible.get(displayIndex).ability();
            // Null abilities are skipped but still use up their displayIndex, which leaves an
            // empty 22-pixel gap.
            if (ability == null) {
                continue;
            }

            // Each slot sits 22 pixels below the previous one: index 2 starts at y 44, and its
            // 18-pixel square is drawn at y 47.
            int slotY = displayIndex * 22;
            Lighting.m_84931_();
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.m_280218_(texture, SLOT_X, slotY + SLOT_Y, SLOT_BACKGROUND_U, SLOT_BACKGROUND_V, SLOT_SIZE, SLOT_SIZE);
            renderAbilityState(graphics, ability, texture, slotY);
            if (ability.cooldown > 0 && ability.maxCooldown > 0) {
                // The cooldown bar width is the remaining fraction of 18 pixels, at least 1:
                // cooldown 30 of 120 gives round(4.5) = 5.
                int cooldownWidth = Math.max(1, Math.round(ability.cooldown / (float) ability.maxCooldown * SLOT_SIZE));
                graphics.m_280218_(texture, SLOT_X, slotY + SLOT_Y, SLOT_COOLDOWN_U, SLOT_COOLDOWN_V, cooldownWidth, SLOT_SIZE);
            }

            // Locked slots show the lock sprite instead of the icon. An unlocked icon draws 1
            // pixel inside the slot, and only when a local player exists to build the DataContext.
            if (!ability.isUnlocked()) {
                graphics.m_280218_(texture, SLOT_X, slotY + SLOT_Y, SLOT_LOCK_U, SLOT_LOCK_V, SLOT_SIZE, SLOT_SIZE);
            } else {
                IIcon icon = ability.getProperty(Ability.ICON);
                if (icon != null && minecraft.f_91074_ != null) {
                    icon.draw(minecraft, graphics, DataContext.forAbility(minecraft.f_91074_, ability), SLOT_X + 1, slotY + SLOT_Y + 1);
                }
            }

            if (chatOpen) {
                renderAbilityTooltip(minecraft, graphics, position, ability, displayIndex);
            }
        }
    }

    private static void renderAbilityState(GuiGraphics graphics, AbilityInstance ability, ResourceLocation texture, int slotY) {
        // An enabled ability with a running activation timer first gets the disabled sprite at
        // full size. It then gets a bottom strip of the enabled sprite whose height is the timer's
        // fraction of 18. For example, timer 10 of 20 gives 9 pixels, drawn 9 pixels below the
        // slot top from V 74 - 9 = 65, which is the bottom 9 rows of the sprite that starts at row
        // 56.
        if (ability.isEnabled() && ability.activationTimer > 0 && ability.maxActivationTimer > 0) {
            int activationHeight = Math.max(1, Math.round(ability.activationTimer / (float) ability.maxActivationTimer * SLOT_SIZE));
            graphics.m_280218_(texture, SLOT_X, slotY + SLOT_Y, SLOT_STATE_DISABLED_U, SLOT_STATE_UNLOCKED_V, SLOT_SIZE, SLOT_SIZE);
            graphics.m_280218_(
                    texture,
                    SLOT_X,
                    slotY + SLOT_Y + SLOT_SIZE - activationHeight,
                    SLOT_STATE_ENABLED_U,
                    SLOT_STATE_LOCKED_V - activationHeight,
                    SLOT_SIZE,
                    activationHeight
            );
            return;
        }

        // Otherwise the column picks enabled or disabled and the row picks unlocked or locked,
        // giving one of four 18-pixel sprites.
        int stateU = ability.isEnabled() ? SLOT_STATE_ENABLED_U : SLOT_STATE_DISABLED_U;
        int stateV = ability.isUnlocked() ? SLOT_STATE_UNLOCKED_V : SLOT_STATE_LOCKED_V;
        graphics.m_280218_(texture, SLOT_X, slotY + SLOT_Y, stateU, stateV, SLOT_SIZE, SLOT_SIZE);
    }

    private static void renderCompactOverlay(
            Minecraft minecraft,
            GuiGraphics graphics,
            PoseStack poseStack,
            List<CyberwareAbilityBarLayout.VisibleAbility> visible,
            ResourceLocation texture
    ) {
        // The shader color is reset to white at the start, after each frame draw and at the end,
        // so no tint set earlier or inside the loop carries into later draws.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        for (int displayIndex = 0; displayIndex < visible.size(); displayIndex++) {
            CyberwareAbilityBarLayout.VisibleAbility visibleAbility = visible.get(displayIndex);
            AbilityInstance ability = visibleAbility.ability();
            if (ability == null) {
                continue;
            }

            int slotY = displayIndex * 22;
            // The 24-pixel frame is drawn at x 0, one slot pitch apart, from the overlay row at V
            // 168.
            graphics.m_280218_(texture, SLOT_OVERLAY_U, slotY, SLOT_OVERLAY_U, SLOT_OVERLAY_V, OVERLAY_SIZE, OVERLAY_SIZE);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

            Lighting.m_84931_();
            RenderSystem.enableBlend();
            if (!ability.isUnlocked()) {
                graphics.m_280218_(texture, SLOT_X, slotY + SLOT_Y, SLOT_LOCK_U, SLOT_LOCK_V, SLOT_SIZE, SLOT_SIZE);
            }

            AbilityColor color = ability.getProperty(Ability.COLOR);
            if (color != null) {
                // When set, the ability color is drawn as a 24-pixel sprite whose texture position
                // comes from the AbilityColor.
                graphics.m_280218_(texture, 0, slotY, color.getX(), color.getY(), 24, 24);
            }

            // Key hints index ABILITY_KEYS by originalIndex rather than displayIndex, so the key
            // shown does not depend on the compact slot position.
            renderKeyHint(minecraft, graphics, poseStack, ability, visibleAbility.originalIndex(), slotY, texture);
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void renderKeyHint(
            Minecraft minecraft,
            GuiGraphics graphics,
            PoseStack poseStack,
            AbilityInstance ability,
            int originalIndex,
            int slotY,
            ResourceLocation texture
    ) {
        if (minecraft.f_91074_ == null || !ability.getConfiguration().needsKey() || !ability.isUnlocked()) {
            return;
        }

        AbilityConfiguration.KeyType keyType = ability.getConfiguration().getKeyType();
        poseStack.m_85836_();
        // Moves hints 200 units forward in depth so they draw over the slot sprites.
        poseStack.m_252880_(0.0F, 0.0F, 200.0F);
        try {
            // An originalIndex past the end of ABILITY_KEYS draws nothing. Label text is
            // right-aligned to x 22, so a 6-pixel label starts at x 16.
            if (keyType == AbilityConfiguration.KeyType.KEY_BIND && originalIndex < PalladiumKeyMappings.ABILITY_KEYS.length) {
                Component key = PalladiumKeyMappings.ABILITY_KEYS[originalIndex].m_90863_();
                int keyWidth = minecraft.f_91062_.m_92852_(key);
                graphics.m_280614_(minecraft.f_91062_, key, 22 - keyWidth, slotY + 12, 16777215, false);
            } else if (keyType == AbilityConfiguration.KeyType.LEFT_CLICK) {
                graphics.m_280218_(texture, 16, slotY + 13, 24, 92, 5, 7);
            } else if (keyType == AbilityConfiguration.KeyType.RIGHT_CLICK) {
                graphics.m_280218_(texture, 16, slotY + 13, 29, 92, 5, 7);
            } else if (keyType == AbilityConfiguration.KeyType.SPACE_BAR) {
                graphics.m_280218_(texture, 11, slotY + 15, 34, 92, 10, 5);
            } else if (keyType == AbilityConfiguration.KeyType.SCROLL_UP) {
                graphics.m_280218_(texture, 16, slotY + 9, 24, 99, 5, 11);
            } else if (keyType == AbilityConfiguration.KeyType.SCROLL_DOWN) {
                graphics.m_280218_(texture, 16, slotY + 9, 29, 99, 5, 11);
            } else if (keyType == AbilityConfiguration.KeyType.SCROLL_EITHER) {
                graphics.m_280218_(texture, 16, slotY + 7, 34, 99, 5, 13);
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    private static void renderAbilityTooltip(
            Minecraft minecraft,
            GuiGraphics graphics,
            AbilityBarRenderer.Position position,
            AbilityInstance ability,
            int index
    ) {
        Component displayName = ability.getConfiguration().getDisplayName();
        int textWidth = minecraft.f_91062_.m_92852_(displayName);
        // The side is chosen from the position's string form. Names ending in LEFT put the tooltip
        // to the right of the slot at x 24; others end the box at x 0. For example, a 40-pixel
        // name gives a box from -50 to 0 with text at -45.
        boolean left = String.valueOf(position).endsWith("LEFT");
        int boxX = left ? 24 : -textWidth - 10;
        int textX = left ? 29 : -textWidth - 5;
        int y = index * 22;
        // The box is 14 pixels tall with 5 pixels of padding on each side of the text. It is
        // filled with Integer.MIN_VALUE, which as ARGB is half-transparent black.
        graphics.m_280509_(boxX, y + 5, boxX + textWidth + 10, y + 19, Integer.MIN_VALUE);
        graphics.m_280614_(minecraft.f_91062_, displayName, textX, y + 8, 16777215, false);
    }
}
