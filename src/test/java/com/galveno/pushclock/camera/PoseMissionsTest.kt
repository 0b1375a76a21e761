package com.galveno.pushclock.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.ui.mission.ExerciseKind
import com.galveno.pushclock.ui.mission.TimedExerciseKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Pose frames through the app's own controllers as the camera feeds them: a frame (markers drawn
 * where the pose stand-in reads each landmark) → PoseLandmarkerHelper → strategy/verifier → the
 * controller's published count, framing flag and completion. CameraX cannot bind here (no camera), so
 * the frames go straight into the controller's detector and its completion callback is set directly.
 */
@RunWith(AndroidJUnit4::class)
class PoseMissionsTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private var timestampMs = 1_000L

    /** A frame with a marker for each given MediaPipe landmark index at normalized (x, y). */
    private fun frame(vararg joints: Pair<Int, Pair<Double, Double>>): Bitmap {
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for ((k, at) in joints) {
            val x = (at.first * 200).toInt()
            val y = (at.second * 200).toInt()
            for (dx in 0..1) for (dy in 0..1) bitmap.setPixel(x + dx, y + dy, Color.argb(255, 254, k, 1))
        }
        return bitmap
    }

    private infix fun Double.at(y: Double) = this to y

    /**
     * Feeds [bitmap] [times] times, 100 ms apart, through the controller's pose detector. The
     * strategies and verifiers time reps and holds with the wall clock, so the frames really are spaced.
     */
    private fun feed(controller: Any, bitmap: Bitmap, times: Int = 6) {
        val helper = controller.javaClass.getDeclaredField("helper").apply { isAccessible = true }.get(controller) as PoseLandmarkerHelper
        repeat(times) {
            Thread.sleep(100)
            timestampMs += 100
            helper.detect(bitmap, timestampMs)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Runs [kind] to a goal of two reps; [alternate]: each position is one rep (one side, then the other). */
    private fun exercise(kind: ExerciseKind, vararg positions: Bitmap, alternate: Boolean = false, reps: Int = 2) {
        var finished = false
        val controller = ExerciseMissionController(activity, kind.makeStrategy(reps))
        onComplete(controller) { finished = true }
        repeat(reps) { rep ->
            assertFalse(finished)
            if (alternate) feed(controller, positions[rep % positions.size]) else positions.forEach { feed(controller, it) }
            assertEquals("$kind rep ${rep + 1}", rep + 1, controller.count.value)
        }
        assertTrue("$kind finishes at its goal", finished)
        controller.close()
    }

    /** The completion callback bind() would set (CameraX itself cannot bind here). */
    private fun onComplete(controller: Any, callback: () -> Unit) =
        controller.javaClass.getDeclaredField("onComplete").apply { isAccessible = true }.set(controller, callback)

    // Landmarks: shoulders 11/12, elbows 13/14, wrists 15/16, hips 23/24, knees 25/26, ankles 27/28.
    private fun arms(wristLeft: Pair<Double, Double>, wristRight: Pair<Double, Double>, elbowDy: Double = 0.15) = arrayOf(
        11 to (0.4 at 0.3), 12 to (0.6 at 0.3), 13 to (0.4 at 0.3 + elbowDy), 14 to (0.6 at 0.3 + elbowDy),
        15 to wristLeft, 16 to wristRight,
    )

    @Test
    fun pushUpsCountEachBendAndStraightenAndAFrameMissingTheArmsCountsNothing() {
        val hips = arrayOf(23 to (0.45 at 0.4), 24 to (0.55 at 0.4))
        val straight = frame(*arms(0.4 at 0.6, 0.6 at 0.6), *hips)
        val bent = frame(*arms(0.55 at 0.45, 0.75 at 0.45), *hips)

        val controller = ExerciseMissionController(activity, ExerciseKind.PUSHUPS.makeStrategy(5))
        feed(controller, frame(11 to (0.4 at 0.3), 12 to (0.6 at 0.3), *hips))
        assertFalse("framing hint: elbows and wrists are missing", controller.requiredJointsInFrame.value)
        assertTrue(controller.pose.value != null)
        // Bent, then straightened with the wrists out of frame: no rep.
        feed(controller, bent)
        feed(controller, frame(*arms(0.4 at 0.6, 0.6 at 0.6).dropLast(2).toTypedArray(), *hips))
        assertEquals(0, controller.count.value)
        assertFalse(controller.requiredJointsInFrame.value)
        feed(controller, frame())
        assertEquals("no person, no pose", null, controller.pose.value)
        controller.close()

        exercise(ExerciseKind.PUSHUPS, bent, straight)
    }

    @Test
    fun eachExerciseStrategyCountsRepsFromPoseFramesUpToItsGoal() {
        val standingLegs = arrayOf(23 to (0.45 at 0.5), 24 to (0.55 at 0.5), 25 to (0.45 at 0.7), 26 to (0.55 at 0.7), 27 to (0.45 at 0.9), 28 to (0.55 at 0.9))
        val squatLegs = arrayOf(23 to (0.25 at 0.7), 24 to (0.35 at 0.7), 25 to (0.45 at 0.7), 26 to (0.55 at 0.7), 27 to (0.45 at 0.9), 28 to (0.55 at 0.9))
        exercise(ExerciseKind.SQUATS, frame(*squatLegs), frame(*standingLegs))

        // Sit-ups (filmed in landscape): lying back opens the hip angle, sitting up closes it.
        val lying = frame(11 to (0.2 at 0.5), 23 to (0.5 at 0.5), 25 to (0.7 at 0.4))
        val sitting = frame(11 to (0.55 at 0.2), 23 to (0.5 at 0.5), 25 to (0.7 at 0.4))
        exercise(ExerciseKind.SITUPS, lying, sitting)

        val hips = arrayOf(23 to (0.45 at 0.55), 24 to (0.55 at 0.55))
        val closed = frame(*arms(0.4 at 0.5, 0.6 at 0.5), *hips, 27 to (0.47 at 0.9), 28 to (0.53 at 0.9))
        val open = frame(*arms(0.4 at 0.1, 0.6 at 0.1), *hips, 27 to (0.3 at 0.9), 28 to (0.7 at 0.9))
        exercise(ExerciseKind.JUMPINGJACKS, closed, open, closed)

        val legs = { leftKneeY: Double, rightKneeY: Double -> frame(23 to (0.45 at 0.5), 24 to (0.55 at 0.5), 25 to (0.38 at leftKneeY), 26 to (0.62 at rightKneeY)) }
        exercise(ExerciseKind.HIGHKNEES, legs(0.5, 0.7), legs(0.7, 0.5), alternate = true)

        // "67": one hand raised above its shoulder, then the other.
        exercise(ExerciseKind.SIXTYSEVEN, frame(*arms(0.4 at 0.1, 0.6 at 0.5)), frame(*arms(0.4 at 0.5, 0.6 at 0.1)), alternate = true)
    }

    @Test
    fun timedMissionsRunTheirTimerOnlyWhileThePoseHolds() {
        // Squat hold: armed by standing up straight, then only the squat itself counts.
        val torso = arrayOf(11 to (0.45 at 0.2), 12 to (0.55 at 0.2))
        val standing = frame(*torso, 23 to (0.45 at 0.5), 24 to (0.55 at 0.5), 25 to (0.45 at 0.7), 26 to (0.55 at 0.7), 27 to (0.45 at 0.9), 28 to (0.55 at 0.9))
        val squatting = frame(*torso, 23 to (0.45 at 0.5), 24 to (0.55 at 0.5), 25 to (0.65 at 0.5), 26 to (0.75 at 0.5), 27 to (0.65 at 0.8), 28 to (0.75 at 0.8))
        var finished = false
        val hold = TimedMissionController(activity, TimedExerciseKind.SQUAT_HOLD.makeVerifier(2))
        onComplete(hold) { finished = true }
        feed(hold, squatting, 10)
        assertEquals("not armed before standing", 0, hold.activeSeconds.value)
        feed(hold, standing, 10)
        assertEquals(0, hold.activeSeconds.value)
        feed(hold, squatting, 15)
        assertEquals(1, hold.activeSeconds.value)
        feed(hold, standing, 10)
        assertEquals("paused while standing", 1, hold.activeSeconds.value)
        assertFalse(finished)
        feed(hold, squatting, 16)
        assertTrue(finished)
        hold.close()

        // Plank: a straight shoulder-hip-ankle line; a sagging hip stops the clock after the grace period.
        val straight = frame(11 to (0.5 at 0.2), 23 to (0.5 at 0.5), 27 to (0.5 at 0.8))
        val sagging = frame(11 to (0.5 at 0.2), 23 to (0.8 at 0.5), 27 to (0.5 at 0.8))
        val plank = TimedMissionController(activity, TimedExerciseKind.PLANK.makeVerifier(30))
        feed(plank, straight, 12)
        assertEquals(1, plank.activeSeconds.value)
        assertTrue(plank.isActive.value)
        feed(plank, sagging, 30)
        assertFalse(plank.isActive.value)
        val paused = plank.activeSeconds.value
        feed(plank, sagging, 10)
        assertEquals(paused, plank.activeSeconds.value)
        plank.close()

        // Dance: moving limbs count, standing still doesn't.
        val pose = { dx: Double -> frame(15 to (0.3 + dx at 0.4), 16 to (0.7 - dx at 0.4), 13 to (0.35 at 0.35), 14 to (0.65 at 0.35), 25 to (0.45 at 0.7), 26 to (0.55 at 0.7)) }
        val dance = TimedMissionController(activity, TimedExerciseKind.DANCE.makeVerifier(10))
        feed(dance, pose(0.0), 12)
        assertEquals("still", 0, dance.activeSeconds.value)
        repeat(6) { feed(dance, pose(0.15), 1); feed(dance, pose(0.0), 1) }
        assertTrue("moving", dance.activeSeconds.value >= 1)
        dance.close()
    }
}
