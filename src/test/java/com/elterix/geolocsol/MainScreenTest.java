/*
 * Drives the logged-in main activity under Robolectric against the stub fleet server. It checks
 * that bottom-navigation taps swap the fragment in R.id.container and the action-bar items, and
 * that the settings toggles change their icons, persist, and are posted to the server together
 * with the push token. It also checks that a newer server version leads through
 * UpdateAlertActivity to a downloaded APK and an install intent. The tests share small helpers:
 * tap clicks and then drains the main looper, and waitForSaved polls the server's saved token
 * bodies. A token handed to PushMessagingService before logIn is the one the login sends.
 */
package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elterix.geolocsol.services.PushMessagingService;
import com.elterix.geolocsol.ui.activities.LoginActivity;
import com.elterix.geolocsol.ui.activities.MainActivity;
import com.elterix.geolocsol.ui.activities.UpdateAlertActivity;
import com.elterix.geolocsol.ui.fragments.AlertFragment;
import com.elterix.geolocsol.ui.fragments.HistoryFormFragment;
import com.elterix.geolocsol.ui.fragments.MapFragment;
import com.elterix.geolocsol.ui.fragments.ReportKmFragment;
import com.elterix.geolocsol.ui.fragments.SettingsFragment;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubs.server.FleetServer;

