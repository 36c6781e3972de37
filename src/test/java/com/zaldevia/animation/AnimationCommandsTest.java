/*
 * Drives the arms, anim and fpanimdebug subcommands of /projectedgerunner through the launcher of
 * a single-player client game. Each test checks the chat lines a command prints and the state that
 * reaches the local player's client. Every runLine result ends with the command's return value,
 * "=> 1" when it succeeds and "=> 0" when it fails. The client side is read back through static
 * accessors, most of them keyed by Minecraft.m_91087_().f_91074_, the local player. Because
 * startsBeforeEachTest returns false, each test must call start before its first command, and one
 * test passes --no-op to it.
 */
package com.zaldevia.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.zaldevia.GameSession;
import com.zaldevia.client.animation.CyberAnimationClientState;
import com.zaldevia.client.animation.bedrock.BedrockAnimClientState;
import com.zaldevia.client.animation.bedrock.FirstPersonAnimationDebugState;
import com.zaldevia.client.animation.bedrock.FirstPersonTestGeoRig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

// S12-S14: the arms, anim and fpanimdebug commands typed by the player of a single-player game,
// and the state they send to the player's client.
class AnimationCommandsTest extends GameSession {
    /**
     * The full id of the loaded clip. Tests play it by the short name 1rst-arms_test and expect
     * this namespaced form back in messages and in the client state.
     */
    private static final String CLIP = "project_zaldevia:1st_and_3rd_arms_test/1rst-arms_test";

    AnimationCommandsTest() {
        super(Side.CLIENT, "zaldevia-anim");
    }

    // Each test starts the game itself, some with options of their own.
    @Override
    protected boolean startsBeforeEachTest() {
        return false;
    }

    @Test
    void armsTuneThePoseAndResetEndsTheSession() throws Exception {
        start();
        assertEquals(List.of("[Dev] [Zaldevia] First-person arm visibility = left for Dev", "=> 1"),
                launcher.runLine("/projectedgerunner arms visible left"));
        assertEquals(List.of("[Dev] [Zaldevia] Pose view scope = first_person for Dev", "=> 1"),
                launcher.runLine("/projectedgerunner arms view first"));
        assertEquals(List.of("[Dev] [Zaldevia] Arm right offset for Dev -> 1.000 2.000 3.500", "=> 1"),
                launcher.runLine("/projectedgerunner arms offset right 1 2 3.5"));
        // This names Dev as the target explicitly, and its output is not checked. The status line
        // below shows the -3600 z rotation was taken, which is the lowest value the argument
        // accepts: the next test shows -3601 refused.
        launcher.runLine("/projectedgerunner arms rotation left 90 0 -3600 Dev");
        // Offsets print with three decimals and rotations with one. The left arm carries only the
        // rotation and the right arm only the offset, so the two commands did not overwrite each
        // other.
        assertEquals(List.of("[Dev] [Zaldevia] Arms pose for Dev -> session=on view=first_person visible=left"
                + " L off=(0.000,0.000,0.000) rot=(90.0,0.0,-3600.0) R off=(1.000,2.000,3.500) rot=(0.0,0.0,0.0)", "=> 1"),
                launcher.runLine("/projectedgerunner arms status"));

        // The offset arguments fill the first three fields of ArmPoseAdjustment and the rotation
        // arguments fill the last three. Right (1, 2, 3.5) therefore becomes (1, 2, 3.5, 0, 0, 0).
        AnimationPoseAdjustment onClient = CyberAnimationClientState.get(Minecraft.m_91087_().f_91074_).orElseThrow().adjustment();
        assertEquals(new ArmPoseAdjustment(1, 2, 3.5, 0, 0, 0), onClient.rightArm());
        assertEquals(new ArmPoseAdjustment(0, 0, 0, 90, 0, -3600), onClient.leftArm());
        assertEquals(ArmVisibilityMode.LEFT, onClient.visibilityMode());
        assertEquals(PoseAdjustmentScope.FIRST_PERSON, onClient.poseScope());

        // Reset switches the session off and returns the view to both and visibility to auto. The
        // client then holds no adjustment at all (an empty Optional), rather than a zeroed one.
        List<String> reset = launcher.runLine("/projectedgerunner arms reset");
        assertEquals("[Dev] [Zaldevia] Reset arm pose and visibility for Dev", reset.get(0));
        assertTrue(reset.get(1).contains("session=off view=both visible=auto"), reset.get(1));
        assertTrue(CyberAnimationClientState.get(Minecraft.m_91087_().f_91074_).isEmpty());
    }

