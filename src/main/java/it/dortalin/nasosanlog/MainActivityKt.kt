/*
 * Runs the main logging screen: it checks the two permissions a session needs, starts and stops
 * LogService through intents, and exports recorded logs as a shared ZIP. SchermataPrincipale keeps
 * its UI state in remembered MutableState holders, seeds them from ImpostazioniManager and
 * re-reads permissions and session fields on every ON_RESUME, so changes made in system settings
 * or stored elsewhere appear on return. Starting a session goes through
 * schermataPrincipaleAvvianuovasessionefnz, which writes the same holders the screen reads. If a
 * stopped session's log is unsaved, the start button first opens a dialog that either discards it
 * or exports it before starting. Exports run in a coroutine from rememberCoroutineScope with file
 * work on Dispatchers.IO, and report progress and errors through two shared holders read by the
 * buttons and both dialogs.
 */
package it.dortalin.nasosanlog

import android.Manifest
import android.app.AppOpsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Controlla se il permesso speciale "Accesso ai dati di utilizzo"
// (PACKAGE_USAGE_STATS) e' stato concesso a questa app.
private fun permessousoconcessofnz(contesto: Context): Boolean {
    // Any exception, including a failed cast of the system service, yields false, so the screen
    // treats the permission as missing rather than crashing.
    return try {
        val appOps = contesto.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // checkOpNoThrow reports a denied op as a mode value instead of throwing, checked against
        // this app's own uid and package.
        val modo = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            contesto.packageName
        )
        // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false.
        modo == AppOpsManager.MODE_ALLOWED
    } catch (_: Exception) { false }
}

// Controlla se il permesso "android.permission.READ_LOGS" e' stato
// concesso via ADB.
private fun permessoreadlogsconcessofnz(contesto: Context): Boolean {
    // Its state only changes outside the app (through the adb command), which is why the screen
    // re-checks it on resume and from the recheck button.
    return ContextCompat.checkSelfPermission(contesto, Manifest.permission.READ_LOGS) ==
        PackageManager.PERMISSION_GRANTED
}

// Il comando ADB da eseguire sul PC per concedere il permesso READ_LOGS
// al package di questa app.
private fun comandoadbreadlogsfnz(contesto: Context): String {
    // Built from packageName at runtime, so the same string shown in the SelectionContainer and
    // copied to the clipboard names the installed package.
    return "adb shell pm grant ${contesto.packageName} android.permission.READ_LOGS"
}

// Formatta un orario in millisecondi come "HH:mm:ss". Se l'orario non e'
// valido (zero o negativo) restituisce una stringa vuota.
private fun formattaorainiziosefnz(orainizioms: Long): String {
    // Uses the default time zone; a stored start of 0 gives "", which the screen uses to hide the
    // start label.
    return if (orainizioms > 0L) SimpleDateFormat("HH:mm:ss", Locale.ITALY).format(Date(orainizioms)) else ""
}

// Controlla che il file ZIP sia apribile e contenga almeno una voce.
// Legge solo la prima voce (nextEntry), senza scorrere tutto il file.
private fun ziplegibilefnz(contesto: Context, uri: Uri): Boolean {
    // Three cases give false: openInputStream returning null (the elvis), a ZIP with no first
    // entry (nextEntry null), and any exception such as a missing file or a bad header. Both
    // streams are closed by use.
    return try {
        contesto.contentResolver.openInputStream(uri)?.use { stream ->
            ZipInputStream(stream).use { zin ->
                zin.nextEntry != null
            }
        } ?: false
    } catch (_: Exception) { false }
}

// Legge la versione dell'app dal file "app.json" nella cartella assets.
// Se manca il file o il campo restituisce "0.000".
fun leggiversioneappfnz(contesto: Context): String {
    // A missing asset or malformed JSON ends in the catch; a missing key falls back through
    // optString's default; a numeric value is returned as its string form.
    return try {
        contesto.assets.open("app.json").bufferedReader().use { lettore ->
            val json = JSONObject(lettore.readText())
            json.optString("versione", "0.000")
        }
    } catch (_: Exception) { "0.000" }
}

