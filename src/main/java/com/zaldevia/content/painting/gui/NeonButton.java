/*
 * A clickable button whose label, tooltip, highlight flag and danger flag can each come from a
 * callback that is read again every time m_87963_ runs. The fluent setters store a supplier or an
 * icon and return the same instance, so calls can be chained after construction. Each m_87963_
 * call first updates the label and tooltip, but only when their text has changed. It then hands
 * position, size and flags to one of three CyberTheme methods: danger chrome, icon chrome or text
 * chrome. Pressing the button runs the Runnable given to the constructor.
 */
package com.zaldevia.content.painting.gui;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class NeonButton extends AbstractButton {

    private final Runnable onPress;
    private Supplier<String> labelSupplier;
    private BooleanSupplier highlightSupplier;
    private BooleanSupplier dangerSupplier;
    private Supplier<Component> tooltipSupplier;
    private CyberIcons.Icon icon;
    /**
     * Text of the last tooltip built from tooltipSupplier. It starts null, so the first call
     * always builds one; later calls build a new Tooltip only when the text differs.
     */
    private String lastTooltipText;

    public NeonButton(int x, int y, int width, int height, String label, Runnable onPress) {
        super(x, y, width, height, Component.m_237113_(label));
        this.onPress = onPress;
    }

    @Override
    public void m_5691_() {
        this.onPress.run();
    }

    public NeonButton label(Supplier<String> supplier) {
        this.labelSupplier = supplier;
        return this;
    }

    public NeonButton highlight(BooleanSupplier supplier) {
        this.highlightSupplier = supplier;
        return this;
    }

    public NeonButton danger(BooleanSupplier supplier) {
        this.dangerSupplier = supplier;
        return this;
    }
    
    public NeonButton tooltip(String text) {
        this.m_257544_(Tooltip.m_257550_(Component.m_237113_(text)));
        return this;
    }
    
    /**
     * The shortcut goes on its own line below the text. For example, "Undo" and "Ctrl+Z" give a
     * two-line tooltip.
     */
    public NeonButton tooltip(String text, String shortcut) {
        this.m_257544_(Tooltip.m_257550_(Component.m_237113_(text + "\n" + shortcut)));
        return this;
    }

    /**
     * The String overloads set the tooltip once. This supplier is applied on each m_87963_ call
     * instead, so it replaces any tooltip set earlier as soon as the first call runs.
     */
    public NeonButton tooltip(Supplier<Component> supplier) {
        this.tooltipSupplier = supplier;
        return this;
    }

    public NeonButton icon(CyberIcons.Icon icon) {
        this.icon = icon;
        return this;
    }

    @Override
    protected void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (labelSupplier != null) {
            // The supplier must return a non-null string, because equals is called on the result.
            // The message is replaced only when the text actually differs.
            String newLabel = labelSupplier.get();
            if (!newLabel.equals(m_6035_().getString())) {
                this.m_93666_(Component.m_237113_(newLabel));
            }
        }
        
        if (tooltipSupplier != null) {
            Component t = tooltipSupplier.get();
            String current = t.getString();
            if (!current.equals(lastTooltipText)) {
                lastTooltipText = current;
                this.m_257544_(Tooltip.m_257550_(t));
            }
        }

        // A supplier that was never set counts as false for both flags.
        boolean highlight = highlightSupplier != null && highlightSupplier.getAsBoolean();
        boolean danger = dangerSupplier != null && dangerSupplier.getAsBoolean();
        
        // Danger takes priority: the highlight flag and any icon are ignored, and the early return
        // skips the other two styles.
        if (danger) {
            CyberTheme.drawDangerButtonChrome(
                    gfx,
                    Minecraft.m_91087_().f_91062_,
                    this.m_252754_(),
                    this.m_252907_(),
                    this.f_93618_,
                    this.f_93619_,
                    m_6035_().getString(),
                    m_198029_(),
                    this.f_93623_
            );
            return;
        }
        
        if (icon != null) {
            // Icon buttons take no font and no label text, so the current message is not passed.
            CyberTheme.drawIconButtonChrome(gfx, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, icon, highlight, m_198029_(), this.f_93623_);
        } else {
            CyberTheme.drawButtonChrome(
                    gfx,
                    Minecraft.m_91087_().f_91062_,
                    this.m_252754_(),
                    this.m_252907_(),
                    this.f_93618_,
                    this.f_93619_,
                    m_6035_().getString(),
                    highlight,
                    m_198029_(),
                    this.f_93623_
            );
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
        this.m_168802_(narrationElementOutput);
    }
}
