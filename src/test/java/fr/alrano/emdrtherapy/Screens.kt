package fr.alrano.emdrtherapy

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.View
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** SharedPref keeps its first SharedPreferences for the JVM; each test starts it anew. */
fun resetSharedPref() {
    SharedPref::class.java.getDeclaredField("mSharedPref").apply { isAccessible = true }.set(null, null)
}

/** Lets MediaPlayer.create return a player for the raw sounds; a started one plays for a minute. */
fun playableSounds() {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
}

/** Starts the app as the launcher does. */
fun launchMain(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
}

/** Starts the app and presses the disclaimer's OK. */
fun acceptedMain(): MainActivity {
    val main = launchMain().get()
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
    return main
}

/** Starts the app, accepts the disclaimer and opens the screen of the main screen's [button]. */
fun <T : Activity> openFromMain(button: Int, type: Class<T>): ActivityController<T> {
    val main = acceptedMain()
    main.findViewById<View>(button).performClick()
    return followStart(main, type)
}

/** Starts the activity that the last click on [from] asked for, as Android would. */
fun <T : Activity> followStart(from: Activity, type: Class<T>): ActivityController<T> {
    val started: Intent = shadowOf(from).nextStartedActivity
    check(started.component!!.className == type.name) { "started ${started.component}" }
    return Robolectric.buildActivity(type, started).setup()
}

/** Presses [screen]'s settings control, makes [change] in Settings, closes it and comes back. */
fun <T : Activity> changeInSettings(screen: ActivityController<T>, change: SettingActivity.() -> Unit) {
    screen.get().findViewById<View>(R.id.button_settings).performClick()
    screen.pause().stop()
    val settings = followStart(screen.get(), SettingActivity::class.java).get()
    settings.change()
    settings.findViewById<View>(R.id.button_close).performClick()
    screen.restart().start().resume()
}

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

/**
 * Runs the main looper one task (an animation frame) at a time for [ms] of its clock, and returns
 * what [watch] reads after each. idle would never return while an animation chain goes on.
 */
fun <T> runFor(ms: Long, watch: () -> T): List<T> {
    val looper = shadowOf(Looper.getMainLooper())
    val end = SystemClock.uptimeMillis() + ms
    val seen = mutableListOf<T>()
    while (looper.nextScheduledTaskTime.toMillis() in 1..end) {
        looper.runOneTask()
        seen += watch()
    }
    return seen
}

/** The circle sits at the horizontal centre and the vertical centre of the area below [bar]. */
fun assertCentred(circle: View, bar: View) {
    val size = SharedPref.read(SharedPref.CIRCLESIZE, 50)
    assertEquals(((SharedPref.read(SharedPref.PARENTWIDTH, -1) - size) / 2).toFloat(), circle.x)
    val parentHeight = SharedPref.read(SharedPref.PARENTHEIGHT, -1)
    assertEquals(((parentHeight - bar.height) / 2 + bar.height - size / 2).toFloat(), circle.y)
    assertEquals(1f, circle.alpha)
}

/** The x of a circle at the right edge. */
fun rightEdge() = (SharedPref.read(SharedPref.PARENTWIDTH, -1) - SharedPref.read(SharedPref.CIRCLESIZE, 50)).toFloat()

/** Whether [player] was released. */
fun released(player: MediaPlayer?) = shadowOf(player).state == ShadowMediaPlayer.State.END

/** Whether [xs], the circle's x after each frame, only moves right: one chain drives it. */
fun movesOneWay(xs: List<Float>) = xs.isNotEmpty() && xs == xs.sorted()

/** Whether [player] plays within two seconds: the screens start their players from a thread. */
fun startsPlaying(player: MediaPlayer?): Boolean {
    repeat(200) { if (player?.isPlaying == true) return true; Thread.sleep(10) }
    return false
}
