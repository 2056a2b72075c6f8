/*
 * Shows download progress in one system notification under the fixed id NOTIFICATION_ID, so each
 * notify replaces the previous one. The constructor registers a low-importance channel without
 * vibration and builds a notification with a 0-of-100 progress bar. Tapping it opens
 * AlbionActivity, and it is posted at once. updateNotification and failUpdateNotification change
 * the same builder and repost it, so fields not set again keep their last values. After cleanup
 * drops the builder, failUpdateNotification cancels the notification instead, and
 * updateNotification fails inside its try and only logs.
 */
package com.dorvotix.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dorvotix.AlbionActivity;

public class AlbionUpdateNotification
{
	/**
	 * Public, static and mutable; every instance posts under this one id, so a second instance
	 * replaces the first one's notification.
	 */
	public static int           NOTIFICATION_ID = 111;
	private final PendingIntent	pendingIntent;
	
    private Context             pCurrentContext;
    private Notification        pNotification;
    private final String        sTitle;
    private final String        sDetails;
    
    NotificationCompat.Builder  builder;
    NotificationManagerCompat   mNotificationManager;
    
	public AlbionUpdateNotification(Context pContext, String sTitle, String sDetails) 
	{
        this.sTitle = sTitle;
        this.sDetails = sDetails;
        this.pCurrentContext = pContext;
        
        // NotificationChannel needs Android 8.0 (API 26). Creating a channel whose id already
        // exists, as on a later construction, does not add a second channel.
        NotificationChannel notificationChannel = new NotificationChannel("com.torrivex", "Albion Online", NotificationManager.IMPORTANCE_LOW);
        
        // Configure the notification channel.
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setVibrationPattern(new long[]{ 0 });
        // From Android 8.0 the channel's settings govern vibration, so disabling it here is what
        // keeps updates silent.
        notificationChannel.enableVibration(false);
        
        NotificationManager pChannelManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        pChannelManager.createNotificationChannel(notificationChannel);
        
        // The icon is looked up by name at run time; getIdentifier returns 0 when no such mipmap
        // exists.
        int iIconId = pCurrentContext.getResources().getIdentifier("app_icon", "mipmap", pCurrentContext.getPackageName());
        
        Intent intent = new Intent(pContext, AlbionActivity.class);

		// FLAG_IMMUTABLE gives the explicit mutability that Android 12 and later require for a
		// PendingIntent.
		pendingIntent = PendingIntent.getActivity(pContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        mNotificationManager = NotificationManagerCompat.from(pContext);
        
        builder = new NotificationCompat.Builder(pCurrentContext, "com.torrivex")
	        		.setContentTitle(this.sTitle)
		            .setContentText(this.sDetails)
		            .setContentIntent(pendingIntent)
		            .setSmallIcon(android.R.drawable.stat_sys_download)
		            .setLargeIcon(BitmapFactory.decodeResource(pCurrentContext.getResources(), iIconId))
		            .setPriority(NotificationCompat.PRIORITY_LOW)
		            .setVibrate(new long[]{ 0 })
		            .setOnlyAlertOnce(true);
        
        builder.setProgress(100, 0, false);
        
        pNotification = builder.build();
        mNotificationManager.notify(NOTIFICATION_ID, getNotification());
    }
	
    public void updateNotification(int iPercentage, String sTitle, String sDetails, int iResourceId)
    {
        try 
        {
            // For example, iPercentage 42 fills the bar to 42 of 100 and shows "42%".
            // setOngoing(true) keeps it from being dismissed, and setOnlyAlertOnce stops repeated
            // updates from alerting again.
            builder.setContentText(sDetails)
            		.setContentTitle(sTitle)
            		.setSmallIcon(iResourceId)
            		.setOngoing(true)
            		.setContentInfo(iPercentage + "%")
                    .setProgress(100, iPercentage, false)
                    .setVibrate(new long[]{ 0 })
                    .setOnlyAlertOnce(true);
            
            pNotification = builder.build();
            
            mNotificationManager.notify(NOTIFICATION_ID, getNotification());
        }
        catch (Exception e)
        {
            Log.e("Error...Notification.", e.getMessage() + ".....");
            e.printStackTrace();
        }
	}

	public void failUpdateNotification()
    {
    	Log.e("downloadsize", "failed notification...");
		
    	if(builder != null)
    	{
    		String sMessage = "Update Failed";
    		
    	    // The title and progress bar from the last update stay, since only the text, icon,
    	    // ongoing flag and vibration change; setOngoing(false) makes it dismissible.
    	    builder.setContentText(sMessage)
    		        .setSmallIcon(android.R.drawable.stat_sys_download_done)
    		        .setOngoing(false)
    		        .setVibrate(new long[]{ 0 })
    		        .setOnlyAlertOnce(true);
    	    
    	    pNotification = builder.build();
    	    
            mNotificationManager.notify(NOTIFICATION_ID, getNotification());
    	}
    	else
    	{
    		mNotificationManager.cancel(NOTIFICATION_ID);
    		pNotification = null;
    	}
	}

    public void deleteNotification()
    {
        // Only removes the posted notification; the builder is kept, so a later update posts it
        // again.
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
    
    public void cleanup()
    {
        builder = null;
        pNotification = null;
    }
    
	public Notification getNotification()
	{
		return pNotification;
	}
}
