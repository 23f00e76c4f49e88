/*
 * Runs a full-screen landscape practice screen in which a circle moves between the left and right
 * edges, with a left or right sound at each end. Every getter at the bottom reads its setting from
 * SharedPref on each call, and the first layout pass writes the measured layout height and the
 * circle size limits back to it. Pressing play starts a background thread that polls two volatile
 * flags, and a chain of ObjectAnimator steps in which each step's end listener starts the next,
 * while the steps that hold the circle at an edge set a flag. Clearing enableAnimation ends both:
 * the thread leaves its loop, and the running step's end listener recenters the circle instead of
 * going on. onResume reapplies color, size and sound, so returning from the settings screen picks
 * up changes.
 */
package fr.alrano.emdrtherapy

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity

class PracticeActivity : AppCompatActivity() {
    /**
     * Set once the first layout pass has run the setup in onCreate's listener; that listener stays
     * registered and fires on later layouts too, so this flag keeps the setup from repeating.
     */
    var init = false
    /**
     * Replaced by setSound and released there and in onDestroy; it can be null, since
     * MediaPlayer.create returns null when it cannot create a player, and the sound thread checks
     * for that before starting it.
     */
    var mediaPlayerLeft: MediaPlayer? = null
    var mediaPlayerRight: MediaPlayer? = null
    var mediaPlayerStereo: MediaPlayer? = null
    @Volatile var playSoundLeft = false
    /**
     * Same handshake as playSoundLeft, for the right edge and the right player.
     */
    @Volatile var playSoundRight = false
    /**
     * Read by the sound thread's loop and by every animation step before it goes on; false ends
     * the thread's loop and makes the running step's end listener recenter the circle.
     */
    @Volatile var enableAnimation = true
    /** The animation step that runs now, which play cancels before a new chain starts. */
    var stepAnimator: ObjectAnimator? = null
    /**
     * Duration in milliseconds of the drag mode's hold steps, so with 1 the circle turns at each
     * edge almost at once; the edge sound still plays because its flag is set as the hold step
     * starts.
     */
    var pausePlaySound: Long = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_practice)
        // Keeps the screen on during a session; together with the landscape lock and full screen
        // below, the circle's travel runs along the long side of the display.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        val mainLayout = findViewById<RelativeLayout>(R.id.mainLayout_practice)
        // The listener runs after a layout pass, when view heights are known, which is why the
        // size setup waits for it instead of running directly in onCreate.
        mainLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!init) {
                        SharedPref.write(SharedPref.MAINLAYOUTPRACTICEHEIGHT,
                            findViewById<View>(R.id.mainLayout_practice).height
                        )
                        // Integer division: a parentHeight of 1000 stores 100, and one of 95
                        // stores 9.
                        SharedPref.write(SharedPref.MINSIZECIRCLE, parentHeight / 10)
                        // Reads back the height written two lines above, so that write must come
                        // first. Example: parentHeight 1000 and a layout height of 200 store a
                        // maximum of 800.
                        SharedPref.write(SharedPref.MAXSIZECIRCLE, parentHeight - mainLayoutPracticeHeight)
                        circleCenter()
                        updateColor()
                        changeSizeCircle()
                        // On the first start onResume has already called setSound before this
                        // first layout pass, so this call replaces those players and releases
                        // them.
                        setSound()
                        secureClearAnimation()
                        init = true
                    }
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        secureClearAnimation()
        // Clearing this ends the sound thread's loop within about one 10 ms poll, and makes the
        // step still running stop and recenter when it ends.
        enableAnimation = false
        // The sound thread may poll once more: it skips the nulled players.
        val players = listOf(mediaPlayerLeft, mediaPlayerRight, mediaPlayerStereo)
        mediaPlayerLeft = null
        mediaPlayerRight = null
        mediaPlayerStereo = null
        players.forEach { it?.release() }
    }

    /**
     * Same stop steps as a pause, followed by finish(); onDestroy then releases the players.
     */
    fun closeActivity(view: View) {
        enableAnimation = false
        secureClearAnimation()
        finish()
    }

    /**
     * Applies circleSize to the circle's layout params; they are changed in place after
     * requestLayout, which only schedules a layout pass, so that pass uses the new size. FIT_XY
     * stretches the drawable to fill the square.
     */
    fun changeSizeCircle() {
        findViewById<ImageView>(R.id.imageView_circle_practice).requestLayout()
        findViewById<ImageView>(R.id.imageView_circle_practice).layoutParams.height =
            circleSize
        findViewById<ImageView>(R.id.imageView_circle_practice).layoutParams.width =
            circleSize
        findViewById<ImageView>(R.id.imageView_circle_practice).scaleType =
            ImageView.ScaleType.FIT_XY
    }

    /**
     * Puts the circle back at rest: clearAnimation removes any View animation, alpha returns to 1
     * after a fade step may have left it at 0, and x and y come from the center getters. Example:
     * parentWidth 2000 and circleSize 100 give x = 950.
     */
    fun circleCenter() {
        findViewById<ImageView>(R.id.imageView_circle_practice).clearAnimation()
        findViewById<ImageView>(R.id.imageView_circle_practice).alpha = 1f
        findViewById<ImageView>(R.id.imageView_circle_practice).x = centerXPosition
        findViewById<ImageView>(R.id.imageView_circle_practice).y = centerYPosition
    }

    /**
     * Also runs on return from the settings screen, so color, size and sound follow changes made
     * there. circleCenter reads CIRCLESIZE itself, so it already centers for the size that
     * setSizeCircle applies after it.
     */
    override fun onResume() {
        super.onResume()
        updateColor()
        circleCenter()
        setSizeCircle()
        setSound()
    }

    /**
     * Reads the same CIRCLESIZE key as circleSize, with the same default of 50.
     */
    fun setSizeCircle() {
        val size = SharedPref.read(SharedPref.CIRCLESIZE, 50)
        findViewById<ImageView>(R.id.imageView_circle_practice).requestLayout()
        findViewById<ImageView>(R.id.imageView_circle_practice).layoutParams.height = size
        findViewById<ImageView>(R.id.imageView_circle_practice).layoutParams.width = size
        findViewById<ImageView>(R.id.imageView_circle_practice).scaleType =
            ImageView.ScaleType.FIT_XY
    }

    /**
     * Stops the chain and shows the play icon again, so that on return the button reads as stopped
     * and the next press starts a new chain and a new sound thread.
     */
    fun showSettingActivity(view: View) {
        secureClearAnimation()
        enableAnimation = false
        findViewById<ImageView>(R.id.imageView_play).setImageResource(R.drawable.play)
        val intent = Intent(this, SettingActivity::class.java)
        startActivity(intent)
    }

    /**
     * Maps the stored CIRCLECOLOR number 1 to 20 to a circle drawable; the default is 7, and any
     * number outside 1 to 20 gets the same drawable as 1.
     */
    fun updateColor() {
        when (SharedPref.read(SharedPref.CIRCLECOLOR, 7)) {
            1 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_ff2d36
            )
            2 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_ff0062
            )
            3 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_af1baf
            )
            4 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_6e3ab7
            )
            5 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_3152b5
            )
            6 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_00af4c
            )
            7 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(R.drawable.circle_009785)
            8 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_00bdd3
            )
            9 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_00a9f5
            )
            10 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_0096f4
            )
            11 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_6cc344
            )
            12 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_c7db2b
            )
            13 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_ffe929
            )
            14 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_ffbb1f
            )
            15 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_ff901e
            )
            16 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_000000
            )
            17 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_507c89
            )
            18 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_9c9c9c
            )
            19 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_835449
            )
            20 -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_ff461f
            )
            else -> findViewById<ImageView>(R.id.imageView_circle_practice).setImageResource(
                R.drawable.circle_ff2d36
            )
        }
    }

    /**
     * Entry point of a run: picks the first step of the mode in animationType. Every step
     * re-checks both enableAnimation and that animationType still matches its own mode, so a type
     * outside 1 to 3 reaches dragMoveLeft, fails its type check there and only recenters the
     * circle.
     */
    fun startSelectedAnimation() {
        secureClearAnimation()
        when (animationType) {
            1 -> dragMoveLeftNoDelay()
            2 -> fadeMoveLeft()
            3 -> blinkMoveLeft()
            else -> dragMoveLeft()
        }
    }

    /**
     * First step of drag mode (type 1): with duration 0 the circle jumps from the center to the
     * left edge, then the chain loops through dragStayLeft, dragMoveRight, dragStayRight and
     * dragMoveLeft. With animationDelay 500 one loop takes 250 + 1 + 250 + 1 = 502 ms.
     */
    fun dragMoveLeftNoDelay() {
        println("fad§ -> $enableAnimation")
        if (enableAnimation && animationType == 1) {
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                leftXPosition
            )
            animatorHorizontal.duration = 0
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                // Every step ends this way: go on only while enableAnimation holds, otherwise stop
                // and recenter. onAnimationEnd also fires when the animator is cancelled, after
                // onAnimationCancel.
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) dragStayLeft() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Holds the circle at the left edge for pausePlaySound ms by animating x to the value it
     * already has, which works as a timer; the flag set here asks the sound thread to play the
     * left sound.
     */
    fun dragStayLeft() {
        if (enableAnimation && animationType == 1) {
            playSoundLeft = true
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                leftXPosition
            )
            animatorHorizontal.duration = pausePlaySound
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) dragMoveRight() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Slides the circle from the left edge to rightXPosition over half of animationDelay. The
     * division is on the Long and truncates: 500 gives 250 ms and 501 also gives 250 ms.
     */
    fun dragMoveRight() {
        if (enableAnimation && animationType == 1) {
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                rightXPosition
            )
            animatorHorizontal.duration = animationDelay.toLong() / 2
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) dragStayRight() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Right-edge counterpart of dragStayLeft: flags the right sound, waits pausePlaySound ms, then
     * slides back through dragMoveLeft.
     */
    fun dragStayRight() {
        if (enableAnimation && animationType == 1) {
            playSoundRight = true
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                rightXPosition
            )
            animatorHorizontal.duration = pausePlaySound
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) dragMoveLeft() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Slides back to the left edge over animationDelay / 2, the same speed as dragMoveRight, and
     * then starts the next loop at dragStayLeft; only the first pass uses the 0 ms jump of
     * dragMoveLeftNoDelay.
     */
    fun dragMoveLeft() {
        println("drag§ -> $enableAnimation")
        if (enableAnimation && animationType == 1) {
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                leftXPosition
            )
            animatorHorizontal.duration = animationDelay.toLong() / 2
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) dragStayLeft() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * First step of fade mode (type 2): jumps to the left edge with alpha still 1, as circleCenter
     * left it. The loop then runs fadeStayLeft, fadeOutLeft, fadeMoveRight, fadeInRight,
     * fadeStayRight, fadeOutRight, fadeMoveLeft2 and fadeInLeft; its six timed steps each last
     * animationDelay / 6 and its jumps take 0 ms, so 500 gives 6 × 83 = 498 ms a loop.
     */
    fun fadeMoveLeft() {
        println("fad§ -> $enableAnimation")
        if (enableAnimation && animationType == 2) {
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                leftXPosition
            )
            animatorHorizontal.duration = 0
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) fadeStayLeft() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Holds the visible circle at the left edge for animationDelay / 6 and flags the left sound;
     * reached first from fadeMoveLeft and on later loops from fadeInLeft.
     */
    fun fadeStayLeft() {
        if (enableAnimation && animationType == 2) {
            playSoundLeft = true
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                leftXPosition
            )
            animatorHorizontal.duration = animationDelay.toLong() / 6
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) fadeOutLeft() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Fades alpha from 1 to 0 at the left edge, so the jump that follows takes place while the
     * circle cannot be seen.
     */
    fun fadeOutLeft() {
        if (enableAnimation && animationType == 2) {
            val animatorAlpha = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                View.ALPHA,
                1F,
                0F
            )
            animatorAlpha.duration = animationDelay.toLong() / 6
            animatorAlpha.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) fadeMoveRight() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorAlpha
            animatorAlpha.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Jumps to the right edge in 0 ms while alpha is 0; the circle shows again there during
     * fadeInRight.
     */
    fun fadeMoveRight() {
        if (enableAnimation && animationType == 2) {
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                rightXPosition
            )
            animatorHorizontal.duration = 0
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) fadeInRight() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Fades alpha from 0 back to 1 at the right edge over animationDelay / 6, before the
     * right-edge hold.
     */
    private fun fadeInRight() {
        if (enableAnimation && animationType == 2) {
            val animatorAlpha = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                View.ALPHA,
                0F,
                1F
            )
            animatorAlpha.duration = animationDelay.toLong() / 6
            animatorAlpha.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) fadeStayRight() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorAlpha
            animatorAlpha.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Holds at the right edge for animationDelay / 6 and flags the right sound, the counterpart of
     * fadeStayLeft.
     */
    fun fadeStayRight() {
        if (enableAnimation && animationType == 2) {
            playSoundRight = true
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                rightXPosition
            )
            animatorHorizontal.duration = animationDelay.toLong() / 6
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) fadeOutRight() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Fades out at the right edge, then hands over to fadeMoveLeft2 instead of fadeMoveLeft.
     */
    fun fadeOutRight() {
        if (enableAnimation && animationType == 2) {
            val animatorAlpha = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                View.ALPHA,
                1F,
                0F
            )
            animatorAlpha.duration = animationDelay.toLong() / 6
            animatorAlpha.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) fadeMoveLeft2() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorAlpha
            animatorAlpha.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Jumps back to the left edge while alpha is 0; it differs from fadeMoveLeft only in going on
     * to fadeInLeft, so later loops fade the circle in before the left hold, while the first pass
     * starts already visible.
     */
    fun fadeMoveLeft2() {
        println("fad§ -> $enableAnimation")
        if (enableAnimation && animationType == 2) {
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                leftXPosition
            )
            animatorHorizontal.duration = 0
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) fadeInLeft() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Fades in at the left edge and closes the loop by returning to fadeStayLeft.
     */
    private fun fadeInLeft() {
        if (enableAnimation && animationType == 2) {
            val animatorAlpha = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                View.ALPHA,
                0F,
                1F
            )
            animatorAlpha.duration = animationDelay.toLong() / 6
            animatorAlpha.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) fadeStayLeft() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorAlpha
            animatorAlpha.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * First step of blink mode (type 3) and the start of every later loop: the circle jumps in 0
     * ms to the left edge, holds there for animationDelay / 2 with the left sound, then jumps
     * right and holds as long with the right sound. With 500, one loop takes 250 + 250 = 500 ms.
     */
    fun blinkMoveLeft() {
        println("blink§ -> $enableAnimation")
        if (enableAnimation && animationType == 3) {
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                leftXPosition
            )
            animatorHorizontal.duration = 0
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) blinkStayLeft() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Left hold of blink mode; flags the left sound as it starts.
     */
    fun blinkStayLeft() {
        if (enableAnimation && animationType == 3) {
            playSoundLeft = true
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                leftXPosition
            )
            animatorHorizontal.duration = animationDelay.toLong() / 2
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) blinkMoveRight() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * 0 ms jump from the left edge to the right edge.
     */
    fun blinkMoveRight() {
        if (enableAnimation && animationType == 3) {
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                rightXPosition
            )
            animatorHorizontal.duration = 0
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) blinkStayRight() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Right hold; after it the chain starts over at blinkMoveLeft, which jumps back left.
     */
    fun blinkStayRight() {
        if (enableAnimation && animationType == 3) {
            playSoundRight = true
            val animatorHorizontal = ObjectAnimator.ofFloat(
                findViewById<View>(R.id.imageView_circle_practice),
                "x",
                rightXPosition
            )
            animatorHorizontal.duration = animationDelay.toLong() / 2
            animatorHorizontal.addListener(object : AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (enableAnimation) blinkMoveLeft() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            stepAnimator = animatorHorizontal
            animatorHorizontal.start()
        } else {
            forceStopAnimation()
        }
    }

    /**
     * Common end of every chain, reached from a step whose checks fail or from an end listener
     * once enableAnimation is false; it clears View animations and returns the circle to the
     * center with full alpha.
     */
    fun forceStopAnimation() {
        println("forceStopAnimation")
        secureClearAnimation()
        circleCenter()
    }

    /**
     * ?.hasStarted() is null only when the view holds no animation, so the loop repeats until
     * getAnimation() returns null, whether or not that animation had started. It acts on View
     * animations only, and the ObjectAnimator steps keep running through it.
     */
    fun secureClearAnimation() {
        // Keep clearing until the circle no longer holds an animation
        do {
            findViewById<View>(R.id.imageView_circle_practice).clearAnimation()
            println("secureClearAnimation")
        } while (findViewById<View>(R.id.imageView_circle_practice).animation?.hasStarted() != null)
    }

    /**
     * The button's state is read from its drawable: the current drawable's constant state is
     * compared with that of the play resource, so a match means the button shows play and a run
     * starts, and any other drawable means the run is paused.
     */
    fun startStopCircleAnimation(view: View) {
        if (findViewById<ImageView>(R.id.imageView_play).drawable.constantState == resources.getDrawable(
                R.drawable.play
            ).constantState
        ) {
            // Ends the step that a pause left running, so that it starts no second chain.
            stepAnimator?.cancel()
            // Set only after the cancel above: the cancelled step's onAnimationEnd runs during
            // cancel() and, still seeing false, recenters instead of starting a second chain
            // beside the new one.
            enableAnimation = true
            findViewById<ImageView>(R.id.imageView_play).setImageResource(R.drawable.pause)
            // A new thread for each press: it polls every 10 ms, so a sound starts up to about 10
            // ms after its step sets the flag, and it exits once enableAnimation is false. A flag
            // is cleared even when its player is null, so a skipped sound is not played later.
            val soundThread: Thread = object : Thread() {
                override fun run() {
                    try {
                        while (enableAnimation) {
                            println("Tread_practice")
                            sleep(10)
                            if (playSoundLeft) {
                                if (mediaPlayerLeft != null) {
                                    mediaPlayerLeft!!.start()
                                }
                                playSoundLeft = false
                            }
                            if (playSoundRight) {
                                if (mediaPlayerRight != null) {
                                    mediaPlayerRight!!.start()
                                }
                                playSoundRight = false
                            }
                        }
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
            soundThread.start()
            startSelectedAnimation()
        } else {
            // The step still running is left alone here: it runs for the rest of its duration, and
            // its end listener, seeing false, recenters the circle; pressing play before then
            // cancels it instead.
            enableAnimation = false
            secureClearAnimation()
            findViewById<ImageView>(R.id.imageView_play).setImageResource(R.drawable.play)
        }
    }

    /**
     * Loads left, right and stereo players for soundNumber 1 to 5, and for any other number the
     * same set as 1. It runs from onResume and from the first layout pass, and each call replaces
     * all three players.
     */
    fun setSound() {
        // The players that the new ones replace are released below.
        val previousPlayers = listOf(mediaPlayerLeft, mediaPlayerRight, mediaPlayerStereo)
        when (soundNumber) {
            1 -> {
                mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound1_left)
                mediaPlayerRight = MediaPlayer.create(this, R.raw.sound1_right)
                mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound1_stereo)
            }
            2 -> {
                mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound2_left)
                mediaPlayerRight = MediaPlayer.create(this, R.raw.sound2_right)
                mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound2_stereo)
            }
            3 -> {
                mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound3_left)
                mediaPlayerRight = MediaPlayer.create(this, R.raw.sound3_right)
                mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound3_stereo)
            }
            4 -> {
                mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound4_left)
                mediaPlayerRight = MediaPlayer.create(this, R.raw.sound4_right)
                mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound4_stereo)
            }
            5 -> {
                mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound5_left)
                mediaPlayerRight = MediaPlayer.create(this, R.raw.sound5_right)
                mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound5_stereo)
            }
            else -> {
                mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound1_left)
                mediaPlayerRight = MediaPlayer.create(this, R.raw.sound1_right)
                mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound1_stereo)
            }
        }
        previousPlayers.forEach { it?.release() }
    }

    /**
     * Centers the circle vertically in the band of height parentHeight - mainLayoutPracticeHeight
     * that starts at mainLayoutPracticeHeight. Example: 1000, 200 and size 100 give 400 + 200 - 50
     * = 550.
     */
    val centerYPosition: Float
        get() = ((parentHeight - mainLayoutPracticeHeight) / 2 + mainLayoutPracticeHeight - circleSize / 2).toFloat()
    /**
     * Integer division before the float conversion: parentWidth 2000 and circleSize 100 give 950,
     * and 2001 also gives 950.
     */
    val centerXPosition: Float
        get() = ((parentWidth - circleSize) / 2).toFloat()
    val leftXPosition: Float
        get() = 0F
    /**
     * The x at which the circle's right edge meets parentWidth: 2000 and size 100 give 1900, and
     * since leftXPosition is 0 the circle travels 1900 px between edges.
     */
    val rightXPosition: Float
        get() = (parentWidth - circleSize).toFloat()
    /**
     * 1 drag, 2 fade, 3 blink, as matched in startSelectedAnimation; read again by every step,
     * which stops the chain when it no longer matches.
     */
    val animationType: Int
        get() = SharedPref.read(SharedPref.ANIMATIONTYPE, 1)
    /**
     * Milliseconds for about one left-and-right loop in each mode, before the truncation of the
     * divisions and the drag holds; default 500.
     */
    val animationDelay: Int
        get() = SharedPref.read(SharedPref.ANIMATIONDELAY, 500)
    /**
     * Width and height of the circle in pixels, also used to offset the center and right
     * positions.
     */
    val circleSize: Int
        get() = SharedPref.read(SharedPref.CIRCLESIZE, 50)
    /**
     * Default 100 when nothing has stored it; the first layout pass derives MINSIZECIRCLE and
     * MAXSIZECIRCLE from it.
     */
    val parentHeight: Int
        get() = SharedPref.read(SharedPref.PARENTHEIGHT, 100)
    /**
     * Default 0 when unset, which would put rightXPosition at -circleSize and centerXPosition at
     * -circleSize / 2.
     */
    val parentWidth: Int
        get() = SharedPref.read(SharedPref.PARENTWIDTH, 0)
    val circleColor: Int
        get() = SharedPref.read(SharedPref.CIRCLECOLOR, 7)
    val minSizeCircle: Int
        get() = SharedPref.read(SharedPref.MINSIZECIRCLE, 50)
    /**
     * Selects the sound set in setSound; default 1.
     */
    val soundNumber: Int
        get() = SharedPref.read(SharedPref.SOUNDNUMBER, 1)
    /**
     * Written by the first layout pass from mainLayout_practice's height; 0 if it was never
     * stored, in which case centerYPosition centers the circle in the full parentHeight.
     */
    val mainLayoutPracticeHeight: Int
        get() = SharedPref.read(SharedPref.MAINLAYOUTPRACTICEHEIGHT, 0)
}
