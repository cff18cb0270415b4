/*
 * On each broadcast whose "autoNotifications" flag is true, onReceive picks one random index and
 * loads that game's image with Ion, without waiting for it. The callback then hands the name and
 * the bitmap to postNotification, which builds the notification and posts it. One index reads both
 * NotificationData arrays, so they must line up entry for entry. Every post uses the same id, so a
 * new notification replaces the one before it instead of stacking.
 */
package app.minigames2018.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import app.minigames2018.R;
import app.minigames2018.activities.SplashActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Random;

/**
 * Receives the daily alarm. When "autoNotifications" is on, it posts a notification of a random
 * game from NotificationData that opens the app.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Channel used on API 26 and up. Creating a channel that already exists leaves it in place, so
     * postNotification can create it on every post.
     */
    private static final String CHANNEL_ID = "games";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("autoNotifications", false))
            return;

        // nextInt needs at least one name, or it throws. GAMES_IMAGES must hold an entry at every
        // index GAMES_NAMES has.
        final int game = new Random().nextInt(NotificationData.GAMES_NAMES.length);
        // goAsync keeps the broadcast alive after onReceive returns, until result.finish() runs in
        // the Ion callback. Without that finish, the broadcast would stay pending.
        final PendingResult result = goAsync();

        // The notification is posted without the image when it can't be had.
        Ion.with(context)
                .load(NotificationData.GAMES_IMAGES[game])
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap image) {
                        postNotification(context, NotificationData.GAMES_NAMES[game], image);
                        result.finish();
                    }
                });
    }

    private void postNotification(Context context, String name, Bitmap image) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = context.getString(R.string.app_name);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before API 26 there are no channels, so the builder without a channel id is used.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // A tap opens SplashActivity, so the app starts the same way it does from the launcher.
        Intent intent = new Intent(context, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(name)
                .setContentText(appName)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (image != null)
            builder.setLargeIcon(image);

        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
