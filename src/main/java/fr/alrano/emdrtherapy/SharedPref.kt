/*
 * Wraps one private SharedPreferences file, named after the app package, in a process-wide
 * singleton, and defines the key strings the screens share. init must run before any read or
 * write, because every accessor dereferences the instance with !! and throws NullPointerException
 * otherwise. The overload used is picked by the type of the default or value, and every write
 * commits synchronously.
 */
package fr.alrano.emdrtherapy

import android.content.Context
import android.content.SharedPreferences

object SharedPref {

    // Definition of the key to retrieve and save into the SharedPreferences

    // Parent Layout size
    const val PARENTWIDTH: String = "PARENTWIDTH"
    const val PARENTHEIGHT: String = "PARENTHEIGHT"

    // Circle position (LEFT, RIGHT) in the practice activity
    const val POSITIONCIRCLELEFT: String = "POSITIONCIRCLELEFT"
    const val POSITIONCIRCLERIGHT: String = "POSITIONCIRCLERIGHT"

    // Main layout dims
    const val MAINLAYOUTSETTINGHEIGHT: String = "MAINLAYOUTSETTINGHEIGHT"
    const val MAINLAYOUTPRACTICEHEIGHT: String = "MAINLAYOUTPRACTICEHEIGHT"
    const val MAINLAYOUTCOACHHEIGHT: String = "MAINLAYOUTCOACHHEIGHT"

    // Activity settings
    const val MINSIZECIRCLE: String = "MINSIZECIRCLE"
    const val MAXSIZECIRCLE: String = "MAXSIZECIRCLE"
    const val CIRCLESIZE: String = "CIRCLESIZE"
    const val CIRCLECOLOR: String = "CIRCLECOLOR"
    const val ANIMATIONDELAY: String = "ANIMATIONDELAY"
    const val ANIMATIONTYPE: String = "ANIMATIONTYPE"
    const val SOUNDNUMBER: String = "SOUNDNUMBER"
    const val NBCYCLE: String = "NBCYCLE"
    const val CYCLEDURATIONCOACH: String = "CYCLEDURATIONCOACH"

    // Alert dialog box
    const val ACCEPTMESSAGEBOX: String = "ACCEPTMESSAGEBOX"


    private var mSharedPref: SharedPreferences? = null

        /**
         * Only the first call creates the instance; later calls are ignored, whatever context they
         * pass.
         */
        fun init(context: Context) {
            if (mSharedPref == null)
                mSharedPref = context.getSharedPreferences(
                    context.packageName, Context.MODE_PRIVATE
                )
        }

        /**
         * Returns defValue when the key is absent. If the key holds a value of another type,
         * getString, like getBoolean and getInt, throws ClassCastException.
         */
        fun read(key: String, defValue: String): String? {
            return mSharedPref!!.getString(key, defValue)
        }

        fun write(key: String, value: String) {
            val prefsEditor = mSharedPref!!.edit()
            with(prefsEditor) {
                putString(key, value)
                commit()
            }
        }

        fun read(key: String, defValue: Boolean): Boolean {
            return mSharedPref!!.getBoolean(key, defValue)
        }

        fun write(key: String, value: Boolean) {
            val prefsEditor = mSharedPref!!.edit()
            with(prefsEditor) {
                putBoolean(key, value)
                commit()
            }
        }

        fun read(key: String, defValue: Int): Int {
            return mSharedPref!!.getInt(key, defValue)
        }

        /**
         * A null value throws NullPointerException at value!! before anything is put, so the
         * stored entry stays unchanged.
         */
        fun write(key: String, value: Int?) {
            val prefsEditor = mSharedPref!!.edit()
            with(prefsEditor) {
                putInt(key, value!!).commit()
            }
        }

    }
