package com.dorvotix.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void creatingTheServicePostsTheCheckingNotification() {
        new GameSide(false);
        NotificationManager pManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification pNotification = shadowOf(pManager).getNotification(AlbionUpdateNotification.NOTIFICATION_ID);
        assertEquals("Checking for updates…", pNotification.extras.getString(Notification.EXTRA_TEXT));
    }
}
