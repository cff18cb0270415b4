/*
 * Drives the game screen under Robolectric and checks what the player sees. Each test first sets
 * the static Common flags or the app's game list, then opens PlayActivity, mostly through
 * playFromGrid, which taps the grid's first game the way a user would. It then checks the WebView,
 * the loader and menu, request blocking, the floating button, the house ad dialog and the
 * interstitial on back. Robolectric's WebView loads no pages, so finishPage calls the activity's
 * client by hand to reach the loaded state.
 */
package app.minigames2018.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import app.minigames2018.AppTestBase;
import app.minigames2018.R;
import app.minigames2018.Start;
import app.minigames2018.models.Game;
import app.minigames2018.models.Request;
import app.minigames2018.utils.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

public class PlayActivityTest extends AppTestBase {

    private static Game game(String name) {
        Game game = new Game();
        game.name = name;
        game.type = "game";
        game.link = "http://localhost:8018/games/" + name + ".html";
        game.image = "http://localhost:8018/img/game.png";
        return game;
    }

    /** Opens the game screen as the grid does when its first game is tapped. */
    private static ActivityController<PlayActivity> playFromGrid() {
        // Two games are set so the grid has a first item to tap; the tap chooses index 0, which is
        // "tap".
        app().setGames(Arrays.asList(game("tap"), game("other")));
        MainActivity grid = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView view = grid.findViewById(R.id.game_grid);
        // performItemClick with a null view and position 0 runs the grid's item listener just as a
        // tap on the first game would.
        view.performItemClick(null, 0, 0);
        // PlayActivity is built from the intent that next gives for the grid, so it gets the
        // grid's extras; setup runs create, start and resume.
        return Robolectric.buildActivity(PlayActivity.class, next(grid)).setup();
    }

    private static WebView webView(PlayActivity play) {
        // The webview id names a container, and the WebView is its first child; once the container
        // is emptied this gives null, which the first test checks after destroy.
        return (WebView) ((ViewGroup) play.findViewById(R.id.webview)).getChildAt(0);
    }

    private static void finishPage(WebView web) {
        // The activity's own client gets onPageFinished with the WebView's current URL, as if the
        // page had loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    @Test
    public void theChosenGameLoadsAndTheWebViewFollowsTheScreen() {
        // With the floating button on, the menu stays INVISIBLE while the page loads and turns
        // VISIBLE after onPageFinished.
        Common.SHOW_FLOATING_BTN = true;
        ActivityController<PlayActivity> controller = playFromGrid();
        PlayActivity play = controller.get();
        WebView web = webView(play);
        assertEquals("http://localhost:8018/games/tap.html", web.getUrl());
        // Both settings are checked in one assert, so a failure does not say which of the two was
        // off.
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertEquals(View.VISIBLE, play.findViewById(R.id.loader).getVisibility());
        assertEquals(View.INVISIBLE, play.findViewById(R.id.menu).getVisibility());

        // After the page finishes, the loader becomes GONE rather than INVISIBLE, and the menu
        // shows.
        finishPage(web);
        assertEquals(View.GONE, play.findViewById(R.id.loader).getVisibility());
        assertEquals(View.VISIBLE, play.findViewById(R.id.menu).getVisibility());

        // The shadow records that the activity passed its pause and resume on to the WebView.
        controller.pause().resume();
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled());
        // The steps follow Android's order of pause, stop and destroy. Destroy both destroys the
        // WebView and takes it out of its container, so webView then gives null.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(webView(play));
    }

    @Test
    public void withoutAChosenGameTheAppsGameElseTheFirstGameLoadsElseTheScreenCloses() {
        // Before any game or game list is set here, a plain intent makes the screen finish during
        // setup.
        assertTrue(Robolectric.buildActivity(PlayActivity.class).setup().get().isFinishing());

        app().setGames(Arrays.asList(game("first"), game("second")));
        // No game is chosen in the intent, so the first game of the list, "first", loads.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        assertEquals("http://localhost:8018/games/first.html", webView(play).getUrl());

        // A game set on the app wins over the list, so "second" loads even though "first" heads
        // the list.
        app().setGame(game("second"));
        play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        assertEquals("http://localhost:8018/games/second.html", webView(play).getUrl());
    }

