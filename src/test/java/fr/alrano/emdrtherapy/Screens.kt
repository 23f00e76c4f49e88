package fr.alrano.emdrtherapy

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

/** SharedPref keeps its first SharedPreferences for the JVM; each test starts it anew. */
fun resetSharedPref() {
    SharedPref::class.java.getDeclaredField("mSharedPref").apply { isAccessible = true }.set(null, null)
}

/** Lets MediaPlayer.create return a player for the raw sounds. */
fun playableSounds() {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
}

/** Starts the app as the launcher does. */
fun launchMain(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
}

/** Starts the activity that the last click on [from] asked for, as Android would. */
fun <T : Activity> followStart(from: Activity, type: Class<T>): ActivityController<T> {
    val started: Intent = shadowOf(from).nextStartedActivity
    check(started.component!!.className == type.name) { "started ${started.component}" }
    return Robolectric.buildActivity(type, started).setup()
}

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

fun isStarted(player: MediaPlayer?) = player != null && player.isPlaying
