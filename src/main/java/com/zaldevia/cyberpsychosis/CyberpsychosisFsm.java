/*
 * Holds the stateless rules of the cyberpsychosis state machine: fixed per-phase tables, periodic
 * sensory windows, control-state priority, and deterministic cue seeding and layout. Table lookups
 * clamp the phase to 0..5, so callers can pass any int. createCue takes severity and mask from
 * cueProfile, derives a seed with computeCueSeed and lets applyPhaseBleed add a bit from phase 5
 * on. layoutForCue later reuses that seed, so the same cue always lands in the same spot.
 */
package com.zaldevia.cyberpsychosis;

import net.minecraft.util.Mth;

/**
 * 赛博精神病 FSM 的纯逻辑层：窗口、phase 配置与 cue 视觉决策。
 */
public final class CyberpsychosisFsm {
    /** 视觉通道位掩码。 */
    public static final int VISUAL_MASK_NONE = 0;
    public static final int VISUAL_MASK_VISOR = 1;
    public static final int VISUAL_MASK_SYSTEM = 2;
    public static final int VISUAL_MASK_MOTOR = 4;
    public static final int VISUAL_MASK_SYNC = 8;
    /**
     * Each channel owns one bit, so masks combine with | and are tested with &. ALL is 1|2|4|8 =
     * 15.
     */
    public static final int VISUAL_MASK_ALL = VISUAL_MASK_VISOR | VISUAL_MASK_SYSTEM | VISUAL_MASK_MOTOR | VISUAL_MASK_SYNC;

    /** 各 phase 的节奏参数（间隔与持续时长的上下限）。 */
    private static final PhaseProfile[] PHASE_PROFILES = {
            new PhaseProfile(0, 240, 240, 60, 60, 1000, 1000, 480, 480, 80, 80, 600, 600, 280, 400),
            new PhaseProfile(1, 260, 360, 58, 88, 1000, 1000, 480, 480, 80, 80, 600, 600, 280, 400),
            new PhaseProfile(2, 200, 300, 86, 132, 800, 1200, 360, 600, 94, 146, 600, 600, 280, 400),
            new PhaseProfile(3, 160, 240, 128, 198, 560, 840, 280, 440, 138, 212, 500, 800, 280, 400),
            new PhaseProfile(4, 120, 180, 190, 286, 360, 560, 200, 320, 208, 312, 260, 400, 280, 400),
            new PhaseProfile(5, 100, 140, 260, 380, 240, 400, 160, 240, 276, 404, 180, 280, 280, 400)};

    /** 共享 eye cue 窗口的激活周期与占比，阶段越高占比越高。 */
    private static final SensoryWindowProfile[] SHARED_EYE_WINDOWS = {
            SensoryWindowProfile.disabled(11),
            new SensoryWindowProfile(120, 54, 11),
            new SensoryWindowProfile(100, 70, 11),
            new SensoryWindowProfile(84, 64, 11),
            new SensoryWindowProfile(70, 60, 11),
            new SensoryWindowProfile(56, 56, 11)
    };
    /** 监视者窗口的激活周期与占比：周期比共享窗口长、占比更低；phase 5 恒激活。 */
    private static final SensoryWindowProfile[] WATCHER_WINDOWS = {
            SensoryWindowProfile.disabled(31),
            SensoryWindowProfile.disabled(31),
            new SensoryWindowProfile(560, 220, 31),
            new SensoryWindowProfile(500, 300, 31),
            new SensoryWindowProfile(420, 340, 31),
            new SensoryWindowProfile(1, 1, 31)
    };
    /** 幻觉窗口的周期与占比；phase 5 恒激活。 */
    private static final SensoryWindowProfile[] HALLUCINATION_WINDOWS = {
            SensoryWindowProfile.disabled(47),
            SensoryWindowProfile.disabled(47),
            new SensoryWindowProfile(320, 38, 47),
            new SensoryWindowProfile(250, 72, 47),
            new SensoryWindowProfile(180, 105, 47),
            new SensoryWindowProfile(1, 1, 47)
    };

