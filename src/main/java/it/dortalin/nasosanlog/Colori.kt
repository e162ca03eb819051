package it.dortalin.nasosanlog

import androidx.compose.ui.graphics.Color

/**
 * Palette modalità scura di DortaLinLog.
 */
object Colori {
    // ── Sfondi generali ─────────────────────────────────
    /** Sfondo principale della finestra. */
    val sfondoPrincipale = Color(0xFF1E1E26)
    /** Barra del titolo dei pannelli. */
    val titlebarPannelli = Color(0xFF2A2A36)
    /** Aree più scure dello sfondo principale. */
    val areaScura = Color(0xFF16161E)
    /**
     * Every value is 0xAARRGGBB with alpha FF, so all colours here are fully opaque.
     */
    val separatoreBordo = Color(0xFF3A3A4A)

    // ── Input e campi editabili ─────────────────────────
    val bordoCampiInput = Color(0xFF4A4A5A)
    /**
     * A little lighter than sfondoPrincipale (0x2D2D37 vs 0x1E1E26), so input fields stand out
     * from the window.
     */
    val sfondoCampiInput = Color(0xFF2D2D37)

    // ── Testo ───────────────────────────────────────────
    val testoEtichette = Color(0xFFC8C8D2)
    val testoInput = Color(0xFFB8DEFF)
    val accentoInfo = Color(0xFF64C8FF)
    val notaTestoSecondario = Color(0xFF8CC8FF)

    // ── Stato sessione ──────────────────────────────────
    val statoOk = Color(0xFF64C864)
    val statoErrore = Color(0xFFE05555)
    val statoWarning = Color(0xFFFFB432)

    // ── Pulsanti ────────────────────────────────────────
    val bottonePrimario = Color(0xFF149650)
    val bottoneNeutro = Color(0xFF4A4A6A)
}
