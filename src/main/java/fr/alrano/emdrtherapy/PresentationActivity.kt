package fr.alrano.emdrtherapy

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Presents the app: a title and a short text, opened from the main screen.
 */
class PresentationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_presentation)
    }
}