    /** 默认控制段时序配置。 */
    public static final ControlProfile CONTROL_PROFILE = new ControlProfile(120 * 20, 120, 20, 80, 260, 20, 210, 500);

    private CyberpsychosisFsm() {
    }

    /** 语义化 cue 种类。 */
    public enum CueKind {
        NONE,
        WARNING,
        MISFIRE,
        DEBUFF,
        MOTOR_LOCK,
        PHASE_SHIFT_UP,
        PHASE_SHIFT_DOWN,
        WATCHER_EYES,
        HALLUCINATION,
        EPISODE_START,
        CONTROL_LOCK,
        TERMINAL_WINDOW,
        DEBUG;

        /**
         * An ordinal that is negative or at least 13 falls back to NONE instead of throwing, so an
         * ordinal stored as an int always decodes to some constant.
         */
        public static CueKind byOrdinal(int ordinal) {
            CueKind[] values = CueKind.values();
            return ordinal < 0 || ordinal >= values.length ? NONE : values[ordinal];
        }
    }

    /** 通道决定 cue 挂到哪一位视觉辅助。 */
    public enum CueChannel {
        NONE(VISUAL_MASK_NONE),
        VISOR(VISUAL_MASK_VISOR),
        SYSTEM(VISUAL_MASK_SYSTEM),
        MOTOR(VISUAL_MASK_MOTOR),
        SYNC(VISUAL_MASK_SYNC);

        private final int visualMask;

        CueChannel(int visualMask) {
            this.visualMask = visualMask;
        }

        public int visualMask() {
            return visualMask;
        }

        public static CueChannel byOrdinal(int ordinal) {
            CueChannel[] values = CueChannel.values();
            return ordinal < 0 || ordinal >= values.length ? NONE : values[ordinal];
        }
    }

    /** cue 的严重度分级。 */
    public enum CueSeverity {
        NONE,
        LOW,
        MEDIUM,
        HIGH,
        CRITICAL;

        public static CueSeverity byOrdinal(int ordinal) {
            CueSeverity[] values = CueSeverity.values();
            return ordinal < 0 || ordinal >= values.length ? NONE : values[ordinal];
        }
    }

    public enum ControlState {
        NORMAL,
        ESCALATING,
        PARANOIA,
        CONTROL_LOCK,
        EPISODE_LEAD_IN,
        BERSERK,
        FINAL_RAMPAGE;

        public static ControlState byOrdinal(int ordinal) {
            ControlState[] values = ControlState.values();
            return ordinal < 0 || ordinal >= values.length ? NORMAL : values[ordinal];
        }

        /**
         * Four of the seven states block input. NORMAL, ESCALATING and PARANOIA leave the player
         * in control.
         */
        public boolean locksPlayerInput() {
            return this == CONTROL_LOCK || this == EPISODE_LEAD_IN || this == BERSERK || this == FINAL_RAMPAGE;
        }
    }

    /**
     * One row of PHASE_PROFILES: min/max bounds for each rhythm, with phase equal to the row
     * index. For example, the popup interval is 260..360 at phase 1 and shrinks to 100..140 at
     * phase 5.
     */
    public record PhaseProfile(
            int phase,
            int popupIntervalMin,
            int popupIntervalMax,
            int popupDurationMin,
            int popupDurationMax,
            int misfireIntervalMin,
            int misfireIntervalMax,
            int debuffIntervalMin,
            int debuffIntervalMax,
            int debuffPopupDurationMin,
            int debuffPopupDurationMax,
            int motorLockIntervalMin,
            int motorLockIntervalMax,
            int episodeDelayMin,
            int episodeDelayMax
    ) {
    }

