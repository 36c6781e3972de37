// Stand-in for the host's org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable, not the real class.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    /**
     * Unlike Mixin, never throws for a non-cancellable injector.
     */
    public void setReturnValue(R returnValue) {
        this.returnValue = returnValue;
        cancel();
    }

    public R getReturnValue() {
        return returnValue;
    }

    public boolean getReturnValueZ() {
        return returnValue instanceof Boolean b && b;
    }
}
