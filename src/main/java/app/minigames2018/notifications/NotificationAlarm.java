/*
 * Schedules a repeating broadcast to NotificationReceiver at 14:30 local device time, and uses
 * RTC_WAKEUP so the alarm wakes the device. Each call to set rebuilds the same PendingIntent, with
 * the same request code and intent, so the new schedule replaces any earlier one.
 */
package app.minigames2018.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class NotificationAlarm {

    public void set(Context context) {

        Intent alarmIntent = new Intent(context, NotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        int hour = 14;
        int minute = 30;
        // The next 14:30 local time: today's, or tomorrow's once it has passed. Seconds and
        // milliseconds keep their current values.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        if (calendar.getTimeInMillis() < System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        // Cancelling first clears any alarm already held by this PendingIntent, so repeated calls
        // leave only one schedule.
        alarmManager.cancel(pendingIntent);
        // After the first trigger, the alarm repeats every AlarmManager.INTERVAL_DAY.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
