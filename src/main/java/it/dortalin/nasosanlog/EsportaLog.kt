/*
 * Runs an export and discards its success result, so callers see the outcome only through the
 * state holders passed in.
 */
package it.dortalin.nasosanlog

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun esportaLog(
    contesto: Context,
    esportazioneInCorso: MutableState<Boolean>,
    erroreEsportazione: MutableState<String>
) {
    schermataPrincipaleEseguiesportazionefnz(
        contesto,
        esportazioneInCorso,
        erroreEsportazione
    )
}
