package it.dortalin.nasosanlog

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

/** Aiuti dei test: leggono e toccano l'albero semantico di Compose sotto la decor view. */

private fun radicefnz(v: View): ViewRootForTest? = v as? ViewRootForTest
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { radicefnz(g.getChildAt(it)) } }

fun nodifnz(activity: Activity): List<SemanticsNode> {
    shadowOf(Looper.getMainLooper()).idle()
    return radicefnz(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
}

fun testinodofnz(nodo: SemanticsNode): List<String> =
    (nodo.config.getOrNull(SemanticsProperties.Text) ?: emptyList<AnnotatedString>()).map { it.text } +
        listOfNotNull(nodo.config.getOrNull(SemanticsProperties.EditableText)?.text)

/** Tutti i testi a schermo, in ordine di albero. */
fun testifnz(activity: Activity): List<String> = nodifnz(activity).flatMap(::testinodofnz)

fun nodofnz(activity: Activity, testo: String): SemanticsNode =
    nodifnz(activity).first { n -> testinodofnz(n).any { it.startsWith(testo) } }

fun abilitatofnz(activity: Activity, testo: String): Boolean =
    !nodofnz(activity, testo).config.contains(SemanticsProperties.Disabled)

fun toccafnz(activity: Activity, testo: String) {
    nodofnz(activity, testo).config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}

fun scrivifnz(activity: Activity, etichetta: String, valore: String) {
    nodofnz(activity, etichetta).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(valore))
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Fa girare il looper, e il suo orologio, finche' [condizione] vale: il lavoro su Dispatchers.IO e i
 * collector girano su altri thread, e Compose riprende sul main solo al frame successivo.
 */
fun attendifnz(condizione: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        if (condizione()) return
        Thread.sleep(25)
    }
    throw AssertionError("condizione mai raggiunta")
}

/**
 * FileProvider tiene in una cache statica le cartelle del primo contesto che vede; ogni test
 * Robolectric ha cartelle nuove, quindi la cache va svuotata prima di esportare.
 */
fun svuotacachefileproviderfnz() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
