/*
 * Draws one small, centred line of signature text across the full width, in the theme's
 * onSurfaceVariant colour with 4 dp of vertical padding; the caller's modifier comes first in the
 * chain, so it can add placement but keeps the width and padding.
 */
package it.dortalin.nasosanlog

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
 * Firma in fondo alla schermata principale: una riga sottile e centrata.
 */
@Composable
fun PiedeFirma(modifier: Modifier = Modifier) {
    Text(
        "DortaLinLog - un'app DortaLin",
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        fontSize = 11.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
}
