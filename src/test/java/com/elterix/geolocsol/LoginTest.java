/*
 * Runs LoginActivity against the test server, which is started before each test.
 * TestSupport.typeLogin fills in and submits the form, and assertToastAfterLogin waits for the
 * expected toast, checks that no activity was started and destroys the login screen. The tests
 * cover empty, wrong and expired credentials, a missing network, a stopped server, credentials
 * remembered across starts, and a login that reaches the main screen.
 */
package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elterix.geolocsol.ui.activities.LoginActivity;
import com.elterix.geolocsol.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    private static void assertToastAfterLogin(ActivityController<LoginActivity> login, String text) {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // The toast alone is not enough: the attempt must also have started no next activity.
        assertNull(shadowOf(login.get()).getNextStartedActivity());
        // Each attempt's activity is taken through pause, stop and destroy before the next one is
        // built.
        login.pause().stop().destroy();
    }

    @Test
    public void refusesEmptyFieldsWrongCredentialsAndExpiredAccounts() {
        assertToastAfterLogin(TestSupport.typeLogin(TestSupport.LOGIN, ""), "Tous les champs sont obligatoires");
        assertToastAfterLogin(TestSupport.typeLogin(TestSupport.LOGIN, "wrong"), "Identifiants incorrects");
        // The password reaches the server whole, whatever its signs, and stays out of the log.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            // '#' and '%' both have meaning in URLs. If the '#' cut the value, the server would
            // see the real password and answer with the expired message instead of incorrect
            // credentials.
            for (String password : new String[] {TestSupport.PASSWORD + "#", "100%"}) {
                // Reset so that waitFor cannot match the identical toast of the attempt before.
                ShadowToast.reset();
                assertToastAfterLogin(TestSupport.typeLogin(TestSupport.LOGIN, password), "Identifiants incorrects");
            }
        } finally {
            System.setOut(out);
        }
        // Only what went through System.out during the two attempts is checked.
        assertFalse(log.toString().contains(TestSupport.PASSWORD));
        // The seed's subscription has ended: the check stays in force.
        assertToastAfterLogin(TestSupport.typeLogin(TestSupport.LOGIN, TestSupport.PASSWORD),
                RuntimeEnvironment.getApplication().getString(R.string.expired_account));
    }

    @Test
    public void reportsConnectionErrors() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the original network is kept so
        // it can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertToastAfterLogin(TestSupport.typeLogin(TestSupport.LOGIN, TestSupport.PASSWORD), "Erreur de connexion");

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Reset because the same message is expected again.
        ShadowToast.reset();
        // The network is present now, but no server answers; this must give the same message.
        TestSupport.stopServer();
        assertToastAfterLogin(TestSupport.typeLogin(TestSupport.LOGIN, TestSupport.PASSWORD), "Erreur de connexion");
    }

    @Test
    public void remembersTheCredentialsForTheNextStart() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity first = controller.get();
        ((EditText) first.findViewById(R.id.txtLogin)).setText(TestSupport.LOGIN);
        ((EditText) first.findViewById(R.id.txtPassword)).setText(TestSupport.PASSWORD);
        first.findViewById(R.id.chkRemember).performClick();
        first.findViewById(R.id.login).performClick();
        // Any toast ends the wait, since the seed's account is refused as expired; the credentials
        // must be remembered even so.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        controller.pause().stop().destroy();

        // A new LoginActivity has to restore both fields and the box on its own.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(TestSupport.LOGIN, ((EditText) next.findViewById(R.id.txtLogin)).getText().toString());
        assertEquals(TestSupport.PASSWORD, ((EditText) next.findViewById(R.id.txtPassword)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.chkRemember)).isChecked());
    }

    @Test
    public void opensTheMainScreenWhileTheSubscriptionRuns() {
        MainActivity main = TestSupport.logIn();
        // isShown requires the container and all its ancestors to be visible, not only present in
        // the layout.
        assertTrue(main.findViewById(R.id.container).isShown());
    }
}