    /**
     * A repeating on/off window: activeTicks of every cycleTicks are on, shifted per renderSeed.
     * seedOffset differs per table (11, 31, 47), so the three windows do not switch together. A
     * cycle of 1 with 1 active tick means permanently on.
     */
    public record SensoryWindowProfile(int cycleTicks, int activeTicks, int seedOffset) {
        public boolean enabled() {
            return cycleTicks > 0 && activeTicks > 0;
        }

        private static SensoryWindowProfile disabled(int seedOffset) {
            return new SensoryWindowProfile(0, 0, seedOffset);
        }
    }

    /**
     * The default CONTROL_PROFILE sets the terminal window to 120 * 20 = 2400 ticks. An episode's
     * lead-in plus berserk (20 + 80) fits inside its 120-tick total, and the final rampage's (20 +
     * 210) fits inside 260.
     */
    public record ControlProfile(
            int terminalWindowTicks,
            int episodeTotalTicks,
            int episodeLeadInTicks,
            int episodeBerserkTicks,
            int finalRampageTotalTicks,
            int finalRampageLeadInTicks,
            int finalRampageBerserkTicks,
            int episodeCooldownTicks
    ) {
    }

    public record CueProfile(CueKind kind, CueChannel channel, CueSeverity severity, int visualMask, boolean persistent) {
    }

    /**
     * A finished cue as createCue returns it: text is never null, durationTicks and phase are at
     * least 0, and seed is what layoutForCue passes to layoutForSeed.
     */
    public record CueWindow(
            CueKind kind,
            CueChannel channel,
            CueSeverity severity,
            String text,
            int durationTicks,
            int phase,
            int visualMask,
            int seed,
            boolean persistent
    ) {
        public boolean present() {
            return kind != CueKind.NONE;
        }
    }

    public record CueLayout(double xNorm, double yNorm, int warningQuadrant, int bleedMask) {
    }

    /** 取某个 phase 的配置，超出范围自动钳制，避免调用方做边界判断。 */
    public static PhaseProfile phaseProfile(int phase) {
        // With the phase clamped, phase 7 reads the phase 5 row and -1 reads the phase 0 row. The
        // three window getters below clamp the same way against their six-row tables.
        return PHASE_PROFILES[Mth.m_14045_(phase, 0, PHASE_PROFILES.length - 1)];
    }

    public static SensoryWindowProfile sharedEyeWindow(int phase) {
        return SHARED_EYE_WINDOWS[Mth.m_14045_(phase, 0, SHARED_EYE_WINDOWS.length - 1)];
    }

    public static SensoryWindowProfile watcherWindow(int phase) {
        return WATCHER_WINDOWS[Mth.m_14045_(phase, 0, WATCHER_WINDOWS.length - 1)];
    }

    public static SensoryWindowProfile hallucinationWindow(int phase) {
        return HALLUCINATION_WINDOWS[Mth.m_14045_(phase, 0, HALLUCINATION_WINDOWS.length - 1)];
    }

    /** 判断当前时间是否落在一个可开关窗口的激活区间。{@link SensoryWindowProfile#enabled} 为 false（周期或占比为 0）恒返回 false。 */
    public static boolean isWindowActive(SensoryWindowProfile profile, long now, int renderSeed) {
        if (profile == null || !profile.enabled()) {
            return false;
        }
        // Shortcut for the always-on profiles (phase 5 watcher and hallucination); the modulo
        // below would also give 0 < 1.
        if (profile.cycleTicks() == 1) {
            return true;
        }
        // The seed-derived shift lies in 0..cycle-1. Example with the phase 1 shared window (120,
        // 54, 11): the factor is 11*31+17 = 358, and renderSeed 1 shifts by 358 mod 120 = 118. At
        // now 0 the position is 118, not below 54, so inactive; at now 2 it wraps to 0, so active.
        long timeline = now + Math.floorMod(renderSeed * (profile.seedOffset() * 31L + 17L), profile.cycleTicks());
        return Math.floorMod(timeline, profile.cycleTicks()) < profile.activeTicks();
    }

