/*
 * Holds the shared string keys and numeric settings for the mod. These are score keys with an er_
 * prefix and persistent-data keys mostly prefixed cyberware_, cyberpsychosis_ or cyb_ga_. There
 * are also two tag strings, code values for axolotl kill types and cyberpsychosis transition
 * direction, and tick timings. The class keeps no state and has no behaviour. Every member is a
 * compile-time constant, so the language copies its value into each class that reads it, and a
 * changed value only takes effect in classes compiled again against it.
 */
package com.zaldevia;

/**
 * Being final with a private constructor, it can be neither subclassed nor instantiated and serves
 * only as a holder for constants.
 */
public final class ZaldeviaConstants {
    /**
     * Each score key is er_ followed by a short feature code such as sandy, axo, ga, cw, face, bp
     * or anim. Code reading or writing an entry sees the string, not the field name, so renaming a
     * field changes nothing stored, while editing a string points that code at a different entry.
     */
    public static final String SCORE_SANDEVISTAN_CHARGE = "er_sandy_charge";
    public static final String SCORE_SANDEVISTAN_ACTIVE = "er_sandy_active";
    public static final String SCORE_SANDEVISTAN_EXHAUST = "er_sandy_exhaust";
    public static final String SCORE_AXOLOTL_KILL_TRIGGER = "er_axo_kill_trigger";
    public static final String SCORE_AXOLOTL_LAST_KILL_TYPE = "er_axo_last_type";
    public static final String SCORE_AXOLOTL_KILLS_HOSTILE = "er_axo_kills_hostile";
    public static final String SCORE_AXOLOTL_KILLS_NEUTRAL = "er_axo_kills_neutral";
    public static final String SCORE_AXOLOTL_KILLS_PLAYER = "er_axo_kills_player";
    public static final String SCORE_GORILLA_STATE = "er_ga_state";
    public static final String SCORE_GORILLA_POWER = "er_ga_power";
    public static final String SCORE_GORILLA_GRAB_COOLDOWN = "er_ga_grab_cd";
    public static final String SCORE_GORILLA_AUGMENT = "er_ga_aug";
    public static final String SCORE_GORILLA_AUGMENT_COOLDOWN = "er_ga_aug_cd";
    public static final String SCORE_GORILLA_GRABBED_TARGET = "er_ga_grabbed";
    public static final String SCORE_GORILLA_FURY = "er_ga_fury";
    public static final String SCORE_GORILLA_MOVE = "er_ga_move";
    public static final String SCORE_GORILLA_FINISHER_UNLOCK = "er_ga_fin";
    public static final String SCORE_GORILLA_FURY_UNLOCK = "er_ga_fury_u";
    public static final String SCORE_GORILLA_SLAM_UNLOCK = "er_ga_slam";
    public static final String SCORE_GORILLA_SLAM_RADIUS = "er_ga_slam_r";
    public static final String SCORE_GORILLA_CONFIG = "er_ga_cfg";
    public static final String SCORE_CYBERWARE_ARMS_POINTER_COOLDOWN = "er_cw_cd_arms";
    public static final String SCORE_CYBERWARE_OS_POINTER_COOLDOWN = "er_cw_cd_os";
    public static final String SCORE_CYBERWARE_FACE_POINTER_COOLDOWN = "er_cw_cd_face";
    public static final String SCORE_CYBERWARE_CIRCULATORY_POINTER_COOLDOWN = "er_cw_cd_circ";
    public static final String SCORE_CYBERWARE_EXTRA_POINTER_COOLDOWN = "er_cw_cd_extra";
    public static final String SCORE_CYBERWARE_RUNTIME_READY = "er_cw_runtime_ready";
    public static final String SCORE_FACE_IMPLANT = "er_face_implant";
    public static final String SCORE_FACE_SCAN_MODE = "er_face_scan_mode";
    public static final String SCORE_FACE_ACTIVE_TICKS = "er_face_active_ticks";
    public static final String SCORE_FACE_ACTIVE_MAX = "er_face_active_max";
    public static final String SCORE_BLOOD_PUMP_ACTIVE_TICKS = "er_bp_active_ticks";
    public static final String SCORE_BLOOD_PUMP_ACTIVE_MAX = "er_bp_active_max";
    public static final String SCORE_BLOOD_PUMP_CHARGES = "er_bp_charges";
    public static final String SCORE_BLOOD_PUMP_CHARGES_MAX = "er_bp_charges_max";
    public static final String SCORE_CYBERWARE_OS_ICON = "er_cw_icon_os";
    public static final String SCORE_CYBERWARE_ARMS_ICON = "er_cw_icon_arms";
    public static final String SCORE_CYBERWARE_FACE_ICON = "er_cw_icon_face";
    public static final String SCORE_CYBERWARE_CIRCULATORY_ICON = "er_cw_icon_circ";
    public static final String SCORE_CYBERWARE_EXTRA_ICON = "er_cw_icon_extra";
    public static final String SCORE_AXOLOTL_PROC_APPLIED = "er_axo_proc_applied";
    public static final String SCORE_AXOLOTL_LAST_REDUCTION_BP = "er_axo_last_reduction_bp";
    public static final String SCORE_AXOLOTL_LAST_PROC_TICK = "er_axo_last_proc_tick";
    public static final String SCORE_ANIMATION_DEBUG = "er_anim_debug";
    /**
     * The three kill type codes 1, 2 and 3 are distinct and none of them is 0, so a stored 0
     * matches none of these types.
     */
    public static final int AXOLOTL_KILL_TYPE_HOSTILE = 1;
    public static final int AXOLOTL_KILL_TYPE_NEUTRAL = 2;
    public static final int AXOLOTL_KILL_TYPE_PLAYER = 3;
    /**
     * Persistent-data keys for cyberware state. Each is a complete key except the ones whose names
     * end in _PREFIX.
     */
    public static final String NBT_CYBERWARE_JOIN_LOCK_UNTIL = "cyberware_join_lock_until";
    public static final String NBT_CYBERWARE_OS_LOCK_UNTIL = "cyberware_os_lock_until";
    public static final String NBT_CYBERWARE_CAPACITY_PROFILE_BASE = "cyberware_capacity_profile_base";
    public static final String NBT_CYBERWARE_BLOOD_PUMP_CHARGES = "cyberware_bp_charges";
    public static final String NBT_CYBERWARE_BLOOD_PUMP_RECHARGE_PENDING = "cyberware_bp_recharge_pending";
    public static final String NBT_CYBERWARE_BLOOD_PUMP_RECHARGE_TICKS = "cyberware_bp_recharge_ticks";
    public static final String NBT_CYBERWARE_BLOOD_PUMP_CHARGES_MAX_SEEN = "cyberware_bp_charges_max_seen";
    /**
     * This string is itself the start of the next key, so a key such as
     * cyberware_bp_slot_recharge_max_0 also begins with cyberware_bp_slot_recharge_. A lookup that
     * matches keys only by startsWith on this prefix would take in both families.
     */
    public static final String NBT_CYBERWARE_BLOOD_PUMP_SLOT_RECHARGE_PREFIX = "cyberware_bp_slot_recharge_";
    public static final String NBT_CYBERWARE_BLOOD_PUMP_SLOT_RECHARGE_MAX_PREFIX = "cyberware_bp_slot_recharge_max_";
    /**
     * Each _PREFIX constant ends in an underscore, so appending a suffix such as 3 gives a
     * complete key like cyberware_bp_slot_inject_3.
     */
    public static final String NBT_CYBERWARE_BLOOD_PUMP_SLOT_INJECT_PREFIX = "cyberware_bp_slot_inject_";
    public static final String NBT_CYBERWARE_BLOOD_PUMP_SLOT_EFFECT_PREFIX = "cyberware_bp_slot_effect_";
    public static final String NBT_AXOLOTL_SANDEVISTAN_REDUCTION_SERIAL = "cyberware_axolotl_sande_reduction_serial";
    public static final String NBT_RIPPERDOC_POSTFX_LOCK_UNTIL = "ripperdoc_postfx_lock_until";
    /**
     * Gorilla persistent keys use cyb_ga_ while the gorilla score keys use er_ga_, so pairs such
     * as er_ga_aug and cyb_ga_aug never share a string.
     */
    public static final String NBT_GORILLA_TOGGLE_REQUEST = "cyb_ga_toggle_req";
    public static final String NBT_GORILLA_POWER_PRESENT = "cyb_ga_power_present";
    public static final String NBT_GORILLA_DAMAGE_TIER = "cyb_ga_dmg_tier";
    public static final String NBT_GORILLA_BLEED_TIER = "cyb_ga_bleed_tier";
    public static final String NBT_GORILLA_AUGMENT = "cyb_ga_aug";
    public static final String NBT_GORILLA_FINISHER_UNLOCK = "cyb_ga_finisher_unlock";
    public static final String NBT_GORILLA_FURY_UNLOCK = "cyb_ga_fury_unlock";
    public static final String NBT_GORILLA_SLAM_UNLOCK = "cyb_ga_slam_unlock";
    public static final String NBT_GORILLA_HAND_STASH = "cyb_ga_hand_stash";
    /**
     * Unlike the keys above, these four carry no feature prefix, so they are unique only within
     * whatever tag holds them, not across a shared top-level tag.
     */
    public static final String NBT_GORILLA_HAND_STASH_MAIN = "main";
    public static final String NBT_GORILLA_HAND_STASH_OFF = "off";
    public static final String NBT_GORILLA_HAND_STASH_SLOT = "slot";
    public static final String NBT_GORILLA_HAND_STASH_ACTIVE = "active";
    /**
     * Cyberpsychosis keys each spell out the full cyberpsychosis_ prefix, keeping them apart from
     * the cyberware_ keys in the same naming scheme.
     */
    public static final String NBT_CYBERPSYCHOSIS_STRESS = "cyberpsychosis_stress";
    public static final String NBT_CYBERPSYCHOSIS_STAGE = "cyberpsychosis_stage";
    public static final String NBT_CYBERPSYCHOSIS_PRESSURE = "cyberpsychosis_pressure";
    public static final String NBT_CYBERPSYCHOSIS_DEGRADATION = "cyberpsychosis_degradation";
    public static final String NBT_CYBERPSYCHOSIS_PHASE = "cyberpsychosis_phase";
    public static final String NBT_CYBERPSYCHOSIS_TRANSITION_ETA = "cyberpsychosis_transition_eta";
    public static final String NBT_CYBERPSYCHOSIS_TRANSITION_DIRECTION = "cyberpsychosis_transition_direction";
    public static final String NBT_CYBERPSYCHOSIS_TERMINAL_UNTIL = "cyberpsychosis_terminal_until";
    public static final String NBT_CYBERPSYCHOSIS_FINAL_RAMPAGE_UNTIL = "cyberpsychosis_final_rampage_until";
    public static final String NBT_CYBERPSYCHOSIS_EPISODE_UNTIL = "cyberpsychosis_episode_until";
    public static final String NBT_CYBERPSYCHOSIS_EPISODE_COOLDOWN_UNTIL = "cyberpsychosis_episode_cooldown_until";
    public static final String NBT_CYBERPSYCHOSIS_RENDER_SEED = "cyberpsychosis_render_seed";
    /**
     * Direction codes are signed: 1 for worsening and -1 for stabilizing, so the sign alone
     * separates the two active directions, and 0 means none.
     */
    public static final int CYBERPSYCHOSIS_DIRECTION_NONE = 0;
    public static final int CYBERPSYCHOSIS_DIRECTION_WORSENING = 1;
    public static final int CYBERPSYCHOSIS_DIRECTION_STABILIZING = -1;
    /**
     * Tag strings use a zaldevia_ prefix, unlike the other string families.
     */
    public static final String TAG_SANDEVISTAN_INTERNAL = "zaldevia_sandy_internal";
    public static final String TAG_RIPPERDOC_POSTFX_LOCK = "zaldevia_ripperdoc_lock";
    /**
     * 80 ticks is four seconds at the game's standard 20 ticks per second.
     */
    public static final long LOGIN_SANDEVISTAN_GUARD_TICKS = 80L;
    public static final int SANDEVISTAN_MAX_CHARGE = 10000;
    /**
     * The ripperdoc timings are chained by hand. Fade-in 20 plus sound 394 gives the effect delay
     * 414, and 414 plus fade-out 20 gives the total 434. Both sums are written as literals, so
     * changing any of the three durations means updating EFFECT_DELAY_TICKS and TOTAL_TICKS to
     * match.
     */
    public static final int RIPPERDOC_POSTFX_FADE_IN_TICKS = 20;
    public static final int RIPPERDOC_POSTFX_SOUND_TICKS = 394;
    public static final int RIPPERDOC_POSTFX_FADE_OUT_TICKS = 20;
    public static final int RIPPERDOC_POSTFX_EFFECT_DELAY_TICKS = 414;
    public static final int RIPPERDOC_POSTFX_TOTAL_TICKS = 434;

    private ZaldeviaConstants() {
    }
}
