// Stand-in for the host's org.spongepowered.asm.mixin.injection.callback.CallbackInfo, not the real class.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private boolean cancelled;

    /**
     * Cancels even when the injection is not cancellable; Mixin's cancel() throws in that case.
     */
    public void cancel() {
        cancelled = true;
    }
}
