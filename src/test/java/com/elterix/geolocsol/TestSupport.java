package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.elterix.geolocsol.ui.activities.LoginActivity;
import com.elterix.geolocsol.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubs.server.FleetServer;

/**
 * What the tests share: the server stand-in, waiting for its replies, and a login through
 * LoginActivity behind the subscription check.
 */
public final class TestSupport {
    public static final String LOGIN = "flotte";
    public static final String PASSWORD = "casa2024";

    private static FleetServer server;

    private TestSupport() {
    }

    /** The server stand-in on the port that the URL strings name, back to its seed. */
    public static FleetServer server() {
        if (server == null) {
            server = FleetServer.start(8089);
        }
        server.reset();
        return server;
    }

    /** Takes the server stand-in down, as when the app's server can't be reached. */
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Grants the location permissions that the map screens ask for. */
    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper until the condition holds: server replies come from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the login and password into LoginActivity and taps the login button. */
    public static ActivityController<LoginActivity> typeLogin(String login, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.txtLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return controller;
    }

    /**
     * Gives the account a subscription end a month ahead (the test's own call to the server
     * stand-in), logs in as a user would and opens the MainActivity that the login starts.
     */
    public static MainActivity logIn() {
        return openMain().get();
    }

    /** The same login, giving the main screen's controller. */
    public static ActivityController<MainActivity> openMain() {
        return Robolectric.buildActivity(MainActivity.class, logInIntent()).setup();
    }

    /** The same login, giving the intent of the main screen that it starts. */
    public static Intent logInIntent() {
        server().setExpireTime(LOGIN, (int) FleetServer.trackerTime(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        ActivityController<LoginActivity> controller = typeLogin(LOGIN, PASSWORD);
        LoginActivity login = controller.get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // The login finished itself; its receiver must not answer later logins.
        controller.pause().stop().destroy();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }
}
