/*
 * Robolectric tests of the main screen cover its disclaimer gate: the first launch stores the
 * screen size and shows the disclaimer, and only its positive button stores acceptance. The
 * settings, practice and coach buttons show the disclaimer again until it is accepted, while the
 * presentation button always works. Donate and quit are checked after acceptance. Each started
 * screen is found through the intent that the main screen asked for and is then built with
 * followStart.
 */
package fr.alrano.emdrtherapy

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun freshInstall() = resetSharedPref()

    /**
     * ShadowAlertDialog keeps the most recently shown dialog, so comparing identities tells
     * whether a click opened a new one.
     */
    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun launcherStartsMainStoresScreenSizeAndAsksUntilOk() {
        val main = launchMain().get()
        // Launching stores the screen's width and height, both of which must be positive.
        assertTrue(SharedPref.read(SharedPref.PARENTWIDTH, 0) > 0)
        assertTrue(SharedPref.read(SharedPref.PARENTHEIGHT, 0) > 0)
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(main.getString(R.string.alertDialog_title), shadowOf(dialog).title)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Pressing OK and letting the looper run stores acceptance.
        assertTrue(SharedPref.read(SharedPref.ACCEPTMESSAGEBOX, false))

        launchMain()
        // After acceptance a second launch shows no dialog, so the latest dialog is still the old
        // one.
        assertSame(dialog, latestDialog())
    }

    @Test
    fun dismissingTheDisclaimerWithoutOkDoesNotAccept() {
        launchMain()
        // Cancelling closes the dialog without going through its positive button, so nothing is
        // stored.
        latestDialog().cancel()
        idle()
        assertFalse(SharedPref.read(SharedPref.ACCEPTMESSAGEBOX, false))
    }

    @Test
    fun presentationOpensWithoutAcceptance() {
        val main = launchMain().get()
        // No disclaimer click comes before this, yet the presentation screen still starts.
        main.findViewById<TextView>(R.id.button_presentation).performClick()
        val presentation = followStart(main, PresentationActivity::class.java).get()
        assertEquals(main.getString(R.string.presentation_txt),
            presentation.findViewById<TextView>(R.id.textView_presentation).text.toString())
    }

    @Test
    fun settingsPracticeAndCoachAreGatedByTheDisclaimer() {
        val main = launchMain().get()
        val buttons = mapOf(R.id.button_settings to SettingActivity::class.java,
            R.id.button_practice to PracticeActivity::class.java,
            R.id.button_coach to CoachActivity::class.java)
        // Before acceptance, each gated button shows a fresh, visible disclaimer and starts no
        // activity.
        for (button in buttons.keys) {
            val before = latestDialog()
            main.findViewById<TextView>(button).performClick()
            assertNotSame(before, latestDialog())
            assertTrue(latestDialog().isShowing)
            assertNull(shadowOf(main).nextStartedActivity)
        }
        // One acceptance, made in the last dialog shown, unlocks all three buttons.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        for ((button, screen) in buttons) {
            main.findViewById<TextView>(button).performClick()
            val opened = followStart(main, screen).get()
            // A positive decor height shows that the started screen went through setup and was
            // laid out.
            assertTrue(opened.window.decorView.height > 0)
        }
    }

    @Test
    fun donateOpensTheDonationLinkInABrowser() {
        val main = acceptedMain()
        main.findViewById<TextView>(R.id.button_donate).performClick()
        // Donate starts a VIEW intent for a fixed URI.
        val browse = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals(Uri.parse("https://www.paypal.com/donate?business=YOUR_PAYPAL_BUSINESS_ID" +
            "&item_name=Pour+soutenir+le+d%C3%A9veloppeur+%3A%29&currency_code=EUR"), browse.data)
    }

    @Test
    fun quitClosesOnlyOnOk() {
        val main = acceptedMain()
        main.findViewById<TextView>(R.id.button_quit).performClick()
        assertEquals(main.getString(R.string.alertDialog_header_donate), shadowOf(latestDialog()).title)
        assertEquals(main.getString(R.string.alertDialog_txt_Donate), shadowOf(latestDialog()).message)
        // Cancelling the quit dialog leaves the main screen open; only its positive button
        // finishes it.
        latestDialog().cancel()
        idle()
        assertFalse(main.isFinishing)

        main.findViewById<TextView>(R.id.button_quit).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(main.isFinishing)
    }
}
