/*
 * Keeps the app in the foreground during a ringing call by posting a notification. The
 * notification's title and text come from the start intent's extras, and tapping it opens
 * SoftPhoneActivity.
 */
package com.elronix.softphonelib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class RingingCallService extends Service 
{
	/**
	 * Makes repeated start requests reuse the first notification until onDestroy resets the flag.
	 */
	private boolean bServiceStarted = false;
	
	@Override
	public void onCreate ()
	{		
	}
	
    @Override
    public int onStartCommand(final Intent intent,
            @SuppressWarnings("unused") final int flags,
            @SuppressWarnings("unused") final int startId)
    {
        // A null intent arrives when the system restarts this sticky service; the service keeps
        // running without building a notification.
        if (intent == null)
            return Service.START_STICKY;
        
        if( !bServiceStarted )
        {
        	bServiceStarted = true;
        	
    	    final Bundle bundle = intent.getExtras();

			NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(this);

			nbuilder.setContentTitle(bundle.getString("contentTitle"));
			nbuilder.setContentText(bundle.getString("contentText"));
			nbuilder.setSmallIcon(R.drawable.ringing_call);

			nbuilder.setChannelId("NOTIFICATION_RINGINGCALL_ID");

			final Intent notificationIntent = new Intent(this, SoftPhoneActivity.class);

			PendingIntent ppintentSA = null;

			// From Android M on, the pending intent is made immutable; older versions pass no
			// flags.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				ppintentSA = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			}
			else
			{
				ppintentSA = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			}

			nbuilder.setContentIntent(ppintentSA);

			Notification ringingcall = nbuilder.setSmallIcon(R.drawable.ringing_call).setContentTitle(bundle.getString("contentTitle"))
					.setContentText(bundle.getString("contentText")).setContentIntent(ppintentSA).build();

			startForeground(SoftPhoneApplication.NOTIFICATION_RID, ringingcall);
        	
        }

        return Service.START_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		bServiceStarted = false;
	}

}
