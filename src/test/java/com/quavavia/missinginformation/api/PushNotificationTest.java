/*
 * Checks the push path by building a RemoteMessage from a Bundle of notification keys and calling
 * onMessageReceived directly, with no messaging connection. The posted notification is read back
 * from the shadow NotificationManager: its title and text, its channel, and the activity its tap
 * opens.
 */
package com.quavavia.missinginformation.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.quavavia.missinginformation.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Test
    public void pushedMessageShowsNotificationThatOpensSplash() {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        // The title and body go in under the notification keys that RemoteMessage reads for
        // getNotification().
        data.putString("gcm.n.title", "Documents needed");
        data.putString("gcm.n.body", "Please send a pay stub.");
        // setupService creates the service and runs its onCreate, as the system would before
        // delivering a message.
        NYSOHFirebaseMessagingService service = Robolectric.setupService(NYSOHFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under id 99; getNotification returns null if nothing
        // was posted under that id.
        Notification notification = shadowOf(manager).getNotification(99);
        assertEquals("Documents needed", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Please send a pay stub.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId())); // posted on a channel (Android 8 and newer)
        // The content intent is a PendingIntent; its shadow gives back the saved Intent, whose
        // component must be SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
