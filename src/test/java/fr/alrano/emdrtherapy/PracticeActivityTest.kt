/*
 * Robolectric tests of the practice screen check each animation type, which is stored in
 * SharedPref before the screen opens: 1 drags the circle between the edges, 2 fades it out at one
 * edge and in at the other, 3 jumps it between the edges, and an unknown code leaves it still.
 * Every test that starts a chain ends it with the pause helper, which presses play, idles and
 * checks that the loop stopped. After a pause, a return from Settings or a type with no animation,
 * the circle must sit centred below the screen's bar at full opacity. The tests also check that a
 * changed sound set replaces the players and that close and destroy release them.
 */
package fr.alrano.emdrtherapy

import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PracticeActivityTest {

    @Before
    fun freshInstall() {
        resetSharedPref()
        playableSounds()
    }

    private lateinit var controller: ActivityController<PracticeActivity>
    private val practice get() = controller.get()
    private val circle get() = practice.findViewById<ImageView>(R.id.imageView_circle_practice)
    private val play get() = practice.findViewById<ImageView>(R.id.imageView_play)

    /**
     * The type is written after one main-screen launch and before openFromMain launches the main
     * screen again and opens Practice.
     */
    private fun openPractice(type: Int = 1): PracticeActivity {
        launchMain()
        SharedPref.write(SharedPref.ANIMATIONTYPE, type)
        controller = openFromMain(R.id.button_practice, PracticeActivity::class.java)
        return practice
    }

    /**
     * Drawables from the same resource share a ConstantState, so this tells which picture the view
     * shows.
     */
    private fun shows(view: ImageView, drawable: Int) =
        view.drawable.constantState == practice.resources.getDrawable(drawable).constantState

    /**
     * The centring check measures from the practice screen's own top bar.
     */
    private fun assertCentred() = assertCentred(circle, practice.findViewById(R.id.mainLayout_practice))

    /** Presses pause and lets every step still running end. */
    private fun pause() {
        play.performClick()
        idle()
        assertTrue(shows(play, R.drawable.play))
        assertFalse(practice.enableAnimation)
    }

    @Test
    fun beforePlayTheCircleSitsCentredInTheStoredColourAndSize() {
        launchMain()
        SharedPref.write(SharedPref.CIRCLECOLOR, 3)
        SharedPref.write(SharedPref.CIRCLESIZE, 80)
        controller = openFromMain(R.id.button_practice, PracticeActivity::class.java)
        assertCentred()
        // The stored size of 80 sets the circle's width, and the stored colour code 3 must give
        // the circle_af1baf drawable.
        assertEquals(80, circle.layoutParams.width)
        assertTrue(shows(circle, R.drawable.circle_af1baf))
    }

    @Test
    fun playDragsTheCircleBetweenTheEdgesWithItsSoundsAndPauseRecentres() {
        openPractice(type = 1)
        play.performClick()
        assertTrue(shows(play, R.drawable.pause))
        val xs = runFor(600) { circle.x }
        // indexOf gives -1 when the value is missing, so the circle must touch x = 0 before it
        // touches the right edge.
        assertTrue(xs.indexOf(0f) in 0 until xs.indexOf(rightEdge()))
        // An x strictly between the edges shows that the circle glides across rather than jumping.
        assertTrue(xs.any { it > 0f && it < rightEdge() })
        assertTrue(startsPlaying(practice.mediaPlayerLeft))
        assertTrue(startsPlaying(practice.mediaPlayerRight))

        pause()
        assertCentred()
    }

    @Test
    fun playRightAfterPauseMidStepRunsOneChain() {
        openPractice(type = 1)
        play.performClick()
        runFor(150) { }
        // Pausing and playing again in the same frame must leave a single chain; two chains would
        // pull x both ways and break movesOneWay.
        play.performClick()
        play.performClick()
        assertTrue(movesOneWay(runFor(240) { circle.x }))
        pause()
    }

    @Test
    fun fadeFadesOutAtOneEdgeAndInAtTheOther() {
        openPractice(type = 2)
        play.performClick()
        val steps = runFor(600) { circle.x to circle.alpha }
        // A fade never moves the circle through the middle: every frame finds it at one edge or
        // the other.
        assertTrue(steps.all { (x, _) -> x == 0f || x == rightEdge() })
        val fadingOutLeft = steps.indexOfFirst { (x, alpha) -> x == 0f && alpha < 1f }
        // The first fading frame is at the left edge, and it comes before the circle appears fully
        // transparent at the right edge.
        assertTrue(fadingOutLeft in 0 until steps.indexOf(rightEdge() to 0f))
        // At the right edge the circle is first fully transparent and only later fully opaque, so
        // it fades in there.
        assertTrue(steps.indexOf(rightEdge() to 0f) < steps.indexOf(rightEdge() to 1f))
        pause()
    }

    @Test
    fun blinkJumpsBetweenTheEdges() {
        openPractice(type = 3)
        play.performClick()
        val steps = runFor(600) { circle.x to circle.alpha }
        // A blink keeps full opacity and only ever places the circle at one of the two edges.
        assertTrue(steps.all { (x, alpha) -> (x == 0f || x == rightEdge()) && alpha == 1f })
        assertTrue(steps.indexOf(0f to 1f) in 0 until steps.indexOf(rightEdge() to 1f))
        pause()
    }

    @Test
    fun unknownTypeLeavesTheCircleCentred() {
        openPractice(type = 5)
        play.performClick()
        // Type 5 matches no animation, so after 600 ms of frames the circle is still where it
        // opened.
        runFor(600) { circle.x }
        assertCentred()
        pause()
    }

    @Test
    fun pauseMidFadeRestoresFullOpacityAtTheCentre() {
        openPractice(type = 2)
        play.performClick()
        // After 200 ms of a fade the last frame is already partly transparent; the pause that
        // follows must restore alpha 1, which assertCentred checks.
        assertTrue(runFor(200) { circle.alpha }.last() < 1f)
        pause()
        assertCentred()
    }

    @Test
    fun settingsStopsTheLoopAndItsChangesApplyOnReturn() {
        openPractice()
        val left = practice.mediaPlayerLeft
        play.performClick()
        runFor(100) { }
        changeInSettings(controller) { findViewById<View>(R.id.radio_sound2).performClick() }
        // Opening Settings has already stopped the loop; idle then only lets the last step finish.
        assertFalse(practice.enableAnimation)
        idle()

        assertEquals(2, SharedPref.read(SharedPref.SOUNDNUMBER, 1))
        assertNotSame(left, practice.mediaPlayerLeft)
        // Sound set 2 chosen in Settings leads, on return, to a new left player, and the old one
        // is released.
        assertTrue(released(left))
        assertCentred()
    }

    @Test
    fun comingBackWithNoStoredSizeKeepsTheCircleSize() {
        openPractice()
        controller.pause().stop().restart().start().resume()
        // The idle lets any step that started on resume end before the size is read.
        idle()
        assertEquals(50, circle.layoutParams.width)
    }

    @Test
    fun closeFinishesThePracticeScreen() {
        openPractice()
        val left = practice.mediaPlayerLeft
        practice.findViewById<View>(R.id.button_close).performClick()
        assertTrue(practice.isFinishing)
        controller.pause().stop().destroy()
        // The left player is released only once destroy has run after close.
        assertTrue(released(left))
    }
}
