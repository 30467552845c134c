/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is only logged, and a message
 * with a notification payload becomes a high-priority system notification whose tap opens
 * SplashActivity. showNotification builds the notification, makes sure its channel exists on
 * Android 8 and later, and posts it under one fixed ID.
 */
package com.quavavia.missinginformation.api

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.SplashActivity
import timber.log.Timber

/**
 * Shows a system notification for incoming messages. When remoteMessage.notification is null, nothing is
 * shown.
 */
class NYSOHFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "NYSOHFirebaseMessagingService"

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the arrival is logged, not the token value.
        Log.d(TAG, "onNewToken: token received")
    }

    @SuppressLint("LongLogTag")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        remoteMessage.notification?.let { notification ->
            Timber.d("enter remoteMessage.notification?.title %s: ", notification.title)

            showNotification(notification.title, notification.body)
        }

    }

    private fun showNotification(title: String?, body: String?) {
        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // FLAG_ONE_SHOT lets the pending intent be used once; request code 0 is the same for every
        // notification.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_ONE_SHOT
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .apply {
                setSmallIcon(R.mipmap.ic_launcher)
                setContentTitle(title)
                setContentText(body)
                setContentIntent(pendingIntent)
                // Priority applies below Android 8; from Android 8 on, the channel's
                // IMPORTANCE_HIGH decides.
                setPriority(NotificationCompat.PRIORITY_HIGH)
            }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android 8 on, a notification shows only on a channel (creating an existing one changes nothing).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
        }

        // Fixed ID 99: a newer message replaces a notification of this app that is still on screen
        // instead of adding another.
        notificationManager.notify(99, builder.build())
    }

    private companion object {
        /**
         * Used both by the builder and for the channel created above, so both refer to the same
         * channel.
         */
        const val CHANNEL_ID = "nysoh_push"
    }
}
