/*
 * Renders a collapsible section: a header row that toggles it, and a body that is composed only
 * while the section is open. It holds no state of its own. A tap passes the opposite of the
 * current aperta to onToggle, so the section changes only when the caller stores that value and
 * recomposes with it.
 */
package it.dortalin.nasosanlog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sezione a fisarmonica: la riga del titolo si apre/chiude con un tap.
 * Lo stato aperto/chiuso e' del chiamante; [evidenziata] colora il titolo come avviso.
 */
@Composable
fun SezioneFisarmonica(
    titolo: String,
    evidenziata: Boolean,
    aperta: Boolean,
    onToggle: (Boolean) -> Unit,
    contenuto: @Composable () -> Unit
) {
    // The panel background sits on the outer column, so it covers the header and, when open, the
    // body as well.
    Column(modifier = Modifier.fillMaxWidth().background(Colori.titlebarPannelli)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onToggle(!aperta) }
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            // weight(1f) gives the title all the width the sign leaves, which keeps the sign at
            // the right edge.
            Text(
                text = titolo,
                modifier = Modifier.weight(1f),
                color = if (evidenziata) Colori.statoWarning else MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // "-" marks an open section, "+" a closed one.
            Text(if (aperta) "-" else "+", color = MaterialTheme.colorScheme.primary)
        }
        // When closed, contenuto leaves the composition, so anything it remembered is lost and
        // rebuilt on the next opening.
        if (aperta) {
            Column(modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp)) { contenuto() }
        }
    }
}
