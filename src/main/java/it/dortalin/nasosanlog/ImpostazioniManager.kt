package it.dortalin.nasosanlog

import android.content.Context
import android.content.SharedPreferences

/** Persiste tutte le impostazioni di configurazione con SharedPreferences locale. */
object ImpostazioniManager {

    private const val NOMEPREFS = "cfg_nasosanlog"
    private const val CHIAVEPACKAGETARGET = "packagetarget"
    private const val CHIAVEDIMENSIONEMAXMB = "dimensionemaxmb"
    private const val CHIAVEORE_ROTAZIONE = "orerotazione"
    private const val CHIAVESESSIONEATTIVA = "sessioneattiva"
    private const val CHIAVEORAINIZIOSESSIONEMS = "orainiziosessionems"
    private const val CHIAVEORAFINESESSIONEMS = "orafinesessionems"

    private fun prefsfnz(contesto: Context): SharedPreferences =
        contesto.getSharedPreferences(NOMEPREFS, Context.MODE_PRIVATE)

    /**
     * This never returns null. An empty string means no target, and the export shows "nessuno".
     */
    fun leggipackagetargetfnz(contesto: Context): String =
        prefsfnz(contesto).getString(CHIAVEPACKAGETARGET, "") ?: ""

    fun salvapackagetargetfnz(contesto: Context, valore: String) {
        // apply() writes in the background, but a read made right after still sees the new value.
        prefsfnz(contesto).edit().putString(CHIAVEPACKAGETARGET, valore).apply()
    }

    /** Dimensione massima in MB; 0 se non impostata. */
    fun leggidimensionemaxfnz(contesto: Context): Int =
        prefsfnz(contesto).getInt(CHIAVEDIMENSIONEMAXMB, 0)

    fun salvadimensionemaxfnz(contesto: Context, valore: Int) {
        prefsfnz(contesto).edit().putInt(CHIAVEDIMENSIONEMAXMB, valore).apply()
    }

    /** Ore di rotazione del file di log; 0 se non impostate. */
    fun leggiorerotazionefnz(contesto: Context): Int =
        prefsfnz(contesto).getInt(CHIAVEORE_ROTAZIONE, 0)

    fun salvaorerotazionefnz(contesto: Context, valore: Int) {
        prefsfnz(contesto).edit().putInt(CHIAVEORE_ROTAZIONE, valore).apply()
    }

    fun leggisessioneattivafnz(contesto: Context): Boolean =
        prefsfnz(contesto).getBoolean(CHIAVESESSIONEATTIVA, false)

    /** Timestamp (ms epoch) di quando è stata avviata la sessione; 0 se mai salvato. */
    fun leggiorainiziosessionefnz(contesto: Context): Long =
        prefsfnz(contesto).getLong(CHIAVEORAINIZIOSESSIONEMS, 0L)

    /** Timestamp (ms epoch) di quando è stata fermata la sessione; 0 se ancora attiva. */
    fun leggiorafinesessionefnz(contesto: Context): Long =
        prefsfnz(contesto).getLong(CHIAVEORAFINESESSIONEMS, 0L)

    /**
     * Starting resets the end time to 0, so the rule "0 while active" holds.
     */
    fun salvasessioneattivafnz(contesto: Context, orainizioms: Long) {
        prefsfnz(contesto).edit()
            .putBoolean(CHIAVESESSIONEATTIVA, true)
            .putLong(CHIAVEORAINIZIOSESSIONEMS, orainizioms)
            .putLong(CHIAVEORAFINESESSIONEMS, 0L)
            .apply()
    }

    /**
     * Stopping keeps the stored start time, so start and end describe the same session.
     */
    fun salvasessionefermatafnz(contesto: Context, orafinems: Long) {
        prefsfnz(contesto).edit()
            .putBoolean(CHIAVESESSIONEATTIVA, false)
            .putLong(CHIAVEORAFINESESSIONEMS, orafinems)
            .apply()
    }
}