    /** 把"当前处于哪个窗口周期"压成一颗 seed，窗口周期切换时会变，同一周期内保持稳定。 */
    public static int computeWindowSeed(long now, int renderSeed, SensoryWindowProfile profile) {
        // Without a usable window, the seed depends only on renderSeed and never changes over
        // time.
        if (profile == null || !profile.enabled()) {
            return mix32(renderSeed);
        }
        int cycle = Math.max(1, profile.cycleTicks());
        // Uses the same shift as isWindowActive, so cycleIndex steps up exactly where the position
        // wraps to 0, the first tick of an active span. Each on-span and the off-time after it
        // share one seed.
        long timeline = now + Math.floorMod(renderSeed * (profile.seedOffset() * 31L + 17L), cycle);
        long cycleIndex = Math.floorDiv(timeline, cycle);
        // Multiplication binds tighter than ^, so only the cycle index and the offset are scaled
        // before being XORed into renderSeed. The int products wrap on overflow.
        return mix32(renderSeed ^ (int) cycleIndex * 0x45D9F3B ^ profile.seedOffset() * 0x9E3779B9);
    }

    public static CueWindow createCue(
            CueKind kind,
            CueChannel channel,
            String text,
            int durationTicks,
            int phase,
            int renderSeed,
            long anchorTick,
            boolean persistent
    ) {
        // The profile turns a null channel into NONE, and both the seed and the record use that
        // channel, not the argument.
        CueProfile profile = cueProfile(kind, channel, phase, persistent);
        int seed = computeCueSeed(renderSeed, anchorTick, kind, profile.channel());
        int visualMask = applyPhaseBleed(profile.visualMask(), phase, seed);
        return new CueWindow(
                profile.kind(),
                profile.channel(),
                profile.severity(),
                text == null ? "" : text,
                Math.max(0, durationTicks),
                Math.max(0, phase),
                visualMask,
                seed,
                profile.persistent()
        );
    }

    /** 按 kind 给出 cue 的通道、严重度与 visual mask。 */
    public static CueProfile cueProfile(CueKind kind, CueChannel channel, int phase, boolean persistent) {
        CueChannel effectiveChannel = channel == null ? CueChannel.NONE : channel;
        CueSeverity severity = severityFor(phase, kind);
        // The switch covers all 13 kinds with no default, so a new kind must be given a mask
        // before it compiles. kind must be non-null, since switching on null throws in severityFor
        // first.
        int mask = switch (kind) {
            // WARNING and DEBUFF follow the caller's channel and default to the SYSTEM bit (2)
            // when none is given; the other kinds ignore the channel for the mask.
            case WARNING -> effectiveChannel == CueChannel.NONE ? CueChannel.SYSTEM.visualMask() : effectiveChannel.visualMask();
            case MISFIRE -> VISUAL_MASK_SYSTEM | VISUAL_MASK_MOTOR;
            case DEBUFF -> effectiveChannel == CueChannel.NONE ? CueChannel.SYSTEM.visualMask() : effectiveChannel.visualMask();
            case MOTOR_LOCK -> VISUAL_MASK_MOTOR | VISUAL_MASK_SYNC;
            case WATCHER_EYES, HALLUCINATION -> VISUAL_MASK_VISOR | VISUAL_MASK_SYNC;
            case EPISODE_START, CONTROL_LOCK -> VISUAL_MASK_VISOR | VISUAL_MASK_SYSTEM | VISUAL_MASK_MOTOR;
            case TERMINAL_WINDOW -> VISUAL_MASK_VISOR | VISUAL_MASK_SYSTEM | VISUAL_MASK_MOTOR | VISUAL_MASK_SYNC;
            case PHASE_SHIFT_UP, PHASE_SHIFT_DOWN, DEBUG, NONE -> VISUAL_MASK_NONE;
        };
        return new CueProfile(kind, effectiveChannel, severity, mask, persistent);
    }

