/*
 * Holds the app's remote-configured values as public static fields, which SplashActivity writes
 * and every screen reads, and a set of helpers over the preferences file named after the package.
 * The preference keys are shared across screens: the game and house-ad lists are stored as Gson
 * JSON, and the current game, visit count, rated flag and house-ad cursor are stored as plain
 * values. AppTestBase snapshots every public non-final field here by reflection and restores it
 * before each test. A new field added this way is therefore reset for tests automatically, while a
 * final one is not.
 */
package app.minigames2018.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import app.minigames2018.models.Game;
import app.minigames2018.models.HouseAd;
import app.minigames2018.models.Request;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide settings, set by SplashActivity from the remote config, and helpers on the
 * package-named preferences file.
 */
public class Common {

    // Config address; the default is the stub config server on this machine (stubs/).
    public static String GAMES_URL = "http://localhost:8018/config.json";

    // The games the grid falls back on when no config arrives.
    public static String GAMES = "{\"games\": ["
            + "{\"name\": \"Stick Samurai\", \"image\": \"http://s.h5games.online/images/stick-samurai.jpg\", \"link\": \"http://s.h5games.online/games/stick-samurai/\", \"type\": \"game\"},"
            + "{\"name\": \"Zig Up\", \"image\": \"http://s.h5games.online/images/zig-up.jpg\", \"link\": \"http://s.h5games.online/games/zig-up/\", \"type\": \"game\"},"
            + "{\"name\": \"Blue Bird\", \"image\": \"http://s.h5games.online/images/blue-bird.jpg\", \"link\": \"http://s.h5games.online/games/blue-bird/\", \"type\": \"game\"},"
            + "{\"name\": \"Math Freak\", \"image\": \"http://s.h5games.online/images/math-freak.jpg\", \"link\": \"http://s.h5games.online/games/math-freak/\", \"type\": \"game\"}"
            + "]}";

    /**
     * Flags from the config. All of them start false, so nothing they guard runs until a config
     * turns it on.
     */
    public static boolean ADMOB_GRID_ON = false;
    public static boolean ADMOB_GAMES_ON = false;
    public static boolean ADMOB_INGAME_ON = false;
    public static boolean NEW_APP_GRID_ON = false;
    public static boolean NEW_APP_GAMES_ON = false;
    public static boolean NEW_APP_CAN_CLOSE = false;
    public static boolean SHOW_FLOATING_BTN = false;
    public static boolean AUTO_SIZE = false;
    public static boolean AUTO_SIZED = false;
    public static boolean IF_FULLSCREEN = false;
    public static boolean IF_SETTINGS = false;
    public static boolean IF_ONBACK = false;
    public static boolean ENABLE_MORE_GAMES = false;
    public static boolean REWRITE_MORE_GAMES = false;

    // Visits between two rate prompts.
    public static int VIEWS_COUNT = 5;
    // Seconds between two house ads.
    public static int CUSTOM_ADS_INTERVAL = 60;
    // Seconds between two interstitials.
    public static int INTERSTITIAL_ADS_INTERVAL = 30;
    /**
     * Set from the config. No code shown here reads it.
     */
    public static int MIN_SDK = 14;

    /**
     * Addresses and ids start empty and keep that value when the config leaves them out.
     */
    public static String MORE_GAMES_URL = "";
    public static String MORE_INGAMES_URL = "";
    public static String MORE_FLOAT_GAMES_URL = "";
    public static String PRIVACY_URL = "";
    public static String NEW_APP_IMAGE_URL = "";
    public static String NEW_APP_URL = "";
    public static String ADMOB_INTERSTITIAL_ID = "";
    public static String ADMOB_PUB_ID = "";
    public static String GOOGLE_APP_URL = "";
    public static String FACEBOOK_INVITE_APP_URL = "";
    public static String FACEBOOK_INVITE_IMAGE_URL = "";
    public static String FLOATING_IMG = "";
    public static String LOADING_IMG = "";
    public static String GAME_URL = "";

