/*
 * Keeps the app in the foreground during a call by posting an ongoing notification. The
 * notification's title and text come from the start intent's "contentTitle" and "contentText"
 * extras, and tapping it opens SoftPhoneActivity. A flag makes only the first handled start after
 * creation build the notification, and onDestroy clears that flag.
 */
package com.elronix.softphonelib;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ActiveCallService extends Service {
	/**
	 * Set on the first handled start so later start requests leave the existing foreground
	 * notification as it is; reset in onDestroy.
	 */
	private boolean bServiceStarted = false;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		
	}
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		NotificationCompat.Builder nb;
		Bundle bData;
		
		// A sticky service restarted by the system receives a null intent; in that case, or once
		// already started, nothing is posted.
		if (intent != null && !bServiceStarted) 
		{
			bServiceStarted = true;
			
			bData = intent.getExtras();
			nb = new NotificationCompat.Builder(this);
			
			nb.setContentTitle(bData.getString("contentTitle"));
			nb.setContentText(bData.getString("contentText"));
			nb.setSmallIcon(R.drawable.phone_call);
			
			nb.setChannelId("NOTIFICATION_ONCALL_ID");
	
			Intent notificationIntent = new Intent(this, SoftPhoneActivity.class);      
			PendingIntent servicePendingIntent;
			
			// FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass no flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				servicePendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			}
			else
			{
				servicePendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,0);
			}
			
			nb.setContentIntent(servicePendingIntent);

			startForeground(SoftPhoneApplication.NOTIFICATION_CID,
					nb
					.setSmallIcon(R.drawable.phone_call)

					.setContentTitle(bData.getString("contentTitle"))
					.setContentText(bData.getString("contentText"))
					.setContentIntent(servicePendingIntent)
					.build());
		}
		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand again with a null intent.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() 
	{
		bServiceStarted = false;
		
		super.onDestroy();
	}
}
