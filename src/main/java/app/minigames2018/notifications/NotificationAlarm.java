package app.minigames2018.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules one daily broadcast to NotificationReceiver.
 */
public class NotificationAlarm {

    public void set(Context context) {

        Intent alarmIntent = new Intent(context, NotificationReceiver.class);
        // Request code 0 and the same intent make this the same PendingIntent on every call, which
        // lets the cancel below find the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        int hour = 14;
        int minute = 30;
        // Fixes today's date at 14:30 local time. Seconds and milliseconds keep their current
        // values. If 14:30 has already passed, the start time is in the past and the first alarm
        // fires at once.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        // Clears any alarm set by an earlier call before arming again, so repeated calls never
        // leave two alarms.
        alarmManager.cancel(pendingIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
