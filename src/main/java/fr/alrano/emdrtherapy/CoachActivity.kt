/*
 * Runs timed coaching cycles in which a circle alternates between the left and right sides of a
 * landscape, full-screen view while a left or right sound plays at each side. A play/pause button
 * starts a CountDownTimer, a background thread that polls two volatile flags to start the sounds,
 * and a chain of ObjectAnimator steps in which each step's end listener starts the next, so one
 * step runs at a time and the chain loops while enableAnimation stays true. Every step rechecks
 * enableAnimation and the chosen animation type and, when either check fails, clears and recenters
 * the circle instead of going on. Sizes, positions, colors, durations and the cycle count are read
 * from SharedPref through getters on each use, so settings saved elsewhere apply on resume or at
 * the next step. When a countdown ends, the count is incremented and the same toggle runs again to
 * pause, so the user starts each new cycle.
 */
package fr.alrano.emdrtherapy

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class CoachActivity : AppCompatActivity() {

    /**
     * Players for the left, right and stereo clips of the chosen sound set: setSound replaces them
     * and releases the old ones, onDestroy releases them, and the sound thread starts the left and
     * right ones. They are nullable because MediaPlayer.create returns null when it cannot build a
     * player.
     */
    var mediaPlayerLeft: MediaPlayer? = null
    var mediaPlayerRight: MediaPlayer? = null
    var mediaPlayerStereo: MediaPlayer? = null

    /**
     * Set after the first global layout pass so the one-time sizing in onCreate's listener runs
     * once, since that listener stays registered and fires again on every later layout.
     */
    var init = false

    @Volatile var playSoundLeft = false
    @Volatile var playSoundRight = false

    /**
     * Shared gate read by every animation step, by the countdown's ticks and by the sound thread's
     * loop: false stops the chain at its next step, cancels the timer at its next tick and ends
     * the thread.
     */
    @Volatile var enableAnimation = true

    /**
     * Duration in ms of the drag steps that hold the circle at a side, the moment each side's
     * sound is requested; at 1 the drag barely pauses at the edges.
     */
    var pausePlaySound:Long = 1

    /** The countdown of the running cycle, which pause cancels. */
    var countDownTimer: CountDownTimer? = null

    /** The animation step that runs now, which play cancels before a new chain starts. */
    var stepAnimator: ObjectAnimator? = null

    /**
     * Keeps the screen on, goes landscape full screen and resets the cycle count to 0; sizing
     * waits for the layout listener because a view's height is 0 before the first layout pass.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coach)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val textView      = findViewById<TextView>(R.id.textView_coach_timer)
        // Shows the configured cycle length in seconds, 60 when unset, before any cycle starts.
        textView.text = SharedPref.read(SharedPref.CYCLEDURATIONCOACH, 60).toString()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPref.write(SharedPref.NBCYCLE, 0)
        /** attendre que la hauteur du layout soit calculée pour l'enregistrer dans SharedPref */
        val mainLayout  = findViewById<RelativeLayout>(R.id.mainLayout_coach)
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                /** A faire une seul fois */
                if (!init) {
                    /** Sauvegarde la hauteur du layout */
                    SharedPref.write(SharedPref.MAINLAYOUTCOACHHEIGHT, findViewById<RelativeLayout>(R.id.mainLayout_coach).height)
                    /** calcul de la taille minimun et taille maximun du cercle en pixel!, calcul en fonction de la hauteur de l'écran */
                    SharedPref.write(SharedPref.MINSIZECIRCLE, parentHeight/10)
                    // With a parent height of 1000 px and a layout height of 200 px, the minimum
                    // above is 100 and this maximum 800, the space below the layout; it reads
                    // MAINLAYOUTCOACHHEIGHT written just before, so that write must come first.
                    SharedPref.write(SharedPref.MAXSIZECIRCLE, (parentHeight-mainLayoutCoachHeight))
                    // circleCenter computes its y from the stored layout height, so it too must
                    // follow the write above.
                    circleCenter()
                    updateColor()
                    changeSizeCircle()
                    setSound()
                    secureClearAnimation()
                    // Starts idle with the circle hidden and the instruction text shown; play and
                    // pause each toggle both views, so the two must stay in opposite states.
                    findViewById<ImageView>(R.id.imageView_circle_coach).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.textView_coach_txt).visibility = View.VISIBLE

                    init = true
                }
            }
        })
    }

    /**
     * Clearing enableAnimation makes the sound thread leave its loop and any running step's end
     * listener recenter instead of chaining; the count is reset so a new session starts at 0.
     */
    override fun onDestroy() {
        super.onDestroy()
        secureClearAnimation()
        enableAnimation = false
        SharedPref.write(SharedPref.NBCYCLE, 0)
        // The sound thread may poll once more: it skips the nulled players.
        val players = listOf(mediaPlayerLeft, mediaPlayerRight, mediaPlayerStereo)
        mediaPlayerLeft = null
        mediaPlayerRight = null
        mediaPlayerStereo = null
        players.forEach { it?.release() }
    }

    /** quand on appuis sur le button fermer, on ferme l'activity */
    fun closeActivity(view: View) {
        // Cleared before finish so a pending step ends the chain and the countdown cancels itself
        // on its next tick; neither is stopped directly here.
        enableAnimation = false
        secureClearAnimation()
        finish()
    }

    /**
     * Sets the circle's layout width and height both to circleSize and stretches the image with
     * FIT_XY to fill that square; called once, after the first layout.
     */
    fun changeSizeCircle() {
        findViewById<ImageView>(R.id.imageView_circle_coach).requestLayout()
        /** size : height, all view (ImageView) */
        findViewById<ImageView>(R.id.imageView_circle_coach).getLayoutParams().height = circleSize
        /** size : width, all view (ImageView) */
        findViewById<ImageView>(R.id.imageView_circle_coach).getLayoutParams().width = circleSize
        findViewById<ImageView>(R.id.imageView_circle_coach).scaleType = ImageView.ScaleType.FIT_XY
    }

    /** place le circle au centre de l'écran */
    fun circleCenter(){
        findViewById<ImageView>(R.id.imageView_circle_coach).clearAnimation()
        // Restores full opacity, since a fade step can leave alpha at 0, then places the circle at
        // the center computed from the stored sizes.
        findViewById<ImageView>(R.id.imageView_circle_coach).alpha = 1f
        findViewById<ImageView>(R.id.imageView_circle_coach).x = centerXPosition
        findViewById<ImageView>(R.id.imageView_circle_coach).y = centerYPosition
    }

    /**
     * Reapplies color, position, size and sounds each time the screen comes back to the front,
     * which is how changes made in SettingActivity take effect.
     */
    override fun onResume() {
        super.onResume()
        updateColor()
        circleCenter()
        setSizeCircle()
        setSound()
    }

    /**
     * Same effect as changeSizeCircle, applied on every resume so a size changed in settings shows
     * at once.
     */
    fun setSizeCircle() {
        // Falls back to 50 px when CIRCLESIZE is unset, the same default as circleSize.
        val size = SharedPref.read(SharedPref.CIRCLESIZE, 50)
        findViewById<ImageView>(R.id.imageView_circle_coach).requestLayout()
        findViewById<ImageView>(R.id.imageView_circle_coach).getLayoutParams().height = size
        findViewById<ImageView>(R.id.imageView_circle_coach).getLayoutParams().width = size
        findViewById<ImageView>(R.id.imageView_circle_coach).scaleType = ImageView.ScaleType.FIT_XY
    }

    /** passe à l'activity de réglage */
    fun showSettingActivity(view: View) {
        // Nothing is passed back from settings; this screen reads the saved values from SharedPref
        // in onResume.
        startActivity(Intent(this, SettingActivity::class.java))
    }

    /** met à jour la couleur du target */
    fun updateColor(){
        // Maps each stored index from 1 to 20 to one circle drawable; an unset value reads as 7
        // and any other value gets the same drawable as 1.
        when (SharedPref.read(SharedPref.CIRCLECOLOR, 7)) {
            1 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_ff2d36)
            2 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_ff0062)
            3 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_af1baf)
            4 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_6e3ab7)
            5 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_3152b5)
            6 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_00af4c)
            7 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_009785)
            8 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_00bdd3)
            9 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_00a9f5)
            10 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_0096f4)
            11 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_6cc344)
            12 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_c7db2b)
            13 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_ffe929)
            14 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_ffbb1f)
            15 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_ff901e)
            16 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_000000)
            17 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_507c89)
            18 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_9c9c9c)
            19 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_835449)
            20 -> findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_ff461f)
            else -> {
                /** par defaut rouge */
                findViewById<ImageView>(R.id.imageView_circle_coach).setImageResource(R.drawable.circle_ff2d36)
            }
        }
    }

    /** démarre l'animation selon le mode choisi */
    fun startSelectedAnimation() {
        secureClearAnimation()   /** par sécurité!*/
        // 1 is drag, 2 is fade and 3 is blink. Any other value calls dragMoveLeft, which
        // requires type 1, so the chain stops at once and the circle returns to the center.
        when (animationType) {
            // Drag enters its chain with the zero-length jump to the left edge, while fade and
            // blink enter theirs at their own first step.
            1 -> dragMoveLeftNoDelay()
            2 -> fadeMoveLeft()
            3 -> blinkMoveLeft()
            else -> dragMoveLeft()
        }
    }

    /** configuration de l'animation DRAG (sans delay), genre toute droite */
    fun dragMoveLeftNoDelay(){
        println("fad§ -> $enableAnimation")
        // Each step requires both the flag and its own animation type, so if ANIMATIONTYPE holds
        // another value when a step runs, that step recenters the circle instead of continuing.
        if(enableAnimation && animationType == 1) {
            val anim = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", leftXPosition)
            // A duration of 0 snaps the circle to the left edge; the end listener then starts the
            // left hold.
            anim.duration = 0
            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationEnd(animation: Animator) {
                    // If the flag went false while this step ran, the chain ends here and the
                    // circle is recentered.
                    if(enableAnimation) dragStayLeft() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            // Every step stores its animator here before starting it, so play can cancel whichever
            // one a pause left running.
            stepAnimator = anim
            anim.start()
        } else forceStopAnimation()
    }

    /** configuration de l'animation DRAG (AVEC delay), à gauche de l'écran */
    fun dragStayLeft() {
        if(enableAnimation && animationType == 1) {
            // Requests the left sound as the circle arrives; the sound thread picks it up on its
            // next poll.
            playSoundLeft = true
            // Animating x to the position it already holds makes this step a timed hold, here of
            // pausePlaySound ms.
            val anim1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", leftXPosition)
            anim1.duration = pausePlaySound
            anim1.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }
                // Drag loops dragStayLeft, dragMoveRight, dragStayRight, dragMoveLeft; with
                // animationDelay 500 each crossing takes 250 ms and a full left-right-left round
                // about 502 ms including the two 1 ms holds.
                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) dragMoveRight() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim1
            anim1.start()
        } else forceStopAnimation()
    }

    /** configuration de l'animation DRAG (AVEC delay), vers la droite de l'écran */
    fun dragMoveRight() {
        if(enableAnimation && animationType == 1) {
            val anim2 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", rightXPosition)
            // Integer halving: a delay of 500 gives 250 ms and 501 also gives 250, so the two
            // crossings together take about one delay.
            anim2.duration = animationDelay.toLong()/2
            anim2.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationEnd(animation: Animator) {
                    // Reaching the right edge leads to the hold that requests the right sound.
                    if(enableAnimation) dragStayRight() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim2
            anim2.start()
        } else forceStopAnimation()
    }

    /** configuration de l'animation DRAG (AVEC delay), à droite de l'écran */
    fun dragStayRight() {
        if(enableAnimation && animationType == 1) {
            // Requests the right sound as the circle reaches the right edge.
            playSoundRight = true
            val anim3 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", rightXPosition)
            // Hold of pausePlaySound ms before the circle crosses back.
            anim3.duration = pausePlaySound
            anim3.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) dragMoveLeft() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim3
            anim3.start()
        } else forceStopAnimation()
    }

    /** configuration de l'animation DRAG (AVEC delay), vers la gauche de l'écran */
    fun dragMoveLeft() {
        println("drag§ -> $enableAnimation")
        if(enableAnimation && animationType == 1) {
            val anim4 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", leftXPosition)
            // Return crossing, the same length as dragMoveRight; its end leads back to the left
            // hold.
            anim4.duration = animationDelay.toLong()/2
            anim4.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) dragStayLeft() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim4
            anim4.start()
        } else forceStopAnimation()
    }


    /** configuration de l'animation fade, à gauche de de l'écran */
    fun fadeMoveLeft() {
        println("fad§ -> $enableAnimation")
        // Fade makes six timed steps of animationDelay/6 per round: hold left, fade out, fade in
        // right, hold right, fade out, fade in left, with 0 ms jumps between sides while the
        // circle is transparent. With 500 each step is 83 ms, about 498 ms per round.
        if(enableAnimation && animationType == 2) {
            val anim = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", leftXPosition)
            // Zero-length jump to the left edge; the circle is opaque here because circleCenter
            // set alpha to 1, so this entry step goes straight to the hold rather than to a
            // fade-in.
            anim.duration = 0
            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) fadeStayLeft() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim
            anim.start()
        } else forceStopAnimation()
    }


    /** configuration de l'animation fade, position gauche de l'écran */
    fun fadeStayLeft(){
        if(enableAnimation && animationType == 2) {
            // Requests the left sound as the hold begins; this step is reached from the entry jump
            // and, on every later round, from fadeInLeft.
            playSoundLeft = true
            val anim1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", leftXPosition)
            // Holds x in place for animationDelay/6 ms, for example 83 ms when the delay is 500.
            anim1.duration = animationDelay.toLong()/6
            anim1.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) fadeOutLeft() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim1
            anim1.start()
        } else forceStopAnimation()
    }


    /** configuration de l'animation fade, fade out à gauche de l'écran */
    fun fadeOutLeft(){
        if(enableAnimation && animationType == 2) {
            // Fades from 1 to 0 so the jump that follows to the right side is not seen.
            val anim2 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), View.ALPHA, 1f, 0f)
            anim2.duration = animationDelay.toLong()/6
            anim2.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) fadeMoveRight() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim2
            anim2.start()
        } else forceStopAnimation()
    }


    /** configuration de l'animation fade, position droite de l'écran */
    fun fadeMoveRight() {
        if(enableAnimation && animationType == 2) {
            val anim3 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", rightXPosition)
            // Zero-length jump made while the circle is transparent after fadeOutLeft.
            anim3.duration = 0
            anim3.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) fadeInRight() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim3
            anim3.start()
        } else forceStopAnimation()
    }

    /** configuration de l'animation fade, fade in droite de l'écran */
    private fun fadeInRight(){
        if(enableAnimation && animationType == 2) {
            // Fades back to full opacity at the right edge before the hold and its sound.
            val anim4 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), View.ALPHA, 0f, 1f)
            anim4.duration = animationDelay.toLong()/6
            anim4.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) fadeStayRight() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim4
            anim4.start()
        } else forceStopAnimation()
    }

    /** configuration de l'animation fade, position droite de l'écran */
    fun fadeStayRight(){
        if(enableAnimation && animationType == 2) {
            // Requests the right sound as the hold begins.
            playSoundRight = true
            val anim5 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", rightXPosition)
            anim5.duration = animationDelay.toLong()/6
            anim5.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) fadeOutRight() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim5
            anim5.start()
        } else forceStopAnimation()
    }

    /** configuration de l'animation fade, fade out droite de l'écran */
    fun fadeOutRight(){
        if(enableAnimation && animationType == 2) {
            // Fades out at the right side so the jump back to the left is not seen.
            val anim6 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), View.ALPHA, 1f, 0f)
            anim6.duration = animationDelay.toLong()/6
            anim6.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) fadeMoveLeft2() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim6
            anim6.start()
        } else forceStopAnimation()
    }

    /** configuration de l'animation fade, vers position gauche de l'écran */
    fun fadeMoveLeft2() {
        println("fad§ -> $enableAnimation")
        if(enableAnimation && animationType == 2) {
            val anim7 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", leftXPosition)
            // Differs from fadeMoveLeft only in the step it leads to: the circle is transparent
            // here, so it goes to fadeInLeft rather than straight to the hold.
            anim7.duration = 0
            anim7.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) fadeInLeft() else forceStopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim7
            anim7.start()
        } else forceStopAnimation()
    }


    /** configuration de l'animation fade, fade in a gauche de l'écran*/
    private fun fadeInLeft(){
        if(enableAnimation && animationType == 2) {
            val anim8 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), View.ALPHA, 0f, 1f)
            // Fading in at the left edge closes the round; the end listener returns to
            // fadeStayLeft, which requests the left sound again.
            anim8.duration = animationDelay.toLong()/6
            anim8.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) fadeStayLeft() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim8
            anim8.start()
        } else forceStopAnimation()
    }

    /** configuration de l'animation blink, à gauche de de l'écran */
    fun blinkMoveLeft(){
        println("blink§ -> $enableAnimation")
        // Blink keeps the circle fully visible and jumps between sides in 0 ms, holding
        // animationDelay/2 at each; with 500 each side shows for 250 ms, one delay per round.
        if(enableAnimation && animationType == 3) {
            val anim = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", leftXPosition)
            // Zero-length jump; the end of blinkStayRight also returns here to begin the next
            // round.
            anim.duration = 0
            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) blinkStayLeft() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim
            anim.start()
        } else forceStopAnimation()
    }


    /** configuration de l'animation blink, position gauche de l'écran */
    fun blinkStayLeft(){
        if(enableAnimation && animationType == 3) {
            // Requests the left sound as the hold begins.
            playSoundLeft = true
            val anim1 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", leftXPosition)
            // Integer halving, so a delay of 500 gives 250 ms at each side.
            anim1.duration = animationDelay.toLong()/2
            anim1.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) blinkMoveRight() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim1
            anim1.start()
        } else forceStopAnimation()
    }


    /** configuration de l'animation blink, position droite de l'écran */
    fun blinkMoveRight(){
        if(enableAnimation && animationType == 3) {
            val anim2 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", rightXPosition)
            // Zero-length jump to the right edge after the left hold.
            anim2.duration = 0
            anim2.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) blinkStayRight() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim2
            anim2.start()
        } else forceStopAnimation()
    }

    /** configuration de l'animation blink, position droite de l'écran */
    fun blinkStayRight(){
        if(enableAnimation && animationType == 3) {
            // Requests the right sound as the hold begins.
            playSoundRight = true
            val anim3 = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView_circle_coach), "x", rightXPosition)
            anim3.duration = animationDelay.toLong()/2
            anim3.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    /** do nothings */
                }

                override fun onAnimationEnd(animation: Animator) {
                    if(enableAnimation) blinkMoveLeft() else forceStopAnimation()
                }
                override fun onAnimationCancel(animation: Animator) {
                    /** do nothings */
                }
                override fun onAnimationRepeat(animation: Animator) {
                    /** do nothings */
                }
            })
            stepAnimator = anim3
            anim3.start()
        } else forceStopAnimation()
    }

    /** arrête la boucle d'animation et replace le cercle au centre */
    fun forceStopAnimation(){
        println("forceStopAnimation")
        // Called whenever a step's check fails or its listener sees enableAnimation false; it
        // leaves the flag as it is, so the chain ends only because no further step is started.
        secureClearAnimation()
        circleCenter()
    }

    /** nettoie l'animation du cercle tant qu'il en reste une */
    fun secureClearAnimation(){
        // Repeats while the view still holds an attached Animation, since hasStarted() gives
        // non-null whenever one is attached; clearAnimation removes it, so the loop ends. The
        // ObjectAnimator steps are not view Animations and are stopped through enableAnimation
        // instead.
        do {
            findViewById<ImageView>(R.id.imageView_circle_coach).clearAnimation()
            println("secureClearAnimation")
        } while (findViewById<ImageView>(R.id.imageView_circle_coach).animation?.hasStarted() != null)
    }

    /** pause, play */
    fun startStopCircleAnimation(view: View) {
        // Cycle length in seconds, default 60; the timer is built on every call but started only
        // in the play branch.
        val initCycleDuration = SharedPref.read(SharedPref.CYCLEDURATIONCOACH, 60)
        // Ticks once per second over the whole cycle, for example a 60 000 ms timer for a 60 s
        // cycle.
        val timer = object: CountDownTimer(initCycleDuration.toLong() * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Closing the screen stops the animation but not this timer, so it stops itself
                // here on its next tick and restores the full duration on screen.
                if(!enableAnimation){
                    cancel()
                    findViewById<TextView>(R.id.textView_coach_timer).text = SharedPref.read(SharedPref.CYCLEDURATIONCOACH, 60).toString()
                } else {
                    // Whole seconds left, truncated, so 59 400 ms shows 59.
                    findViewById<TextView>(R.id.textView_coach_timer).text = (millisUntilFinished / 1000).toString()
                    println("CountDownTimer")
                }
            }
            override fun onFinish() {
                // Restores the full duration and replaces the instruction text with the
                // end-of-cycle message.
                findViewById<TextView>(R.id.textView_coach_timer).text = SharedPref.read(SharedPref.CYCLEDURATIONCOACH, 60).toString()
                findViewById<TextView>(R.id.textView_coach_txt).text = getString(R.string.textview_coach2)
                // nbCycle below reads the value just written, so after the first cycle it shows 1
                // Cycle and after the second 2 Cycles.
                SharedPref.write(SharedPref.NBCYCLE,(nbCycle + 1))
                if(nbCycle >1) findViewById<TextView>(R.id.textView_coach_nbcycle).text = nbCycle.toString() + " Cycles"
                else findViewById<TextView>(R.id.textView_coach_nbcycle).text = nbCycle.toString() + " Cycle"
                // The button shows pause at this point, so this call takes the pause branch: it
                // stops the animation and the sound thread, shows the text, hides the circle and
                // waits for play.
                startStopCircleAnimation(view)
            }
        }
        // Picks play or pause by the current button image, the play icon meaning idle; drawables
        // loaded from the same resource share one constant state, which is what the comparison
        // matches.
        if (findViewById<ImageView>(R.id.imageView_play).drawable.constantState == resources.getDrawable(R.drawable.play).constantState) {
            // Keeps the running timer so the pause branch can cancel it.
            countDownTimer = timer.start()
            // From idle these two calls hide the text and show the circle.
            showHideTextviewCoachTxt()
            showHideCircle()
            // Ends the step that a pause left running, so that it starts no second chain.
            stepAnimator?.cancel()
            // Set only after the cancel above, whose end listener must still see false and
            // recenter rather than chain, and before the thread and chain start, since both run
            // only while it is true.
            enableAnimation = true
            findViewById<ImageView>(R.id.imageView_play).setImageResource(R.drawable.pause)
            /** joue les sons gauche/droite demandés par l'animation */
            val soundThread = object : Thread() {
                override fun run() {
                    try {
                        // One thread per play press; it polls every 10 ms, starts a player when a
                        // stay step has set its flag and then clears the flag so each request
                        // plays once, and it ends once enableAnimation turns false.
                        while (enableAnimation) {
                            println("Tread_Coach")
                            sleep(10)

                            if (playSoundLeft) {
                                // A null player is skipped, as after onDestroy or a failed create.
                                mediaPlayerLeft?.start()
                                playSoundLeft = false
                            }
                            if (playSoundRight) {
                                mediaPlayerRight?.start()
                                playSoundRight = false
                            }
                        }

                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }

            soundThread.start()
            // Starts the chain last, once the flag is set and the thread is listening for sound
            // requests.
            startSelectedAnimation()
        } else {
            // Pause: stops the countdown and shows the full duration again.
            countDownTimer?.cancel()
            findViewById<TextView>(R.id.textView_coach_timer).text = initCycleDuration.toString()
            showHideTextviewCoachTxt()
            showHideCircle()
            // Clearing the flag ends the sound thread's loop and stops the chain when the running
            // step ends, since its end listener then recenters the circle.
            enableAnimation = false
            secureClearAnimation()
            // Resets the icon so the next press takes the play branch.
            findViewById<ImageView>(R.id.imageView_play).setImageResource(R.drawable.play)
        }
    }

    /**
     * Flips the circle between visible and invisible; play and pause each call it once.
     */
    fun showHideCircle() {
        if (findViewById<ImageView>(R.id.imageView_circle_coach).visibility == View.VISIBLE)
            findViewById<ImageView>(R.id.imageView_circle_coach).visibility = View.INVISIBLE
        else
            findViewById<ImageView>(R.id.imageView_circle_coach).visibility = View.VISIBLE
    }

    /**
     * Flips the instruction text the same way, always opposite to the circle.
     */
    fun showHideTextviewCoachTxt() {
        if (findViewById<TextView>(R.id.textView_coach_txt).visibility == View.VISIBLE)
            findViewById<TextView>(R.id.textView_coach_txt).visibility = View.INVISIBLE
        else
            findViewById<TextView>(R.id.textView_coach_txt).visibility = View.VISIBLE
    }

    /** gestion des son, droite et gauche*/
    fun setSound(){
        // Sound sets 1 to 5 each load left, right and stereo players. Any other value uses set 1.
        // The players they replace are released below.
        val previousPlayers = listOf(mediaPlayerLeft, mediaPlayerRight, mediaPlayerStereo)
        // Each call creates three new players; onResume and the first layout both call this, and
        // the release below keeps only the newest set.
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
        // Released only after the fields point at the new set, so no field is left holding a
        // released player.
        previousPlayers.forEach { it?.release() }
    }

    /**
     * Vertical center of the space below the layout: with parent height 1000, layout 200 and
     * circle 50, 800/2 + 200 - 25 = 575; the integer division happens before the conversion to
     * Float.
     */
    val centerYPosition get() = ( (parentHeight - mainLayoutCoachHeight)/2  + mainLayoutCoachHeight - circleSize/2).toFloat()
    /**
     * With width 1920 and circle 50, (1920 - 50)/2 = 935.
     */
    val centerXPosition get() = ((parentWidth-circleSize)/2).toFloat()
    val leftXPosition get() = 0.toFloat()
    /**
     * The right edge minus the circle's width, so the circle ends flush with that edge: 1920 - 50
     * = 1870.
     */
    val rightXPosition get() = (parentWidth - circleSize).toFloat()
    /**
     * These getters read SharedPref on every access, so each step and each position uses the
     * latest saved value.
     */
    val circleSize get() = SharedPref.read(SharedPref.CIRCLESIZE, 50)
    val parentHeight get() = SharedPref.read(SharedPref.PARENTHEIGHT, 100)
    val parentWidth get() = SharedPref.read(SharedPref.PARENTWIDTH, 0)
    val animationType get() = SharedPref.read(SharedPref.ANIMATIONTYPE, 1)
    /**
     * Milliseconds per left-right-left round, divided by 2 for drag and blink and by 6 for fade.
     */
    val animationDelay get() = SharedPref.read(SharedPref.ANIMATIONDELAY, 500)
    val circleColor get() = SharedPref.read(SharedPref.CIRCLECOLOR, 7)
    val minSizeCircle get() = SharedPref.read(SharedPref.MINSIZECIRCLE, 50)
    val soundNumber get() = SharedPref.read(SharedPref.SOUNDNUMBER, 1)
    val mainLayoutCoachHeight get() = SharedPref.read(SharedPref.MAINLAYOUTCOACHHEIGHT, 0)
    /**
     * Count of finished cycles, incremented when a countdown ends and reset to 0 in onCreate and
     * onDestroy.
     */
    val nbCycle get() = SharedPref.read(SharedPref.NBCYCLE, 0)
}
