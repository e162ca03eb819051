package it.dortalin.nasosanlog

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * Raccoglie gli eventi di sistema della sessione:
 *   - BroadcastReceiver: schermo, sblocco, alimentazione, batteria, stato delle chiamate
 *   - Thread: app in primo piano, letta da UsageStatsManager ogni [INTERVALLOPRIMOPIANOMS]
 *     (serve il permesso "Accesso utilizzo"; senza, la lettura non restituisce nulla)
 *
 * Ogni evento viene delegato a [scrivifnz] come riga già prefissata ("[SISTEMA] ...").
 */
class SystemEventsCollector(
    private val contesto: Context,
    private val scrivifnz: (String) -> Unit
) {

    companion object {
        private const val INTERVALLOPRIMOPIANOMS = 2_000L
    }

    @Volatile private var attivo = false
    private var threadprimopiano: Thread? = null

    private val ricevitore = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val evento = when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> "schermo acceso"
                Intent.ACTION_SCREEN_OFF -> "schermo spento"
                Intent.ACTION_USER_PRESENT -> "utente presente (sblocco)"
                Intent.ACTION_POWER_CONNECTED -> "alimentazione collegata"
                Intent.ACTION_POWER_DISCONNECTED -> "alimentazione scollegata"
                Intent.ACTION_BATTERY_LOW -> "batteria scarica"
                Intent.ACTION_BATTERY_OKAY -> "batteria di nuovo ok"
                TelephonyManager.ACTION_PHONE_STATE_CHANGED ->
                    "chiamata: ${intent.getStringExtra(TelephonyManager.EXTRA_STATE)}"
                else -> return
            }
            scrivifnz("[SISTEMA] $evento")
        }
    }

    fun avviafnz() {
        attivo = true
        val filtro = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_LOW)
            addAction(Intent.ACTION_BATTERY_OKAY)
            addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        }
        try {
            // Eventi del sistema: non servono broadcast da altre app.
            ContextCompat.registerReceiver(contesto, ricevitore, filtro, ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (e: Exception) {
            scrivifnz("[SISTEMA] ERRORE: registrazione eventi non riuscita (${e.message})")
        }

        val usm = contesto.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val thread = Thread { seguiprimopianofnz(usm, System.currentTimeMillis()) }
        // A daemon thread does not keep the process alive.
        thread.isDaemon = true
        thread.start()
        threadprimopiano = thread
    }

    // Legge gli eventi successivi all'ultimo gia' visto; scrive una riga solo
    // quando l'app in primo piano cambia.
    private fun seguiprimopianofnz(usm: UsageStatsManager, inizio: Long) {
        var daistante = inizio
        var ultimaapp: String? = null
        val evento = UsageEvents.Event()
        while (attivo) {
            try {
                val eventi = usm.queryEvents(daistante, System.currentTimeMillis())
                while (eventi.getNextEvent(evento)) {
                    daistante = maxOf(daistante, evento.timeStamp + 1)
                    // ACTIVITY_RESUMED ha lo stesso valore di MOVE_TO_FOREGROUND (API < 29).
                    if (evento.eventType == UsageEvents.Event.ACTIVITY_RESUMED && evento.packageName != ultimaapp) {
                        ultimaapp = evento.packageName
                        scrivifnz("[SISTEMA] app in primo piano: $ultimaapp")
                    }
                }
                Thread.sleep(INTERVALLOPRIMOPIANOMS)
            } catch (e: InterruptedException) {
                // fermafnz() interrompe l'attesa: evento atteso.
                return
            } catch (e: Exception) {
                if (attivo) scrivifnz("[SISTEMA] ERRORE: lettura app in primo piano non riuscita (${e.message})")
                return
            }
        }
    }

    fun fermafnz() {
        // Cleared first, so the polling loop ends; a second call finds nothing left to stop.
        attivo = false
        try { contesto.unregisterReceiver(ricevitore) } catch (_: Exception) {}
        threadprimopiano?.interrupt()
        threadprimopiano = null
    }
}
