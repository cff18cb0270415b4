/*
 * Entry screen that fetches remote configuration and the game catalog, then moves on to
 * MainActivity. With no network it shows a dialog whose only button closes the screen. With a
 * network, loadData requests Common.GAMES_URL as JSON. It hands the games and house ad lists to
 * App, saves them to SharedPreferences, and for each key present overwrites a static field in
 * Common. startSplash runs whether parsing succeeds or throws, so settings apply only up to the
 * point of any failure.
 */
package app.minigames2018.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.minigames2018.App;
import app.minigames2018.R;
import app.minigames2018.models.Game;
import app.minigames2018.models.HouseAd;
import app.minigames2018.models.Request;
import app.minigames2018.notifications.NotificationAlarm;
import app.minigames2018.utils.Common;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class SplashActivity extends Activity {

    private SharedPreferences sharedPreferences;
    /**
     * Editor for the same package-named preferences file; each put is followed by apply().
     */
    private SharedPreferences.Editor editor;
    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mActivity = this;
        sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();

        // Checked once at start; without a network nothing is fetched, and the dialog only lets
        // the user close the screen.
        if (Common.isNetworkAvailable(mActivity))
            loadData();
        else
            noConnectionDialog();

    }

    /**
     * Waits 1000 ms, then starts MainActivity unless the splash was closed meanwhile. finish()
     * keeps Back from returning to the splash.
     * The alarm is set only below Android O (API 26).
     */
    public void startSplash() {
        // Created on the main thread in the normal flow, so the delayed runnable runs on the UI
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mActivity.isFinishing())
                    return;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationAlarm alarm = new NotificationAlarm();
                    alarm.set(mActivity);
                }

                Intent intent = new Intent(mActivity, MainActivity.class);
                mActivity.startActivity(intent);
                mActivity.finish();
            }
        }, 1000);
    }

    /**
     * Downloads the JSON with Ion, bypassing the cache and giving up after 10000 ms. The callback
     * also runs on failure; if result is null, the first has() throws and the catch still calls
     * startSplash, leaving Common's values as they were.
     */
    private void loadData() {

        final Gson gson = new Gson();

        Ion.with(mActivity)
                .load(Common.GAMES_URL)
                .noCache()
                .setTimeout(10000).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {

                try {
                    // Games go to App memory and are saved as re-serialized JSON under All_GAMES.
                    if (result.has("games")) {

                        List<Game> list = gson.fromJson(result.getAsJsonArray("games"), new TypeToken<List<Game>>() {
                        }.getType());

                        ((App) getApplication()).setGames(list);
                        editor.putString("All_GAMES", new Gson().toJson(list)).apply();
                    }

                    if (result.has("house_ads")) {
                        List<HouseAd> list = gson.fromJson(result.getAsJsonArray("house_ads"), new TypeToken<List<HouseAd>>() {
                        }.getType());

                        ((App) getApplication()).setHouseAds(list);
                        // Runs every time house_ads is present, even if the list is the same as
                        // before.
                        Common.resetHouseAdsID(mActivity);
                        editor.putString("HOUSE_ADS", new Gson().toJson(list)).apply();
                    }

                    // Unlike the Common fields below, this key is written every time: a missing
                    // key stores false instead of keeping the old value.
                    if (result.has("auto_notifications")) {
                        editor.putBoolean("autoNotifications", result.get("auto_notifications").getAsBoolean()).apply();
                    } else {
                        editor.putBoolean("autoNotifications", false).apply();
                    }
                    // Each remaining key overrides one static in Common for this process only. A
                    // missing key keeps the current value. A value that cannot be read as the
                    // expected type can throw, and then every later key is skipped.
                    if (result.has("auto_size")) {
                        Common.AUTO_SIZE = result.get("auto_size").getAsBoolean();
                    }

                    if (result.has("auto_sized")) {
                        Common.AUTO_SIZED = result.get("auto_sized").getAsBoolean();
                    }
                    if (result.has("fullscreen")) {
                        Common.IF_FULLSCREEN = result.get("fullscreen").getAsBoolean();
                    }
                    if (result.has("settings")) {
                        Common.IF_SETTINGS = result.get("settings").getAsBoolean();
                    }
                    if (result.has("onback")) {
                        Common.IF_ONBACK = result.get("onback").getAsBoolean();
                    }
                    if (result.has("loading_img")) {
                        Common.LOADING_IMG = result.get("loading_img").getAsString();
                    }
                    if (result.has("min_sdk")) {
                        Common.MIN_SDK = result.get("min_sdk").getAsInt();
                    }
                    if (result.has("google_share_url")) {
                        Common.GOOGLE_APP_URL = result.get("google_share_url").getAsString();
                    }
                    if (result.has("fb_invite_url")) {
                        Common.FACEBOOK_INVITE_APP_URL = result.get("fb_invite_url").getAsString();
                    }
                    if (result.has("fb_invite_img")) {
                        Common.FACEBOOK_INVITE_IMAGE_URL = result.get("fb_invite_img").getAsString();
                    }
                    if (result.has("ads_interval")) {
                        Common.CUSTOM_ADS_INTERVAL = result.get("ads_interval").getAsInt();
                    }
                    if (result.has("show_floating_btn")) {
                        Common.SHOW_FLOATING_BTN = result.get("show_floating_btn").getAsBoolean();
                    }
                    if (result.has("floating_img")) {
                        Common.FLOATING_IMG = result.get("floating_img").getAsString();
                    }
                    if (result.has("new_app_grid_on")) {
                        Common.NEW_APP_GRID_ON = result.get("new_app_grid_on").getAsBoolean();
                    }
                    if (result.has("new_app_game_on")) {
                        Common.NEW_APP_GAMES_ON = result.get("new_app_game_on").getAsBoolean();
                    }
                    if (result.has("new_app_can_close")) {
                        Common.NEW_APP_CAN_CLOSE = result.get("new_app_can_close").getAsBoolean();
                    }
                    if (result.has("new_app_img")) {
                        Common.NEW_APP_IMAGE_URL = result.get("new_app_img").getAsString();
                    }
                    if (result.has("new_app_url")) {
                        Common.NEW_APP_URL = result.get("new_app_url").getAsString();
                    }
                    if (result.has("admob_grid_on")) {
                        Common.ADMOB_GRID_ON = result.get("admob_grid_on").getAsBoolean();
                    }
                    if (result.has("admob_game_on")) {
                        Common.ADMOB_GAMES_ON = result.get("admob_game_on").getAsBoolean();
                    }
                    if (result.has("admob_ingame_on")) {
                        Common.ADMOB_INGAME_ON = result.get("admob_ingame_on").getAsBoolean();
                    }
                    if (result.has("admob_id")) {
                        Common.ADMOB_INTERSTITIAL_ID = result.get("admob_id").getAsString();
                    }
                    if (result.has("admob_pub_id")) {
                        Common.ADMOB_PUB_ID = result.get("admob_pub_id").getAsString();
                    }
                    if (result.has("admob_ads_interval")) {
                        Common.INTERSTITIAL_ADS_INTERVAL = result.get("admob_ads_interval").getAsInt();
                    }
                    if (result.has("game_url")) {
                        Common.GAME_URL = result.get("game_url").getAsString();
                    }
                    if (result.has("privacy_url")) {
                        Common.PRIVACY_URL = result.get("privacy_url").getAsString();
                    }
                    if (result.has("more_games_url")) {
                        Common.MORE_GAMES_URL = result.get("more_games_url").getAsString();
                    }
                    if (result.has("more_ingames_url")) {
                        Common.MORE_INGAMES_URL = result.get("more_ingames_url").getAsString();
                    }
                    if (result.has("more_float_games_url")) {
                        Common.MORE_FLOAT_GAMES_URL = result.get("more_float_games_url").getAsString();
                    }
                    if (result.has("enable_more_games")) {
                        Common.ENABLE_MORE_GAMES = result.get("enable_more_games").getAsBoolean();
                    }
                    if (result.has("rewrite_more_games")) {
                        Common.REWRITE_MORE_GAMES = result.get("rewrite_more_games").getAsBoolean();
                    }
                    // Replaces the whole blocked list with the parsed Request objects.
                    if (result.has("blocked_content")) {
                        Common.BLOCKED_CONTENT = gson.fromJson(result.getAsJsonArray("blocked_content"), new TypeToken<List<Request>>() {
                        }.getType());
                    }

                    // Success path; the catch below takes the same step, so a bad response still
                    // leads on to MainActivity.
                    startSplash();

                } catch (Exception exception) {
                    startSplash();
                }

            }
        });
    }

    /**
     * Shown only while the activity is not finishing. It cannot be cancelled, so OK is the only
     * way out, and it closes the splash without retrying. Any exception while building or showing
     * the dialog is ignored.
     */
    private void noConnectionDialog() {
        try {
            if (!isFinishing()) {

                final Dialog dialog = new Dialog(mActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);

                dialog.setContentView(R.layout.dialog_connection);

                Button okBtn = dialog.findViewById(R.id.btn_ok);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        mActivity.finish();
                    }
                });
                dialog.show();
            }
        } catch (Exception ignored) {
        }
    }

}
