/*
 * Renders a full-screen quick-help page from a fixed list of SezioneGuida entries, each shown as a
 * SezioneFisarmonica with its title and body text. A single string state, sezioneAperta, holds the
 * id of the open entry, so opening one entry replaces whichever entry was open before. The header
 * row stays fixed while the list of entries scrolls beneath it. Closing is left to the caller
 * through onChiudi, which both the header button and the system Back gesture call.
 */
package it.dortalin.nasosanlog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Guida rapida in italiano. Raccolta di sezioni a fisarmonica (SezioneFisarmonica):
 * ogni voce si apre/chiude con un tap, una alla volta.
 * La guida si chiude col bottone "Chiudi" in alto o col tasto indietro.
 */

private data class SezioneGuida(val id: String, val titolo: String, val contenuto: String)

/**
 * List order is the display order. Each id is compared with sezioneAperta to decide which entry is
 * open, so ids must be distinct: two entries sharing an id would open and close together. No id
 * may equal the value sezioneAperta holds when nothing is open, or that entry would start out
 * open.
 */
private val sezioniguida = listOf(
    SezioneGuida(
        "permessi", "Permessi necessari",
        "DortaLinLog ha bisogno di due permessi prima di poter registrare: \"Accesso utilizzo\", che si concede dalla pagina di sistema aperta dal relativo bottone, e il permesso di sistema READ_LOGS, che Android non permette di concedere da nessuna pagina delle impostazioni e va dato una sola volta da PC con un comando ADB (il bottone \"Copia comando\" lo mette pronto negli appunti, oppure si seleziona e copia direttamente dal testo mostrato). Senza entrambi il bottone Avvia sessione resta disattivato."
    ),
    SezioneGuida(
        "sbloccoimpostazioni", "Sblocco: Consenti impostazioni limitate",
        "Su alcuni telefoni (Android 13 o successivi), se DortaLinLog e' installato da fuori il Play Store, il permesso \"Accesso utilizzo\" puo' risultare bloccato con un avviso come \"Per motivi di sicurezza, questa impostazione non e' al momento disponibile\". Per sbloccarlo: Impostazioni > App > Vedi tutte le app > DortaLinLog (oppure tieni premuta l'icona dell'app > Info app), poi tocca i tre puntini in alto a destra e scegli \"Consenti impostazioni limitate\" (su alcuni telefoni \"Consenti accesso con restrizioni\"). Confermato lo sblocco, torna su DortaLinLog e riprova ad attivare \"Accesso utilizzo\"."
    ),
    SezioneGuida(
        "installaadb", "Installare ADB sul PC",
        "ADB e' il programma gratuito che permette al PC di dare il comando per il permesso READ_LOGS (si installa una sola volta). Sul PC: cerca \"Android SDK Platform Tools download\", apri la pagina ufficiale (developer.android.com) e scarica la versione Windows. Estrai lo zip scaricato in una cartella semplice, es. C:\\adb. Apri quella cartella, scrivi \"cmd\" nella barra dell'indirizzo e premi Invio: si apre una finestra pronta a ricevere i comandi del passo successivo."
    ),
    SezioneGuida(
        "collegatelefono", "Collegare il telefono e autorizzare",
        "Sul telefono: Impostazioni > Informazioni sul telefono > tocca 7 volte \"Numero build\" per sbloccare le Opzioni sviluppatore; torna indietro, apri \"Opzioni sviluppatore\" e attiva \"Debug USB\". Collega il cavo USB dati al PC: sul telefono comparira' un popup \"Consentire il debug USB?\" - spunta \"Consenti sempre da questo computer\" e tocca Consenti. Verifica dal PC scrivendo \"adb devices\" nella finestra della cartella C:\\adb: deve apparire il telefono seguito da \"device\" (non \"unauthorized\"). Solo a questo punto il bottone \"Copia comando\" piu' sopra e il comando ADB per READ_LOGS funzionano davvero."
    ),
    SezioneGuida(
        "problemiadb", "Problemi comuni con ADB",
        "\"adb\" non riconosciuto: la finestra dei comandi non e' stata aperta dentro la cartella con adb.exe. Nessun telefono in \"adb devices\": controlla che il cavo sia un cavo dati (non solo ricarica) e prova un'altra porta USB. Scritta \"unauthorized\": sblocca lo schermo del telefono e conferma il popup di autorizzazione, puo' essere nascosto dietro un'altra schermata. Il popup non compare mai: nelle Opzioni sviluppatore tocca \"Revoca autorizzazioni debug USB\", poi scollega e ricollega il cavo."
    ),
    SezioneGuida(
        "sessione", "Avvia e ferma sessione",
        "Avvia sessione fa partire la registrazione in un servizio che resta attivo anche con l'app in background (compare una notifica fissa finche' la sessione e' in corso). Ferma sessione la interrompe e abilita il bottone Esporta ZIP, finche' non si avvia una nuova sessione."
    ),
    SezioneGuida(
        "target", "Package app target",
        "Il campo facoltativo in alto permette di indicare il nome del pacchetto di un'altra app (es. com.example.app): se compilato, nel log viene registrato separatamente anche cio' che riguarda quell'app, oltre al log generale di sistema."
    ),
    SezioneGuida(
        "esporta", "Esporta ZIP",
        "Raccoglie tutti i file di log prodotti dalla sessione, aggiunge un file con i dati del dispositivo e apre la finestra di condivisione di Android per inviare lo ZIP dove serve."
    ),
    SezioneGuida(
        "impostazioni", "Impostazioni avanzate",
        "Dall'icona a ingranaggio in alto si apre un pannello con due campi opzionali: la dimensione massima del singolo file di log in MB, superata la quale si apre automaticamente un nuovo file, e le ore dopo cui il file viene comunque ruotato. Entrambi vuoti significano nessun limite."
    ),
)

