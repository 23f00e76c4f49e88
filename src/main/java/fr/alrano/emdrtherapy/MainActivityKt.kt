/*
 * Declares a file-private SharedPreferences reference that starts as null.
 */
package fr.alrano.emdrtherapy

import android.content.SharedPreferences

private val mPreferences: SharedPreferences? = null