// Avvia davvero una nuova sessione. Viene chiamata o subito, se non
// c'e' nulla da salvare prima, o dai bottoni del dialogo sul log precedente.
internal fun schermataPrincipaleAvvianuovasessionefnz(
    richiedipermessifnz: () -> Unit,
    contesto: Context,
    packageTarget: MutableState<String>,
    sessioneAttiva: MutableState<Boolean>,
    oraFineSessioneMs: MutableState<Long>,
    oraInizioSessione: MutableState<String?>
) {
    // The callback returns Unit and is not awaited, so the service is started whether or not the
    // user grants what it asks for.
    richiedipermessifnz()
    // The target is read from the state holder at click time, the same value the package field
    // persists on every edit.
    val intentServizio = Intent(contesto, LogService::class.java).apply {
        action = LogService.AZIONEAVVIA
        putExtra(LogService.EXTRAPACKAGETARGET, packageTarget.value)
    }
    // ContextCompat picks startForegroundService or startService depending on the API level of the
    // device.
    ContextCompat.startForegroundService(contesto, intentServizio)
    sessioneAttiva.value = true
    // Resetting the end time to 0 makes logDaSalvare false, disabling the save button until the
    // next stop.
    oraFineSessioneMs.value = 0L
    // Formatted from the current clock; the next ON_RESUME replaces it with the start time read
    // from ImpostazioniManager.
    oraInizioSessione.value = SimpleDateFormat("HH:mm:ss", Locale.ITALY).format(Date())
}

