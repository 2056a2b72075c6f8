/*
 * Checks the notification that AlbionDownloadService posts. Building a GameSide creates and starts
 * the service, after which the notification with AlbionUpdateNotification.NOTIFICATION_ID must
 * show the checking text on a low-importance channel. Sending its content intent must then start
 * AlbionActivity. Posted reads that notification from the shadow NotificationManager by its id.
 */
package com.dorvotix.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorvotix.AlbionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    static NotificationManager Manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification Posted() {
        return shadowOf(Manager()).getNotification(AlbionUpdateNotification.NOTIFICATION_ID);
    }

    @Test
    public void creatingTheServicePostsTheCheckingNotification() {
        new GameSide(false);
        assertEquals("Checking for updates…", Posted().extras.getString(Notification.EXTRA_TEXT));
        // The channel is looked up by its id, so the id the service uses must be "com.torrivex".
        assertEquals(NotificationManager.IMPORTANCE_LOW, Manager().getNotificationChannel("com.torrivex").getImportance());
    }

    @Test
    public void tappingTheNotificationOpensTheActivity() throws Exception {
        new GameSide(false);
        Posted().contentIntent.send();
        // Robolectric records the activity start instead of launching it, and
        // getNextStartedActivity returns the intent the pending intent sent.
        Intent pStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlbionActivity.class.getName(), pStarted.getComponent().getClassName());
    }
}
