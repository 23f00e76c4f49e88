package fr.alrano.emdrtherapy

import android.app.AlertDialog
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun launcherStartsMainStoresScreenSizeAndAsksUntilOk() {
        val main = launchMain().get()
        assertTrue(SharedPref.read(SharedPref.PARENTWIDTH, 0) > 0)
        assertTrue(SharedPref.read(SharedPref.PARENTHEIGHT, 0) > 0)
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(main.getString(R.string.alertDialog_title), shadowOf(dialog).title)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(SharedPref.read(SharedPref.ACCEPTMESSAGEBOX, false))

        launchMain()
        assertSame(dialog, latestDialog())
    }

    @Test
    fun dismissingTheDisclaimerWithoutOkDoesNotAccept() {
        launchMain()
        latestDialog().cancel()
        idle()
        assertFalse(SharedPref.read(SharedPref.ACCEPTMESSAGEBOX, false))
    }
}
