/*
 * Shows a small centred "scorri v" hint below scrollable content, driven entirely by the
 * ScrollState passed in.
 */
package it.dortalin.nasosanlog

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Testo sottile "scorri v", visibile solo finché il contenuto può ancora
 * scorrere in avanti.
 */
@Composable
fun IndicatoreScorri(stato: ScrollState, modifier: Modifier = Modifier) {
    // This is false when the content fits or is scrolled to the end, so the hint then takes no
    // space at all.
    if (stato.canScrollForward) {
        Text(
            "scorri v",
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}
