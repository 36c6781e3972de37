// Stand-in for the host's com.tacz.guns.api.client.animation.statemachine.AnimationStateMachine, not the real class.
package com.tacz.guns.api.client.animation.statemachine;

public class AnimationStateMachine {
}
