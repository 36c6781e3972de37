/*
 * Forge game tests that check pure temporal arithmetic without touching the world, registered
 * under the project_zaldevia namespace and run in the vanilla empty template.
 */
package com.zaldevia.sandevistan;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("project_zaldevia")
@PrefixGameTestTemplate(false)
public final class TemporalFieldGameTests
{
    private TemporalFieldGameTests()
    {
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty")
    public static void temporalOwnerExemptionMath(final GameTestHelper helper)
    {
        // Asserts that a strength of 0.85 with an owner penalty of 0.60 resolves to an effective
        // slow of 0.25 and a speed scale of 0.75, each within 1e-9. The first mismatch fails the
        // test with a message and returns.
        final double slowStrength = 0.85D;
        final double ownerPenalty = 0.60D;
        final double effectiveSlow = com.zaldevia.sandevistan.TemporalMath.resolveEffectiveSlow(slowStrength, ownerPenalty);
        final double effectiveSpeedScale = TemporalMath.speedScaleFromSlow(effectiveSlow);

        if (Math.abs(effectiveSlow - 0.25D) > 1.0E-9D)
        {
            helper.m_177284_("Expected effective slow 0.25 but got " + effectiveSlow);
            return;
        }

        if (Math.abs(effectiveSpeedScale - 0.75D) > 1.0E-9D)
        {
            helper.m_177284_("Expected effective speed 0.75 but got " + effectiveSpeedScale);
            return;
        }

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty")
    public static void temporalAccumulatorReleasesAfterEnoughProgress(final GameTestHelper helper)
    {
        final TemporalAccumulatorState accumulatorState = new TemporalAccumulatorState(99L);
        // reset() runs before stepping, so the check starts from whatever state reset() produces.
        accumulatorState.reset();

        // Scales 0.40, 0.40 and 0.20 sum to 1.0. The test passes only if the first two calls deny
        // a step and the third allows one.
        final boolean first = accumulatorState.allowStep(0.40D);
        final boolean second = accumulatorState.allowStep(0.40D);
        final boolean third = accumulatorState.allowStep(0.20D);

        if (!first && !second && third)
        {
            helper.m_177412_();
            return;
        }

        helper.m_177284_("Accumulator did not release on the expected step");
    }
}
