/*
 * Launches MainActivity on a 360x640dp xhdpi screen with native graphics, checks the welcome
 * screen's "Usar sem conta" button exists, and draws the whole window into target/start.png.
 * FreshStart has rule order 0, so Store and Nav are reset before the compose rule starts the
 * activity.
 */
package br.com.zenteria.h6notas

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Launch and the README's start command: MainActivity shows the welcome screen; its picture lands in target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {
    @get:Rule(order = 0) val fresh = FreshStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsWelcome() {
        rule.onNodeWithText("Usar sem conta").assertExists()
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size in pixels, so the picture covers the
        // whole window.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // target is resolved against the test run's working directory and created if absent.
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
