/*
 * Posts an ongoing notification on a low-importance channel, promotes the service to a
 * connected-device foreground service, and then collects the application session's response flow
 * on the main thread, watching the firmware install's active flag. Each start command cancels any
 * earlier watcher before it launches a new one, and onDestroy cancels the current one.
 */
package com.rennemex.victor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Keeps the app in the foreground, with an ongoing notification, while a firmware install runs;
 * it stops itself once the core reports the install no longer active.
 */
class OtaService : Service() {
    private var watcher: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(NotificationChannel(CHANNEL, "Firmware install", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Installing Victor firmware")
            .setContentText("Keep Victor nearby until the transfer finishes.")
            .setOngoing(true)
            .build()
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        val session = (application as VictorApplication).session
        watcher?.cancel()
        watcher = CoroutineScope(Dispatchers.Main).launch {
            // Waits for the install to become active, then for it to end.
            session.response
                .map { it.optJSONObject("state")?.optJSONObject("firmware")?.optBoolean("active") == true }
                .distinctUntilChanged()
                .dropWhile { !it }
                .first { !it }
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        watcher?.cancel()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "firmware"
    }
}
