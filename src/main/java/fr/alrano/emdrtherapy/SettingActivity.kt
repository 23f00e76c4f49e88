/*
 * Runs a landscape settings screen that saves the choices for a moving circle (speed, size,
 * animation type, sound set and color) to the preference store as soon as they change, and
 * previews them. The widgets are loaded from stored values before their listeners are attached.
 * The first global layout pass records the layout measures that size and position depend on. The
 * demo is a chain of ObjectAnimator steps, where each step starts the next in onAnimationEnd for
 * as long as enableAnimation is true and the stored type still matches. A background thread starts
 * the left or right clip whenever a "stay" step raises playSoundLeft or playSoundRight.
 */
package fr.alrano.emdrtherapy

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : AppCompatActivity() {


    // Clip for the left edge. It is loaded by setSound and started by the demo sound thread when
    // playSoundLeft is raised. It is nullable because MediaPlayer.create returns null when it
    // cannot prepare a clip, so every call on it goes through ?.
    var mediaPlayerLeft: MediaPlayer? = null

    // Clip for the right edge, started by the sound thread when playSoundRight is raised.
    var mediaPlayerRight: MediaPlayer? = null

    // Preview clip, played right after a new sound set is picked in the sound radio group. The
    // demo loop never starts it.
    var mediaPlayerStereo: MediaPlayer? = null

    // Stays false until the first global layout pass has stored the layout measures. Until then
    // the size slider writes no percent label, because its range is not yet known.
    var init = false

    // Raised on the main thread by each left "stay" step and cleared by the sound thread once it
    // has started the left clip. It is @Volatile so that a write on one thread is seen by the
    // polling loop on the other.
    @Volatile var playSoundLeft = false

    // Same handshake as playSoundLeft, for the right clip.
    @Volatile var playSoundRight = false

    // On/off switch for the whole demo. Every step checks it before it starts and again when it
    // ends, and the sound thread loops while it is true. Setting it false ends a chain at its next
    // step end, where forceStopAnimation recenters the circle.
    @Volatile var enableAnimation = true

    // The animation step that runs now, which the demo box cancels before a new chain starts.
    var stepAnimator: ObjectAnimator? = null

    // Delay in ms that a delay slider at 0 stands for.
    var minimumDelay = 500

    // Ms added per slider unit, with delay = minimumDelay + progress * coefDelay. For example, a
    // progress of 50 gives 500 + 50 * 30 = 2000 ms, and a stored 2000 maps back to (2000 - 500) /
    // 30 = 50.
    var coefDelay = 30

    // Length in ms of the draw "stay" steps, which hold the circle still at an edge while its clip
    // is started. This keeps almost all of a draw cycle in the two sweeps.
    var pausePlaySound = 1L

    // Loads each widget from its stored value before its listener is attached, so loading neither
    // writes back nor stops the demo. Then it waits for the first layout pass to finish setting
    // up.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        //fullscreen mode
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Together with the landscape lock above, this hides the status bar for the whole screen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )


        //**********
        // Delay
        //**********
        seekBar_delay.progress = (getAnimationDelay() - minimumDelay) / coefDelay
        //Temps : cycles
        editTextNumber_cycle_duration.setText(SharedPref.read(SharedPref.CYCLEDURATIONCOACH, 60).toString())
        //Lors de l'utilisation
        editTextNumber_cycle_duration.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // An empty field, or a number past the Int range, is skipped. While the field is
                // cleared, the last stored cycle duration stays in effect.
                if (editTextNumber_cycle_duration.text.isNotEmpty()){
                    // Each keystroke that leaves a valid number is stored at once, so typing 120
                    // writes 1, then 12, then 120.
                    editTextNumber_cycle_duration.text.toString().toIntOrNull()?.let { SharedPref.write(SharedPref.CYCLEDURATIONCOACH, it) }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        //Lors de l'utilisation
        seekBar_delay.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Stores the delay on every change, whether from the user or from code. For example,
            // progress 10 stores 500 + 10 * 30 = 800 ms. While the user drags, the label shows the
            // raw progress as a percent, and onStopTrackingTouch puts the normal title back.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                SharedPref.write(SharedPref.ANIMATIONDELAY, minimumDelay + (progress * coefDelay))
                if(progress <= 0) {
                    textView_delay.setText("min")
                }
                else if(progress >= 100) {
                    textView_delay.setText("max")
                }
                else {
                    textView_delay.setText("$progress%")
                }


            }

            // Touching the slider stops the demo. The cleared flag ends the running chain at its
            // next step and lets the sound thread leave its loop, and the box is unticked so the
            // user must start the demo again.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                enableAnimation = false
                secureClearAnimation()
                checkBox_demo.isChecked = false
            }

            // Restores the label's normal text once the finger lifts, replacing the live min, max
            // or percent value.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                textView_delay.text = getString(R.string.textView_delay)
            }

        })

        //**********
        // Size circle
        //**********
        seekBar_size.progress =  getCircleSize() - getMinSizeCircle()

        //Lors de l'utilisation
        seekBar_size.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Stores size = min + progress, then shows progress as a share of the slider range.
            // For example, with a parent height of 1000, a settings layout of 200 and a minimum of
            // 100, maxSize is 700, so progress 350 shows 50%.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                SharedPref.write(SharedPref.CIRCLESIZE, getMinSizeCircle() + progress)
                val maxSize =  getParentHeight() - getMainLayoutSettingHeight() - getMinSizeCircle()

                if (init) {
                    val progressPercent = (progress * 100)/maxSize
                    if(progressPercent <= 0) {
                        textView_size.setText("min")
                    }
                    else if(progressPercent >= 100) {
                        textView_size.setText("max")
                    }
                    else {
                        textView_size.setText("$progressPercent%")
                    }
                }
                // The circle is recentered with the size just stored, so it grows and shrinks
                // around the same center.
                circleCenter()
                changeSizeCircle()
            }

            // Stops the demo the same way as the delay slider, so the circle is resized while it
            // is still.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                enableAnimation = false
                secureClearAnimation()
                checkBox_demo.isChecked = false
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                textView_size.text = getString(R.string.textview_size)
            }

        })


        //**********
        // Animation type
        //**********
        val type = getAnimationType()
        // Stored types 1, 2 and 3 check draw, fade and blink. Any other value shows draw, while
        // the stored value stays unchanged until the user picks a button.
        if(type == 1) {
            RadioGroup_animation_type.check(R.id.radio_draw)
        }
        else if (type == 2) {
            RadioGroup_animation_type.check(R.id.radio_fade)
        }
        else if (type == 3) {
            RadioGroup_animation_type.check(R.id.radio_blink)
        }
        else {
            RadioGroup_animation_type.check(R.id.radio_draw)
        }

        //Lors de l'utilisation
        RadioGroup_animation_type?.setOnCheckedChangeListener(object :
            RadioGroup.OnCheckedChangeListener {
            // Any change of type stops the demo first, because each step only goes on while the
            // stored type matches its own. It then stores 1, 2 or 3, with 1 for an unknown id.
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                enableAnimation = false
                secureClearAnimation()
                circleCenter()
                checkBox_demo.isChecked = false
                if(checkedId == R.id.radio_draw) {
                    SharedPref.write(SharedPref.ANIMATIONTYPE, 1)
                }
                else if(checkedId == R.id.radio_fade) {
                    SharedPref.write(SharedPref.ANIMATIONTYPE, 2)
                }
                else if(checkedId == R.id.radio_blink) {
                    SharedPref.write(SharedPref.ANIMATIONTYPE, 3)
                }
                else {
                    SharedPref.write(SharedPref.ANIMATIONTYPE, 1)
                }
            }
        })


        //**********
        // Sound
        //**********
        val soundNumber = getSoundNumber()
        // Sound numbers 1 to 5 check their own button, and any other stored value shows the first
        // one.
        when(soundNumber) {
            1 -> RadioGroup_sound.check(R.id.radio_sound1)
            2 -> RadioGroup_sound.check(R.id.radio_sound2)
            3 -> RadioGroup_sound.check(R.id.radio_sound3)
            4 -> RadioGroup_sound.check(R.id.radio_sound4)
            5 -> RadioGroup_sound.check(R.id.radio_sound5)
            else -> RadioGroup_sound.check(R.id.radio_sound1)
        }
        //Lors de l'utilisation
        RadioGroup_sound?.setOnCheckedChangeListener(object :
            RadioGroup.OnCheckedChangeListener {
            // Stops the demo, stores the new number and reloads the players with setSound, which
            // releases the old ones. It then plays the stereo clip so the choice is heard at once.
            // The preview is skipped if the clip could not be created.
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                enableAnimation = false
                secureClearAnimation()
                circleCenter()
                checkBox_demo.isChecked = false
                if(checkedId == R.id.radio_sound1) {
                    SharedPref.write(SharedPref.SOUNDNUMBER, 1)
                }
                else if(checkedId == R.id.radio_sound2) {
                    SharedPref.write(SharedPref.SOUNDNUMBER, 2)
                }
                else if(checkedId == R.id.radio_sound3) {
                    SharedPref.write(SharedPref.SOUNDNUMBER, 3)
                }
                else if(checkedId == R.id.radio_sound4) {
                    SharedPref.write(SharedPref.SOUNDNUMBER, 4)
                }
                else if(checkedId == R.id.radio_sound5) {
                    SharedPref.write(SharedPref.SOUNDNUMBER, 5)
                }
                else {
                    SharedPref.write(SharedPref.SOUNDNUMBER, 1)
                }
                setSound()
                mediaPlayerStereo?.start()
            }
        })

        //**********
        // Init
        //**********

        mainLayout_setting.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // This runs on every layout pass, but the init flag limits the body to the first one,
            // once mainLayout_setting has a measured height.
            override fun onGlobalLayout() {
                if (!init) {
                    // This must be stored first, because the next lines read it back through
                    // getMainLayoutSettingHeight. The parent height is not measured here; it is
                    // read from the preference store.
                    SharedPref.write(SharedPref.MAINLAYOUTSETTINGHEIGHT, mainLayout_setting.height)
                    // For example, a parent height of 1000 gives a minimum circle of 100. With a
                    // settings layout of 200, the largest circle is 800 and the slider range is
                    // 800 - 100 = 700.
                    SharedPref.write(SharedPref.MINSIZECIRCLE, getParentHeight()/10)
                    SharedPref.write(SharedPref.MAXSIZECIRCLE, getParentHeight() - getMainLayoutSettingHeight())
                    // Sets the range so that min + max progress equals the stored largest size,
                    // the height left below the settings layout.
                    seekBar_size.max = getParentHeight() - getMainLayoutSettingHeight() - getMinSizeCircle()
                    // Puts the circle, its image, its size and the clips in place from the stored
                    // values. Any leftover view animation is then cleared.
                    circleCenter()
                    updateColor()
                    changeSizeCircle()
                    setSound()
                    secureClearAnimation()
                    // From here on, the size slider also writes its percent label.
                    init = true
                }
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the demo before the players are released below, so the chain ends at its next step
        // and the sound thread leaves its loop.
        checkBox_demo.isChecked = false
        secureClearAnimation()
        enableAnimation = false
        // The demo thread may poll once more: it skips the nulled players.
        val players = listOf(mediaPlayerLeft, mediaPlayerRight, mediaPlayerStereo)
        mediaPlayerLeft = null
        mediaPlayerRight = null
        mediaPlayerStereo = null
        players.forEach { it?.release() }
    }

    // Stops the demo the same way as onDestroy before finishing, so no step keeps running while
    // the screen closes.
    fun closeActivity(view: View) {
        checkBox_demo.isChecked = false
        enableAnimation = false
        secureClearAnimation()
        finish()
    }

    // Runs when the demo box is ticked and when it is unticked. It always restarts the chain from
    // the left edge. When the box is ticked, it also starts a sound thread. When the box is
    // unticked, it clears the flag again, so the fresh chain stops at its first step end and the
    // circle is recentered at once.
    fun showHideDemo(view: View) {
        // Ends the step that a stop left running, so that it starts no second chain.
        enableAnimation = false
        // Animator.cancel calls onAnimationCancel and then onAnimationEnd. Because the flag is
        // already false here, onAnimationEnd goes to forceStopAnimation instead of the next step.
        stepAnimator?.cancel()
        secureClearAnimation()
        enableAnimation = true
        // This runs before the box state is checked, so the unticked path also starts a first step
        // that takes no time.
        startSelectedAnimation()

        if (checkBox_demo.isChecked) {

            // Polls every 10 ms, so a clip starts about 10 ms or less after its stay step raises
            // the flag. Each flag is cleared right after its clip starts, so one raise plays the
            // clip once. The loop ends at the first poll that finds enableAnimation false, or on
            // an interrupt.
            object : Thread() {
                override fun run() {
                    try {
                        while (enableAnimation) {
                            Thread.sleep(10)
                            println("Tread_Setting")
                            if (playSoundLeft) {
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
            }.start()

        }
        else {
            // The chain started above sees this false flag at its first step end and stops there.
            // Meanwhile circleCenter puts the circle back in the middle at once.
            enableAnimation = false
            secureClearAnimation()
            circleCenter()
        }
    }

    // Opens the color picker with request code 123, which onActivityResult matches.
    fun showColorSelectorActivity(view: View) {
        val intent = Intent(this, ColorSelectorActivity::class.java)
        startActivityForResult(intent, 123)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 123 with result code 1 refreshes the images. Any other code, including
        // RESULT_CANCELED (0) from a back press, keeps the current ones.
        if (requestCode == 123 && resultCode == 1) {
            updateColor()
        }
    }

    // Makes the circle a square of the stored size. The layout pass that requestLayout queues runs
    // after this method returns, so it picks up the new width and height set below. FIT_XY
    // stretches the drawable to fill that square.
    fun changeSizeCircle() {
        imageView_circle_setting.requestLayout()
        imageView_circle_setting.layoutParams.height = getCircleSize()
        imageView_circle_setting.layoutParams.width = getCircleSize()
        imageView_circle_setting.scaleType = ImageView.ScaleType.FIT_XY

    }

    // Resets the circle to rest. Setting alpha to 1 undoes a fade step that was stopped midway,
    // and x and y put its top-left corner where the center getters say.
    fun circleCenter() {
        imageView_circle_setting.clearAnimation()
        imageView_circle_setting.alpha = 1f
        imageView_circle_setting.x = getCenterXPosition()
        imageView_circle_setting.y = getCenterYPosition()
    }

    // Maps stored colors 1 to 20 to a drawable for both the demo circle and the preview image. Any
    // other value falls back to the first drawable. When nothing is stored, getCircleColor gives
    // 7.
    fun updateColor() {
        val color = getCircleColor()
        when(color) {
            1 -> imageView_circle_setting.setImageResource(R.drawable.circle_ff2d36)
            2 -> imageView_circle_setting.setImageResource(R.drawable.circle_ff0062)
            3 -> imageView_circle_setting.setImageResource(R.drawable.circle_af1baf)
            4 -> imageView_circle_setting.setImageResource(R.drawable.circle_6e3ab7)
            5 -> imageView_circle_setting.setImageResource(R.drawable.circle_3152b5)
            6 -> imageView_circle_setting.setImageResource(R.drawable.circle_00af4c)
            7 -> imageView_circle_setting.setImageResource(R.drawable.circle_009785)
            8 -> imageView_circle_setting.setImageResource(R.drawable.circle_00bdd3)
            9 -> imageView_circle_setting.setImageResource(R.drawable.circle_00a9f5)
            10 -> imageView_circle_setting.setImageResource(R.drawable.circle_0096f4)
            11 -> imageView_circle_setting.setImageResource(R.drawable.circle_6cc344)
            12 -> imageView_circle_setting.setImageResource(R.drawable.circle_c7db2b)
            13 -> imageView_circle_setting.setImageResource(R.drawable.circle_ffe929)
            14 -> imageView_circle_setting.setImageResource(R.drawable.circle_ffbb1f)
            15 -> imageView_circle_setting.setImageResource(R.drawable.circle_ff901e)
            16 -> imageView_circle_setting.setImageResource(R.drawable.circle_000000)
            17 -> imageView_circle_setting.setImageResource(R.drawable.circle_507c89)
            18 -> imageView_circle_setting.setImageResource(R.drawable.circle_9c9c9c)
            19 -> imageView_circle_setting.setImageResource(R.drawable.circle_835449)
            20 -> imageView_circle_setting.setImageResource(R.drawable.circle_ff461f)
            else -> imageView_circle_setting.setImageResource(R.drawable.circle_ff2d36)
        }
        when(color) {
            1 -> imageView_color.setImageResource(R.drawable.circle_ff2d36)
            2 -> imageView_color.setImageResource(R.drawable.circle_ff0062)
            3 -> imageView_color.setImageResource(R.drawable.circle_af1baf)
            4 -> imageView_color.setImageResource(R.drawable.circle_6e3ab7)
            5 -> imageView_color.setImageResource(R.drawable.circle_3152b5)
            6 -> imageView_color.setImageResource(R.drawable.circle_00af4c)
            7 -> imageView_color.setImageResource(R.drawable.circle_009785)
            8 -> imageView_color.setImageResource(R.drawable.circle_00bdd3)
            9 -> imageView_color.setImageResource(R.drawable.circle_00a9f5)
            10 -> imageView_color.setImageResource(R.drawable.circle_0096f4)
            11 -> imageView_color.setImageResource(R.drawable.circle_6cc344)
            12 -> imageView_color.setImageResource(R.drawable.circle_c7db2b)
            13 -> imageView_color.setImageResource(R.drawable.circle_ffe929)
            14 -> imageView_color.setImageResource(R.drawable.circle_ffbb1f)
            15 -> imageView_color.setImageResource(R.drawable.circle_ff901e)
            16 -> imageView_color.setImageResource(R.drawable.circle_000000)
            17 -> imageView_color.setImageResource(R.drawable.circle_507c89)
            18 -> imageView_color.setImageResource(R.drawable.circle_9c9c9c)
            19 -> imageView_color.setImageResource(R.drawable.circle_835449)
            20 -> imageView_color.setImageResource(R.drawable.circle_ff461f)
            else -> imageView_color.setImageResource(R.drawable.circle_ff2d36)
        }

    }

    // Clears any view animation, then starts the first step of the chain for the stored type. Each
    // first step is a move to the left edge that takes no time.
    fun startSelectedAnimation() {
        secureClearAnimation()
        val type = getAnimationType()
        if(type == 1) {
            dragMoveLeftNoDelay()
        }
        else if (type == 2) {
            fadeMoveLeft()
        }
        else if (type == 3) {
            blinkMoveLeft()
        }
        else {
            // For any stored type other than 1 to 3, this ends in forceStopAnimation, because
            // dragMoveLeft only runs when the type is 1.
            dragMoveLeft()
        }
    }

    //************************************
    // DRAG
    //************************************

    fun dragMoveLeftNoDelay() {
        // Entry step of the draw chain. It jumps to the left edge in 0 ms, so every run starts
        // there. The order is this, then dragStayLeft, dragMoveRight, dragStayRight, dragMoveLeft
        // and back to dragStayLeft. Later cycles go back through dragMoveLeft, which sweeps over
        // half the delay instead of jumping.
        println("fad§ -> $enableAnimation")
        // Each step checks both the flag and that the stored type is still draw. If either fails,
        // it goes to forceStopAnimation, which recenters the circle.
        if (enableAnimation && getAnimationType() == 1) {
            val moveLeft1: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getLeftXPosition())
                    .apply {
                        duration = 0
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    dragStayLeft()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }

            // Kept so that showHideDemo can cancel whichever step is running.
            stepAnimator = moveLeft1
            moveLeft1.start()
        }
        else {
            forceStopAnimation()
        }

    }

    // Raises the left sound flag, then animates x from the left edge to the same place for
    // pausePlaySound ms. The step works as a short timer before the sweep right.
    fun dragStayLeft() {

        if (enableAnimation && getAnimationType() == 1) {
            playSoundLeft = true
            val stayLeft: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getLeftXPosition())
                    .apply {
                        duration = pausePlaySound
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    dragMoveRight()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }
            stepAnimator = stayLeft
            stayLeft.start()
        }
        else {
            forceStopAnimation()
        }
    }

    // Sweeps to the right edge over half the delay, read again at each step, so a new delay
    // applies from the next sweep. For example, an 800 ms delay gives a 400 ms sweep.
    fun dragMoveRight() {

        if (enableAnimation && getAnimationType() == 1) {
            val moveRight1: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getRightXPosition())
                    .apply {
                        duration = getAnimationDelay() / 2L
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    dragStayRight()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }

            stepAnimator = moveRight1
            moveRight1.start()
        }
        else {
            forceStopAnimation()
        }
    }

    // Mirror of dragStayLeft at the right edge, which raises the right sound flag before the sweep
    // back.
    fun dragStayRight() {
        if (enableAnimation && getAnimationType() == 1) {
            playSoundRight = true
            val stayRight: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getRightXPosition())
                    .apply {
                        duration = pausePlaySound
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    dragMoveLeft()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }

            stepAnimator = stayRight
            stayRight.start()
        }
        else {
            forceStopAnimation()
        }
    }

    // Return sweep of the draw cycle, also over half the delay. A full cycle is two sweeps plus
    // two 1 ms stays, so a 500 ms delay gives 502 ms.
    fun dragMoveLeft() {
        println("drag§ -> $enableAnimation")
        if (enableAnimation && getAnimationType() == 1) {
            val moveLeft1: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getLeftXPosition())
                    .apply {
                        duration = getAnimationDelay() / 2L
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    dragStayLeft()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }

            stepAnimator = moveLeft1
            moveLeft1.start()
        }
        else {
            forceStopAnimation()
        }

    }

    //************************************
    // FADE
    //************************************
    fun fadeMoveLeft() {
        // Entry step of the fade chain. It jumps left in 0 ms while alpha is still 1 from
        // circleCenter, so it goes straight to the stay step with no fade-in. The order is
        // fadeStayLeft, fadeOutLeft, fadeMoveRight, fadeInRight, fadeStayRight, fadeOutRight,
        // fadeMoveLeft2, fadeInLeft, then back to fadeStayLeft. Six timed steps take delay/6 each,
        // so a 600 ms delay gives 100 ms steps and a 600 ms cycle.
        println("fad§ -> $enableAnimation")
        if (enableAnimation && getAnimationType() == 2) {
            val moveLeft1: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getLeftXPosition())
                    .apply {
                        duration = 0
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    fadeStayLeft()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }

            stepAnimator = moveLeft1
            moveLeft1.start()
        }
        else {
            forceStopAnimation()
        }

    }

    // Raises the left sound flag and holds the circle fully visible at the left edge for delay/6.
    // It is reached both from the entry step and from fadeInLeft.
    fun fadeStayLeft() {

        if (enableAnimation && getAnimationType() == 2) {
            playSoundLeft = true
            val stayLeft: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getLeftXPosition())
                    .apply {
                        duration = getAnimationDelay() / 6L
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    fadeOutLeft()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }
            stepAnimator = stayLeft
            stayLeft.start()
        }
        else {
            forceStopAnimation()
        }
    }

    // Fades alpha from 1 to 0 at the left edge. The explicit start value makes it begin fully
    // visible.
    fun fadeOutLeft() {

        if (enableAnimation && getAnimationType() == 2) {
            val fadeOutLeft: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, View.ALPHA, 1f,0f)
                    .apply {
                        duration = getAnimationDelay() / 6L
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    fadeMoveRight()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }

            stepAnimator = fadeOutLeft
            fadeOutLeft.start()
        }
        else {
            forceStopAnimation()
        }
    }

    // Jumps to the right edge in 0 ms while alpha is 0, so the move is not seen.
    fun fadeMoveRight() {
        if (enableAnimation && getAnimationType() == 2) {
            val moveRight1: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getRightXPosition())
                    .apply {
                        duration = 0
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    fadeInRight()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }

            stepAnimator = moveRight1
            moveRight1.start()
        }
        else {
            forceStopAnimation()
        }
    }

    // Fades the circle back in at the right edge, from 0 to 1 over delay/6.
    private fun fadeInRight() {
        if (enableAnimation && getAnimationType() == 2) {
            val fadeInRight: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, View.ALPHA, 0f,1f)
                    .apply {
                        duration = getAnimationDelay() / 6L
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    fadeStayRight()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }
            stepAnimator = fadeInRight
            fadeInRight.start()
        }
        else {
            forceStopAnimation()
        }
    }

    // Raises the right sound flag and holds the circle visible at the right edge for delay/6.
    fun fadeStayRight() {
        if (enableAnimation && getAnimationType() == 2) {
            playSoundRight = true
            val stayRight: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getRightXPosition())
                    .apply {
                        duration = getAnimationDelay() / 6L
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    fadeOutRight()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }
            stepAnimator = stayRight
            stayRight.start()
        }
        else {
            forceStopAnimation()
        }
    }

    // Fades out at the right edge before the jump back left.
    fun fadeOutRight() {
        if (enableAnimation && getAnimationType() == 2) {
            val fadeOutRight: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, View.ALPHA, 1f,0f)
                    .apply {
                        duration = getAnimationDelay() / 6L
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    fadeMoveLeft2()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }

            stepAnimator = fadeOutRight
            fadeOutRight.start()
        }
        else {
            forceStopAnimation()
        }
    }

    // Loop-back jump to the left edge. It differs from fadeMoveLeft only in going on to
    // fadeInLeft, because the circle is invisible at this point.
    fun fadeMoveLeft2() {
        println("fad§ -> $enableAnimation")
        if (enableAnimation && getAnimationType() == 2) {
            val moveLeft1: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getLeftXPosition())
                    .apply {
                        duration = 0
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    fadeInLeft()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }

            stepAnimator = moveLeft1
            moveLeft1.start()
        }
        else {
            forceStopAnimation()
        }

    }

    // Fades in at the left edge, then returns to fadeStayLeft, which closes the fade loop.
    private fun fadeInLeft() {
        if (enableAnimation && getAnimationType() == 2) {
            val fadeInLeft: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, View.ALPHA, 0f,1f)
                    .apply {
                        duration = getAnimationDelay() / 6L
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    fadeStayLeft()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }
            stepAnimator = fadeInLeft
            fadeInLeft.start()
        }
        else {
            forceStopAnimation()
        }
    }

    //************************************
    // BLINK
    //************************************
    fun blinkMoveLeft() {
        // Entry step of the blink chain, and also its loop-back step. The order is blinkStayLeft,
        // blinkMoveRight, blinkStayRight, then this again. The moves are 0 ms jumps and the stays
        // take delay/2 each, so with a 500 ms delay the circle shows for 250 ms at each edge.
        println("blink§ -> $enableAnimation")
        if (enableAnimation && getAnimationType() == 3) {
            val moveLeft1: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getLeftXPosition())
                    .apply {
                        duration = 0
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    blinkStayLeft()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }

            stepAnimator = moveLeft1
            moveLeft1.start()
        }
        else {
            forceStopAnimation()
        }

    }

    // Raises the left sound flag and keeps the circle at the left edge for half the delay.
    fun blinkStayLeft() {
        if (enableAnimation && getAnimationType() == 3) {
            playSoundLeft = true
            val stayLeft: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getLeftXPosition())
                    .apply {
                        duration = getAnimationDelay() / 2L
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    blinkMoveRight()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }
            stepAnimator = stayLeft
            stayLeft.start()
        }
        else {
            forceStopAnimation()
        }
    }

    // Jumps to the right edge in 0 ms, so the circle seems to appear there instead of moving.
    fun blinkMoveRight() {
        if (enableAnimation && getAnimationType() == 3) {
            val moveRight1: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getRightXPosition())
                    .apply {
                        duration = 0
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    blinkStayRight()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }

            stepAnimator = moveRight1
            moveRight1.start()
        }
        else {
            forceStopAnimation()
        }

    }

    // Raises the right sound flag and keeps the circle at the right edge for half the delay.
    fun blinkStayRight() {
        if (enableAnimation && getAnimationType() == 3) {
            playSoundRight = true
            val stayRight: ObjectAnimator =
                ObjectAnimator.ofFloat(imageView_circle_setting, "x", getRightXPosition())
                    .apply {
                        duration = getAnimationDelay() / 2L
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                            override fun onAnimationEnd(animation: Animator) {
                                if (enableAnimation) {
                                    blinkMoveLeft()
                                }
                                else {
                                    forceStopAnimation()
                                }
                            }
                            override fun onAnimationCancel(animation: Animator) {}
                        })
                    }
            stepAnimator = stayRight
            stayRight.start()
        }
        else {
            forceStopAnimation()
        }
    }

    // End point of every chain. It leaves the circle centered and fully visible. It neither clears
    // the flag nor cancels stepAnimator; callers do that.
    fun forceStopAnimation() {
        println("forceStopAnimation")
        secureClearAnimation()
        circleCenter()
    }

    // Repeats clearAnimation until the view has no view Animation attached. A null animation makes
    // the condition false, and an attached one gives a non-null hasStarted. It acts on view
    // Animation only; ObjectAnimator steps stop through enableAnimation and stepAnimator.
    fun secureClearAnimation() {
        do {
            imageView_circle_setting.clearAnimation()
            println("secureClearAnimation")
        }
        while (imageView_circle_setting.animation?.hasStarted() != null)
    }

    //Update sound
    fun setSound() {
        // Sound numbers 1 to 5 load their own left, right and stereo clips. Any other value loads
        // set 1.
        // The players that the new ones replace are released below.
        val previousPlayers = listOf(mediaPlayerLeft, mediaPlayerRight, mediaPlayerStereo)
        val soundNumber = getSoundNumber()
        if(soundNumber == 1) {
            mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound1_left)
            mediaPlayerRight = MediaPlayer.create(this, R.raw.sound1_right)
            mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound1_stereo)
        }
        else if(soundNumber == 2) {
            mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound2_left)
            mediaPlayerRight = MediaPlayer.create(this, R.raw.sound2_right)
            mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound2_stereo)
        }
        else if(soundNumber == 3) {
            mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound3_left)
            mediaPlayerRight = MediaPlayer.create(this, R.raw.sound3_right)
            mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound3_stereo)
        }
        else if(soundNumber == 4) {
            mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound4_left)
            mediaPlayerRight = MediaPlayer.create(this, R.raw.sound4_right)
            mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound4_stereo)
        }
        else if(soundNumber == 5) {
            mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound5_left)
            mediaPlayerRight = MediaPlayer.create(this, R.raw.sound5_right)
            mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound5_stereo)
        }
        else {
            mediaPlayerLeft = MediaPlayer.create(this, R.raw.sound1_left)
            mediaPlayerRight = MediaPlayer.create(this, R.raw.sound1_right)
            mediaPlayerStereo = MediaPlayer.create(this, R.raw.sound1_stereo)
        }
        // The fields already hold the new players here, so once this returns no field points at a
        // released player.
        previousPlayers.forEach { it?.release() }
    }

    // The x that leaves equal margins left and right. For example, a width of 1920 and a circle of
    // 100 give (1920 - 100) / 2 = 910.
    fun getCenterXPosition(): Float {
        return ((getParentWidth() - getCircleSize()) / 2).toFloat()
    }

    fun getCenterYPosition(): Float {
        // Centers the circle in the band below the settings layout. For example, a parent of 1000,
        // a layout of 200 and a circle of 100 give 800 / 2 + 200 - 50 = 550, which puts the
        // circle's middle at 600.
        return ((getParentHeight() - getMainLayoutSettingHeight()) / 2 + getMainLayoutSettingHeight() -  getCircleSize() / 2).toFloat()
    }

    // The left edge of the sweep is x = 0.
    fun getLeftXPosition(): Float {
        return 0f
    }

    // The right edge keeps the whole circle on screen. For example, 1920 - 100 = 1820.
    fun getRightXPosition(): Float {
        return (getParentWidth() - getCircleSize()).toFloat()
    }

    // Read on each call with default 1 (draw), so every step sees a type change at once.
    fun getAnimationType(): Int  {
        return SharedPref.read(SharedPref.ANIMATIONTYPE,1)
    }

    // The default of 500 equals minimumDelay, which maps to a delay slider at 0.
    fun getAnimationDelay(): Int  {
        return SharedPref.read(SharedPref.ANIMATIONDELAY,500)
    }

    // Circle size in px, with default 50 until the size slider stores a value.
    fun getCircleSize(): Int  {
        return SharedPref.read(SharedPref.CIRCLESIZE,50)
    }

    // Stored elsewhere, not written on this screen. The default of 100 applies when nothing is
    // stored.
    fun getParentHeight(): Int {
        return SharedPref.read(SharedPref.PARENTHEIGHT,100)
    }

    // Default 0 when nothing is stored. Center and right edge are derived from it.
    fun getParentWidth(): Int {
        return SharedPref.read(SharedPref.PARENTWIDTH,0)
    }

    fun getCircleColor(): Int {
        return SharedPref.read(SharedPref.CIRCLECOLOR,7)
    }

    // The default of 50 applies until the first layout pass stores a tenth of the parent height.
    fun getMinSizeCircle(): Int {
        return SharedPref.read(SharedPref.MINSIZECIRCLE,50)
    }

    fun getSoundNumber(): Int {
        return SharedPref.read(SharedPref.SOUNDNUMBER,1)
    }

    // This reads 0 until the first layout pass stores the measured settings layout height.
    fun getMainLayoutSettingHeight(): Int {
        return SharedPref.read(SharedPref.MAINLAYOUTSETTINGHEIGHT,0)
    }
}
