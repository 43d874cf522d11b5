/*
 * Keeps the process in the foreground while downloads run. Each start command posts one ongoing
 * notification, and a collector on activeDownloads stops the service once nothing is downloading.
 * ensureChannel must run before the notification is built so that its channel exists.
 */
package com.garvivex.app.download

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Foreground service started by CineDownloadManager.download(): an ongoing notification on the
 * downloads channel while a download runs; it stops itself when none does.
 */
class DownloadService : Service() {
    /**
     * Runs on the main dispatcher; SupervisorJob keeps a failed child from cancelling the scope.
     * onDestroy() cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            // collectLatest cancels the pending delay whenever a new map arrives, so the service
            // stops only after 2 s with no update and no DOWNLOADING entry. A map holding only
            // paused entries, or an empty map, leads to stopSelf().
            CineDownloadManager.activeDownloads.collectLatest { map ->
                // The delay gives a just-started download time to show up in the map.
                if (map.values.none { it.status == DownloadStatus.DOWNLOADING }) {
                    delay(2_000)
                    stopSelf()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CineDownloadManager.ensureChannel(this)
        val notif = NotificationCompat.Builder(this, CineDownloadManager.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloads")
            .setContentText("Downloading…")
            .setOngoing(true)
            .build()
        // Notification id 1 is fixed, so repeated starts replace the same notification. The
        // data-sync type is the one passed to the platform for this foreground service.
        ServiceCompat.startForeground(this, 1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
