package com.quavavia.missinginformation.api

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.SplashActivity
import k.a.a_2

/**
 * Shows a system notification for incoming messages. When remoteMessage.d() is null, nothing is
 * shown.
 */
class NYSOHFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "NYSOHFirebaseMessagingService"

    override fun q(token: String) {
        super.q(token)
        // Only the event is logged, never the token value.
        Log.d(TAG, "onNewToken: token received")
    }

    @SuppressLint("LongLogTag")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        remoteMessage.d()?.let { notification ->
            a_2.a("enter remoteMessage.notification?.title %s: ", notification.c())

            showNotification(notification.c(), notification.a())
        }

    }

    private fun showNotification(title: String?, body: String?) {
        // Tapping opens SplashActivity; CLEAR_TOP removes activities above an existing instance.
        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_ONE_SHOT
        )

        val builder = NotificationCompat.Builder(this)
            .apply {
                s(R.mipmap.ic_launcher)
                i(title)
                h(body)
                g(pendingIntent)
                q(NotificationCompat.PRIORITY_HIGH)
            }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The fixed id 99 makes each notification replace the previous one instead of stacking.
        notificationManager.notify(99, builder.a())
    }
}
