/*
 * Tests rules that live outside the UI: the order and content of the export ZIP from
 * ExportManager, how ImpostazioniManager stores session start and end times, the app name without
 * its prefix, the version read from the assets, and the order of dialog buttons by role. Most
 * tests call the functions directly. The dialog test instead composes DialogoConferma on its own
 * in a plain ComponentActivity.
 */
package it.dortalin.nasosanlog

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegoleTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun loZipHaILogInOrdineDiNomeEIlMetaInFondoSenzaIMetaPrecedenti() {
        svuotacachefileproviderfnz()
        // With no log files, the export returns null rather than an empty ZIP.
        assertNull(ExportManager.creazipfnz(app))
        // Written out of order, so the test shows that the ZIP is sorted by name and not by
        // creation order.
        File(app.filesDir, "nasosanlog_20261216_120000.txt").writeText("dopo\n")
        File(app.filesDir, "nasosanlog_20261216_090000.txt").writeText("prima\n")
        // An old meta file must be neither zipped nor listed in the new one.
        File(app.filesDir, "nasosanlog_meta_20261215_080000.txt").writeText("meta vecchio\n")

        val voci = ZipInputStream(app.contentResolver.openInputStream(ExportManager.creazipfnz(app)!!)).use { zip ->
            generateSequence { zip.nextEntry }.map { it.name to zip.readBytes().decodeToString() }.toList()
        }
        assertEquals(listOf("nasosanlog_20261216_090000.txt", "nasosanlog_20261216_120000.txt"),
            voci.dropLast(1).map { it.first })
        val (nomemeta, meta) = voci.last()
        assertTrue(nomemeta.startsWith("nasosanlog_meta_"))
        // No session start is stored here, and the expected start matches the time in the earliest
        // log's name.
        assertTrue("Ora inizio sessione: 2026-12-16T09:00:00\n" in meta)
        assertTrue("Package target: nessuno\n" in meta)
        assertFalse("nasosanlog_meta_20261215_080000.txt" in meta)
    }

    @Test
    fun avviareAzzeraLOraDiFineEFermareTieneLOraDiInizio() {
        // Starting after an end time was stored resets it to 0; stopping keeps the start time and
        // sets the end time.
        ImpostazioniManager.salvasessionefermatafnz(app, 500L)
        ImpostazioniManager.salvasessioneattivafnz(app, 1_000L)
        assertEquals(0L, ImpostazioniManager.leggiorafinesessionefnz(app))
        ImpostazioniManager.salvasessionefermatafnz(app, 2_000L)
        assertEquals(1_000L, ImpostazioniManager.leggiorainiziosessionefnz(app))
        assertEquals(2_000L, ImpostazioniManager.leggiorafinesessionefnz(app))
        assertFalse(ImpostazioniManager.leggisessioneattivafnz(app))
    }

    @Test
    fun ilNomeSenzaPrefissoELaVersioneDagliAssets() {
        // The prefix is removed from a name that continues after it, while a lowercase name with
        // nothing after it stays unchanged.
        assertEquals("Log", epuranomeappfnz("DortaLinLog"))
        assertEquals("dortalin", epuranomeappfnz("dortalin"))
        assertEquals(JSONObject(File("src/main/assets/app.json").readText()).getString("versione"),
            leggiversioneappfnz(app))
    }

    @Test
    fun ilDialogoOrdinaIPulsantiPerRuolo() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent {
            TemaApp {
                // The buttons are passed in reverse role order, so a sorted layout shows that the
                // dialog reorders them instead of keeping the input order.
                DialogoConferma("Titolo", "Messaggio", RuoloPulsante.entries.reversed().map { PulsanteDialogo(it.name, it) {} }) {}
            }
        }
        // The tops must increase along this list, with ANNULLA highest and CONFERMA lowest.
        val ordine = listOf("ANNULLA", "DISTRUTTIVO", "SECONDARIO", "CONFERMA").map { nodofnz(a, it).boundsInRoot.top }
        assertEquals(ordine.sorted(), ordine)
    }
}
