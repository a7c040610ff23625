package com.bridabex.goservice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.bridabex.goservice.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the backend stand-in, launches the app's launcher activity
 * as Android would, lets it run until its next screen settles, then prints the texts that screen
 * shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = AppHost.startBackend()
        try {
            val app = AppHost.app
            // The manifest's launcher intent is given to the splash screen as its starting intent;
            // the !! ends the run when the package declares none.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
            val next = AppHost.nextStarted(splash)
            // The next screen's class is known only from the intent at run time, so it is loaded
            // by name and cast for buildActivity.
            val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
            val end = System.currentTimeMillis() + 3000
            // The condition tests only the clock, so this pumps the main looper for about 3000 ms
            // of real time, well within await's 15000 ms limit.
            AppHost.await("the screen to settle") { System.currentTimeMillis() > end }
            val root = screen.window.decorView
            // a tap on a choice field shows what it offers, as a user would see it
            root.touchables.filterIsInstance<AutoCompleteTextView>().forEach { it.performClick() }
            val shown = System.currentTimeMillis() + 500
            AppHost.await("the choices") { System.currentTimeMillis() > shown }
            println("Screen: ${screen.localClassName}")
            texts(root).forEach { println("  $it") }
            val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: target/screen.png")
        } finally {
            backend.stop()
        }
    }

    /**
     * A hidden view drops its whole subtree. For an AutoCompleteTextView each adapter row is built
     * and walked as well, so an empty field hinted Brand with rows A and B gives "Brand (choices:
     * A, B)".
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is AutoCompleteTextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString() + " (choices: " +
            (0 until (view.adapter?.count ?: 0)).flatMap { texts(view.adapter.getView(it, null, view.rootView as ViewGroup)) }.joinToString(", ") + ")")
        view is EditText -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotBlank() }
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }
}
