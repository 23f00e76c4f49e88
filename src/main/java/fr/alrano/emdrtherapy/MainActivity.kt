/*
 * Serves as the entry screen. It forces landscape full screen, initialises SharedPref, stores the
 * display size and shows a warning dialog until the user accepts it. Acceptance is saved as
 * ACCEPTMESSAGEBOX, and the settings, practice and coach buttons read it before starting their
 * activity. Other buttons open the presentation screen, an external donation page, or a
 * confirmation that closes this activity.
 */
package fr.alrano.emdrtherapy

import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Force landscape orientation and full screen
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Passing FLAG_FULLSCREEN as both value and mask turns that flag on and leaves every other
        // window flag untouched.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // This has to come before the writes below. Repeated onCreate calls keep the preferences
        // instance created first.
        SharedPref.init(applicationContext)

        // get height and width of the screen
        val display = windowManager.defaultDisplay  // in Activity
        val size = Point()
        // Size is in pixels and is written again on every onCreate, so readers of PARENTWIDTH and
        // PARENTHEIGHT see the latest measurement.
        display.getSize(size)
        SharedPref.write(SharedPref.PARENTWIDTH, size.x)
        SharedPref.write(SharedPref.PARENTHEIGHT, size.y)

        if (!SharedPref.read(SharedPref.ACCEPTMESSAGEBOX, false)) {
            afficheAlertDialog()
        }

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        // The headset plug was changed (intent is sticky).
        val receiverFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG);
        super.onResume()
    }

    /**
     * Only the OK button sets the flag. Dismissing with Back leaves it false, so the dialog
     * returns on the next onCreate or gated tap.
     */
    fun afficheAlertDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.alertDialog_title)
            .setMessage(R.string.alertDialog_txt)
            .setPositiveButton(
                android.R.string.ok
            ) { _, _ ->
                SharedPref.write(SharedPref.ACCEPTMESSAGEBOX, true)

            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    fun showPresentationActivity(view: View) {
        val i = Intent(this, PresentationActivity::class.java)
        startActivity(i)
    }


    /**
     * Settings, practice and coach open only after acceptance, while the presentation screen above
     * opens regardless.
     */
    fun showSettingActivity(view: View) {
        if (SharedPref.read(SharedPref.ACCEPTMESSAGEBOX, false)) {
            val i = Intent(this, SettingActivity::class.java)
            startActivity(i)
        } else {
            afficheAlertDialog()
        }
    }

    fun showPracticeActivity(view: View) {
        if (SharedPref.read(SharedPref.ACCEPTMESSAGEBOX, false)) {
            val i = Intent(this, PracticeActivity::class.java)
            startActivity(i)
        } else {
            afficheAlertDialog()
        }
    }

    fun showCoachActivity(view: View) {
        if (SharedPref.read(SharedPref.ACCEPTMESSAGEBOX, false)) {
            val i = Intent(this, CoachActivity::class.java)
            startActivity(i)
        } else {
            afficheAlertDialog()
        }
    }

    /**
     * The page opens in whichever app handles ACTION_VIEW for web links.
     */
    fun openDonateLink(view: View) {
        val donateLink = "https://www.paypal.com/donate?business=YOUR_PAYPAL_BUSINESS_ID&item_name=Pour+soutenir+le+d%C3%A9veloppeur+%3A%29&currency_code=EUR"
        val donateintent = Intent(Intent.ACTION_VIEW)
        donateintent.data = Uri.parse(donateLink)
        startActivity(donateintent)
    }

    fun quitApplication(view: View) {

        // Only OK calls finish, so dismissing the dialog keeps the activity open.
        AlertDialog.Builder(this)
            .setTitle(R.string.alertDialog_header_donate)
            .setMessage(R.string.alertDialog_txt_Donate)
            .setPositiveButton(
                android.R.string.ok
            ) { _, _ ->
                finish()
            }
            .setIcon(R.drawable.play)
            .show()
    }

}