/**
 * The main screen: its navigation between the five screens, the settings screen, the
 * push token and the update check it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void navigationOpensEachScreenWithItsMenu() {
        // After logIn the map is the default screen, and its only action-bar item is view_map.
        MainActivity main = TestSupport.logIn();
        assertEquals(MapFragment.class, shown(main).getClass());
        assertEquals(Collections.singletonList(R.id.view_map), actionBarItems(main));
        // With five items every label shows, not only the selected one's.
        assertEquals("Réglages", ((TextView) findText(main.findViewById(R.id.navigation_settings))).getText().toString());

        // items and screens are parallel arrays, so tapping items[i] must show screens[i]. The
        // list ends on the map, so the loop returns to the starting screen.
        int[] items = {R.id.navigation_alerts, R.id.navigation_history, R.id.navigation_report,
                R.id.navigation_settings, R.id.navigation_map};
        List<Class<?>> screens = Arrays.<Class<?>>asList(AlertFragment.class, HistoryFormFragment.class,
                ReportKmFragment.class, SettingsFragment.class, MapFragment.class);
        for (int i = 0; i < items.length; i++) {
            tap(main.findViewById(items[i]));
            assertEquals(screens.get(i), shown(main).getClass());
        }
        // The action bar follows the shown fragment: alerts adds a sync item and history adds
        // none.
        tap(main.findViewById(R.id.navigation_alerts));
        assertEquals(Collections.singletonList(R.id.sync), actionBarItems(main));
        tap(main.findViewById(R.id.navigation_history));
        assertEquals(Collections.emptyList(), actionBarItems(main));
    }

    @Test
    public void settingsTogglesPersistAndReachTheServer() {
        FleetServer server = TestSupport.server();
        // The token reaches the service before login, so the login's save can carry it.
        Robolectric.setupService(PushMessagingService.class).onNewToken("token-settings");
        MainActivity main = TestSupport.logIn();
        // Both flags start on; this wait makes sure the login's save has landed before any toggle
        // is touched.
        waitForSaved(server, "token-settings", true, true);

        tap(main.findViewById(R.id.navigation_settings));
        ImageButton notif = (ImageButton) main.findViewById(R.id.enable_notif);
        ImageButton sound = (ImageButton) main.findViewById(R.id.enable_sound);
        assertEquals(R.drawable.alert_icon_on, iconOf(notif));
        assertEquals(R.drawable.audio_icon_on, iconOf(sound));

        // Each tap flips one flag and must produce a new saved body: first notifications off with
        // sound on, then both off.
        tap(notif);
        assertEquals(R.drawable.alert_icon_off, iconOf(notif));
        waitForSaved(server, "token-settings", false, true);
        tap(sound);
        assertEquals(R.drawable.audio_icon_off, iconOf(sound));
        waitForSaved(server, "token-settings", false, false);

        // A new settings screen shows the stored choices.
        tap(main.findViewById(R.id.navigation_map));
        tap(main.findViewById(R.id.navigation_settings));
        // The buttons are looked up again because notif and sound belong to the settings view that
        // navigation replaced.
        assertEquals(R.drawable.alert_icon_off, iconOf((ImageButton) main.findViewById(R.id.enable_notif)));
        assertEquals(R.drawable.audio_icon_off, iconOf((ImageButton) main.findViewById(R.id.enable_sound)));
    }

    @Test
    public void pushTokenReachesTheServerAtLogin() {
        FleetServer server = TestSupport.server();
        Robolectric.setupService(PushMessagingService.class).onNewToken("token-from-push");
        TestSupport.logIn();
        // With no settings changed, the login's save carries the token with both flags true.
        waitForSaved(server, "token-from-push", true, true);
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        FleetServer server = TestSupport.server();
        // Sets the account to expire 30 days from now: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms,
        // which trackerTime converts to the server's time value before the int cast.
        server.setExpireTime(TestSupport.LOGIN,
                (int) FleetServer.trackerTime(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        // The test expects the app to treat "9.9" as newer than itself and to start
        // UpdateAlertActivity.
        server.setLatestVersion("9.9");
        // Uses typeLogin rather than logIn so the test can build MainActivity itself from the
        // login's intent and then watch what that activity starts.
        LoginActivity login = TestSupport.typeLogin(TestSupport.LOGIN, TestSupport.PASSWORD).get();
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        // The version check answers asynchronously, so the test polls until main has started an
        // activity.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateAlertActivity.class.getName(), next.getComponent().getClassName());
        UpdateAlertActivity update = Robolectric.buildActivity(UpdateAlertActivity.class, next).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mise à jour", shadowOf(dialog).getTitle().toString());

        // Write access to external storage is granted before the positive button is clicked,
        // because the download lands there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickExpectingExit(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        File apk = new File(Environment.getExternalStorageDirectory(), "download/geoloc.apk");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // An APK is a ZIP archive, and ZIP files begin with the bytes "PK", so this checks that
        // the saved file is an archive.
        assertEquals("PK", new String(bytes, 0, 2, "ISO-8859-1"));
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install intent names the same path through the app's file-provider content URI
        // rather than a file URI.
        assertEquals("content://com.elterix.geolocsol.fileProvider/download/geoloc.apk", install.getDataString());
    }

    /** Waits until the server has been sent the token with this device's id and these flags. */
    private static void waitForSaved(FleetServer server, String token, boolean notif, boolean sound) {
        Application app = RuntimeEnvironment.getApplication();
        // UserId falls back to 0 when absent. DeviceID has no fallback, so UUID.fromString fails
        // at once when it is missing.
        int userId = app.getSharedPreferences("userPref", Context.MODE_PRIVATE).getInt("UserId", 0);
        String deviceId = PreferenceManager.getDefaultSharedPreferences(app).getString("DeviceID", null);
        // The JSON is built by hand with DeviceType fixed at 1.
        String expected = "{\"UserId\":" + userId + ",\"DeviceType\":1,\"DeviceId\":\"" + UUID.fromString(deviceId)
                + "\",\"PushToken\":\"" + token + "\",\"Enabled\":" + notif + ",\"SoundEnabled\":" + sound + "}";
        // Comparing parsed JsonElements ignores key order and whitespace. anyMatch is used because
        // the server keeps every body, so earlier saves with other flags don't stop the wait.
        TestSupport.waitFor(() -> server.savedTokens().stream()
                .anyMatch(body -> JsonParser.parseString(body).equals(JsonParser.parseString(expected))));
    }

    /** The install step ends the app with System.exit; a security manager turns that into a throw. */
    private static void clickExpectingExit(View button) {
        // The previous manager is kept so the finally block can restore it for later tests.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overrides allow everything, so this manager changes only what
            // System.exit does.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit and unwinds the click call back to the catch
                // below.
                throw new ExitCalled();
            }
        });
        try {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // This line is reached only when the click and the looper drain both finish without
            // the app asking to exit.
            fail("System.exit was not called");
        } catch (ExitCalled expected) {
            // The app asked to end, as it does after starting the install.
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * It is a private type so the catch matches only this manager's throw, not any other
     * SecurityException.
     */
    private static final class ExitCalled extends SecurityException {
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void tap(View view) {
        // performClick returns true only when a click listener ran. The idle then runs the work
        // that listener posted, such as fragment transactions.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int iconOf(ImageButton button) {
        // Robolectric records the resource id a drawable was created from, so icons are compared
        // by id rather than by pixels.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** The ids of the menu items that the action bar shows. */
    private static List<Integer> actionBarItems(MainActivity main) {
        List<Integer> ids = new ArrayList<>();
        // Walks the whole decor view tree depth-first, so ids come out in layout order.
        collectItems(main.getWindow().getDecorView(), ids);
        return ids;
    }

    private static void collectItems(View view, List<Integer> ids) {
        // isShown leaves out item views that are attached but hidden.
        if (view instanceof ActionMenuItemView && view.isShown()) {
            ids.add(((ActionMenuItemView) view).getItemData().getItemId());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectItems(group.getChildAt(i), ids);
            }
        }
    }

    private static View findText(View view) {
        // Returns the first visible TextView found depth-first, or null when there is none; the
        // test uses it to read a navigation item's label.
        if (view instanceof TextView && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
