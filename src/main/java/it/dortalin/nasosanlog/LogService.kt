package it.dortalin.nasosanlog

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Single-session foreground service: collectors feed every line through one lock into the current
 * file, which can be rotated by size or age.
 */
class LogService : Service() {

    companion object {
        const val AZIONEAVVIA = "it.dortalin.nasosanlog.AVVIA"
        const val AZIONEFERMA = "it.dortalin.nasosanlog.FERMA"
        const val EXTRAPACKAGETARGET = "packagetarget"

        /**
         * Istanza attualmente in esecuzione.
         * Usata da scrivirigasepossibilefnz() per scrivere quando il servizio è attivo.
         */
        @Volatile private var istanzaattiva: LogService? = null

        /** Scrive una riga manuale nella sessione corrente, se il servizio è attivo. */
        fun scrivirigasepossibilefnz(tipo: String, contenuto: String) {
            // Does nothing when no instance is running, and write failures are ignored, so callers
            // never need to check the service state.
            try { istanzaattiva?.scrivirigafnz(tipo, contenuto) } catch (_: Exception) {}
        }
        private const val IDCANALENOTIFICA = "nasosanlog_servizio"
        private const val IDNOTIFICA = 1
    }

    // Thread-safe: the collectors' threads format their timestamps outside the lock.
    private val formatodataora  = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ITALY)
    private val formatonomefile = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ITALY)

    // --- Stato sessione ---
    private var scrittorefile: BufferedWriter? = null
    private var filecorrente: File? = null
    private var orainiziofilecorrente: Long = 0L
    private val bloccoscrittura = Any() // sincronizza l'accesso a scrittorefile

    // Parametri sessione corrente (letti dalle preferenze all'avvio)
    private var dimensionemassimabyte: Long = 0L  // 0 = illimitato
    private var orarotazionems: Long = 0L         // 0 = illimitato

    // Package target configurato all'avvio, usato per i collector e l'intestazione
    private var packagetargetsessione: String = ""

    // --- Collector ---
    private var logcatcollector: LogcatCollector? = null
    private var systemeventscollector: SystemEventsCollector? = null

    // --- Coroutine ---
    private var scoperotazione: CoroutineScope? = null
    private var jobrotazione: Job? = null

    // ---------------------------------------------------------------
    // CICLO DI VITA
    // ---------------------------------------------------------------

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set before any session exists, but lines are still dropped until the writer is opened.
        istanzaattiva = this
        creacanalenotificafnz()
        avvianotificaforegroundfnz()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            AZIONEFERMA -> fermasessionefnz()
            else -> {
                // Avvio o riavvio (START_STICKY): senza extra il target è vuoto.
                val nuovotarget = intent?.getStringExtra(EXTRAPACKAGETARGET) ?: ""
                // After a START_STICKY restart the intent is null, so the session restarts with no
                // target and only the *:W stream. While a session is running, a new target is
                // ignored.
                avviasessionefnz(nuovotarget)
            }
        }
        // START_STICKY: se viene ucciso per memoria, Android lo ricrea automaticamente
        // con intent null.
        return START_STICKY
    }

    override fun onDestroy() {
        synchronized(bloccoscrittura) {
            try { scrittorefile?.close() } catch (_: Exception) {}
            scrittorefile = null
        }
        logcatcollector?.fermafnz()
        systemeventscollector?.fermafnz()
        jobrotazione?.cancel()
        // Segna la sessione come terminata
        ImpostazioniManager.salvasessionefermatafnz(this, System.currentTimeMillis())
        // Rilascia il riferimento statico se stiamo morendo
        if (istanzaattiva === this) istanzaattiva = null
        super.onDestroy()
    }

    // ---------------------------------------------------------------
    // NOTIFICA FOREGROUND
    // ---------------------------------------------------------------

    private fun creacanalenotificafnz() {
        val canale = NotificationChannel(
            IDCANALENOTIFICA,
            "DortaLinLog",
            NotificationManager.IMPORTANCE_LOW  // visibile ma senza suono
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(canale)
    }

    private fun avvianotificaforegroundfnz() {
        // Tap sulla notifica → apre la MainActivity, chiudendo le activity sopra di essa.
        val intentapri = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
        val pendingapri = PendingIntent.getActivity(
            this, 0, intentapri,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notifica = NotificationCompat.Builder(this, IDCANALENOTIFICA)
            .setContentTitle("DortaLinLog in esecuzione")
            .setSmallIcon(R.drawable.icon)
            .setContentIntent(pendingapri)
            .setOngoing(true)
            .build()
        // Android 10+ accetta il tipo esplicito; su versioni precedenti startForeground
        // si chiama senza tipo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            @Suppress("NewApi")
            startForeground(IDNOTIFICA, notifica,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            @Suppress("DEPRECATION")
            startForeground(IDNOTIFICA, notifica)
        }
    }

    // ---------------------------------------------------------------
    // GESTIONE SESSIONE
    // ---------------------------------------------------------------

    private fun avviasessionefnz(packagetarget: String) {
        // Se la sessione è già attiva non fare nulla
        synchronized(bloccoscrittura) { if (scrittorefile != null) return }

        // Every new session deletes all earlier nasosanlog_*.txt files, including one left by a
        // killed process.
        puliscifileprecedentifnz()

        // Mantiene il target per collector e intestazione
        packagetargetsessione = packagetarget

        // Legge i parametri di rotazione dalle preferenze al momento dell'avvio
        // MB -> byte: moltiplica per 1024*1024
        dimensionemassimabyte = ImpostazioniManager.leggidimensionemaxfnz(this)
            .let { if (it > 0) it * 1_048_576L else 0L }
        // Hours are converted to milliseconds, e.g. 2 → 7_200_000. With the line above, 5 MB
        // becomes 5_242_880 bytes. Zero or negative values turn the limit off.
        orarotazionems = ImpostazioniManager.leggiorerotazionefnz(this)
            .let { if (it > 0) it * 3_600_000L else 0L }

        // The writer must be open before the header and collectors, because lines arriving with no
        // writer are dropped.
        apriscrittorefnz()
        scriviintestazionefnz()

        // Avvia logcat
        val collector = LogcatCollector(this) { riga -> scrivirigagrezzafnz(riga) }
        collector.avviafnz(packagetargetsessione)
        logcatcollector = collector

        // Avvia eventi di sistema
        val sysCollector = SystemEventsCollector(this) { riga -> scrivirigagrezzafnz(riga) }
        sysCollector.avviafnz()
        systemeventscollector = sysCollector

        // Avvia controllo rotazione per tempo se configurato
        if (orarotazionems > 0) avviacontrollorotazionefnz()

        // Registra la sessione come attiva con l'ora di inizio del file corrente
        ImpostazioniManager.salvasessioneattivafnz(this, orainiziofilecorrente)
    }

    private fun puliscifileprecedentifnz() {
        try {
            filesDir.listFiles { _, nome ->
                nome.startsWith("nasosanlog_") && nome.endsWith(".txt")
            }?.forEach { it.delete() }
        } catch (e: Exception) {
            // Silenzioso: non deve bloccare l'avvio
        }
    }

    private fun apriscrittorefnz() {
        val nomefile = "nasosanlog_${formatonomefile.format(Date())}.txt"
        val file = File(filesDir, nomefile)
        synchronized(bloccoscrittura) {
            // Names have one-second resolution, so a rotation within the same second reopens the
            // same file in append mode.
            scrittorefile = BufferedWriter(FileWriter(file, true))
            filecorrente = file
            // Each open resets the age clock, so a size rotation also postpones the next time
            // rotation.
            orainiziofilecorrente = System.currentTimeMillis()
        }
    }

    private fun scriviintestazionefnz() {
        val dispositivo = "${Build.MANUFACTURER} ${Build.MODEL}"
        val target = packagetargetsessione.ifBlank { "nessuno" }
        scriviistantefnz("=== INIZIO SESSIONE ${formatodataora.format(LocalDateTime.now())} | Dispositivo: $dispositivo | Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) | Target: $target ===")
    }

    // ---------------------------------------------------------------
    // SCRITTURA RIGHE
    // ---------------------------------------------------------------

    /** Riga arrivata già prefissata dal collector (es. "[LOGCAT] ..."). Aggiunge solo il timestamp. */
    private fun scrivirigagrezzafnz(rigaconprefisso: String) {
        scriviistantefnz("${formatodataora.format(LocalDateTime.now())} $rigaconprefisso")
    }

    /** Riga manuale con tipo esplicito da mostrare tra parentesi quadre. */
    fun scrivirigafnz(tipo: String, contenuto: String) {
        scriviistantefnz("${formatodataora.format(LocalDateTime.now())} [$tipo] $contenuto")
    }

    private fun scriviistantefnz(rigacompleta: String) {
        synchronized(bloccoscrittura) {
            try {
                // With no writer (before start or after stop), and on any write error, the line is
                // silently lost.
                val w = scrittorefile ?: return
                w.write(rigacompleta)
                w.newLine()
                // Flushing each line keeps the length check below accurate and leaves the file
                // complete if the process is killed.
                w.flush()
            } catch (e: Exception) {
                return
            }
        }
        // Controllo rotazione per dimensione (dopo che il lock è stato rilasciato)
        if (dimensionemassimabyte > 0 && (filecorrente?.length() ?: 0) >= dimensionemassimabyte) {
            ruotafilefnz()
        }
    }

    // ---------------------------------------------------------------
    // ROTAZIONE FILE
    // ---------------------------------------------------------------

    private fun ruotafilefnz() {
        // The whole swap holds the lock, so two rotations cannot open two writers, and lines wait
        // for the new writer instead of hitting the closed one.
        synchronized(bloccoscrittura) {
            try { scrittorefile?.close() } catch (_: Exception) {}
            apriscrittorefnz()
            scriviintestazionefnz()
        }
    }

    private fun avviacontrollorotazionefnz() {
        scoperotazione = CoroutineScope(Dispatchers.Default)
        // The check runs once a minute, so a 1-hour limit rotates between 60 and 61 minutes.
        // cancel() ends the loop at delay().
        jobrotazione = scoperotazione!!.launch {
            while (true) {
                delay(60_000) // controlla ogni minuto
                if (orarotazionems > 0 &&
                    System.currentTimeMillis() - orainiziofilecorrente >= orarotazionems) {
                    ruotafilefnz()
                }
            }
        }
    }

    // ---------------------------------------------------------------
    // STOP SESSIONE
    // ---------------------------------------------------------------

    private fun fermasessionefnz() {
        // Collectors are stopped before the end marker so that it is the last line they feed.
        logcatcollector?.fermafnz()
        logcatcollector = null
        systemeventscollector?.fermafnz()
        systemeventscollector = null
        jobrotazione?.cancel()
        jobrotazione = null
        scoperotazione = null

        // Must come before the writer is closed, because writes after that are dropped.
        scriviistantefnz("=== FINE SESSIONE ${formatodataora.format(LocalDateTime.now())} ===")

        synchronized(bloccoscrittura) {
            try { scrittorefile?.close() } catch (_: Exception) {}
            scrittorefile = null
        }

        // Registra lo stop volontario
        ImpostazioniManager.salvasessionefermatafnz(this, System.currentTimeMillis())

        // Removes the ongoing notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
