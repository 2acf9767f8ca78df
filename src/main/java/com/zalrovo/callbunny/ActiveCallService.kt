/*
 * Keeps an ongoing call running as a foreground service with a low-importance call notification.
 * Each start command either handles the notification's End call action by hanging up and stopping,
 * or stops when the shared runtime says no service is needed, or posts the notification and enters
 * the foreground. From Android R on, the foreground type is microphone. Call state lives in the
 * application's CallRuntime, not in the service.
 */
package com.zalrovo.callbunny

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class ActiveCallService : Service() {
    /**
     * Read from the application on each access rather than cached, so the service and the rest of
     * the app act on one runtime.
     */
    private val calls: CallRuntime get() = (application as CallBunnyApp).calls

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Delivered by the End call button built below, which targets this same service.
        if (intent?.action == END_CALL) {
            calls.hangUp()
            stopSelf()
            return START_NOT_STICKY
        }
        if (!calls.shouldKeepService()) {
            stopSelf()
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("active_call", "Active calls", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 1, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val end = PendingIntent.getService(
            this, 2, Intent(this, ActiveCallService::class.java).setAction(END_CALL),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, "active_call")
            .setSmallIcon(R.drawable.ic_call)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentTitle("CallBunny")
            .setContentText("Call in progress")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "End call", end).build())
            .build()
        // A RuntimeException from startForeground is reported to the runtime and the service
        // stops.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(41, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(41, notification)
            }
        } catch (error: RuntimeException) {
            calls.foregroundError()
            stopSelf()
        }
        // Every path returns not sticky, so Android does not recreate the service after killing
        // it; it runs again only on a new start command.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val END_CALL = "com.zalrovo.callbunny.END"
    }
}
