/*
 * Checks under Robolectric that MainActivity's main screen shows the versioned title, the header
 * and the footer, reading the expected version from the assets JSON.
 */
package it.dortalin.nasosanlog

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    @Test
    fun laSchermataPrincipaleMostraTitoloIntestazioneEPiede() {
        // The path is relative to the working directory, so the test has to run from the module
        // root.
        val versione = JSONObject(File("src/main/assets/app.json").readText()).getString("versione")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val testi = testifnz(activity)
        assertTrue(testi.toString(), "DortaLinLog v$versione" in testi)
        // Intestazione: "Log" accanto al logo (il prefisso DortaLin tolto), e la guida "?".
        assertTrue(testi.containsAll(listOf("Log", "?", "DortaLinLog - un'app DortaLin")))
    }
}
