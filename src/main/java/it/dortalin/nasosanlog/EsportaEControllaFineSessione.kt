/*
 * Runs an export and sets mostraDialogoFineSessione only when the export reports failure; a
 * successful export changes nothing further here.
 */
package it.dortalin.nasosanlog

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun esportaEControllaFineSessione(
    contesto: Context,
    esportazioneInCorso: MutableState<Boolean>,
    erroreEsportazione: MutableState<String>,
    mostraDialogoFineSessione: MutableState<Boolean>
) {
    val successo = schermataPrincipaleEseguiesportazionefnz(
        contesto,
        esportazioneInCorso,
        erroreEsportazione
    )
    if (!successo) {
        mostraDialogoFineSessione.value = true
    }
}
