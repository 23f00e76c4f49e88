/*
 * Robolectric tests drive the coach screen as a user would: each starts from a reset SharedPref
 * with playable sounds, passes the main screen and its disclaimer, then presses play, close or the
 * settings control and steps the main looper. openCoach reassigns the shared controller, and the
 * coach, circle and play getters read through it, so they follow the screen just opened. A chain
 * that is still running is only advanced with runFor and is paused before idle is called. The
 * cycle count is read from SharedPref.NBCYCLE, with -1 as the default so that an unset key stands
 * out.
 */
package fr.alrano.emdrtherapy

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CoachActivityTest {

    @Before
    fun freshInstall() {
        resetSharedPref()
        playableSounds()
    }

    private lateinit var controller: ActivityController<CoachActivity>
    /**
     * Getters rather than stored values, so each access goes through whichever controller
     * openCoach last assigned.
     */
    private val coach get() = controller.get()
    private val circle get() = coach.findViewById<ImageView>(R.id.imageView_circle_coach)
    private val play get() = coach.findViewById<ImageView>(R.id.imageView_play)

    private fun text(id: Int) = coach.findViewById<TextView>(id).text.toString()

    private fun openCoach(): CoachActivity {
        controller = openFromMain(R.id.button_coach, CoachActivity::class.java)
        return coach
    }

    /**
     * Drawables loaded from the same resource share a ConstantState, so comparing the states tells
     * whether the button shows the play icon rather than the pause icon.
     */
    private fun showsPlay() = play.drawable.constantState == coach.resources.getDrawable(R.drawable.play).constantState

    @Test
    fun opensWithTheCycleLengthTheInstructionAndNoCycle() {
        openCoach()
        assertEquals("60", text(R.id.textView_coach_timer))
        assertEquals(View.INVISIBLE, circle.visibility)
        assertEquals(View.VISIBLE, coach.findViewById<View>(R.id.textView_coach_txt).visibility)
        assertEquals(coach.getString(R.string.textView_coach_txt), text(R.id.textView_coach_txt))
        // Opening the screen sets the stored count to 0 rather than leaving the key unset, which
        // would read as -1 here.
        assertEquals(0, SharedPref.read(SharedPref.NBCYCLE, -1))
    }

    @Test
    fun playCountsDownWhileTheCircleRunsWithItsSounds() {
        openCoach()
        play.performClick()
        assertFalse(showsPlay())
        assertEquals(View.VISIBLE, circle.visibility)
        assertEquals(View.INVISIBLE, coach.findViewById<View>(R.id.textView_coach_txt).visibility)
        // Frames run for 1.1 s, so one tick of a once-per-second countdown must take the timer
        // from 60 to 59.
        val steps = runFor(1100) { text(R.id.textView_coach_timer) to circle.x }
        assertTrue(steps.any { it.first == "59" })
        // indexOfFirst gives -1 when nothing matches, so this passes only if the circle reaches
        // the left edge and then later reaches the right edge.
        assertTrue(steps.indexOfFirst { it.second == 0f } in 0 until steps.indexOfFirst { it.second == rightEdge() })
        assertTrue(startsPlaying(coach.mediaPlayerLeft))
        assertTrue(startsPlaying(coach.mediaPlayerRight))
        // Pausing first ends the chain, so the idle that follows can return.
        play.performClick()
        idle()
    }

    @Test
    fun playRightAfterPauseMidStepRunsOneChain() {
        openCoach()
        play.performClick()
        runFor(150) { }
        // Pause and play within the same frame: if the step that was interrupted kept its own
        // chain alive, two chains would move the circle, its x would jump back and forth, and
        // movesOneWay would fail.
        play.performClick()
        play.performClick()
        assertTrue(movesOneWay(runFor(240) { circle.x }))
        play.performClick()
        idle()
    }

    @Test
    fun fullCyclesSetInSettingsAreCountedAndEndPaused() {
        openCoach()
        changeInSettings(controller) { findViewById<EditText>(R.id.editTextNumber_cycle_duration).setText("3") }
        play.performClick()
        // With a 3-second cycle, idle returns only once the cycle stops on its own.
        idle()
        assertEquals("3", text(R.id.textView_coach_timer))
        assertEquals(coach.getString(R.string.textview_coach2), text(R.id.textView_coach_txt))
        assertEquals("1 Cycle", text(R.id.textView_coach_nbcycle))
        assertTrue(showsPlay())
        assertEquals(View.INVISIBLE, circle.visibility)

        // The second full cycle adds to the stored count instead of restarting it, giving "2
        // Cycles".
        play.performClick()
        idle()
        assertEquals("2 Cycles", text(R.id.textView_coach_nbcycle))
    }

    @Test
    fun pauseMidCycleStopsTheRunningTimer() {
        openCoach()
        // The length is written straight to the store, bypassing Settings; the timer showing "3"
        // after the pause shows that the screen uses the new value.
        SharedPref.write(SharedPref.CYCLEDURATIONCOACH, 3)
        play.performClick()
        runFor(1500) { }
        play.performClick()
        assertFalse(coach.enableAnimation)
        assertEquals(View.INVISIBLE, circle.visibility)
        assertEquals("3", text(R.id.textView_coach_timer))

        play.performClick()
        // A 1.5 s run followed by a 2 s run comes to 3.5 s, more than the 3 s cycle. If the first
        // timer had survived the pause, it would end within this window and the count would become
        // 1.
        runFor(2000) { }
        assertEquals(0, SharedPref.read(SharedPref.NBCYCLE, -1))
        play.performClick()
        idle()
    }

    @Test
    fun settingsChangesApplyOnReturn() {
        openCoach()
        val left = coach.mediaPlayerLeft
        changeInSettings(controller) { findViewById<View>(R.id.radio_sound4).performClick() }
        assertEquals(4, SharedPref.read(SharedPref.SOUNDNUMBER, 1))
        // On return from Settings the left player is a new object, and the one it replaced has
        // been released.
        assertNotSame(left, coach.mediaPlayerLeft)
        assertTrue(released(left))
    }

    @Test
    fun comingBackWithNoStoredSizeKeepsTheCircleSize() {
        openCoach()
        // A full stop and restart with no CIRCLESIZE stored leaves the width at 50, the same
        // default the shared helpers read.
        controller.pause().stop().restart().start().resume()
        assertEquals(50, circle.layoutParams.width)
    }

    @Test
    fun closeFinishesAndReopeningCountsFromZero() {
        openCoach()
        SharedPref.write(SharedPref.CYCLEDURATIONCOACH, 1)
        play.performClick()
        idle()
        assertEquals(1, SharedPref.read(SharedPref.NBCYCLE, -1))
        val left = coach.mediaPlayerLeft
        coach.findViewById<View>(R.id.button_close).performClick()
        // Close finishes the screen; the players are only released once the lifecycle reaches
        // destroy.
        assertTrue(coach.isFinishing)
        controller.pause().stop().destroy()
        assertTrue(released(left))
        openCoach()
        // Reopening resets the stored count from 1 back to 0.
        assertEquals(0, SharedPref.read(SharedPref.NBCYCLE, -1))
    }
}
