package com.garmeza.mobilauto;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Target of the Service's alarm. On the alarm it sends the Service a wakeful intent marked
 * isAlarm; the Service releases the wake lock and, while in foreground, arms the next alarm.
 */
public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Built on the receiver's own context: when the alarm has started the process, the
		// platform context of PlatformUtilities may not exist yet.
		Intent serviceIntent = new Intent(context, Service.class);
		serviceIntent.putExtra("isAlarm", true);
		startWakefulService(context, serviceIntent);
	}
}