    /**
     * Reads the response stream one byte at a time until read returns -1, then decodes it as
     * UTF-8; an empty stream gives "".
     */
    private static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = response.getData();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void blockedRequestsAreAnsweredInsteadOfFetched() throws Exception {
        // An entry with intercept set and a replace text: a matching request gets that text back
        // with the given MIME type.
        Request replaced = new Request();
        replaced.request = "/ads.js";
        replaced.intercept = true;
        replaced.replace = "window.adsBlocked = true;";
        replaced.type = "application/javascript";
        // An entry with only its request part set: a matching request gets an empty body, as the
        // "tracker" check shows.
        Request emptied = new Request();
        emptied.request = "tracker";
        Common.BLOCKED_CONTENT = Arrays.asList(replaced, emptied);
        WebView web = webView(playFromGrid().get());

        // The test calls the client's String-URL form of shouldInterceptRequest directly, without
        // any page load.
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://localhost:8018/ads.js");
        assertEquals("application/javascript", response.getMimeType());
        assertEquals("window.adsBlocked = true;", body(response));
        assertEquals("", body(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://x/tracker.gif")));
        // A URL that matches no entry gives null, which tells the WebView to fetch the resource
        // itself.
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://localhost:8018/games/tap.html"));
    }

    @Test
    public void theFloatingButtonShakesAndOpensMoreGames() throws Exception {
        // The floating image is fetched from localhost:8018, so this test calls serve() first.
        serve();
        Common.SHOW_FLOATING_BTN = true;
        Common.FLOATING_IMG = "http://localhost:8018/img/floating.png";
        Common.MORE_FLOAT_GAMES_URL = "http://localhost:8018/more.html?float=1";
        PlayActivity play = playFromGrid().get();
        ImageView button = play.findViewById(R.id.moregamesicon);
        finishPage(webView(play));
        // Ion loads the image when the shown button is first drawn.
        button.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // Waits, up to the 15000 given, until the button has an animation (the shake) and then
        // checks the drawable that was loaded into it.
        Start.idleUntil(() -> button.getAnimation() != null, 15000);
        assertEquals(32, button.getDrawable().getIntrinsicWidth());

        // A click hides the menu again and starts an intent whose data is exactly
        // MORE_FLOAT_GAMES_URL.
        button.performClick();
        assertEquals(View.INVISIBLE, play.findViewById(R.id.menu).getVisibility());
        assertEquals(Common.MORE_FLOAT_GAMES_URL, next(play).getDataString());
    }

    @Test
    public void theHouseAdShowsWhenTheGameStarts() {
        // No finishPage is called here: the house ad dialog shows as soon as the game screen
        // opens.
        Common.NEW_APP_GAMES_ON = true;
        Common.NEW_APP_URL = "http://localhost:8018/more.html";
        PlayActivity play = playFromGrid().get();
        // Clicking the ad view in the shown dialog starts an intent for NEW_APP_URL.
        shownDialog().findViewById(R.id.ad).performClick();
        assertEquals(Common.NEW_APP_URL, next(play).getDataString());
    }

    @Test
    public void backShowsALoadedInterstitialThenCloses() {
        // InterstitialAd here is loaded as soon as loadAd runs, so an ad is ready before back is
        // pressed.
        Common.ADMOB_GRID_ON = true;
        PlayActivity play = playFromGrid().get();
        WebView web = webView(play);
        // Back shows the ad; show() here ends at once in onAdClosed, and the screen then finishes
        // and destroys its WebView.
        play.onBackPressed();
        assertTrue(play.isFinishing());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // The ad used up its window when it showed.
        assertFalse(app().getAdmobManager().adAvailable());
    }
}
