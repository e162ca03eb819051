package it.dortalin.nasosanlog

import android.content.Context
import android.content.pm.PackageManager
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Avvia due thread separati:
 *   - Thread 1: logcat di sistema, tutti i package, solo WARNING e superiori (*:W)
 *   - Thread 2 (opzionale): logcat filtrato sul package target (il suo uid), tutti i livelli
 *
 * Ogni riga viene delegata a [scrivifnz] che la scrive nel file di sessione.
 */
class LogcatCollector(private val contesto: Context, private val scrivifnz: (String) -> Unit) {

    @Volatile private var attivo = false
    private var processologcat: Process? = null
    private var processotarget: Process? = null

    // Thread di lettura; threadtarget resta null se packagetarget è vuoto.
    private var threadlogcat: Thread? = null
    private var threadtarget: Thread? = null

    fun avviafnz(packagetarget: String) {
        // Set before the reader threads start, since their loops exit as soon as it is false.
        attivo = true
        val risultatoLogcat = avviaprocessofnz(
            comando = arrayOf("logcat", "-v", "threadtime", "*:W"),
            etichetta = "LOGCAT"
        )
        processologcat = risultatoLogcat?.first
        threadlogcat = risultatoLogcat?.second

        if (packagetarget.isNotBlank()) {
            // logcat filterspecs match tags, not packages: the target's uid keeps every level of
            // the entries its processes write, whatever their tags.
            val risultatoTarget = try {
                val uidtarget = contesto.packageManager.getApplicationInfo(packagetarget, 0).uid
                avviaprocessofnz(
                    comando = arrayOf("logcat", "-v", "threadtime", "--uid=$uidtarget"),
                    etichetta = "TARGET"
                )
            } catch (e: PackageManager.NameNotFoundException) {
                scrivifnz("[TARGET] ERRORE: package $packagetarget non installato")
                null
            }
            processotarget = risultatoTarget?.first
            threadtarget = risultatoTarget?.second
        }
    }

    private fun avviaprocessofnz(
        comando: Array<String>,
        etichetta: String
    ): Pair<Process, Thread>? {
        return try {
            val process = Runtime.getRuntime().exec(comando)
            val thread = Thread {
                try {
                    val reader = BufferedReader(InputStreamReader(process.inputStream))
                    // The flag is only checked between lines. A blocked readLine ends when
                    // destroy() closes the stream.
                    while (attivo) {
                        val riga = reader.readLine() ?: break
                        scrivifnz("[$etichetta] $riga")
                    }
                } catch (e: Exception) {
                    // Lo stream è stato chiuso quando il processo è stato distrutto: evento atteso.
                    // L'errore viene scritto solo se attivo è ancora true (fermata inaspettata).
                    if (attivo) scrivifnz("[$etichetta] ERRORE: lettura logcat interrotta inaspettatamente")
                }
            }
            // A daemon thread does not keep the process alive.
            thread.isDaemon = true
            thread.start()
            Pair(process, thread)
        } catch (e: Exception) {
            // On exec failure the process and thread fields stay null, and the error goes into the
            // session file.
            scrivifnz("[$etichetta] ERRORE: avvio logcat non riuscito (${e.message})")
            null
        }
    }

    fun fermafnz() {
        // Cleared before destroy() so that the expected stream error is not logged as a failure.
        attivo = false
        // destroy() causa l'errore "Stream closed" nel thread — è il comportamento atteso.
        // I thread si terminano da soli quando il processo muore e la lettura fallisce.
        try { processologcat?.destroy() } catch (_: Exception) {}
        try { processotarget?.destroy() } catch (_: Exception) {}
        processologcat = null
        processotarget = null
        threadlogcat = null
        threadtarget = null
    }
}
