/*
 * Draws a single-colour gear icon on a square Canvas, 22dp by default. The body is a disc with a
 * concentric hole removed by path difference. Eight rectangular teeth, spaced evenly around the
 * same centre, are unioned onto it, and the result is filled with one drawPath.
 */
package it.dortalin.nasosanlog

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Ingranaggio (8 denti) disegnato via Path.
 */
@Composable
fun IconaIngranaggio(
    colore: Color,
    modifier: Modifier = Modifier,
    dimensione: Dp = 22.dp
) {
    Canvas(modifier = modifier.size(dimensione)) {
        drawIngranaggio(colore)
    }
}

private fun DrawScope.drawIngranaggio(colore: Color) {
    val cx = size.width / 2f
    val cy = size.height / 2f
    val centro = Offset(cx, cy)

    // All radii scale with the shorter side. For 100px the body is 38, the tooth tips 50, the hole
    // 24, and each tooth is 18 wide, since larghezzadente is a half-width.
    val minlato = min(size.width, size.height)
    val rintero = minlato * 0.38f // corpo principale
    val rdenti = minlato * 0.50f // punta dei denti
    val rforo = minlato * 0.24f // foro centrale (scavo)

    val numdenti = 8
    val larghezzadente = minlato * 0.09f

    val corpo = Path().apply {
        addOval(Rect(centro, rintero))
    }
    val foro = Path().apply {
        addOval(Rect(centro, rforo))
    }
    val corpoforato = Path().apply {
        op(corpo, foro, PathOperation.Difference)
    }
    val denti = Path()
    for (i in 0 until numdenti) {
        // Successive teeth sit 45 degrees apart, starting on the positive x axis.
        val angolo = Math.toRadians(360.0 / numdenti * i)
        val cosA = cos(angolo).toFloat()
        val sinA = sin(angolo).toFloat()

        // The corners are offset along the perpendicular (-sin, cos). For i = 0 at 100px: p1
        // (cx+38, cy-9), p2 (cx+38, cy+9), p3 (cx+50, cy+9), p4 (cx+50, cy-9).
        val p1 = Offset(cx + cosA * rintero - (-sinA) * larghezzadente,
            cy + sinA * rintero - (cosA) * larghezzadente)
        val p2 = Offset(cx + cosA * rintero + (-sinA) * larghezzadente,
            cy + sinA * rintero + (cosA) * larghezzadente)

        val p3 = Offset(cx + cosA * rdenti + (-sinA) * larghezzadente,
            cy + sinA * rdenti + (cosA) * larghezzadente)
        val p4 = Offset(cx + cosA * rdenti - (-sinA) * larghezzadente,
            cy + sinA * rdenti - (cosA) * larghezzadente)

        // Visiting p2, p3, p4, p1 traces the rectangle's outline without crossing itself.
        denti.moveTo(p2.x, p2.y)
        denti.lineTo(p3.x, p3.y)
        denti.lineTo(p4.x, p4.y)
        denti.lineTo(p1.x, p1.y)
        denti.close()
    }

    val ingranaggio = Path().apply {
        op(corpoforato, denti, PathOperation.Union)
    }
    drawPath(ingranaggio, colore)
}
