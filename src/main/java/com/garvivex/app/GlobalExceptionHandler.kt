/*
 * Appends each uncaught exception's thread name and stack trace to a crash file in the app's
 * external files directory, then passes the crash on to the previously installed handler.
 */
package com.garvivex.app

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter

// ── Crash handler agar error record ho ────────────────────────

class GlobalExceptionHandler(
    private val context: Context,
    private val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        val stackTrace = Log.getStackTraceString(e)
        try {
            val crashFile = File(context.getExternalFilesDir(null), "garvivex_crash.txt")
            // Opened in append mode, so earlier records stay; use closes the writer even if
            // writing fails.
            FileWriter(crashFile, true).use { writer ->
                writer.appendLine("\n\n--- CRASH LOG ---")
                writer.appendLine("Thread: ${t.name}")
                writer.append(stackTrace)
            }
        } catch (ex: Exception) {
            // Failing to write the crash log must not hide the original crash
        } finally {
            defaultHandler?.uncaughtException(t, e)
        }
    }
}