    @Test
    void commandsRefuseValuesOutOfRangeUnknownPlayersAndUnknownParts() throws Exception {
        start();
        // -3601 is one below the rotation floor. The first line carries the argument parser's
        // range error, and the last line is the failed result.
        List<String> rotation = launcher.runLine("/projectedgerunner arms rotation left 90 0 -3601");
        assertEquals("[Dev] Double must not be less than -3600.0, found -3601.0", rotation.get(0));
        assertEquals("=> 0", rotation.get(rotation.size() - 1));
        // Offsets are capped at 64 on each axis.
        assertTrue(launcher.runLine("/projectedgerunner arms offset left 65 0 0").get(0).contains("must not be more than 64.0"));
        assertEquals(List.of("[Dev] No player was found", "=> 0"), launcher.runLine("/projectedgerunner arms status Nobody"));
        // The trailing 20 is the play speed, which is capped at 16.
        assertTrue(launcher.runLine("/projectedgerunner anim play 1rst-arms_test true 20").get(0).contains("must not be more than 16.0"));
        assertTrue(launcher.runLine("/projectedgerunner fpanimdebug set geo 17 0 0").get(0).contains("must not be more than 16.0"));
        assertEquals(List.of("[Dev] [Zaldevia] Unknown FP animation debug part: legs", "=> 0"),
                launcher.runLine("/projectedgerunner fpanimdebug set legs 0 0 0"));
        // None of the refused commands changed anything: the arms session is off, no clip is
        // active, and every debug offset is still zero.
        assertTrue(launcher.runLine("/projectedgerunner arms status").get(0).contains("session=off"));
        assertTrue(launcher.runLine("/projectedgerunner anim status").get(0).contains("No animation active for Dev"));
        assertTrue(launcher.runLine("/projectedgerunner fpanimdebug status").get(0)
                .endsWith("arms=0.000 0.000 0.000, geo=0.000 0.000 0.000, cyberware=0.000 0.000 0.000"));
    }

    @Test
    void playerBelowLevelTwoCannotRunThem() throws Exception {
        // With --no-op the player starts below permission level two. Each command then fails with
        // "=> 0" and prints none of the mod's [Zaldevia] lines.
        start("--no-op");
        for (String command : new String[] {"arms status", "anim list", "fpanimdebug status"}) {
            List<String> out = launcher.runLine("/projectedgerunner " + command);
            assertEquals("=> 0", out.get(out.size() - 1), command);
            assertTrue(out.stream().noneMatch(l -> l.contains("[Zaldevia]")), command);
        }
    }

    @Test
    void animPlaysALoadedClipByItsShortNameAndStops() throws Exception {
        start();
        assertEquals(List.of("[Dev] [Zaldevia] Loaded project_zaldevia animations (1):", "[Dev]  - " + CLIP, "=> 1"),
                launcher.runLine("/projectedgerunner anim list"));
        // Three ticks pass before play, so the clip records startTick=3. Both the status line and
        // the client's ActiveClip report that tick.
        launcher.tick(3);
        // "true" turns looping on and 2 is the speed, which the message prints as x2.0. The short
        // name is resolved to the full CLIP id.
        assertEquals(List.of("[Dev] [Zaldevia] Playing animation " + CLIP + " (loop) on Dev @ x2.0", "=> 1"),
                launcher.runLine("/projectedgerunner anim play 1rst-arms_test true 2"));
        assertEquals(List.of("[Dev] [Zaldevia] Dev -> " + CLIP + " loop startTick=3 speed=2.0", "=> 1"),
                launcher.runLine("/projectedgerunner anim status Dev"));
        BedrockAnimClientState.ActiveClip clip = BedrockAnimClientState.get(Minecraft.m_91087_().f_91074_).orElseThrow();
        assertEquals(new ResourceLocation(CLIP), clip.animationId());
        assertEquals(3L, clip.startTick());

        assertEquals(List.of("[Dev] [Zaldevia] Animation stopped for Dev", "=> 1"), launcher.runLine("/projectedgerunner anim stop"));
        // A second stop still succeeds with "=> 1" and only reports that the animation was already
        // off.
        assertEquals(List.of("[Dev] [Zaldevia] Animation was already off for Dev", "=> 1"), launcher.runLine("/projectedgerunner anim stop"));
        assertTrue(BedrockAnimClientState.get(Minecraft.m_91087_().f_91074_).isEmpty());
    }

