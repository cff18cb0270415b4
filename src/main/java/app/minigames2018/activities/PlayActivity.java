/*
 * Hosts one HTML game in a GameWebview on a full-screen activity, with optional ads and a floating
 * link button around it. onCreate gets the AdmobManager from App when any AdMob flag in Common is
 * on. startGame then picks the game: first the link stored by Common.getCurrentGame, else App's
 * game, else the first entry of App's list or the saved list. It closes the screen if none is
 * found. The webview's pause, resume and destroy follow the activity's lifecycle, and Back goes
 * through goBack, which may show an interstitial and leave only after it closes.
 */
package app.minigames2018.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.minigames2018.App;
import app.minigames2018.R;
import app.minigames2018.ads.AdManager;
import app.minigames2018.ads.AdmobManager;
import app.minigames2018.models.Game;
import app.minigames2018.models.HouseAd;
import app.minigames2018.utils.Common;
import app.minigames2018.utils.GameWebview;
import app.minigames2018.utils.Strings;
import app.minigames2018.utils.WebViewCallbacks;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.List;

public class PlayActivity extends Activity {

    /**
     * Created at the end of startGame; stays null when startGame finishes early, which is why each
     * lifecycle method checks it.
     */
    private GameWebview webview;
    /**
     * Looked up only when Common.SHOW_FLOATING_BTN is on; hidden on tap and made visible again
     * when the page finishes loading.
     */
    private RelativeLayout menu;
    private Activity mActivity;
    /**
     * Image and target of the house ad dialog. They start from Common's NEW_APP values and are
     * replaced when a house ad list is found. They are fields so the click listener reads the
     * chosen URL.
     */
    private String appIMG = "", appURL = "";
    /**
     * Stays null unless one of the three AdMob flags is on; onResume fills it in if a flag is on
     * by then.
     */
    private AdmobManager admobManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play);

        mActivity = this;

        if (Common.ADMOB_GRID_ON || Common.ADMOB_GAMES_ON || Common.ADMOB_INGAME_ON) {
            admobManager = ((App) getApplication()).getAdmobManager();
        }

        // May call finish() and return before any webview exists.
        startGame();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webview != null) {
            webview.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webview != null) {
            webview.onResume();
        }


        // An existing manager resumes its interstitial; otherwise the manager is only fetched
        // here, and resuming waits for the next onResume.
        if (admobManager != null) {
            admobManager.resumeInterstitialAd();
        } else if (Common.ADMOB_GRID_ON || Common.ADMOB_GAMES_ON || Common.ADMOB_INGAME_ON) {
            admobManager = ((App) getApplication()).getAdmobManager();
        }
    }

    @Override
    public void onDestroy() {
        // Also reached after exitGame, since its finish() leads here, so the webview's onDestroy
        // runs a second time on that path.
        if (webview != null)
            webview.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Shows the interstitial first only when grid ads are on, the ad is loaded and the manager
     * reports one available; every other branch calls exitGame at once. When the ad is shown,
     * leaving waits for onAdClosed, which also requests the next interstitial.
     */
    private void goBack() {
        if (Common.ADMOB_GRID_ON) {

            final InterstitialAd ad = admobManager.getAd();

            if (ad.isLoaded()) {

                if (admobManager != null && admobManager.adAvailable()) {

                    ad.setAdListener(new AdListener() {
                        public void onAdClosed() {
                            admobManager.requestNewInterstitial();
                            exitGame();
                        }
                    });

                    ad.show();

                } else {
                    exitGame();
                }

            } else {
                exitGame();
            }

        } else {
            exitGame();
        }
    }

    /**
     * Stops the webview before finish() rather than leaving it running until onDestroy.
     */
    private void exitGame() {
        if (webview != null)
            webview.onDestroy();
        finish();
    }

    /**
     * Shows the optional house ad dialog and floating button, works out which game to load, and
     * starts loading it into a new GameWebview placed in the R.id.webview container.
     */
    private void startGame() {

        AdManager adManager = ((App) getApplication()).getAdManager();

        // The dialog opens over the game before it loads, only when enabled in Common and the
        // AdManager reports an ad.
        if (Common.NEW_APP_GAMES_ON && adManager.adAvailable())
            showNewAppAd();

        if (Common.SHOW_FLOATING_BTN) {
            menu = findViewById(R.id.menu);
            final ImageView menu_btn = findViewById(R.id.moregamesicon);
            final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);

            // The shake starts when Ion's load completes whether or not it failed, because the
            // callback ignores e.
            Ion.with(menu_btn)
                    .load(Strings.urlDecode(Common.FLOATING_IMG))
                    .setCallback(new FutureCallback<ImageView>() {
                        @Override
                        public void onCompleted(Exception e, ImageView result) {
                            menu_btn.startAnimation(shake);
                        }
                    });

            menu_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menu.setVisibility(View.INVISIBLE);


                    if (!Common.MORE_FLOAT_GAMES_URL.startsWith("http://")) {
                        Common.gotoAdUrl(mActivity, Common.MORE_FLOAT_GAMES_URL);
                    } else {
                        Common.gotoUrl(mActivity, Common.MORE_FLOAT_GAMES_URL);
                    }

                }
            });
        }

        String gameName = Common.getCurrentGame(mActivity, "GameName");
        String gameImage = Common.getCurrentGame(mActivity, "GameImage");
        String gameLink = Common.getCurrentGame(mActivity, "GameLink");

        // Only an empty link counts as "no game chosen". In that case all three values are
        // replaced from App's game, and with no game at all the screen closes.
        if (TextUtils.isEmpty(gameLink)) { //check if game not chosen

            if (((App) getApplication()).getGame() == null) { //check if game not in app memory

                List<Game> list = ((App) getApplication()).getGames(); //check games in app memory

                if (list == null)
                    list = Common.getGamesList(mActivity); //check if saved games exist

                // If the saved list is empty too, no game is set and the check below closes the
                // screen.
                if (list.size() > 0) { //if games saved, game will be first in list

                    // Copies name, image and link of the first entry into a new Game instead of
                    // storing the list item itself.
                    Game game = new Game();
                    game.name = list.get(0).name;
                    game.image = list.get(0).image;
                    game.link = list.get(0).link;

                    ((App) getApplication()).setGame(game);
                }
            }

            if (((App) getApplication()).getGame() == null) { //no game to play
                finish();
                return;
            }

            // All three values come from the same Game, so a stored name or image without a stored
            // link is dropped.
            gameLink = ((App) getApplication()).getGame().link;
            gameImage = ((App) getApplication()).getGame().image;
            gameName = ((App) getApplication()).getGame().name;
        }

        final RelativeLayout webviewContainer = findViewById(R.id.webview);
        final MKLoader loader = findViewById(R.id.loader);

        WebViewCallbacks webViewCallbacks = new WebViewCallbacks() {

            // Exceptions from the view calls are swallowed so they do not propagate out of the
            // webview's callback.
            @Override
            public void onPageFinished() {
                try {
                    if (loader != null)
                        loader.setVisibility(View.GONE);
                    if (Common.SHOW_FLOATING_BTN && menu != null)
                        menu.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onPageProgressChanged(int progress) {

            }

        };

        webview = new GameWebview(mActivity, webviewContainer);
        webview.loadUrl(gameLink, webViewCallbacks);

    }

    /**
     * Builds a titleless, full-screen house ad dialog. The ad comes from the saved list, or from
     * App's list when the saved one is empty. Common.getHouseAdsID picks the index from the list
     * size. With both lists empty, Common's NEW_APP image and URL are used. Tapping the image
     * opens appURL in an outside viewer and dismisses the dialog.
     */
    private void showNewAppAd() {
        final Dialog dialog = new Dialog(this, R.style.HouseAdDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When closing is not allowed, Back does not dismiss the dialog and no close button is
        // shown, so only tapping the ad dismisses it.
        if (Common.NEW_APP_CAN_CLOSE)
            dialog.setCancelable(true);
        else
            dialog.setCancelable(false);

        dialog.setContentView(R.layout.dialog_new_app);

        final Activity activity = this;

        appIMG = Common.NEW_APP_IMAGE_URL;
        appURL = Common.NEW_APP_URL;

        List<HouseAd> list = Common.getHouseAdsList(this);

        if (list.size() == 0)
            list = ((App) this.getApplication()).getHouseAds();

        if (list.size() > 0) {
            int id = Common.getHouseAdsID(mActivity, list.size());

            appIMG = list.get(id).image;
            appURL = list.get(id).link;
        }

        ImageView ad = dialog.findViewById(R.id.ad);
        ad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appURL));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                activity.startActivity(intent);

                dialog.dismiss();
            }
        });
        Ion.with(ad).load(Strings.urlDecode(appIMG));

        if (Common.NEW_APP_CAN_CLOSE) {

            Button btn_close = dialog.findViewById(R.id.btn_close);

            // Sizes come from the full display height: on a 1920-pixel-tall screen setHeight and
            // setWidth get 192, and the layout params get 172 (1920 × 0.09 = 172.8, truncated).
            Point size = getSize();
            btn_close.setHeight((int) (size.y * 0.1));
            btn_close.setWidth((int) (size.y * 0.1));
            btn_close.getLayoutParams().height = (int) (size.y * 0.09);
            btn_close.getLayoutParams().width = (int) (size.y * 0.09);

            btn_close.setVisibility(View.VISIBLE);
            btn_close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    /**
     * Returns the full display size in pixels. getMetrics gives the usable area. On API 14 to 16
     * getRawWidth and getRawHeight replace it, and from API 17 getRealSize does. Both are called
     * through reflection, and any failure keeps the earlier values.
     */
    private Point getSize() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            try {
                width = (Integer) Display.class.getMethod("getRawWidth")
                        .invoke(display);
                height = (Integer) Display.class.getMethod("getRawHeight")
                        .invoke(display);
            } catch (Exception ignored) {
            }

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(
                        display, realSize);
                width = realSize.x;
                height = realSize.y;
            } catch (Exception ignored) {
            }

        return new Point(width, height);
    }

}
