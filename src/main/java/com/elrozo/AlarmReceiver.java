/*
 * On each alarm broadcast, starts CloudService with message type 2, which sets its flush flag and
 * tries to send every queued event, whatever the batch threshold.
 */
package com.elrozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.d(TAG,"ALARM RECEIVED");
        Intent serviceIntent = new Intent(ctx, CloudService.class);
        serviceIntent.putExtra("message_type",2);
        ctx.startService(serviceIntent);

	}

}