    /** severity 由 phase 与 kind 共同决定：相同 kind 落在更高 phase 时强度递增。 */
    public static CueSeverity severityFor(int phase, CueKind kind) {
        if (kind == CueKind.NONE) {
            return CueSeverity.NONE;
        }
        return switch (kind) {
            // Example: WARNING is LOW at phases 0-1, MEDIUM at 2-3, HIGH at 4 and CRITICAL from 5.
            case WARNING -> {
                if (phase >= 5) {
                    yield CueSeverity.CRITICAL;
                }
                yield phase >= 4 ? CueSeverity.HIGH : phase >= 2 ? CueSeverity.MEDIUM : CueSeverity.LOW;
            }
            // These kinds never drop below MEDIUM, while PHASE_SHIFT_DOWN below never rises above
            // MEDIUM.
            case MISFIRE, DEBUFF, MOTOR_LOCK, WATCHER_EYES, HALLUCINATION -> phase >= 5 ? CueSeverity.CRITICAL : phase >= 4 ? CueSeverity.HIGH : CueSeverity.MEDIUM;
            case EPISODE_START, CONTROL_LOCK, TERMINAL_WINDOW -> phase >= 5 ? CueSeverity.CRITICAL : CueSeverity.HIGH;
            case PHASE_SHIFT_UP -> phase >= 4 ? CueSeverity.CRITICAL : phase >= 3 ? CueSeverity.HIGH : CueSeverity.MEDIUM;
            case PHASE_SHIFT_DOWN -> phase >= 4 ? CueSeverity.MEDIUM : CueSeverity.LOW;
            case DEBUG -> CueSeverity.LOW;
            case NONE -> CueSeverity.NONE;
        };
    }

    /**
     * 按优先级解析控制语义：
     * 1. 最终失控 -> FINAL_RAMPAGE，berserk 窗口 -> BERSERK，控制段进行中 -> EPISODE_LEAD_IN，控制锁定 -> CONTROL_LOCK
     * 2. 监视者 / 幻觉激活或 phase >= 4 -> PARANOIA
     * 3. phase >= 1 -> ESCALATING
     * 4. 其余保持 NORMAL
     */
    public static ControlState resolveControlState(
            int renderPhase,
            boolean watcherEyesActive,
            boolean hallucinationActive,
            boolean controlLocked,
            boolean episodeActive,
            boolean finalRampageActive,
            boolean berserkWindowActive
    ) {
        // The first true flag wins: with both finalRampageActive and berserkWindowActive set, the
        // result is FINAL_RAMPAGE. Any of the four lock flags outranks paranoia.
        if (finalRampageActive) {
            return ControlState.FINAL_RAMPAGE;
        }
        if (berserkWindowActive) {
            return ControlState.BERSERK;
        }
        if (episodeActive) {
            return ControlState.EPISODE_LEAD_IN;
        }
        if (controlLocked) {
            return ControlState.CONTROL_LOCK;
        }
        // Phase 4 and above counts as paranoia even with neither sensory window on.
        if (hallucinationActive || watcherEyesActive || renderPhase >= 4) {
            return ControlState.PARANOIA;
        }
        if (renderPhase >= 1) {
            return ControlState.ESCALATING;
        }
        return ControlState.NORMAL;
    }

    /** 为一条 cue 派生出稳定 seed，供视觉位置与通道泄漏决策使用；同一 cue 的 seed 恒定。 */
    public static int computeCueSeed(int renderSeed, long anchorTick, CueKind kind, CueChannel channel) {
        // Each input is spread by its own 64-bit multiplier before the XOR and the mix, so
        // identical renderSeed, anchorTick, kind and channel always give the same seed. kind and
        // channel must be non-null.
        long mixed = mix64(
                ((long) renderSeed << 32)
                        ^ (anchorTick * 0x9E3779B97F4A7C15L)
                        ^ ((long) kind.ordinal() * 0xBF58476D1CE4E5B9L)
                        ^ ((long) channel.ordinal() * 0x94D049BB133111EBL)
        );
        return (int) mixed;
    }

