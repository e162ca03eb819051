/*
 * Runs an export and starts a new session only when the export reports success. On failure it sets
 * mostraDialogoLogPrecedente instead. The state holders are shared Compose state, so the UI reacts
 * to whichever branch runs.
 */
package it.dortalin.nasosanlog

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun esportaEAvviaNuovaSessione(
    contesto: Context,
    esportazioneInCorso: MutableState<Boolean>,
    erroreEsportazione: MutableState<String>,
    richiediPermessi: () -> Unit,
    packageTarget: MutableState<String>,
    sessioneAttiva: MutableState<Boolean>,
    oraFineSessioneMs: MutableState<Long>,
    oraInizioSessione: MutableState<String?>,
    mostraDialogoLogPrecedente: MutableState<Boolean>
) {
    val successo = schermataPrincipaleEseguiesportazionefnz(
        contesto,
        esportazioneInCorso,
        erroreEsportazione
    )
    if (successo) {
        schermataPrincipaleAvvianuovasessionefnz(
            richiediPermessi,
            contesto,
            packageTarget,
            sessioneAttiva,
            oraFineSessioneMs,
            oraInizioSessione
        )
    } else {
        // No session starts here; the UI shows that dialog when it next reads this state.
        mostraDialogoLogPrecedente.value = true
    }
}
