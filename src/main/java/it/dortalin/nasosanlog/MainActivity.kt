/*
 * Hosts the Compose UI and gives SchermataPrincipale a callback that requests whichever runtime
 * permissions are still missing. The permission result callback is empty, so grants and denials
 * are not handled in this class.
 */
package it.dortalin.nasosanlog

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the activity is started.
     */
    private val lanciatorePermessi: ActivityResultLauncher<Array<String>> =
        registerForActivityResultPermessifnz()

    override fun onCreate(statoSalvato: Bundle?) {
        super.onCreate(statoSalvato)
        setContent {
            TemaApp {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Keyed on the activity, so the same lambda survives recompositions.
                    val richiediPermessi: () -> Unit = remember(this@MainActivity) { { richiediPermessiNecessariFnz() } }
                    SchermataPrincipale(this@MainActivity, richiediPermessi)
                }
            }
        }
    }

    private fun registerForActivityResultPermessifnz(): ActivityResultLauncher<Array<String>> {
        return registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    }

    private fun richiediPermessiNecessariFnz() {
        val permessi = mutableListOf(Manifest.permission.READ_PHONE_STATE)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices request
        // READ_PHONE_STATE alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permessi.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val mancanti = permessi.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // If every permission is already granted, no launch happens and no system dialog appears.
        if (mancanti.isNotEmpty()) {
            lanciatorePermessi.launch(mancanti.toTypedArray())
        }
    }
}