    public static CueLayout layoutForCue(CueWindow cue) {
        if (cue == null || !cue.present()) {
            return new CueLayout(0.5D, 0.5D, 0, VISUAL_MASK_NONE);
        }
        return layoutForSeed(cue.seed(), cue.phase(), cue.visualMask());
    }

    /** 把一颗 cue seed 解释为画面位置、警示象限与泄漏掩码；位置钳在屏幕安全带内。 */
    public static CueLayout layoutForSeed(int cueSeed, int phase, int visualMask) {
        long mixed = mix64(((long) cueSeed << 32) ^ ((long) phase * 0x9E3779B97F4A7C15L) ^ (long) visualMask);
        // Sixteen bits give a fraction f in 0..1, so x = 0.12 + f*0.76 spans 0.12..0.88 and y =
        // 0.08 + f*0.68 spans 0.08..0.76. For f = 0.5, x is 0.50 and y is 0.42.
        double xNorm = 0.12D + (((mixed >>> 11) & 0xFFFFL) / 65535.0D) * 0.76D;
        double yNorm = 0.08D + (((mixed >>> 31) & 0xFFFFL) / 65535.0D) * 0.68D;
        int quadrant = Math.floorMod((int) (mixed >>> 47), 4);
        // A second roll, using a seed that differs from createCue's, so bleedMask can carry one
        // more bit than the cue's visualMask. Bleed only ORs, so it never removes bits.
        int bleedMask = applyPhaseBleed(visualMask, phase, cueSeed ^ (int) (mixed >>> 17));
        return new CueLayout(xNorm, yNorm, quadrant, bleedMask);
    }

    /** phase 5 起按 seed 有一定概率额外"泄漏"进一位视觉辅助。 */
    public static int applyPhaseBleed(int visualMask, int phase, int seed) {
        // Below phase 5, or with no bits set, the mask passes through unchanged.
        if (phase < 5 || visualMask == VISUAL_MASK_NONE) {
            return visualMask;
        }
        long mixed = mix64(((long) seed << 32) ^ ((long) phase * 0xBF58476D1CE4E5B9L));
        // An 8-bit value in 0..255 bleeds only below 52, so about 52/256, roughly 20%, of seeds
        // add a bit.
        if (((mixed >>> 7) & 0xFFL) >= 52L) {
            return visualMask;
        }
        int extra = switch (Math.floorMod((int) (mixed >>> 19), 4)) {
            case 0 -> VISUAL_MASK_VISOR;
            case 1 -> VISUAL_MASK_SYSTEM;
            case 2 -> VISUAL_MASK_MOTOR;
            default -> VISUAL_MASK_SYNC;
        };
        return visualMask | extra;
    }

    /**
     * A target of Long.MAX_VALUE gives Integer.MAX_VALUE, and a target at or below 0 gives 0.
     * Otherwise the gap is clamped to 0..Integer.MAX_VALUE: with now 100, target 140 gives 40 and
     * target 90 gives 0.
     */
    public static int remainingTicks(long now, long targetTick) {
        if (targetTick == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (targetTick <= 0L) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, targetTick - now));
    }

    public static int mix32(int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        mixed ^= mixed >>> 16;
        return mixed;
    }

    /**
     * 64-bit counterpart of mix32 with the same xor-shift and multiply steps; cue seeds and
     * layouts rely on it being deterministic.
     */
    public static long mix64(long value) {
        long mixed = value;
        mixed ^= mixed >>> 30;
        mixed *= 0xBF58476D1CE4E5B9L;
        mixed ^= mixed >>> 27;
        mixed *= 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;
        return mixed;
    }
}
