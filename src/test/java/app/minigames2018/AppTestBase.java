/*
 * Robolectric base class that every app test extends. The @Before method rewinds all mutable
 * shared state, so test order never matters. Tests can also bring up the stub config server with
 * serve(), which @After stops. A few small accessors let subclasses reach the App, set private
 * statics, find the topmost shown dialog and take the activity's next started intent.
 */
package app.minigames2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import app.minigames2018.ads.AdManager;
import app.minigames2018.ads.AdmobManager;
import app.minigames2018.utils.Common;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.ConfigServer;

/**
 * Gives every test the first launch's state: Common's defaults, fresh ad windows and an unknown
 * consent. The app's static state outlives a test, so it is put back here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static Map<Field, Object> defaults;
    private HttpServer server;

    @Before
    public void resetState() throws Exception {
        // A paused choreographer runs frames only as the clock moves, so endless animations cannot
        // keep the looper busy forever.
        ShadowChoreographer.setPaused(true);
        if (defaults == null) {
            defaults = new LinkedHashMap<>();
            for (Field field : Common.class.getFields()) {
                // Final fields cannot be set again, so only the mutable ones are snapshotted.
                if (!Modifier.isFinal(field.getModifiers())) {
                    defaults.put(field, field.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> entry : defaults.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        // Zero reopens both ad windows, so each test may show an ad immediately.
        setStatic(AdManager.class, "timeoutTime", 0L);
        setStatic(AdmobManager.class, "timeoutTime", 0L);
        ConsentInformation.getInstance(null).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the stub config server at Common.GAMES_URL. */
    protected void serve() throws Exception {
        // Binds the stub server to the address in Common.GAMES_URL, reading files from stubs/www
        // relative to the working directory.
        server = ConfigServer.start(new File("stubs/www"));
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Reaches a private static field by reflection; name must match the declared field exactly.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The dialog on top, if one is showing. */
    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps dismissed dialogs too, so the isShowing check is needed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static Intent next(Activity activity) {
        // Consumes the intent, so each call returns the next start, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
