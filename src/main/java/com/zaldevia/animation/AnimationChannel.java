/*
 * Two plain constants, GECKO and VISUAL, with no fields or behavior.
 */
package com.zaldevia.animation;

public enum AnimationChannel {
    GECKO,
    VISUAL
}
