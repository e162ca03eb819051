/*
 * Drives the export flow through MainActivity's UI: starting and stopping a session, the "Sessione
 * terminata" dialog, and the choice offered when a previous log was never saved. Taps and typed
 * text go through the Schermo helpers. Started services and activities are read back from the
 * application's shadow queues, and each next… read also removes the entry. The shared ZIP is
 * checked by following the chooser to its inner send intent and opening the stream URI through the
 * content resolver. Before each test the FileProvider cache is cleared and READ_LOGS is granted,
 * because the start button needs it.
 */
package it.dortalin.nasosanlog

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EsportazioneTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun preparafnz() {
        svuotacachefileproviderfnz()
        shadowOf(app).grantPermissions(Manifest.permission.READ_LOGS)
    }

    /**
     * Writes one log file named in the pattern the export collects; until such a file exists,
     * "Salva ora" and "Salva e avvia" fail.
     */
    private fun scrivilogfnz() = File(app.filesDir, "nasosanlog_20261216_100000.txt").writeText("riga\n")

    /** Le activity avviate finora (anche la richiesta dei permessi), tolte dalla coda. */
    private fun avviatefnz(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Il primo file dello ZIP condiviso dal chooser. */
    private fun zipcondivisofnz(): String {
        // first throws if no chooser was started, so callers wait for one before calling this.
        val chooser = avviatefnz().first { it.action == Intent.ACTION_CHOOSER }
        val invio = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = invio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Only the first entry's name is compared; with a single log written, that entry is the
        // log, because the meta file is always last.
        return ZipInputStream(app.contentResolver.openInputStream(uri)).use { it.nextEntry!!.name }
    }

    private fun servizioavviatofnz(): Intent? = shadowOf(app).nextStartedService

    @Test
    fun fermaSessionePoiSalvaOraCondivideLoZipOMostraLErrore() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        scrivifnz(a, "Package app target", "com.example.app")
        toccafnz(a, "Avvia sessione")
        // Reading the start intent removes it from the queue, so the later check sees only the
        // stop intent.
        val avvio = servizioavviatofnz()!!
        assertEquals(LogService.AZIONEAVVIA, avvio.action)
        assertEquals("com.example.app", avvio.getStringExtra(LogService.EXTRAPACKAGETARGET))
        // Starting a session also requests READ_PHONE_STATE.
        assertTrue(Manifest.permission.READ_PHONE_STATE in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertTrue(testifnz(a).any { it.startsWith("Sessione avviata alle ") })

        toccafnz(a, "Ferma sessione")
        assertEquals(LogService.AZIONEFERMA, servizioavviatofnz()!!.action)
        assertTrue("Sessione terminata" in testifnz(a))
        // Pulsanti ordinati per ruolo: ANNULLA sopra, CONFERMA in fondo.
        assertTrue(nodofnz(a, "Piu' tardi").boundsInRoot.top < nodofnz(a, "Salva ora").boundsInRoot.top)

        // Nessun file di log: l'errore compare e il dialogo torna.
        toccafnz(a, "Salva ora")
        // The export runs off the main thread, so the test waits for the dialog to come back
        // before it looks for the error.
        attendifnz { "Sessione terminata" in testifnz(a) }
        assertTrue(testifnz(a).any { it.contains("nessun file di log trovato") })
        assertTrue(avviatefnz().none { it.action == Intent.ACTION_CHOOSER })

        scrivilogfnz()
        toccafnz(a, "Salva ora")
        // Peeks rather than takes, so the chooser stays queued for zipcondivisofnz.
        attendifnz { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        assertEquals("nasosanlog_20261216_100000.txt", zipcondivisofnz())
    }

    @Test
    fun ilLogPrecedenteNonSalvatoFaScegliereTraEliminareESalvare() {
        // A stored start followed by a stored stop leaves a finished session whose log was not
        // saved, and that makes the start button offer save or delete.
        ImpostazioniManager.salvasessioneattivafnz(app, 1_000L)
        ImpostazioniManager.salvasessionefermatafnz(app, 2_000L)

        // "Salva e avvia": senza log da esportare la sessione non parte e il dialogo torna.
        var a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Matching is by prefix, so the time at the end of the button label does not matter.
        assertTrue(abilitatofnz(a, "Salva ultimo log (dalle "))
        toccafnz(a, "Avvia sessione")
        toccafnz(a, "Salva e avvia")
        attendifnz { "Log precedente non salvato" in testifnz(a) }
        // No start intent is queued, so the failed save kept the new session from starting.
        assertNull(servizioavviatofnz())

        // Con il log: prima la condivisione, poi la nuova sessione.
        scrivilogfnz()
        toccafnz(a, "Salva e avvia")
        // The start intent only shows up after the share, so sharing comes first.
        attendifnz { servizioavviatofnz()?.action == LogService.AZIONEAVVIA }
        assertEquals("nasosanlog_20261216_100000.txt", zipcondivisofnz())

        // "Elimina e avvia": la sessione parte subito, senza condivisione.
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        toccafnz(a, "Avvia sessione")
        toccafnz(a, "Elimina e avvia")
        // Read right after the tap without waiting: the start does not wait for any export.
        assertEquals(LogService.AZIONEAVVIA, servizioavviatofnz()!!.action)
        assertTrue(avviatefnz().none { it.action == Intent.ACTION_CHOOSER })
        assertTrue("Log precedente non salvato" !in testifnz(a))
    }
}
