// The start: Android's part of launching the app, done by Robolectric (the Android host here). It
// does what the launcher does and no more: the panel stand-in runs on this machine and the app's panel
// setting points at it; Android creates App, then MainActivity from the launcher intent; what the
// window shows is written to target/start.png. Run it with the README's start command.
package net.garvavik.android.stub

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import net.garvavik.android.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowVpnServiceBuilder::class])
class StartHost {
    @Test
    fun start() {
        val panel = PanelStandIn().start()
        System.setProperty("garvavik.panel.bases", panel.baseUrl)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        panel.stop()
    }
}
