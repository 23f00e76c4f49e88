/*
 * Robolectric tests of the settings screen check that each control stores its value in SharedPref
 * and updates the screen. The delay and size sliders show a percentage, or min and max, while a
 * finger holds them and go back to their plain label on release. The animation-type and sound
 * radios, the cycle field and the colour picker store their values, and the demo checkbox runs and
 * stops the animation with its sounds. The colour picker's result is handed back by hand through
 * the shadow, and reads use -1 as the default so that an unset key stands out.
 */
package fr.alrano.emdrtherapy

import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    @Before
    fun freshInstall() {
        resetSharedPref()
        playableSounds()
    }

    private fun openSettings() = openFromMain(R.id.button_settings, SettingActivity::class.java).get()

    /**
     * The -1 default lets a test tell an unset key, such as the colour after a cancelled pick,
     * from any stored value.
     */
    private fun read(key: String) = SharedPref.read(key, -1)

    private fun SettingActivity.label(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SettingActivity.circle() = findViewById<ImageView>(R.id.imageView_circle_setting)

    /** A user's finger on [bar]: touch and move to [progress], still held. */
    private fun drag(bar: SeekBar, progress: Int) {
        // Touch starts before the progress changes, so the screen sees a drag in progress and
        // shows the percentage label.
        shadowOf(bar).onSeekBarChangeListener.onStartTrackingTouch(bar)
        bar.progress = progress
    }

    /**
     * Only the stop-tracking callback restores the slider's plain text label.
     */
    private fun release(bar: SeekBar) = shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)

    private fun SettingActivity.assertCentred() =
        assertCentred(circle(), findViewById(R.id.mainLayout_setting))

    private fun SettingActivity.shows(view: ImageView, drawable: Int) =
        view.drawable.constantState == resources.getDrawable(drawable).constantState

    @Test
    fun speedIsStoredAndTheSliderReopensWhereItWasLeft() {
        val settings = openSettings()
        val bar = settings.findViewById<SeekBar>(R.id.seekBar_delay)
        drag(bar, 50)
        // The three readings fit delay = 500 + 30 × progress: 0 gives 500, 50 gives 2000 and 100
        // gives 3500.
        assertEquals(2000, read(SharedPref.ANIMATIONDELAY))
        assertEquals("50%", settings.label(R.id.textView_delay))
        release(bar)
        assertEquals(settings.getString(R.string.textView_delay), settings.label(R.id.textView_delay))

        settings.findViewById<TextView>(R.id.button_close).performClick()
        assertTrue(settings.isFinishing)
        // A fresh launch of Settings turns the stored 2000 back into progress 50.
        assertEquals(50, openSettings().findViewById<SeekBar>(R.id.seekBar_delay).progress)
    }

    @Test
    fun delayFormulaLabelsTheEndsMinAndMax() {
        val settings = openSettings()
        val bar = settings.findViewById<SeekBar>(R.id.seekBar_delay)
        drag(bar, 100)
        assertEquals(3500, read(SharedPref.ANIMATIONDELAY))
        assertEquals("max", settings.label(R.id.textView_delay))
        drag(bar, 0)
        assertEquals(500, read(SharedPref.ANIMATIONDELAY))
        assertEquals("min", settings.label(R.id.textView_delay))
    }

    @Test
    fun sizeResizesAndRecentresTheCircle() {
        val settings = openSettings()
        val bar = settings.findViewById<SeekBar>(R.id.seekBar_size)
        drag(bar, bar.max / 2)
        // The stored size is the minimum plus the progress, so progress 0 gives the smallest
        // circle.
        val size = read(SharedPref.MINSIZECIRCLE) + bar.max / 2
        assertEquals(size, read(SharedPref.CIRCLESIZE))
        assertEquals(size, settings.circle().layoutParams.width)
        assertEquals(size, settings.circle().layoutParams.height)
        settings.assertCentred()
        // The percentage uses integer division: with a max of 301, progress 150 gives 150 * 100 /
        // 301 = 49%.
        assertEquals("${(bar.max / 2) * 100 / bar.max}%", settings.label(R.id.textView_size))
    }

    @Test
    fun sizePercentageShowsMinAndMaxAtTheEnds() {
        val settings = openSettings()
        val bar = settings.findViewById<SeekBar>(R.id.seekBar_size)
        // The slider's range is the height left below the bar minus the minimum, so at full
        // progress MINSIZECIRCLE + max equals PARENTHEIGHT − MAINLAYOUTSETTINGHEIGHT.
        assertEquals(read(SharedPref.PARENTHEIGHT) - read(SharedPref.MAINLAYOUTSETTINGHEIGHT) -
            read(SharedPref.MINSIZECIRCLE), bar.max)
        drag(bar, bar.max)
        assertEquals("max", settings.label(R.id.textView_size))
        release(bar)
        assertEquals(settings.getString(R.string.textview_size), settings.label(R.id.textView_size))
        drag(bar, 0)
        assertEquals("min", settings.label(R.id.textView_size))
    }

    @Test
    fun animationTypeRadiosStoreTheirCodeAndStopTheDemo() {
        val settings = openSettings()
        val demo = settings.findViewById<CheckBox>(R.id.checkBox_demo)
        // Checking the demo starts the animation, so the radio clicks can be shown to stop it.
        demo.performClick()
        assertTrue(settings.enableAnimation)
        // Draw comes last so that it is not taken from an initial state: each click, including a
        // switch back, stores that radio's code.
        for ((radio, code) in listOf(R.id.radio_fade to 2, R.id.radio_blink to 3, R.id.radio_draw to 1)) {
            settings.findViewById<RadioButton>(radio).performClick()
            assertEquals(code, read(SharedPref.ANIMATIONTYPE))
        }
        // Changing the type stops the demo and also unchecks its box, so the two stay in step.
        assertFalse(settings.enableAnimation)
        assertFalse(demo.isChecked)
    }

    @Test
    fun soundRadiosStoreTheSetAndPlayItsStereoPreview() {
        val settings = openSettings()
        val left = settings.mediaPlayerLeft
        settings.findViewById<RadioButton>(R.id.radio_sound3).performClick()
        assertEquals(3, read(SharedPref.SOUNDNUMBER))
        // Choosing a set replaces the left player, releases the old one and starts the stereo
        // preview.
        assertNotSame(left, settings.mediaPlayerLeft)
        assertTrue(released(left))
        assertTrue(startsPlaying(settings.mediaPlayerStereo))
    }

    @Test
    fun unknownStoredTypeAndSoundCheckTheFirstRadios() {
        launchMain()
        // Codes that match no radio, 7 for the type and 9 for the sound, fall back to the first
        // radio of each group.
        SharedPref.write(SharedPref.ANIMATIONTYPE, 7)
        SharedPref.write(SharedPref.SOUNDNUMBER, 9)
        val settings = openSettings()
        assertEquals(R.id.radio_draw, settings.findViewById<RadioGroup>(R.id.RadioGroup_animation_type).checkedRadioButtonId)
        assertEquals(R.id.radio_sound1, settings.findViewById<RadioGroup>(R.id.RadioGroup_sound).checkedRadioButtonId)
    }

    @Test
    fun cycleLengthIsTypedIn() {
        val field = openSettings().findViewById<EditText>(R.id.editTextNumber_cycle_duration)
        // A fresh install shows a cycle length of 60.
        assertEquals("60", field.text.toString())
        field.setText("90")
        assertEquals(90, read(SharedPref.CYCLEDURATIONCOACH))
        // Eleven digits are past Int's range of 2147483647, and the stored length stays 90.
        field.setText("99999999999")
        assertEquals(90, read(SharedPref.CYCLEDURATIONCOACH))
    }

    @Test
    fun clearingTheCycleFieldKeepsTheLastLength() {
        val field = openSettings().findViewById<EditText>(R.id.editTextNumber_cycle_duration)
        field.setText("90")
        // An emptied field stores nothing, so the last valid length of 90 remains.
        field.setText("")
        assertEquals(90, read(SharedPref.CYCLEDURATIONCOACH))
    }

    /** Clicks the swatch and starts the picker that it asks for, with the request it was sent. */
    private fun SettingActivity.openColourPicker(): Pair<Intent, ColorSelectorActivity> {
        findViewById<ImageView>(R.id.imageView_color).performClick()
        val request = shadowOf(this).peekNextStartedActivityForResult()
        // The swatch asks for the picker with request code 123.
        assertEquals(123, request.requestCode)
        return request.intent to followStart(this, ColorSelectorActivity::class.java).get()
    }

    @Test
    fun pickedColourIsStoredAndShownOnCircleAndSwatch() {
        val settings = openSettings()
        val swatch = settings.findViewById<ImageView>(R.id.imageView_color)
        val (request, selector) = settings.openColourPicker()
        // The picker has no ids to find, so the test walks its layout: the first child of the
        // content view, then the fifth cell of that child's first row.
        val row = selector.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)
            .getChildAt(0) as android.view.ViewGroup
        (row.getChildAt(0) as android.view.ViewGroup).getChildAt(4).performClick()
        // That cell stores colour code 5, sets result code 1 and finishes the picker.
        assertEquals(5, read(SharedPref.CIRCLECOLOR))
        assertEquals(1, shadowOf(selector).resultCode)
        assertTrue(selector.isFinishing)

        // Only after the result arrives do the circle and the swatch switch to the circle_3152b5
        // drawable.
        shadowOf(settings).receiveResult(request, 1, null)
        assertTrue(settings.shows(settings.circle(), R.drawable.circle_3152b5))
        assertTrue(settings.shows(swatch, R.drawable.circle_3152b5))
    }

    @Test
    fun backingOutOfTheColourPickerChangesNothing() {
        val settings = openSettings()
        val swatch = settings.findViewById<ImageView>(R.id.imageView_color)
        val (request, selector) = settings.openColourPicker()
        // Back gives the picker's default result code, which is passed on as it stands.
        selector.onBackPressed()
        shadowOf(settings).receiveResult(request, shadowOf(selector).resultCode, null)
        // The colour key stays unset and the swatch keeps its circle_009785 drawable.
        assertEquals(-1, read(SharedPref.CIRCLECOLOR))
        assertTrue(settings.shows(swatch, R.drawable.circle_009785))
    }

    @Test
    fun demoRunsTheChosenAnimationWithItsSoundsUntilUnchecked() {
        val settings = openSettings()
        val demo = settings.findViewById<CheckBox>(R.id.checkBox_demo)
        demo.performClick()
        val xs = runFor(600) { settings.circle().x }
        // The demo starts at the left edge and then reaches the right edge, and both sound players
        // start.
        assertTrue(xs.indexOf(0f) in 0 until xs.indexOf(rightEdge()))
        assertTrue(startsPlaying(settings.mediaPlayerLeft))
        assertTrue(startsPlaying(settings.mediaPlayerRight))

        // Unchecking the box and then idling must stop the animation and put the circle back in
        // the centre.
        demo.performClick()
        idle()
        assertFalse(settings.enableAnimation)
        settings.assertCentred()
    }

    @Test
    fun demoCheckedRightAfterUncheckingMidStepRunsOneChain() {
        val settings = openSettings()
        val demo = settings.findViewById<CheckBox>(R.id.checkBox_demo)
        demo.performClick()
        runFor(150) { }
        demo.performClick()
        // Unchecking and checking again within a single frame must leave a single chain, or x
        // would move both ways and movesOneWay would fail.
        demo.performClick()
        assertTrue(movesOneWay(runFor(240) { settings.circle().x }))
        // The box is unchecked again before idle, because idle would never return while the chain
        // runs.
        demo.performClick()
        idle()
    }

    @Test
    fun closingReleasesTheSoundPlayers() {
        val controller = openFromMain(R.id.button_settings, SettingActivity::class.java)
        val left = controller.get().mediaPlayerLeft
        controller.get().findViewById<TextView>(R.id.button_close).performClick()
        // Close alone does not release the players; they are checked once the lifecycle has
        // reached destroy.
        controller.pause().stop().destroy()
        assertTrue(released(left))
    }
}
