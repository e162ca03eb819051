/*
 * Wraps content in a Material 3 theme that always uses one dark colour scheme built from the
 * Colori palette; no light or dynamic scheme is ever chosen.
 */
package it.dortalin.nasosanlog

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Tema dell'app: sempre scuro, costruito sulla palette di [Colori].
 */
private val schemacoloriscuro = darkColorScheme(
    primary = Colori.accentoInfo,
    onPrimary = Colori.areaScura,
    background = Colori.sfondoPrincipale,
    onBackground = Colori.testoEtichette,
    surface = Colori.titlebarPannelli,
    onSurface = Colori.testoEtichette,
    surfaceVariant = Colori.sfondoCampiInput,
    onSurfaceVariant = Colori.notaTestoSecondario,
    surfaceContainerHighest = Colori.titlebarPannelli,
    outline = Colori.bordoCampiInput,
    error = Colori.statoErrore,
)

/**
 * The scheme is a top-level value, so it is built once and shared by every TemaApp call.
 */
@Composable
fun TemaApp(contenuto: @Composable () -> Unit) {
    MaterialTheme(colorScheme = schemacoloriscuro, content = contenuto)
}
