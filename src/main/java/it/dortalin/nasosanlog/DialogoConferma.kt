package it.dortalin.nasosanlog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dialogo decisionale dell'app. Compose nativo con scrim + Card centrata:
 * blocco visivo "a un'azione alla volta".
 */

/** Ordine visivo canonico rispetto a ruoli semantici: CONFERMA in fondo. **/
private val RuoloPulsante.ordine: Int get() = when (this) {
    // Only the relative order matters. Lower values stack higher, so ANNULLA sits on top and
    // CONFERMA at the bottom.
    RuoloPulsante.ANNULLA -> 0
    RuoloPulsante.DISTRUTTIVO -> 1
    RuoloPulsante.SECONDARIO -> 2
    RuoloPulsante.CONFERMA -> 3
}

/**
 * Both when expressions cover every role with no else branch, so a new role will not compile until
 * it gets an order and a colour.
 */
private fun RuoloPulsante.colore(): Color = when (this) {
    RuoloPulsante.ANNULLA -> Colori.bottoneNeutro
    RuoloPulsante.SECONDARIO -> Colori.accentoInfo
    RuoloPulsante.CONFERMA -> Colori.bottonePrimario
    RuoloPulsante.DISTRUTTIVO -> Colori.statoErrore
}

/**
 * Dialogo generico. Il tasto indietro invoca onIndietro; i pulsanti sono
 * mostrati ordinati per ruolo.
 */
@Composable
fun DialogoConferma(
    titolo: String,
    messaggio: String,
    pulsanti: List<PulsanteDialogo>,
    onIndietro: () -> Unit,
) {
    // Back is consumed here while the dialog is shown. Because the scrim ignores taps, back and
    // the buttons are the only exits.
    BackHandler { onIndietro() }

    // Scrim: sfondo oscurato dietro il dialog, assorbe i tap.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.60f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                // Tap sullo scrim: nessuna azione.
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth(),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    text = titolo,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = messaggio,
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 10.dp, bottom = 16.dp),
                )
                // Ordine impilato per ruolo semantico canonico, non
                // per ordine dichiarato dal chiamante.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // sortedBy is stable, so buttons sharing a role keep the caller's order. With
                    // an empty list no button appears and only the back key leaves.
                    pulsanti.sortedBy { it.ruolo.ordine }.forEach { b ->
                        Button(
                            onClick = b.azione,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = b.ruolo.colore(),
                                contentColor = Color.White,
                            ),
                        ) {
                            Text(b.testo)
                        }
                    }
                }
            }
        }
    }
}

/** Ruolo semantico di un pulsante: decide posizione e colore nel dialogo. */
enum class RuoloPulsante { ANNULLA, SECONDARIO, CONFERMA, DISTRUTTIVO }

/** Un pulsante del dialogo: testo, ruolo e azione al tap. */
class PulsanteDialogo(val testo: String, val ruolo: RuoloPulsante, val azione: () -> Unit)