// Crea lo ZIP in background (Dispatchers.IO), ne verifica la
// leggibilita' e lancia la condivisione. Restituisce true se la
// condivisione e' stata avviata.
internal suspend fun schermataPrincipaleEseguiesportazionefnz(
    contesto: Context,
    esportazioneInCorso: MutableState<Boolean>,
    erroreEsportazione: MutableState<String>
): Boolean {
    var condivisioneAvviata = false
    // Both holders are set before the first suspension, so the export button disables and its
    // label changes immediately, and a message left by an earlier attempt disappears.
    esportazioneInCorso.value = true
    erroreEsportazione.value = ""
    try {
        // ZIP creation runs off the main thread; a null result is treated as no logs or a failed
        // build.
        val uriZip = withContext(Dispatchers.IO) {
            ExportManager.creazipfnz(contesto)
        }
        if (uriZip == null) {
            erroreEsportazione.value = "Esportazione non riuscita: nessun file di log trovato o errore nella creazione dello ZIP."
        } else {
            // A second IO hop reopens the ZIP to confirm it has at least one entry before anything
            // is shared.
            val zipLeggibile = withContext(Dispatchers.IO) { ziplegibilefnz(contesto, uriZip) }
            if (!zipLeggibile) {
                erroreEsportazione.value = "Il file esportato non risulta leggibile."
            } else {
                val intentCondividi = Intent(Intent.ACTION_SEND).apply {
                    type = "application/zip"
                    putExtra(Intent.EXTRA_STREAM, uriZip)
                    // Lets the app chosen in the chooser read the content URI passed in
                    // EXTRA_STREAM.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // An exception thrown here is caught below, so condivisioneAvviata stays false and
                // the message is shown.
                contesto.startActivity(Intent.createChooser(intentCondividi, "Condividi log DortaLinLog"))
                // True means only that the chooser was opened, not that the user completed a
                // share.
                condivisioneAvviata = true
            }
        }
    } catch (e: Exception) {
        // A null exception message falls back to a generic phrase, so the text never reads "null".
        erroreEsportazione.value = "Esportazione non riuscita: ${e.message ?: "errore imprevisto"}."
    } finally {
        // Runs on success, failure and exception alike, so the export button never stays disabled.
        esportazioneInCorso.value = false
    }
    return condivisioneAvviata
}

/**
 * Each piece of state that helpers must change exists twice: a ...Stato MutableState holder passed
 * to the helper functions, and a delegated var used by the UI, both reading and writing the same
 * value. Opt-in is needed for TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SchermataPrincipale(
    contesto: Context,
    richiedipermessifnz: () -> Unit
) {
    // remember reads the asset once and keeps the result across recompositions.
    val versioneApp = remember { leggiversioneappfnz(contesto) }
    // Stato dei due permessi necessari; riletti anche a ogni ON_RESUME.
    var permessoUsoConcesso by remember { mutableStateOf(permessousoconcessofnz(contesto)) }
    // The initial values are computed only on first composition; the ON_RESUME observer keeps them
    // current afterwards.
    var permessoReadLogsOk by remember { mutableStateOf(permessoreadlogsconcessofnz(contesto)) }
    // The holder is passed to schermataPrincipaleAvvianuovasessionefnz; the delegated var below is
    // used by the text field.
    val pacchettoStato = remember { mutableStateOf(ImpostazioniManager.leggipackagetargetfnz(contesto)) }
    var pacchetto by pacchettoStato

    val sessioneAttivaStato = remember { mutableStateOf(ImpostazioniManager.leggisessioneattivafnz(contesto)) }
    var sessioneAttiva by sessioneAttivaStato
    // Holds "" when no start time is stored, which hides the "Sessione avviata" line.
    val oraInizioSessioneStato = remember { mutableStateOf<String?>(formattaorainiziosefnz(ImpostazioniManager.leggiorainiziosessionefnz(contesto))) }
    var oraInizioSessione by oraInizioSessioneStato
    val oraFineSessioneStato = remember { mutableStateOf(ImpostazioniManager.leggiorafinesessionefnz(contesto)) }
    // Milliseconds of the last stop, 0 when none; e.g. stopping sets it to the current time and
    // starting resets it to 0, which together with sessioneAttiva decides logDaSalvare.
    var oraFineSessione by oraFineSessioneStato
    // C'e' un log di una sessione terminata che si puo' ancora salvare.
    val logDaSalvare = !sessioneAttiva && oraFineSessione > 0L

    // Set by the stop button and by the end-session export helper when a save fails.
    val mostraDialogoFineSessioneStato = remember { mutableStateOf(false) }
    var mostraDialogoFineSessione by mostraDialogoFineSessioneStato
    // Prima di avviare una nuova sessione sopra un log non salvato,
    // facciamo scegliere all'utente.
    val mostraDialogoPrecedenteStato = remember { mutableStateOf(false) }
    var mostraDialogoPrecedente by mostraDialogoPrecedenteStato
    // Shared with the export helpers, which set it while the ZIP is being built; the export button
    // reads it to disable itself.
    val esportazioneInCorsoStato = remember { mutableStateOf(false) }
    var esportazioneInCorso by esportazioneInCorsoStato
    val erroreEsportazioneStato = remember { mutableStateOf("") }
    var erroreEsportazione by erroreEsportazioneStato
    var mostraImpostazioni by remember { mutableStateOf(false) }
    var mostraGuida by remember { mutableStateOf(false) }
    // A stored value of 0 or less shows as an empty field, and an empty field saves 0, so 0
    // round-trips as empty.
    var dimensioneMax by remember {
        val valore = ImpostazioniManager.leggidimensionemaxfnz(contesto)
        mutableStateOf(if (valore > 0) valore.toString() else "")
    }
    var oreRotazione by remember {
        val valore = ImpostazioniManager.leggiorerotazionefnz(contesto)
        mutableStateOf(if (valore > 0) valore.toString() else "")
    }

    // Coroutines launched here belong to the composition and are cancelled when the screen leaves
    // it.
    val coroutineScope = rememberCoroutineScope()

    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on lifecycleOwner, so a new owner gets a fresh observer; SchermataPrincipaleOnDispose
    // supplies the DisposableEffectResult whose cleanup runs when the key changes or the screen
    // leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                permessoUsoConcesso = permessousoconcessofnz(contesto)
                permessoReadLogsOk = permessoreadlogsconcessofnz(contesto)
                // Session fields are re-read from ImpostazioniManager, so the screen shows stored
                // values rather than only what it last wrote itself.
                sessioneAttiva = ImpostazioniManager.leggisessioneattivafnz(contesto)
                oraInizioSessione = formattaorainiziosefnz(ImpostazioniManager.leggiorainiziosessionefnz(contesto))
                oraFineSessione = ImpostazioniManager.leggiorafinesessionefnz(contesto)
            }
        }
        // A lifecycle that is already resumed brings a new observer up to its state, so ON_RESUME
        // is delivered at once and the values are refreshed right after registration.
        lifecycleOwner.lifecycle.addObserver(observer)
        SchermataPrincipaleOnDispose(lifecycleOwner, observer)
    }

    // The dialogs below sit inside the else branch too, so they are not shown while the guide is
    // open; their flags keep their values.
    if (mostraGuida) {
        SchermataGuida { mostraGuida = false }
    } else {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("DortaLinLog v$versioneApp") }
            )
        }
    ) { interno ->
        Column(
            modifier = Modifier
                .padding(interno)
                .fillMaxSize()
        ) {
            // The first callback toggles the settings fields at the bottom, the second opens the
            // guide.
            IntestazioneApp(
                { mostraImpostazioni = !mostraImpostazioni },
                { mostraGuida = true }
            )
            // Contenuto scorrevole: i messaggi che compaiono in fondo
            // restano raggiungibili.
            val scrollState = rememberScrollState()
        // weight(1f) gives this column the remaining height, keeping IndicatoreScorri and
        // PiedeFirma below the scrolling area.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(16.dp)
        ) {
            // Senza entrambi i permessi non si puo' avviare una sessione:
            // mostriamo cosa manca e come concederlo.
            if (!permessoUsoConcesso || !permessoReadLogsOk) {
                Text(
                    text = "DortaLinLog senza questi permessi non registra nulla: servono ENTRAMBI prima di poter avviare una sessione."
                )
                if (!permessoUsoConcesso) {
                    Text(
                        text = "1) Permesso \"Accesso utilizzo\" (app in primo piano) - non concesso.",
                        modifier = Modifier.padding(top = 12.dp)
                    )
                    // The re-check runs as soon as startActivity returns, before the user acts in
                    // settings, so it usually still reads false; the ON_RESUME refresh catches the
                    // change on return.
                    Button(onClick = {
                        contesto.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                        permessoUsoConcesso = permessousoconcessofnz(contesto)
                    }, content = ComposableSingletonsMainActivityKt.testoBottoneApriImpostazioni)
                }
                if (!permessoReadLogsOk) {
                    Text(
                        text = "2) Permesso di sistema READ_LOGS (lettura logcat) - non concesso. Android non ha una pagina per concederlo da solo: va dato una volta dal PC, con il telefono collegato e il debug USB attivo, eseguendo questo comando:",
                        modifier = Modifier.padding(top = 12.dp)
                    )
                    SelectionContainer(modifier = Modifier.padding(top = 4.dp)) {
                        Text(comandoadbreadlogsfnz(contesto))
                    }
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Copies the exact string shown above, so it can be pasted into a terminal
                        // on the PC.
                        Button(onClick = {
                            val cm = contesto.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("comando adb", comandoadbreadlogsfnz(contesto)))
                        }, content = ComposableSingletonsMainActivityKt.testoBottoneCopiaComando)
                        // Needed because granting via adb leaves the app in the foreground and
                        // triggers no ON_RESUME.
                        Button(onClick = {
                            permessoUsoConcesso = permessousoconcessofnz(contesto)
                            permessoReadLogsOk = permessoreadlogsconcessofnz(contesto)
                        }, content = ComposableSingletonsMainActivityKt.testoBottoneRicontrollaPermessi)
                    }
                }
            }

            // Il package che vogliamo tracciare; non modificabile durante
            // una sessione attiva.
            OutlinedTextField(
                value = pacchetto,
                onValueChange = { nuovoValore ->
                    pacchetto = nuovoValore
                    ImpostazioniManager.salvapackagetargetfnz(contesto, nuovoValore)
                },
                label = ComposableSingletonsMainActivityKt.etichettaPackageTarget,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                enabled = !sessioneAttiva
            )

            Row(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Enabled only with no active session and both permissions granted.
                Button(
                    onClick = {
                        if (logDaSalvare) {
                            // C'e' un log non salvato: non lo cancelliamo
                            // da soli, facciamo scegliere.
                            mostraDialogoPrecedente = true
                        } else {
                            schermataPrincipaleAvvianuovasessionefnz(richiedipermessifnz, contesto, pacchettoStato, sessioneAttivaStato, oraFineSessioneStato, oraInizioSessioneStato)
                        }
                    },
                    enabled = !sessioneAttiva && permessoUsoConcesso && permessoReadLogsOk,
                    content = ComposableSingletonsMainActivityKt.testoBottoneAvviaSessione
                )

                // The stop intent is sent and the local state updated without waiting for the
                // service; the end time is stamped here, which makes logDaSalvare true and opens
                // the end-session dialog.
                Button(
                    onClick = {
                        contesto.startService(
                            Intent(contesto, LogService::class.java).apply {
                                action = LogService.AZIONEFERMA
                            }
                        )
                        sessioneAttiva = false
                        oraFineSessione = System.currentTimeMillis()
                        mostraDialogoFineSessione = true
                    },
                    enabled = sessioneAttiva,
                    content = ComposableSingletonsMainActivityKt.testoBottoneFermaSessione
                )
            }

            // Skips both the null and the empty-string case.
            if (!oraInizioSessione.isNullOrBlank()) {
                Text(
                    text = "Sessione avviata alle $oraInizioSessione",
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            // Enabled only while an unsaved log exists and no export is running, so two exports
            // never overlap from this button.
            Button(
                onClick = {
                    coroutineScope.launch { esportaLog(contesto, esportazioneInCorsoStato, erroreEsportazioneStato) }
                },
                enabled = logDaSalvare && !esportazioneInCorso,
                modifier = Modifier.padding(top = 12.dp)
            ) {
                // The "Esporta ZIP" label appears only when there is no log to save, i.e. while
                // the button is disabled.
                Text(
                    if (esportazioneInCorso) "Esportazione in corso..."
                    else if (logDaSalvare) "Salva ultimo log (dalle $oraInizioSessione alle ${formattaorainiziosefnz(oraFineSessione)})"
                    else "Esporta ZIP"
                )
            }

            if (erroreEsportazione.isNotBlank()) {
                Text(
                    text = erroreEsportazione,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            // Impostazioni: accettano solo cifre; un campo vuoto salva 0.
            if (mostraImpostazioni) {
                // The filter rejects any edit containing a non-digit; e.g. typing "12a" leaves the
                // field at "12". toIntOrNull gives null for "" and for digit strings beyond Int
                // range, and both save 0 while the field keeps the typed text.
                OutlinedTextField(
                    value = dimensioneMax,
                    onValueChange = { nuovovalore ->
                        if (nuovovalore.all { it.isDigit() }) {
                            dimensioneMax = nuovovalore
                            ImpostazioniManager.salvadimensionemaxfnz(contesto, nuovovalore.toIntOrNull() ?: 0)
                        }
                    },
                    label = ComposableSingletonsMainActivityKt.etichettaDimensioneMassimaFile,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                )
                OutlinedTextField(
                    value = oreRotazione,
                    onValueChange = { nuovovalore ->
                        if (nuovovalore.all { it.isDigit() }) {
                            oreRotazione = nuovovalore
                            ImpostazioniManager.salvaorerotazionefnz(contesto, nuovovalore.toIntOrNull() ?: 0)
                        }
                    },
                    label = ComposableSingletonsMainActivityKt.etichettaOreRotazioneFile,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                )
            }
        }
            // Both sit outside the scrolling column, so they stay visible at any scroll position.
            IndicatoreScorri(scrollState)
            PiedeFirma()
        }
    }

    // After a failed save the stored error replaces the default question, so the reopened dialog
    // explains what went wrong.
    if (mostraDialogoFineSessione) {
        val testoErrore = if (erroreEsportazione.isNotBlank()) {
            " $erroreEsportazione Vuoi riprovare a salvarlo?"
        } else {
            " Vuoi salvare subito il log?"
        }

        // Takes a title, a message, the buttons and a dismiss callback that closes the dialog like
        // "Piu' tardi".
        DialogoConferma(
            "Sessione terminata",
            "Sessione dalle $oraInizioSessione alle ${formattaorainiziosefnz(oraFineSessione)}.$testoErrore",
            listOf(
                PulsanteDialogo("Piu' tardi", RuoloPulsante.ANNULLA) { mostraDialogoFineSessione = false },
                PulsanteDialogo("Salva ora", RuoloPulsante.CONFERMA) {
                    // The flag is cleared before launching, so the dialog closes while the export
                    // runs.
                    mostraDialogoFineSessione = false
                    coroutineScope.launch {
                        // Se il salvataggio non riesce, il dialogo
                        // ricompare con l'errore.
                        esportaEControllaFineSessione(contesto, esportazioneInCorsoStato, erroreEsportazioneStato, mostraDialogoFineSessioneStato)
                    }
                }
            )
        ) { mostraDialogoFineSessione = false }
    }

    // Shown only from the start button, when logDaSalvare was true.
    if (mostraDialogoPrecedente) {
        DialogoConferma(
            "Log precedente non salvato",
            "C'e' un log della sessione dalle $oraInizioSessione alle ${formattaorainiziosefnz(oraFineSessione)}" +
                " non ancora salvato. Avviando una nuova sessione verra' eliminato.",
            listOf(
                PulsanteDialogo("Annulla", RuoloPulsante.ANNULLA) { mostraDialogoPrecedente = false },
                PulsanteDialogo("Elimina e avvia", RuoloPulsante.DISTRUTTIVO) {
                    // Starts without exporting first. The message above warns that the previous
                    // log will be deleted, and with it the error of its failed export.
                    mostraDialogoPrecedente = false
                    // Clearing the shared error stops a message from the discarded log's failed
                    // export showing under the new session.
                    erroreEsportazione = ""
                    schermataPrincipaleAvvianuovasessionefnz(richiedipermessifnz, contesto, pacchettoStato, sessioneAttivaStato, oraFineSessioneStato, oraInizioSessioneStato)
                },
                PulsanteDialogo("Salva e avvia", RuoloPulsante.CONFERMA) {
                    // Closed before the coroutine starts, so the export runs with no dialog on
                    // screen.
                    mostraDialogoPrecedente = false
                    coroutineScope.launch {
                        // La nuova sessione parte solo se il log precedente
                        // e' stato salvato; altrimenti il dialogo ricompare.
                        // The new session starts only after the share chooser has been launched.
                        // Any failure reopens this dialog with the error set.
                        esportaEAvviaNuovaSessione(
                            contesto, esportazioneInCorsoStato, erroreEsportazioneStato, richiedipermessifnz,
                            pacchettoStato, sessioneAttivaStato, oraFineSessioneStato, oraInizioSessioneStato,
                            mostraDialogoPrecedenteStato
                        )
                    }
                }
            )
        ) { mostraDialogoPrecedente = false }
    }
    }
}