    // Requests the game's web view does not fetch (see GameWebview).
    public static List<Request> BLOCKED_CONTENT = new ArrayList<>();

    /**
     * Every helper reads the same file, so a value written with apply() is visible to the next
     * read in this process at once.
     */
    private static SharedPreferences preferences(Activity activity) {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives a null string, and Gson returns null for it, so the caller gets a new
     * empty list. Malformed JSON is not caught and throws Gson's syntax exception.
     */
    private static <T> List<T> getList(Activity activity, String key, TypeToken<List<T>> type) {
        List<T> list = new Gson().fromJson(preferences(activity).getString(key, null), type.getType());
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * The games SplashActivity saved under "All_GAMES"; empty when none are saved.
     */
    public static List<Game> getGamesList(Activity activity) {
        return getList(activity, "All_GAMES", new TypeToken<List<Game>>() {});
    }

    /**
     * The house ads SplashActivity saved under "HOUSE_ADS"; empty when none are saved.
     */
    public static List<HouseAd> getHouseAdsList(Activity activity) {
        return getList(activity, "HOUSE_ADS", new TypeToken<List<HouseAd>>() {});
    }

    /**
     * Writes the three keys that getCurrentGame reads back. The image is stored as given, still
     * URL-encoded; GameImageAdapter decodes at load time, so a stored value read back is still
     * encoded.
     */
    public static void setCurrentGame(Activity activity, Game game) {
        preferences(activity).edit()
                .putString("GameName", game.name)
                .putString("GameImage", game.image)
                .putString("GameLink", game.link)
                .apply();
    }

    /**
     * One of "GameName", "GameImage" and "GameLink" of the current game; empty when none is set.
     */
    public static String getCurrentGame(Activity activity, String key) {
        return preferences(activity).getString(key, "");
    }

    /**
     * A read followed by a write, so two calls at the same time could lose a count.
     * MainActivityTest calls it directly to move the count between opens, for example from 1 to 5.
     */
    public static void addVisit(Activity activity) {
        preferences(activity).edit().putInt("visitCount", getVisitCount(activity) + 1).apply();
    }

    public static int getVisitCount(Activity activity) {
        return preferences(activity).getInt("visitCount", 0);
    }

    public static void updateRatedState(Activity activity) {
        preferences(activity).edit().putBoolean("rated", true).apply();
    }

    public static boolean getRatedState(Activity activity) {
        return preferences(activity).getBoolean("rated", false);
    }

    /**
     * The index of the house ad to show, in 0..size-1: the next one on each call, starting again
     * at the first after the last.
     */
    public static int getHouseAdsID(Activity activity, int size) {
        // The stored cursor is taken modulo size, so a cursor left over from a longer list still
        // gives a valid index. With size 2: stored 0 gives 0 and stores 1, then 1 gives 1 and
        // stores 2, then 2 % 2 gives 0 and stores 1. A size of zero throws ArithmeticException.
        int id = preferences(activity).getInt("houseAdsID", 0) % size;
        preferences(activity).edit().putInt("houseAdsID", id + 1).apply();
        return id;
    }

    public static void resetHouseAdsID(Activity activity) {
        preferences(activity).edit().putInt("houseAdsID", 0).apply();
    }

    /**
     * There is no active network when the info is null. Start's -Doffline sets exactly that, so
     * this returns false.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens a web address. A device with no app for it does nothing.
     */
    public static void gotoUrl(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the browser start as its own task; the intent is started from an
            // Activity here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Opens a store or ad link, such as market://details?id=...
     */
    public static void gotoAdUrl(Activity activity, String url) {
        gotoUrl(activity, url);
    }

    /**
     * Opens this app's own store page: the store app when there is one, else the web store page.
     */
    public static void gotoAppStore(Activity activity) {
        // The first attempt targets the store app's scheme. Only an ActivityNotFoundException
        // falls back to the web page for the same package id, which gotoUrl opens.
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            gotoUrl(activity, "https://play.google.com/store/apps/details?id=" + id);
        }
    }
}
