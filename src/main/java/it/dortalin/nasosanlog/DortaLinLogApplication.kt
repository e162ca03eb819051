/*
 * Installs a default uncaught-exception handler at process start that tries to log the crash stack
 * trace, cut to 4000 characters, and then passes the exception on to any previously installed
 * handler.
 */
package it.dortalin.nasosanlog

import android.app.Application

class DortaLinLogApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        installaCrashHandlerFnz()
    }

    private fun installaCrashHandlerFnz() {
        val predecessore = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler { thread, throwable ->
            try {
                LogService.scrivirigasepossibilefnz(
                    "ERRORE",
                    "crash_handler: ${throwable.stackTraceToString().take(4000)}"
                )
            } catch (_: Exception) {
                // crash handler non deve mai crashare a sua volta
            }
            // Delegating keeps the platform's usual crash handling; with no previous handler, the
            // call is skipped.
            predecessore?.uncaughtException(thread, throwable)
        })
    }
}