    @Test
    void firstPersonClipPosesTheTestRig() throws Exception {
        start();
        launcher.runLine("/projectedgerunner anim play 1rst-arms_test true");
        launcher.tick(5);
        FirstPersonTestGeoRig.PoseSnapshot pose = FirstPersonTestGeoRig.evaluatePose(Minecraft.m_91087_().f_91074_, 0.0F);
        assertNotNull(pose);
        // right_arm turns x 0 -> -30 degrees over 0.5 s, mirrored on the rig: 5 ticks is halfway. The left arm has no track.
        ModelPart right = new ModelPart(List.of(), Map.of());
        FirstPersonTestGeoRig.applyLocalAnimationDeltaToPart(pose, HumanoidArm.RIGHT, right);
        // Halfway through the track is -15 degrees, which becomes +15 on the mirrored rig. In
        // radians that is about 0.2618, checked to within 1e-4.
        assertEquals(Math.toRadians(15.0), right.f_104203_, 1.0E-4);
        ModelPart left = new ModelPart(List.of(), Map.of());
        FirstPersonTestGeoRig.applyLocalAnimationDeltaToPart(pose, HumanoidArm.LEFT, left);
        assertEquals(0.0F, left.f_104203_);
    }

    @Test
    void fpanimdebugSetsAddsAndResetsOffsetsOnTheClient() throws Exception {
        start();
        // Set replaces the arms offset with (1, 2, 3). Add then sums onto it, giving (2, 3, 4),
        // and the upper-case part name ARMS is accepted.
        launcher.runLine("/projectedgerunner fpanimdebug set arms 1 2 3");
        assertEquals(List.of("[Dev] [Zaldevia] FP animation debug added arms for Dev -> 1.000 1.000 1.000",
                "[Dev] [Zaldevia] FP animation debug Dev -> arms=2.000 3.000 4.000, geo=0.000 0.000 0.000, cyberware=0.000 0.000 0.000", "=> 1"),
                launcher.runLine("/projectedgerunner fpanimdebug add ARMS 1 1 1"));
        // "all" adds (16, 0, -16) to each part. Arms goes from (2, 3, 4) to (18, 3, -12), while
        // geo and cyberware go from zero to (16, 0, -16).
        List<String> all = launcher.runLine("/projectedgerunner fpanimdebug add all 16 0 -16 Dev");
        assertEquals("[Dev] [Zaldevia] FP animation debug Dev -> arms=18.000 3.000 -12.000, geo=16.000 0.000 -16.000, cyberware=16.000 0.000 -16.000",
                all.get(1));
        assertEquals(new FirstPersonAnimationDebugState.Offset(18, 3, -12), FirstPersonAnimationDebugState.get(FirstPersonAnimationDebugState.Target.ARMS));
        assertEquals(new FirstPersonAnimationDebugState.Offset(16, 0, -16), FirstPersonAnimationDebugState.get(FirstPersonAnimationDebugState.Target.GEO));

        // Resetting one part zeroes only that part, so cyberware keeps its (16, 0, -16).
        launcher.runLine("/projectedgerunner fpanimdebug reset geo");
        assertEquals(new FirstPersonAnimationDebugState.Offset(0, 0, 0), FirstPersonAnimationDebugState.get(FirstPersonAnimationDebugState.Target.GEO));
        assertEquals(new FirstPersonAnimationDebugState.Offset(16, 0, -16), FirstPersonAnimationDebugState.get(FirstPersonAnimationDebugState.Target.CYBERWARE));
        // The second output line of reset all is the full status, with every part back at zero.
        assertTrue(launcher.runLine("/projectedgerunner fpanimdebug reset all").get(1)
                .endsWith("arms=0.000 0.000 0.000, geo=0.000 0.000 0.000, cyberware=0.000 0.000 0.000"));
        assertEquals(new FirstPersonAnimationDebugState.Offset(0, 0, 0), FirstPersonAnimationDebugState.get(FirstPersonAnimationDebugState.Target.ARMS));
    }
}
