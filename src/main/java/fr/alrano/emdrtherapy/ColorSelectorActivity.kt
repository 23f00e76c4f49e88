/*
 * Lets the user pick one of twenty circle colors. Each setColorN handler stores its own number N,
 * from 1 to 20, under the CIRCLECOLOR key through SharedPref, reports result code 1 to the caller
 * and closes the screen. The choice travels only as that stored number, so the launching screen
 * has to read CIRCLECOLOR again once the result comes back.
 */
package fr.alrano.emdrtherapy

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

class ColorSelectorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_selector)

    }

    /**
     * The View parameter matches the signature Android needs for handlers named in a layout's
     * onClick attribute. SharedPref.init must already have run in this process, or write throws
     * NullPointerException.
     */
    fun setColor1(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 1)
// Result code 1 equals Activity.RESULT_FIRST_USER, so the caller can tell it apart from RESULT_OK
// (-1) and RESULT_CANCELED (0). The write has already been committed synchronously when finish
// runs.
setResult(1) ;finish()}
    fun setColor2(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 2) ;setResult(1)
finish()}
    fun setColor3(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 3) ;setResult(1)
finish()}
    fun setColor4(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 4) ;setResult(1)
finish()}
    fun setColor5(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 5) ;setResult(1)
finish()}
    fun setColor6(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 6) ;setResult(1)
finish()}
    fun setColor7(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 7) ;setResult(1)
finish()}
    fun setColor8(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 8) ;setResult(1)
finish()}
    fun setColor9(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 9) ;setResult(1)
finish()}
    fun setColor10(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 10) ;setResult(1)
finish()}
    fun setColor11(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 11) ;setResult(1)
finish()}
    fun setColor12(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 12) ;setResult(1)
finish()}
    fun setColor13(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 13) ;setResult(1)
finish()}
    fun setColor14(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 14) ;setResult(1)
finish()}
    fun setColor15(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 15) ;setResult(1)
finish()}
    fun setColor16(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 16) ;setResult(1)
finish()}
    fun setColor17(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 17) ;setResult(1)
finish()}
    fun setColor18(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 18) ;setResult(1)
finish()}
    fun setColor19(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 19)  ;setResult(1)
finish()}
    fun setColor20(view: View) {SharedPref.write(SharedPref.CIRCLECOLOR, 20)  ;setResult(1)
finish()}

}
