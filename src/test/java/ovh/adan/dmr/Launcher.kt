/*
 * Starts StandIns, then opens the activity that the screen property selects under Robolectric with
 * native graphics. For about three seconds it echoes each new AppState log entry to stdout. It
 * then draws the window into a 1080 × 2200 PNG under target.
 */
package ovh.adan.dmr

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Not a test: the host's part of starting the app (run.sh). Stand-ins up, the activity opened, log printed, screen saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test fun run() {
        StandIns.start()
        // screen=consola picks MainActivity and writes consola.png. Any other value uses
        // RvMainActivity and writes principal.png.
        val console = System.getProperty("screen") == "consola"
        val cls: Class<out Activity> = if (console) MainActivity::class.java else RvMainActivity::class.java
        val activity = Robolectric.buildActivity(cls).setup().get()
        var seen = 0
        repeat(12) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(250)
            // seen holds how many entries are already printed, so each pass prints only the new
            // ones.
            AppState.snapshot().drop(seen).forEach { println("log: $it") }
            seen = AppState.snapshot().size
        }
        println("estado: ${AppState.status}")
        val root = activity.window.decorView
        // Measure and layout are forced to exactly 1080 × 2200 before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2200)
        val bmp = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target/${if (console) "consola" else "principal"}.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("pantalla: ${png.absolutePath}")
    }
}
