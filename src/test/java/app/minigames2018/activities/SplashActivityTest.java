/*
 * Runs the splash screen under Robolectric through its three outcomes. When the config is
 * reachable from the local server, the app gets its games, house ads and Common settings, stores
 * both lists and the autoNotifications preference, and opens the grid only after the main looper
 * has idled 1000 ms. When there is no network, a dialog is shown and its OK button closes the app
 * without starting anything. When the config is unreachable, the splash still opens the grid,
 * which then shows the 4 embedded games.
 */
package app.minigames2018.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;

import app.minigames2018.App;
import app.minigames2018.AppTestBase;
import app.minigames2018.R;
import app.minigames2018.Start;
import app.minigames2018.utils.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void appliesTheConfigThenOpensTheGridAfterOneSecond() throws Exception {
        // Only this test calls serve(); the last test skips it, so its config cannot be reached.
        serve();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        App app = (App) splash.getApplication();
        // The games are not yet set when setup returns, so the test idles, up to 15000, until they
        // arrive.
        Start.idleUntil(() -> app.getGames() != null, 15000);

        assertEquals(3, app.getGames().size());
        assertEquals(2, app.getHouseAds().size());
        assertTrue(Common.NEW_APP_GRID_ON && Common.ADMOB_GRID_ON && Common.SHOW_FLOATING_BTN);
        assertEquals("http://localhost:8018/more.html?float=1", Common.MORE_FLOAT_GAMES_URL);
        assertEquals("/ads.js", Common.BLOCKED_CONTENT.get(0).request);
        SharedPreferences preferences = splash.getSharedPreferences(splash.getPackageName(), Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("autoNotifications", false));
        // Common reads both lists back from the context with the same counts that the app holds.
        assertEquals(3, Common.getGamesList(splash).size());
        assertEquals(2, Common.getHouseAdsList(splash).size());

        // Nothing has started yet; the grid opens only once the main looper has idled for 1000 ms.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutNetworkTheDialogsOkClosesTheApp() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the splash find no connection, so it shows its dialog and
        // stays open until OK is pressed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertFalse(splash.isFinishing());
        shownDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(splash.isFinishing());
        assertNull(next(splash));
    }

    @Test
    public void anUnreachableConfigMovesOnToTheEmbeddedGames() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The fetch fails, yet the splash still moves on; the test waits, up to 15000, for it to
        // start the next activity.
        Start.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
        Intent intent = next(splash);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        MainActivity grid = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Four games means the embedded list was used, and the house ad flag stayed off.
        assertEquals(4, ((GridView) grid.findViewById(R.id.game_grid)).getAdapter().getCount());
        assertFalse(Common.NEW_APP_GRID_ON);
    }
}
