/*
 * A single Robolectric test that drives the app as a launcher would. It keeps a stack of activity
 * controllers, newest on top. follow runs the top screen until it starts another screen or
 * settles, then builds the started screen with setup or returns to the one below when the top
 * closes. Each settled screen is printed: grid games, web view state, dialogs, alarms,
 * notifications, and any outside intent. act applies the -Dsteps actions one by one, with a follow
 * after each, so the printed trace reads like a session.
 */
package app.minigames2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.minigames2018.models.Game;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.ConfigServer;

/**
 * Starts the app under Robolectric, the host here, as a launcher would: the stub config server
 * comes up, the manifest's launcher (SplashActivity) starts, and each screen the app opens is started in turn and printed.
 * Run by the README's start command; -Dsteps takes taps, e.g. "tap:0,page,back" (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // -Dnoserver leaves the config server down; -Doffline gives the device no network.
        HttpServer server = Boolean.getBoolean("noserver") ? null : ConfigServer.start(new File("stubs/www"));
        Context context = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("offline")) {
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // Screen frames run only as the clock moves, so endless animations let the host go on.
        ShadowChoreographer.setPaused(true);
        try {
            Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
            // Uses the manifest's launcher activity rather than a fixed class, so changing the
            // launcher needs no change here.
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            screens.push(Robolectric.buildActivity(classOf(launcher), launcher).setup());
            follow(screens);
            String steps = System.getProperty("steps", "");
            // An empty property gives no steps; otherwise the steps are split on commas and
            // trimmed, so "tap:0, back" works.
            for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
                System.out.println("> " + step);
                act(screens.peek().get(), step.trim());
                follow(screens);
            }
        } finally {
            if (server != null) {
                server.stop(0);
            }
        }
    }

    /**
     * Does one step: tap:N (a grid cell), click:ID (a button), page, back, and the device's boot
     * and alarm.
     */
    private static void act(Activity screen, String step) {
        if (step.startsWith("tap:")) {
            GridView grid = screen.findViewById(R.id.game_grid);
            int position = Integer.parseInt(step.substring(4));
            // A new cell is built with getView(position, null, grid) and used only as the click's
            // view argument. The position doubles as id, matching GameImageAdapter.getItemId.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        } else if (step.startsWith("click:")) {
            // Dialogs are searched newest first, and the screen is searched only if no showing
            // dialog has a match. So "click:btn_close" hits the dialog on top even when the screen
            // has a view with the same name.
            List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
            Collections.reverse(dialogs);
            View view = null;
            for (Dialog dialog : dialogs) {
                if (view == null && dialog.isShowing()) {
                    view = find(dialog.getWindow().getDecorView(), named(step.substring(6)));
                }
            }
            (view != null ? view : find(screen.getWindow().getDecorView(), named(step.substring(6)))).performClick();
        } else if (step.equals("page")) {
            // Robolectric's WebView loads nothing: the host tells the page's client it finished.
            WebView web = (WebView) find(screen.getWindow().getDecorView(), WebView.class::isInstance);
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        } else if (step.equals("back")) {
            screen.onBackPressed();
        } else if (step.equals("boot")) {
            screen.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (step.equals("alarm")) {
            AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
            // Fires the earliest scheduled alarm. NotificationReceiver then posts through its
            // async path, so the notification shows in the next print once follow has idled.
            shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        }
    }

    /**
     * Lets the front screen run until it opens another of the app's screens and starts that one
     * as the platform would, until none opens; a closed screen gives way to the one below it.
     * Prints what each screen shows.
     */
    private static void follow(Deque<ActivityController<? extends Activity>> screens) {
        while (true) {
            final Activity screen = screens.peek().get();
            // Waits up to 2 s for a start, letting Ion and the server threads finish meanwhile.
            // getNextStartedActivity then consumes the intent.
            idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 2000);
            Intent next = shadowOf(screen).getNextStartedActivity();
            // An intent with a component is one of the app's screens and gets built. One without a
            // component, such as a browser or store link, is only printed as "opens".
            if (next != null && next.getComponent() != null) {
                print(screen, null);
                // The old screen is paused and stopped as the platform would. It is destroyed and
                // dropped only if it called finish, like a splash screen.
                screens.peek().pause().stop();
                if (screen.isFinishing()) {
                    screens.pop().destroy();
                }
                screens.push(Robolectric.buildActivity(classOf(next), next).setup());
                continue;
            }
            print(screen, next);
            // A screen that is still open, or the last one left, ends the follow.
            if (!screen.isFinishing() || screens.size() == 1) {
                return;
            }
            // The closed top is torn down, and the screen below is restarted and resumed as on
            // return.
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, its clock included, until the condition holds or the time is up. */
    public static void idleUntil(BooleanSupplier condition, long millis) {
        // The deadline is wall time. Each round advances the looper clock by 100 ms and sleeps 20
        // ms of real time, so background threads can deliver results. With 2000 ms, that is at
        // most about 17 rounds, so the looper clock moves well past 1 s.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void print(Activity screen, Intent next) {
        System.out.println("screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : ""));
        View root = screen.getWindow().getDecorView();
        GridView grid = screen.findViewById(R.id.game_grid);
        if (grid != null) {
            // Ion loads an image when its view is first drawn: draw the grid as a screen would.
            grid.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            idleUntil(() -> loaded(grid), 3000);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                Game game = (Game) grid.getAdapter().getItem(i);
                System.out.println("  game " + i + ": " + game.name + " [" + game.type + "] " + game.link
                        + (((ImageView) grid.getChildAt(i)).getDrawable().getIntrinsicWidth() > 0 ? ", image shown" : ", no image"));
            }
        }
        WebView web = (WebView) find(root, WebView.class::isInstance);
        if (web != null) {
            System.out.println("  web view: " + web.getUrl());
            System.out.println("  loader " + shown(screen.findViewById(R.id.loader)) + ", more-games button "
                    + shown(screen.findViewById(R.id.menu)));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs whose owning activity is this screen are printed, and none for a
            // closing screen, so a dialog left over from a finished splash is not listed.
            if (dialog.isShowing() && owner(dialog) == screen && !screen.isFinishing()) {
                System.out.println("  dialog: " + words(dialog.getWindow().getDecorView()));
            }
        }
        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Uses the host's default time zone. The interval is integer-divided into hours, so a
            // daily alarm of 86400000 ms prints as 24 h.
            System.out.println("  alarm: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(alarm.getTriggerAtMs())
                    + ", every " + alarm.getIntervalMs() / 3600000 + " h");
        }
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("  notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Only an outside intent is printed here; app screens are started by follow instead.
        if (next != null && next.getComponent() == null) {
            System.out.println("  opens: " + next.getAction() + " " + next.getData());
        }
    }

    private static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        // Dialogs usually hold a ContextThemeWrapper, so wrappers are peeled off until an Activity
        // appears. If none appears, the innermost base context is returned.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    private static boolean loaded(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The check passes on an empty grid, so loaded only waits when cells exist.
            if (((ImageView) grid.getChildAt(i)).getDrawable().getIntrinsicWidth() <= 0) {
                return false;
            }
        }
        return true;
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static String words(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Button extends TextView, so buttons are caught here and tagged.
            return ((TextView) view).getText() + (view instanceof Button ? " [button]" : "") + " ";
        }
        // The house-ad ImageView has no text, so it gets a marker; other images add nothing.
        if (view instanceof ImageView && view.getId() == R.id.ad) {
            return "[house ad image] ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(words(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Matches a view whose id name or words are the given name. */
    private static Predicate<View> named(String name) {
        // && binds tighter than ||. So a view matches by its id's entry name, when it has an id,
        // or by its exact text.
        return view -> view.getId() > 0 && name.equals(view.getResources().getResourceEntryName(view.getId()))
                || view instanceof TextView && name.equals(((TextView) view).getText().toString());
    }

    /** The first shown view, the given one or below it, that matches. */
    private static View find(View view, Predicate<View> match) {
        // A hidden view's whole subtree is skipped, so only views a user could see are ever
        // clicked.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        // Depth-first, children in order; the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
