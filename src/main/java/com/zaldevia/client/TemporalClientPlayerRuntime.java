/*
 * Checks one client-wide TemporalPlayerActionBudget before a local action of a given family is
 * spent. It passes the local player state from ClientTemporalFieldView and mc.f_91073_.m_46467_().
 * clear empties that shared budget.
 */
package com.zaldevia.client;

import com.zaldevia.sandevistan.TemporalPlayerActionBudget;
import com.zaldevia.sandevistan.TemporalPlayerState;

import net.minecraft.client.Minecraft;

public final class TemporalClientPlayerRuntime {
    private static final TemporalPlayerActionBudget LOCAL_ACTION_BUDGET = new TemporalPlayerActionBudget();

    private TemporalClientPlayerRuntime() {
    }

    public static boolean tryConsumeLocalAction(TemporalPlayerActionBudget.ActionFamily family) {
        Minecraft mc = Minecraft.m_91087_();
        // Without f_91073_ or a family, the action is allowed without touching the budget.
        if (mc == null || mc.f_91073_ == null || family == null) {
            return true;
        }

        TemporalPlayerState playerState = ClientTemporalFieldView.getLocalState().playerState();
        return LOCAL_ACTION_BUDGET.tryConsume(family, playerState, mc.f_91073_.m_46467_());
    }

    public static void clear() {
        LOCAL_ACTION_BUDGET.clear();
    }
}
