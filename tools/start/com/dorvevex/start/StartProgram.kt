// Starts the program: the server stand-in on 127.0.0.1, then MainActivity under Robolectric (the app's
// host) pointed at it, and writes what the screen shows to target/screenshots/start.png.
// Run: mvn -B test -Dtest=StartProgram
package com.dorvevex.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.startup.InitializationProvider
import com.dorvevex.app.MainActivity
import com.dorvevex.server.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartProgram {
    @Test
    fun start() {
        val server = StubServer().start()
        System.setProperty("api.url", server.baseUrl)
        println("server stand-in: ${server.baseUrl}")
        try {
            // Library manifests are not merged here and Robolectric creates no provider by itself: start
            // the app's own start-up provider (WorkManager) as the device would.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dorvevex.app.androidx-startup")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen ${bitmap.width}x${bitmap.height} -> ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
