package it.dortalin.nasosanlog

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Intestazione dell'app: barra con logo.
 * Un tocco sul logo apre sitoufficiale nel browser.
 */

private const val sitoufficiale = "https://sito-ufficiale.example"

/** Toglie il prefisso “DortaLin” dal nome, tenendo tutto il resto. */
fun epuranomeappfnz(nome: String): String =
    nome.replace(Regex("(?i)dortalin\\s*"), "").trim().ifEmpty { nome }

/** Logo, largo 3,87 volte la sua altezza. */
@Composable
private fun LogoDortaLin(altezza: Int, modifier: Modifier = Modifier) {
    // With altezza 26 the box is 26 × 100.62 dp, and Fit keeps the drawable's proportions inside
    // it.
    Image(
        painter = painterResource(R.drawable.logo_dortalin),
        contentDescription = null,
        modifier = modifier
            .height(altezza.dp)
            .width((altezza * 3.87f).dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * Banda superiore: [logo] [NomeApp] ... [⚙] [?]
 * A sinistra il logo DortaLin, accanto il nome dell’attività in grande e
 * grassetto; a destra l’ingranaggio (impostazioni) e il punto di
 * domanda (guida).
 */
@Composable
fun IntestazioneApp(
    onApriImpostazioni: () -> Unit,
    onApriGuida: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read here during composition, because the clickable lambda is not composable and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Logo sulla sinistra: tocco → sito ufficiale (browser).
        LogoDortaLin(
            altezza = 26,
            modifier = Modifier.clickable {
                // startActivity throws if no app can open the link, for example when no browser is
                // installed. The exception is swallowed, so the tap does nothing instead of
                // crashing.
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(sitoufficiale))
                    )
                } catch (_: Exception) {
                }
            }
        )
        // Nome dell'attività, grande in grassetto subito accanto al logo
        val nomeApp = epuranomeappfnz("DortaLinLog")
        // Shows "Log", since "DortaLin" is stripped. Weight 1f takes all free width, pushing the
        // gear and "?" to the right edge.
        Text(
            text = nomeApp,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        IconaIngranaggio(
            colore = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.clickable { onApriImpostazioni() }
        )
        // clickable comes before padding, so the padding is part of the touch area.
        Text(
            text = "?",
            modifier = Modifier
                .clickable { onApriGuida() }
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
