/*
 * Tests the daily notification path. A boot broadcast makes the app arm a repeating alarm at
 * 14:30, one day apart, aimed at NotificationReceiver. Firing that alarm posts a notification only
 * while the autoNotifications preference is true; its title is one of NotificationData.GAMES_NAMES
 * and tapping it opens SplashActivity. bootAndGetAlarm sends the broadcast, idles 200 and takes
 * the next alarm from the shadow AlarmManager.
 */
package app.minigames2018.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.minigames2018.AppTestBase;
import app.minigames2018.Start;
import app.minigames2018.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class NotificationReceiverTest extends AppTestBase {

    /**
     * The Robolectric application serves as the context for broadcasts, system services and
     * preferences.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    private ScheduledAlarm bootAndGetAlarm() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition is never true, so this idles for the full 200, letting the boot broadcast
        // reach its receiver.
        Start.idleUntil(() -> false, 200);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bootInTheEveningArmsTheDailyAlarmForTomorrowAt1430() {
        // A zone where it is now 20:00, so today's 14:30 has passed.
        long minutesOfDay = System.currentTimeMillis() / 60000 % 1440;
        // Finds the minutes to add to UTC so that local time is 20:00, kept within [-720, 720).
        // For example, at 09:15 UTC the minute of day is 555, and (1200 - 555 + 1440 + 720) % 1440
        // - 720 = 645, which is UTC+10:45, where 555 + 645 = 1200, that is 20:00. Adding 1440
        // keeps the left side of % from going negative.
        long offset = (20 * 60 - minutesOfDay + 1440 + 720) % 1440 - 720;
        TimeZone zone = TimeZone.getDefault();
        // SimpleTimeZone takes its raw offset in milliseconds. Swapping the default zone makes
        // both the app's and this test's Calendar work in local time; the finally block puts the
        // old zone back.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000), "evening"));
        try {
            ScheduledAlarm alarm = bootAndGetAlarm();
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(14, time.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, time.get(Calendar.MINUTE));
            long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
            // From 20:00, the next 14:30 is 18 h 30 min ahead, which is within one day, so the
            // alarm is for tomorrow and not for today's 14:30, which has passed.
            assertTrue(wait > 0 && wait < AlarmManager.INTERVAL_DAY);
            assertEquals(NotificationReceiver.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theAlarmPostsAGameThatOpensTheAppOnlyWhenAutoNotificationsIsOn() throws Exception {
        // The preference is not yet true here, so sending the alarm posts nothing after 300 of
        // idling.
        ScheduledAlarm alarm = bootAndGetAlarm();
        alarm.operation.send();
        Start.idleUntil(() -> false, 300);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // The same alarm is sent again once the preference is on, and this time a notification
        // must appear.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("autoNotifications", true).apply();
        alarm.operation.send();
        Start.idleUntil(() -> !shadowOf(notifications()).getAllNotifications().isEmpty(), 15000);

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        String title = notification.extras.getString(Notification.EXTRA_TITLE);
        // The title is passed as the message so that a failure shows it.
        assertTrue(title, Arrays.asList(NotificationData.GAMES_NAMES).contains(title));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