/**
 * Full-screen help panel. The screen does not hide itself: it only calls onChiudi when "Chiudi" is
 * tapped or Back is pressed, so the caller must stop composing it in that callback.
 */
@Composable
fun SchermataGuida(onChiudi: () -> Unit) {
    // Il tasto indietro chiude la guida come "Chiudi".
    BackHandler(enabled = true) { onChiudi() }

    // The initial value matches none of the ids in sezioniguida, so every entry is closed on first
    // display. Example: if "target" is open and the user taps the "esporta" entry, onToggle(true)
    // stores "esporta", and on recomposition only that entry gets aperta = true. The value is kept
    // with remember, so it lasts across recompositions but starts over when the screen leaves
    // composition.
    var sezioneAperta by remember { mutableStateOf("") }
    // Created here, outside the scrolling column, so the scroll offset survives the recompositions
    // caused by opening or closing entries.
    val scrollState = rememberScrollState()

    // Fills the whole screen with the theme background colour, giving the help page its own opaque
    // backdrop.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // systemBarsPadding comes before fillMaxSize, so the header and list stay clear of the
        // status and navigation bars while the Surface colour still reaches the screen edges.
        Column(
            modifier = Modifier
                .systemBarsPadding()
                .fillMaxSize()
        ) {
            // Barra superiore semplice: titolo + bottone Chiudi.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all the row width left after "Chiudi" is measured,
                // which pushes the close label to the right edge.
                Text(
                    text = "Guida rapida",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // clickable is applied before padding, so the tappable area includes the padding
                // around the label, not just the text itself.
                Text(
                    text = "Chiudi",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .clickable { onChiudi() }
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }

            // Contenuto scrollabile: tutte le sezioni in fila, una aperta
            // per volta (sezioneAperta tiene solo l'id di quella aperta).
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // aperta is recomputed for every entry from the single sezioneAperta value.
                // onToggle(true) stores this entry's id, and onToggle(false) resets the state to
                // the value that matches no id. The second positional argument is false for every
                // entry.
                sezioniguida.forEach { guida ->
                    SezioneFisarmonica(
                        guida.titolo,
                        false,
                        aperta = sezioneAperta == guida.id,
                        onToggle = { diventaAperta ->
                            sezioneAperta = if (diventaAperta) guida.id else ""
                        }
                    ) {
                        // The body is passed as the trailing content lambda. It uses
                        // onSurfaceVariant at 13 sp, smaller than the 18 sp page title.
                        Text(
                            text = guida.contenuto,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }
    }
}
