/*
 * Holds ready-made Compose lambdas that each draw one Text with a fixed Italian label. Because
 * each is a val in an object, every caller reuses the same instance. The ones with a RowScope
 * receiver can only be invoked inside a row scope, while the plain ones take no receiver.
 */
package it.dortalin.nasosanlog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Contenuti composable senza stato usati da MainActivity.
 * Quelli con [RowScope] sono il contenuto dei bottoni.
 */
object ComposableSingletonsMainActivityKt {
  internal val testoBottoneCopiaComando: @Composable RowScope.() -> Unit = {
    Text(
      "Copia comando")
  }

  /**
   * The label tells the user that empty means unlimited, but this lambda only shows the text and
   * does not apply that rule.
   */
  internal val etichettaDimensioneMassimaFile: @Composable () -> Unit = {
    Text(
      "Dimensione massima file (MB, vuoto = illimitato)")
  }

  internal val etichettaOreRotazioneFile: @Composable () -> Unit = {
    Text(
      "Ore rotazione file (vuoto = illimitato)")
  }

  internal val testoBottoneApriImpostazioni: @Composable RowScope.() -> Unit = {
    Text(
      "Apri impostazioni")
  }

  internal val testoBottoneRicontrollaPermessi: @Composable RowScope.() -> Unit = {
    Text(
      "Ricontrolla permessi")
  }

  internal val etichettaPackageTarget: @Composable () -> Unit = {
    Text(
      "Package app target (opzionale)")
  }

  internal val testoBottoneAvviaSessione: @Composable RowScope.() -> Unit = {
    Text(
      "Avvia sessione")
  }

  internal val testoBottoneFermaSessione: @Composable RowScope.() -> Unit = {
    Text(
      "Ferma sessione")
  }
}
