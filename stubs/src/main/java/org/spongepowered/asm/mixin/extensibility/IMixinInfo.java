// Stand-in for the host's org.spongepowered.asm.mixin.extensibility.IMixinInfo, not the real class.
package org.spongepowered.asm.mixin.extensibility;

/**
 * Declares no methods in this stub; Mixin's interface exposes the mixin's name, config and
 * targets.
 */
public interface IMixinInfo {
}
