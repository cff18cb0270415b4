/*
 * Reschedules the daily 14:30 notification alarm on every broadcast it receives, whatever the
 * intent's action.
 */
package app.minigames2018.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationAlarm alarm = new NotificationAlarm();
		alarm.set(context);
	}
}
