package it.dortalin.nasosanlog

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Avvio dell'app, non un test (fuori dalla suite: `mvn test -Dtest=AvvioApp`): MainActivity dal
 * manifest sotto Robolectric; stampa i testi della schermata principale e ne scrive un PNG in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AvvioApp {
    @Test
    fun avvia() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        testifnz(activity).forEach { println(it) }
        val vista = activity.window.decorView
        val immagine = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(immagine))
        val file = File("target/schermata-principale.png")
        file.outputStream().use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Schermata: ${file.absolutePath}")
    }
}
