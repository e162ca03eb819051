/*
 * Gathers every log file in the app's private files directory whose whole name matches the
 * timestamped pattern and writes a metadata text file next to them. It then zips the logs plus the
 * metadata into the cache directory and returns a content Uri for the zip. The session start comes
 * from the oldest log's name, and the end is the moment of export. If no log matches, or any step
 * throws, the result is null.
 */
package it.dortalin.nasosanlog

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Regex

/**
 * Genera un archivio ZIP contenente tutti i file di log più un file meta con
 * informazioni sul device, condiviso tramite FileProvider.
 */
object ExportManager {

    private val formatonomefile = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ITALY)
    private val formatodataora = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ITALY)
    /**
     * The single capture group is the timestamp, in the same layout that formatonomefile parses.
     */
    private val patternnomefilelog = Regex("""nasosanlog_(\d{8}_\d{6})\.txt""")

    fun creazipfnz(contesto: Context): Uri? = try {
        // The pattern must match the whole name, so the meta file and export zips are never picked
        // up. With the fixed-width stamp, sorting by name is chronological; a null listing becomes
        // an empty list.
        val filedadump = contesto.filesDir.listFiles { _, nome -> nome.matches(patternnomefilelog) }
            ?.sortedBy { it.name } ?: emptyList()
        if (filedadump.isEmpty()) return null

        val oradump = Date()
        val packagetarget = ImpostazioniManager.leggipackagetargetfnz(contesto)

        val orainiziostr = filedadump.first().let { f ->
            val nomematch = patternnomefilelog.find(f.name)?.groupValues?.get(1)
            // A name that matched the listing filter always yields the group; an unparsable stamp
            // falls back to "sconosciuta".
            if (nomematch != null) {
                try {
                    formatodataora.format(formatonomefile.parse(nomematch) ?: oradump)
                } catch (e: Exception) {
                    "sconosciuta"
                }
            } else "sconosciuta"
        }

        // File meta con informazioni sul dispositivo e sulla sessione.
        val filemeta = File(contesto.filesDir, "nasosanlog_meta_${formatonomefile.format(oradump)}.txt")
        // The meta file stays in filesDir, but its name fails the log pattern, so later exports do
        // not list it as a log.
        filemeta.writeText(buildString {
            appendLine("Dispositivo: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("Ora inizio sessione: $orainiziostr")
            appendLine("Ora fine sessione (esportazione): ${formatodataora.format(oradump)}")
            appendLine("Package target: ${packagetarget.ifBlank { "nessuno" }}")
            appendLine("File di log inclusi:")
            filedadump.forEach { appendLine("- ${it.name}") }
        })

        // The zip goes to the cache, apart from the logs it contains.
        val filezip = File(contesto.cacheDir, "nasosanlog_export_${formatonomefile.format(oradump)}.zip")
        ZipOutputStream(FileOutputStream(filezip)).use { zos ->
            (filedadump + filemeta).forEach { file ->
                zos.putNextEntry(ZipEntry(file.name))
                // Each entry is streamed, and closeEntry ends it before the next putNextEntry.
                file.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
        // Paths not covered by the provider's configuration make this throw, which the catch below
        // turns into null.
        FileProvider.getUriForFile(contesto, "${contesto.packageName}.fileprovider", filezip)
    } catch (e: Exception) {
        null
    }
}
