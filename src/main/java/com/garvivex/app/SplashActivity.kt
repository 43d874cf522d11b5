/*
 * Installs the crash logger, shows the splash screen, and when it calls onStart opens MainActivity
 * and finishes itself.
 */
package com.garvivex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class SplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed at start, before MainActivity's handler, which passes each crash on to it.
        Thread.setDefaultUncaughtExceptionHandler(
            GlobalExceptionHandler(applicationContext, Thread.getDefaultUncaughtExceptionHandler())
        )
        setContent {
            // Calling finish() after starting MainActivity removes the splash from the back stack,
            // so Back does not return here.
            SplashScreen(onStart = {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            })
        }
    }
}
