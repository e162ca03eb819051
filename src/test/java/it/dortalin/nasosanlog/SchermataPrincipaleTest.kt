/*
 * Tests MainActivity's main screen through its semantics tree: the permission panel and when the
 * start button becomes enabled, how the target package and the numeric settings are saved and
 * restored, the logo link, and the quick guide. Usage-stats access is set through the
 * AppOpsManager shadow and READ_LOGS through the application shadow. Session state is written into
 * ImpostazioniManager before the activity is built. Each activity is built with setup(), so it is
 * created, started and resumed before any text is read.
 */
package it.dortalin.nasosanlog

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchermataPrincipaleTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Sets the usage-stats app-op for this app's own uid and package.
     */
    private fun permessousofnz(modo: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, modo)

    /**
     * Returns the controller, so a test can drive pause and resume on it later.
     */
    private fun avviafnz() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** I nodi toccabili senza testo dell'intestazione: il logo, poi l'ingranaggio. */
    private fun iconefnz(activity: MainActivity) = nodifnz(activity)
        .filter { it.config.contains(SemanticsActions.OnClick) && testinodofnz(it).isEmpty() }

    @Test
    fun ilPannelloPermessiDiceCosaMancaEDiventaAvviabileDopoIlControllo() {
        // Usage access is denied and READ_LOGS is not granted, so both items are listed.
        permessousofnz(AppOpsManager.MODE_IGNORED)
        val controller = avviafnz()
        val a = controller.get()
        val testi = testifnz(a)
        assertTrue(testi.any { it.startsWith("1) Permesso \"Accesso utilizzo\"") })
        assertTrue(testi.any { it.startsWith("2) Permesso di sistema READ_LOGS") })
        assertFalse(abilitatofnz(a, "Avvia sessione"))

        toccafnz(a, "Copia comando")
        val appunti = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied command grants READ_LOGS to this package through adb.
        assertEquals("adb shell pm grant it.dortalin.nasosanlog android.permission.READ_LOGS",
            appunti.primaryClip!!.getItemAt(0).text)
        toccafnz(a, "Apri impostazioni")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Tornando dalle impostazioni (ON_RESUME) il permesso utilizzo viene riletto.
        permessousofnz(AppOpsManager.MODE_ALLOWED)
        // Pause and resume trigger the ON_RESUME recheck; READ_LOGS is still missing, so the start
        // button stays disabled.
        controller.pause().resume()
        assertFalse(testifnz(a).any { it.startsWith("1) Permesso") })
        assertFalse(abilitatofnz(a, "Avvia sessione"))

        // READ_LOGS concesso via adb non riporta l'app in primo piano: serve "Ricontrolla permessi".
        shadowOf(app).grantPermissions(Manifest.permission.READ_LOGS)
        // Granting READ_LOGS alone changes nothing on screen until this button runs the check
        // again.
        toccafnz(a, "Ricontrolla permessi")
        assertFalse(testifnz(a).any { it.startsWith("DortaLinLog senza questi permessi") })
        assertTrue(abilitatofnz(a, "Avvia sessione"))
    }

    @Test
    fun ilPackageTargetVieneSalvatoTornaAlRiavvioEQuandoLaSessioneEAttivaEBloccato() {
        // Typing alone stores the value; no save step is involved.
        scrivifnz(avviafnz().get(), "Package app target", "com.example.app")
        assertEquals("com.example.app", ImpostazioniManager.leggipackagetargetfnz(app))
        val riavviata = avviafnz().get()
        // A new activity reads the stored value back into the field.
        assertEquals("com.example.app", nodofnz(riavviata, "Package app target").config[SemanticsProperties.EditableText].text)
        assertTrue(abilitatofnz(riavviata, "Package app target"))

        // An active session stored before the build locks the target field.
        ImpostazioniManager.salvasessioneattivafnz(app, System.currentTimeMillis())
        assertFalse(abilitatofnz(avviafnz().get(), "Package app target"))
    }

    @Test
    fun leImpostazioniAccettanoSoloCifreEUnCampoVuotoSalvaZero() {
        val a = avviafnz().get()
        // The second textless clickable node, the gear, opens the settings.
        iconefnz(a)[1].config[SemanticsActions.OnClick].action!!.invoke()
        scrivifnz(a, "Dimensione massima file", "5")
        scrivifnz(a, "Ore rotazione file", "12")
        // "12h" is rejected as a whole: the stored value stays 12 and the field still shows "12".
        scrivifnz(a, "Ore rotazione file", "12h")
        assertEquals(5, ImpostazioniManager.leggidimensionemaxfnz(app))
        assertEquals(12, ImpostazioniManager.leggiorerotazionefnz(app))
        assertTrue("12" in testifnz(a))
        // An empty field stores 0 rather than keeping the previous 5.
        scrivifnz(a, "Dimensione massima file", "")
        assertEquals(0, ImpostazioniManager.leggidimensionemaxfnz(app))
    }

    @Test
    fun ilToccoSulLogoApreIlSitoUfficiale() {
        val a = avviafnz().get()
        // The first textless node, the logo, starts an ACTION_VIEW intent for the site address.
        iconefnz(a)[0].config[SemanticsActions.OnClick].action!!.invoke()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://sito-ufficiale.example", intent.dataString)
    }

    @Test
    fun laGuidaApreUnaSezioneAllaVoltaEChiudiOIndietroTornanoAllaSchermata() {
        val a = avviafnz().get()
        toccafnz(a, "?")
        assertTrue("Guida rapida" in testifnz(a))
        toccafnz(a, "Permessi necessari")
        assertTrue(testifnz(a).any { it.startsWith("DortaLinLog ha bisogno di due permessi") })
        // Opening another section closes the one that was open.
        toccafnz(a, "Avvia e ferma sessione")
        assertTrue(testifnz(a).any { it.startsWith("Avvia sessione fa partire") })
        assertFalse(testifnz(a).any { it.startsWith("DortaLinLog ha bisogno di due permessi") })
        // Tapping the title of the open section closes it.
        toccafnz(a, "Avvia e ferma sessione")
        assertFalse(testifnz(a).any { it.startsWith("Avvia sessione fa partire") })

        toccafnz(a, "Chiudi")
        assertFalse("Guida rapida" in testifnz(a))
        assertTrue("Avvia sessione" in testifnz(a))

        // Anche il tasto indietro chiude la guida, senza chiudere l'app.
        toccafnz(a, "?")
        // The guide consumes the back press: it closes, and the activity does not finish.
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse("Guida rapida" in testifnz(a))
        assertFalse(a.isFinishing)
    }
}
