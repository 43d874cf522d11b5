package com.garvivex.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Crash logger
        val prefs = getSharedPreferences("crash_prefs", MODE_PRIVATE)
        // Read before the new handler is installed, so this holds the stack trace saved by the
        // previous run, not this one.
        val lastCrash = prefs.getString("last_crash", null)
        // Captured first so the platform's handler still runs after ours.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val stacktrace = Log.getStackTraceString(throwable)
            // commit() writes synchronously because the process is about to die; an asynchronous
            // write could be lost.
            prefs.edit().putString("last_crash", stacktrace).commit()
            // Passing on to the previous handler keeps the normal crash and exit behaviour.
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // Request notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001
                )
            }
        }

        enableEdgeToEdge()
        setContent {
            AppContent(lastCrash, prefs)
        }
    }
}
