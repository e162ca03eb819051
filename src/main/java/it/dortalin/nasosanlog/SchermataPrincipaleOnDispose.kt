/*
 * Returned from a DisposableEffect so that when the effect leaves composition, the given observer
 * is removed from the owner's lifecycle.
 */
package it.dortalin.nasosanlog

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SchermataPrincipaleOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
