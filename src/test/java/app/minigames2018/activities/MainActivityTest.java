/*
 * Opens MainActivity over a fixed list of three games, one for each type it handles: game, market
 * and url. The tests check the grid, tap routing, buttons, the rate and exit dialogs, house ads,
 * the interstitial and ad consent. Common's flags and addresses are set before open(), because the
 * activity reads them while it is set up. Preference values such as the visit count carry across
 * opens within a test, and that is what the rate-prompt and house-ad tests rely on.
 */
package app.minigames2018.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import app.minigames2018.AppTestBase;
import app.minigames2018.R;
import app.minigames2018.Start;
import app.minigames2018.ads.AdManager;
import app.minigames2018.models.Game;
import app.minigames2018.models.HouseAd;
import app.minigames2018.utils.Common;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class MainActivityTest extends AppTestBase {

    private static Game game(String name, String type, String link) {
        Game game = new Game();
        game.name = name;
        game.type = type;
        game.link = link;
        // The type becomes the image file name. The address carries a percent-escape, which
        // GameImageAdapter passes through Strings.urlDecode before loading.
        game.image = "http://localhost:8018/img/" + type + "%2Epng";
        return game;
    }

    private static MainActivity open() {
        app().setGames(Arrays.asList(game("Tap", "game", "http://localhost:8018/games/tap.html"),
                game("Store", "market", "market://details?id=store"),
                game("Web", "url", "http://localhost:8018/games/web.html")));
        // Each call builds a new activity. The previous one is left as it was, so shownDialog
        // returns the newest dialog.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void tap(MainActivity grid, int position) {
        GridView view = grid.findViewById(R.id.game_grid);
        // A null view is enough because only the position reaches the click handling checked here.
        view.performItemClick(null, position, position);
    }

    @Test
    public void theGridShowsEachGameWithItsImage() throws Exception {
        // The images come from the stub server, so this test needs it.
        serve();
        MainActivity grid = open();
        GridView view = grid.findViewById(R.id.game_grid);
        assertEquals(3, view.getAdapter().getCount());
        // The grid lays out its children asynchronously, so the test waits for all three before
        // drawing.
        Start.idleUntil(() -> view.getChildCount() == 3, 2000);
        // Drawing triggers Ion's load, and the load thread gets up to 15 s.
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        ImageView cell = (ImageView) view.getChildAt(0);
        Start.idleUntil(() -> cell.getDrawable().getIntrinsicWidth() > 0, 15000);
        // The width matches the test image the stub server serves.
        assertEquals(64, cell.getDrawable().getIntrinsicWidth());
        assertNotNull(grid.findViewById(R.id.share_arrow).getAnimation());
    }

    @Test
    public void aTappedGameOpensByItsType() {
        MainActivity grid = open();
        tap(grid, 1);
        // market and url games open their link outside the app and do not count as a visit, so the
        // count stays at 0 below.
        assertEquals("market://details?id=store", next(grid).getDataString());
        tap(grid, 2);
        assertEquals("http://localhost:8018/games/web.html", next(grid).getDataString());
        assertEquals(0, Common.getVisitCount(grid));

        tap(grid, 0);
        assertEquals(PlayActivity.class.getName(), next(grid).getComponent().getClassName());
        // Only a game-type tap counts a visit and stores the game through Common.setCurrentGame.
        assertEquals(1, Common.getVisitCount(grid));
        assertEquals("http://localhost:8018/games/tap.html", Common.getCurrentGame(grid, "GameLink"));
    }

    @Test
    public void aLoadedInterstitialShowsBeforeTheGame() {
        Common.ADMOB_GAMES_ON = true;
        MainActivity grid = open();
        // The interstitial is requested when MainActivity opens once ADMOB_GAMES_ON is set.
        assertTrue(app().getAdmobManager().getAd().isLoaded());
        tap(grid, 0);
        assertEquals(PlayActivity.class.getName(), next(grid).getComponent().getClassName());
        // The ad used up its window when it showed, and the next one was asked for on closing.
        assertFalse(app().getAdmobManager().adAvailable());
        assertTrue(app().getAdmobManager().getAd().isLoaded());
    }

    @Test
    public void theButtonsOpenTheirPages() {
        Common.MORE_GAMES_URL = "http://localhost:8018/more.html";
        Common.PRIVACY_URL = "http://localhost:8018/privacy.html";
        MainActivity grid = open();
        grid.findViewById(R.id.btn_more_apps).performClick();
        // The more-apps button and share_more both lead to MORE_GAMES_URL.
        assertEquals(Common.MORE_GAMES_URL, next(grid).getDataString());
        grid.findViewById(R.id.share_more).performClick();
        assertEquals(Common.MORE_GAMES_URL, next(grid).getDataString());
        grid.findViewById(R.id.btn_privacy).performClick();
        assertEquals(Common.PRIVACY_URL, next(grid).getDataString());

        grid.findViewById(R.id.share_rate).performClick();
        // Rating opens the store page for the app's package id and marks the app rated at the same
        // time.
        assertEquals("market://details?id=app.minigames2018", next(grid).getDataString());
        assertTrue(Common.getRatedState(grid));
    }

    @Test
    public void theRatePromptComesEveryFifthVisitUntilRated() {
        MainActivity grid = open();
        // With no visits counted, the prompt shows on the first open; "later" closes it without
        // setting rated.
        shownDialog().findViewById(R.id.btn_later).performClick();
        assertNull(shownDialog());
        assertFalse(Common.getRatedState(grid));

        Common.addVisit(grid);
        // One visit: no prompt.
        open();
        assertNull(shownDialog());

        for (int i = 0; i < 4; i++) {
            Common.addVisit(grid);
        }
        // Five visits: the prompt is back, and "rate" sets rated and opens the store page.
        grid = open();
        shownDialog().findViewById(R.id.btn_rate).performClick();
        assertTrue(Common.getRatedState(grid));
        assertEquals("market://details?id=app.minigames2018", next(grid).getDataString());
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity grid = open();
        grid.onBackPressed();
        // Close keeps the grid open; only exit finishes it.
        shownDialog().findViewById(R.id.btn_close).performClick();
        assertFalse(grid.isFinishing());
        grid.onBackPressed();
        shownDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(grid.isFinishing());
    }

    private static HouseAd houseAd(String link) {
        HouseAd ad = new HouseAd();
        ad.image = "http://localhost:8018/img/house1.png";
        ad.link = link;
        return ad;
    }

    @Test
    public void theHouseAdShowsTheNextAdOncePerInterval() throws Exception {
        Common.NEW_APP_GRID_ON = true;
        Common.NEW_APP_CAN_CLOSE = true;
        app().setHouseAds(Arrays.asList(houseAd("http://localhost:8018/more.html?ad=1"), houseAd("http://localhost:8018/more.html?ad=2")));
        for (String link : new String[] {"http://localhost:8018/more.html?ad=1", "http://localhost:8018/more.html?ad=2"}) {
            // Zero reopens the house-ad window, so each pass shows an ad. getHouseAdsID moves on,
            // so the first pass gets ad 1 and the second gets ad 2.
            setStatic(AdManager.class, "timeoutTime", 0L);
            MainActivity grid = open();
            Dialog ad = shownDialog();
            // NEW_APP_CAN_CLOSE makes the close button visible.
            assertEquals(View.VISIBLE, ad.findViewById(R.id.btn_close).getVisibility());
            ad.findViewById(R.id.ad).performClick();
            assertEquals(link, next(grid).getDataString());
            // Tapping the ad both opens its link and dismisses the dialog.
            assertFalse(ad.isShowing());
        }
        // The rate prompt, not a house ad, is on top now.
        open();
        assertNull(shownDialog().findViewById(R.id.ad));
    }

    @Test
    public void withoutHouseAdsTheDefaultAdShows() {
        Common.NEW_APP_GRID_ON = true;
        Common.NEW_APP_URL = "http://localhost:8018/more.html";
        MainActivity grid = open();
        Dialog ad = shownDialog();
        // With no house ads saved, the ad links to NEW_APP_URL. NEW_APP_CAN_CLOSE is back at its
        // false default, so the close button is gone.
        assertEquals(View.GONE, ad.findViewById(R.id.btn_close).getVisibility());
        ad.findViewById(R.id.ad).performClick();
        assertEquals(Common.NEW_APP_URL, next(grid).getDataString());
    }

    private static AdRequest lastRequest() {
        return app().getAdmobManager().getAd().getLastRequest();
    }

    @Test
    public void consentDecidesWhetherAdsArePersonalized() {
        Common.ADMOB_GRID_ON = true;
        Common.PRIVACY_URL = "http://localhost:8018/privacy.html";
        open();
        // With consent UNKNOWN, set by AppTestBase, the first request carries npa = "1" for
        // non-personalized ads.
        assertEquals("1", lastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        AlertDialog form = (AlertDialog) shownDialog();
        // Accepting the consent form records PERSONALIZED in ConsentInformation.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idleUntil(() -> !form.isShowing(), 2000);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(form.getContext()).getConsentStatus());
        // Showing the loaded ad first lets requestNewInterstitial make a new request. That request
        // has no AdMob extras at all, so it is personalized.
        app().getAdmobManager().getAd().show();
        app().getAdmobManager().requestNewInterstitial();
        assertNull(lastRequest().getNetworkExtrasBundle(AdMobAdapter.class));

        open();
        // Consent is now known, so a later open shows no consent form.
        assertFalse(shownDialog() instanceof AlertDialog);
    }
}
