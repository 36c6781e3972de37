/*
 * Names the four attack kinds; TemporalAttackProfiles.forType maps each one to its profile.
 */
package com.zaldevia.sandevistan;

public enum TemporalAttackType {
    PLAYER_MELEE,
    MOB_MELEE,
    WARDEN_SONIC_BOOM,
    GUARDIAN_BEAM
}
