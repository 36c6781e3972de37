// Stand-in for the host's com.tacz.guns.client.animation.statemachine.GunAnimationStateContext, not the real class.
package com.tacz.guns.client.animation.statemachine;

public class GunAnimationStateContext {
}
