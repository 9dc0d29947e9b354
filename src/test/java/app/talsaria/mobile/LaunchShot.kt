package app.talsaria.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of the README (./start.sh), not part of the test suite: launches the app from its
 * launcher MainActivity under Robolectric, prints what the screen shows and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class LaunchShot {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        // Robolectric draws no frame by itself; the first draw hands the brand screen over.
        rule.activity.window.decorView.viewTreeObserver.dispatchOnDraw()
        runCatching {
            rule.waitUntil(10_000) { rule.onAllNodesWithText("激活", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        println(rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/launch.png")
    }
}
