/*
 * Tests LogService by driving it through a Robolectric ServiceController with start and stop
 * intents, then reading what it writes into the session files under filesDir. The log input comes
 * from the file named by the LOGCAT_BUFFER environment variable. Each test empties that file
 * first, and some fill it with logcat-style lines that begin with a uid. The service works on
 * other threads, so checks wait with attendifnz until the expected line or file appears. The
 * controller from avviafnz is kept, so that fermafnz stops the same instance and teardown destroys
 * it.
 */
package it.dortalin.nasosanlog

import android.app.Application
import android.app.Notification
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.telephony.TelephonyManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LogServiceTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /** Il buffer che stubs/logcat legge al posto di quello del dispositivo. */
    private val buffer = File(System.getenv("LOGCAT_BUFFER"))
    private var servizio: ServiceController<LogService>? = null

    @Before
    fun svuotabufferfnz() = buffer.writeText("")

    @After
    fun distruggifnz() {
        // Skipped when a test never started the service.
        servizio?.destroy()
    }

    private fun avviafnz(target: String = ""): LogService {
        // create() and then startCommand with start id 1; the stop later uses id 2 on the same
        // controller.
        servizio = Robolectric.buildService(LogService::class.java,
            Intent(LogService.AZIONEAVVIA).putExtra(LogService.EXTRAPACKAGETARGET, target)).create().startCommand(0, 1)
        return servizio!!.get()
    }

    private fun fermafnz() {
        // withIntent swaps the intent on the existing controller, so the stop reaches the running
        // instance.
        servizio!!.withIntent(Intent(LogService.AZIONEFERMA)).startCommand(0, 2)
    }

    private fun filefnz(): List<File> =
        app.filesDir.listFiles { _, nome -> nome.matches(Regex("""nasosanlog_\d{8}_\d{6}\.txt""")) }!!.sortedBy { it.name }

    private fun righefnz(): List<String> = filefnz().flatMap { it.readLines() }

    private fun attendirigafnz(parte: String) = attendifnz { righefnz().any { parte in it } }

    @Test
    fun laSessioneScriveIntestazioneELeRigheLogcatFiltrateInPrimoPiano() {
        // A leftover from an earlier session: afterwards neither its text nor a second file may
        // remain.
        File(app.filesDir, "nasosanlog_20200101_000000.txt").writeText("vecchio\n")
        // Il target scrive con i suoi tag; un'altra app usa come tag il nome del target.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.app"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.app"; uid = 10123 }
        })
        buffer.writeText("""
            1000 12-16 10:00:00.000  100  101 I ActivityManager: avvio processo
            1000 12-16 10:00:00.001  100  101 W ActivityManager: operazione lenta
            10123 12-16 10:00:00.002  200  201 D MiaApp  : debug del target
            10200 12-16 10:00:00.003  300  301 V com.example.app: verboso
            10123 12-16 10:00:00.004  200  201 E MiaApp  : errore del target
            10200 12-16 10:00:00.005  300  301 F libc    : fatale
        """.trimIndent() + "\n")
        val servizio = avviafnz("com.example.app")
        // Waiting for the last line of each stream means every earlier line has already been
        // written.
        attendirigafnz("[LOGCAT] 12-16 10:00:00.005")
        attendirigafnz("[TARGET] 12-16 10:00:00.004")

        val righe = righefnz()
        assertTrue(righe[0].startsWith("=== INIZIO SESSIONE ") && righe[0].endsWith("| Target: com.example.app ==="))
        val logcat = righe.filter { "[LOGCAT]" in it }.map { it.substringAfter("10:00:00.") }
        val target = righe.filter { "[TARGET]" in it }.map { it.substringAfter("10:00:00.") }
        // [LOGCAT] keeps 001 (W), 004 (E) and 005 (F) and drops 000 (I), 002 (D) and 003 (V); 004
        // also appears in the target stream.
        assertEquals(listOf("001", "004", "005"), logcat.map { it.take(3) })
        // [TARGET] keeps 002 (D) and 004 (E) from uid 10123 at any level, and drops 003 even
        // though its tag is the target's name.
        assertEquals(listOf("002", "004"), target.map { it.take(3) })
        assertFalse(righe.any { "vecchio" in it })
        assertEquals(1, filefnz().size)

        val notifica = shadowOf(servizio).lastForegroundNotification
        // The foreground notification must be ongoing and open MainActivity.
        assertTrue(notifica.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(notifica.contentIntent).savedIntent.component!!.className)
        assertTrue(ImpostazioniManager.leggisessioneattivafnz(app))
        assertTrue(ImpostazioniManager.leggiorainiziosessionefnz(app) > 0)
    }

    @Test
    fun gliEventiDiSistemaFinisconoNelFileFinoAlloStop() {
        avviafnz()
        // The broadcasts are sent before the usage event, so waiting for the foreground-app line
        // also gives them time to be written.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING))
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent("com.example.app", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        attendirigafnz("[SISTEMA] app in primo piano: com.example.app")
        for (evento in listOf("schermo spento", "alimentazione collegata", "chiamata: RINGING")) {
            assertTrue(evento, righefnz().any { it.endsWith("[SISTEMA] $evento") })
        }

        fermafnz()
        // After the stop, a screen-on broadcast must not add a line.
        val quante = righefnz().size
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // An always-true condition runs the looper once for 25 ms, which gives the broadcast a
        // chance to be delivered.
        attendifnz { true }
        assertEquals(quante, righefnz().size)
    }

    @Test
    fun superataLaDimensioneMassimaSiApreUnNuovoFileConLaSuaIntestazione() {
        // With a limit of 1, the first file has to reach 1_048_576 bytes before a second one
        // opens, as checked below.
        ImpostazioniManager.salvadimensionemaxfnz(app, 1)
        avviafnz()
        attendifnz { filefnz().size == 1 }
        // I nomi dei file hanno la risoluzione di un secondo.
        Thread.sleep(1_100)
        // The numbers are zero-padded to five digits so every line has the same length, and
        // "numero 10000" marks the last one read.
        buffer.writeText((1..10_000).joinToString("\n", postfix = "\n") {
            "1000 12-16 10:00:00.000  100  101 W Riempitivo: riga numero %05d per arrivare oltre un megabyte".format(it)
        })
        // Waits until the rotation has happened and the whole input has reached the second file.
        attendifnz { filefnz().size == 2 && "numero 10000" in filefnz()[1].readText() }
        val (primo, secondo) = filefnz()
        // The first file closes only once it has reached the limit.
        assertTrue(primo.length() >= 1_048_576)
        // Each new file starts with its own session header.
        assertTrue(secondo.readLines()[0].startsWith("=== INIZIO SESSIONE "))
    }

    @Test
    fun fermaScriveLaFineSessioneERegistraLOraDiFine() {
        val servizio = avviafnz()
        attendifnz { filefnz().isNotEmpty() }
        fermafnz()
        // The stop writes an end-of-session line as the file's final line.
        assertTrue(righefnz().last().startsWith("=== FINE SESSIONE "))
        assertFalse(ImpostazioniManager.leggisessioneattivafnz(app))
        assertTrue(ImpostazioniManager.leggiorafinesessionefnz(app) > 0)
        // The stop intent makes the service stop itself.
        assertTrue(shadowOf(servizio).isStoppedBySelf)
    }

    @Test
    fun unaEccezioneNonGestitaFinisceNelFileDiSessione() {
        avviafnz()
        // The exception is thrown on a separate thread that is then joined, so it goes to the
        // uncaught-exception handler active during the session, which writes it as an [ERRORE]
        // line.
        Thread { throw IllegalStateException("prova crash") }.apply { start(); join() }
        attendirigafnz("[ERRORE] crash_handler: java.lang.IllegalStateException: prova crash")
    }
}
