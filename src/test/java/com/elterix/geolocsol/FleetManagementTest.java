/*
 * Drives the car management screen against the test server and checks what it loads, edits and
 * sends back. open() starts GestionCarActivity with a Car extra, and loaded() waits for the
 * mileage field to leave its placeholder. click, typeKm and pickDate act on views and dialogs,
 * then idle the main looper so their handlers have run before each assertion. The single test
 * reads the loaded values, edits them, sends them with validate, and reopens the screen to read
 * them back. It then recreates the activity while a picker is open. The controller and screen
 * fields are replaced by each open, and screen also by each loaded after a recreate.
 */
package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.ui.activities.GestionCarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fleet management of one car: the next oil change, technical visit and insurance with
 * their alerts, loaded from the server, edited and sent back.
 */
@RunWith(RobolectricTestRunner.class)
public class FleetManagementTest {
    /**
     * Replaced by each open(); recreate() keeps the controller but gives it a new activity, which
     * is why loaded() reads it again.
     */
    private ActivityController<GestionCarActivity> controller;
    private GestionCarActivity screen;

    @Test
    public void editsAndSendsTheCarsReminders() {
        TestSupport.logIn();
        open();

        // What the server holds for Camion 01.
        assertEquals("Camion 01", text(R.id.car_name));
        assertEquals("190000", text(R.id.km_txt));
        // Expected dates come from inDays, counted from the moment the test runs, so the assertion
        // does not rest on a fixed day.
        assertEquals(inDays(12), text(R.id.visite_date_txt));
        assertEquals(inDays(40), text(R.id.assurance_date_txt));
        // Arguments go oil change (vidange), technical visit, insurance; here the oil change and
        // insurance alerts start on.
        assertIcons(R.drawable.alert_icon_on, R.drawable.alert_icon_off, R.drawable.alert_icon_on);

        // An empty mileage is refused with a toast; a typed one replaces it.
        typeKm("");
        // The toast text comes from the string resource, so the check does not depend on the
        // wording; the next line shows the refusal left the loaded value in place.
        assertEquals(screen.getString(R.string.write_km), ShadowToast.getTextOfLatestToast());
        assertEquals("190000", text(R.id.km_txt));
        typeKm("200000");
        assertEquals("200000", text(R.id.km_txt));

        // Each alert toggle flips its icon.
        click(R.id.alert_vidange);
        click(R.id.alert_visite);
        assertIcons(R.drawable.alert_icon_off, R.drawable.alert_icon_on, R.drawable.alert_icon_on);

        // A new technical visit date from the date picker.
        click(R.id.edit_visit);
        // Months are zero-based as in DatePickerDialog.updateDate, so 2 is March, which the field
        // shows as 15-03-2031.
        pickDate(2031, 2, 15);
        assertEquals("15-03-2031", text(R.id.visite_date_txt));

        click(R.id.validate);
        // The success text is searched anywhere under the coordinator view rather than read from a
        // toast; waitFor repeats the search until the message is shown after the server answers.
        TestSupport.waitFor(() -> findText(screen.findViewById(R.id.coordinator),
                screen.getString(R.string.success)) != null);

        // Opened again, the screen reads the new values back from the server.
        open();
        assertEquals("200000", text(R.id.km_txt));
        assertEquals("15-03-2031", text(R.id.visite_date_txt));
        assertEquals(inDays(40), text(R.id.assurance_date_txt));
        assertIcons(R.drawable.alert_icon_off, R.drawable.alert_icon_on, R.drawable.alert_icon_on);

        // A picker still open when the screen turns fills the field it was opened for.
        click(R.id.edit_assurance);
        // With the insurance picker open, recreate mimics a rotation; loaded() then takes the new
        // activity and waits for its data before the restored picker is used.
        controller.recreate();
        loaded();
        // Month 0 is January, giving 09-01-2032; the visit date checked after it shows the pick
        // reached only the insurance field.
        pickDate(2032, 0, 9);
        assertEquals("09-01-2032", text(R.id.assurance_date_txt));
        assertEquals("15-03-2031", text(R.id.visite_date_txt));
    }

    /**
     * Both edit buttons open their picker under the same fragment tag, so this finds whichever is
     * showing, sets the date, presses OK and idles so the date is written before returning.
     */
    private void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("start_date_picker")).getDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the screen as the car list's management button does, and waits for the server. */
    private void open() {
        // Only the id and the name are set; everything else shown on the screen has to come from
        // the server.
        Car car = new Car();
        car.setCarId(1001);
        car.setCarName("Camion 01");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GestionCarActivity.class);
        intent.putExtra("car", car);
        controller = Robolectric.buildActivity(GestionCarActivity.class, intent).setup();
        loaded();
    }

    private void loaded() {
        screen = controller.get();
        // The test treats "---" as the not-yet-loaded mileage; waitFor returns once the field
        // shows anything else.
        TestSupport.waitFor(() -> !"---".equals(text(R.id.km_txt)));
    }

    private void typeKm(String km) {
        click(R.id.edit_vidange);
        // The latest alert dialog is the one edit_vidange just opened; asserting it is showing
        // catches a click that opened nothing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(km);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assertIcons(int vidange, int visite, int assurance) {
        assertEquals(vidange, iconOf(R.id.alert_vidange));
        assertEquals(visite, iconOf(R.id.alert_visite));
        assertEquals(assurance, iconOf(R.id.alert_assurance));
    }

    private int iconOf(int id) {
        // Drawables cannot be compared by equality, so the resource id each was created from is
        // compared instead.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The date (dd-MM-yyyy) that many days from now, as the server's GMT+1 days count it. */
    private static String inDays(int days) {
        // Locale.ROOT keeps the digits and separators the same whatever the default locale.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        // The product is computed in long; for 12 days, 12 * 86400000 = 1036800000 ms is added to
        // now, and the date is then formatted in GMT+1, so near midnight it follows the server's
        // day and not the JVM's zone.
        return format.format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /**
     * Depth-first search returning the first TextView, in child order, whose whole text equals the
     * string; returns null when nothing matches or when view is null.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs the tasks due on the paused main looper, so posted UI work such as listeners and
        // dialog dismissals has finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
