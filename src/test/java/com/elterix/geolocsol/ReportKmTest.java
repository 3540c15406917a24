/*
 * Exercises the mileage-report form on the main screen against the stub server. A car and a date
 * are picked from list dialogs and the form is validated. The started ReportKmActivity is then
 * built, and each list row is checked against figures fetched directly from the server's
 * GetMileageReport endpoint. Other tests check that a day with no data gives a toast, that the
 * date picker survives recreation, and that leaving while a request runs starts nothing. The
 * h1000dp qualifier gives a tall screen so the ListView lays out a child for every row, since
 * getChildCount counts only laid-out rows.
 */
package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elterix.geolocsol.services.CarService;
import com.elterix.geolocsol.ui.activities.HistoryMapActivity;
import com.elterix.geolocsol.ui.activities.MainActivity;
import com.elterix.geolocsol.ui.activities.ReportKmActivity;
import com.elterix.geolocsol.utils.Const;
import com.elterix.geolocsol.utils.DateConverter;
import com.elterix.geolocsol.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The mileage report: asked for one car or all cars on a day, listed with
 * ReportKmAdapter, and a row leading to that car's history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ReportKmTest {
    /**
     * The controller is kept so a test can recreate the activity; main must then be re-read from
     * it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openReportForm() {
        TestSupport.grantLocation();
        controller = TestSupport.openMain();
        main = controller.get();
        // Setup waits until all five cars are loaded into CarService.carList before opening the
        // report tab.
        TestSupport.waitFor(() -> CarService.carList != null && CarService.carList.size() == 5);
        main.findViewById(R.id.navigation_report).performClick();
        idle();
    }

    @Test
    public void reportsListTheServersFiguresAndOpenHistory() throws Exception {
        // 100 minutes into the fleet's day every car stands still for a quarter of an hour, so the
        // figures of today hold while the test compares them with the server's.
        TestSupport.server().advanceClock(100 * 60 * 1000L);
        pick(R.id.btnCar, "Camion 01");
        pick(R.id.btnDate, "Aujourd'hui");
        // Car 1001 is the one picked as "Camion 01"; exactly one row is expected for it.
        assertEquals(1, assertRowsAre(validate(), 1001));

        pick(R.id.btnCar, "Tous les véhicules");
        final ReportKmActivity report = validate();
        // carId 0 asks the server for every car, and there must be more than one row.
        assertTrue(assertRowsAre(report, 0) > 1);

        // A tap on a row shows that car's trips of the day.
        ListView lv = (ListView) report.findViewById(R.id.liste);
        // Clicks the second row (position 1) through the list's item-click path.
        lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
        TestSupport.waitFor(() -> shadowOf(report).peekNextStartedActivity() != null);
        Intent history = shadowOf(report).getNextStartedActivity();
        assertEquals(HistoryMapActivity.class.getName(), history.getComponent().getClassName());
        // The started history carries the clicked row's car name as CarName.
        assertEquals(texts(lv.getChildAt(1)).get(0), history.getStringExtra("CarName"));
    }

    @Test
    public void aDayWithoutDataGivesNoReport() {
        pick(R.id.btnCar, "Camion 01");
        pick(R.id.btnDate, "Choisir une date");
        // The date entry opens a DatePickerDialog. The test sets it 60 days back, a day the server
        // is expected to have no data for.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -60);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        main.findViewById(R.id.btnValidate).performClick();
        TestSupport.waitFor(() -> main.getString(R.string.no_report).equals(ShadowToast.getTextOfLatestToast()));
        // No report activity may start after the no-data toast.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aPickerOutlivesATurnAndRepliesOutliveTheForm() {
        pick(R.id.btnDate, "Choisir une date");
        // recreate stands in for a configuration change. The picker is a DialogFragment tagged
        // start_date_picker, so the new fragment manager holds it and its dialog is taken from
        // there.
        controller.recreate();
        main = controller.get();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("start_date_picker")).getDialog();
        // Months are 0-based, so 2 is March; the button shows the date without padding, as
        // "5/3/2026".
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5/3/2026", ((TextView) main.findViewById(R.id.btnDate)).getText().toString());

        // The user leaves the form before the server answers, with a report and with an error.
        pick(R.id.btnCar, "Camion 01");
        pick(R.id.btnDate, "Aujourd'hui");
        leaveBeforeTheReply();
        // leaveBeforeTheReply navigated to alerts, so the report tab is opened again.
        main.findViewById(R.id.navigation_report).performClick();
        idle();
        pick(R.id.btnCar, "Camion 01");
        pick(R.id.btnDate, "Aujourd'hui");
        // With the server stopped, the second request ends in an error instead of a report.
        TestSupport.stopServer();
        leaveBeforeTheReply();
    }

    private void leaveBeforeTheReply() {
        main.findViewById(R.id.btnValidate).performClick();
        // The latest dialog at this point is the progress dialog shown by the validate click.
        Dialog progress = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.navigation_alerts).performClick();
        // After leaving, the progress dialog must close and no report may start, whether the reply
        // is data or an error.
        TestSupport.waitFor(() -> !progress.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Taps the button and the entry of the list dialog that it opens. */
    private void pick(int button, String entry) {
        main.findViewById(button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        // indexOf gives -1 when the entry is missing, and clicking that item fails the test.
        shadowOf(dialog).clickOnItem(items.indexOf(entry));
        idle();
    }

    private ReportKmActivity validate() {
        main.findViewById(R.id.btnValidate).performClick();
        // The test polls with peek so the intent isn't consumed, then takes it.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportKmActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric doesn't launch started activities, so the report is built from the captured
        // intent.
        ReportKmActivity report = Robolectric.buildActivity(ReportKmActivity.class, intent).setup().get();
        idle();
        return report;
    }

    /**
     * Each row shows the figures that the server gives for the day asked (carId 0: all cars).
     * Returns the number of rows.
     */
    private int assertRowsAre(ReportKmActivity report, int carId) throws Exception {
        // Asks the endpoint directly for the same user and the same dateDebut/dateFin range the
        // report used.
        URL url = new URL("http://127.0.0.1:8089/api/GetMileageReport?userId=101&car_id=" + carId
                + "&startdate=" + Utils.getTimeStampFromDate(ReportKmActivity.dateDebut)
                + "&enddate=" + Utils.getTimeStampFromDate(ReportKmActivity.dateFin));
        JsonArray expected;
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            expected = JsonParser.parseReader(in).getAsJsonArray();
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        dayFormat.setTimeZone(TimeZone.getTimeZone(Const.TIME_ZONE));
        // Rows are expected to show today's date in the fleet's time zone, formatted dd-MM-yyyy,
        // since every report checked here is for today.
        String today = dayFormat.format(new Date());

        ListView lv = (ListView) report.findViewById(R.id.liste);
        assertEquals(expected.size(), lv.getChildCount());
        for (int i = 0; i < expected.size(); i++) {
            JsonObject o = expected.get(i).getAsJsonObject();
            // The expected texts follow the same field order as the ids in texts().
            assertEquals(Arrays.asList(o.get("car_name").getAsString(), today,
                    "Distance : " + o.get("mileage_mile").getAsLong() + " Km",
                    "Début : " + o.get("mileage_start").getAsLong() + " Km",
                    "Fin : " + o.get("mileage_end").getAsLong() + " Km",
                    "Durée de marche : " + DateConverter.msToString(o.get("mileage_run_time").getAsLong())),
                    texts(lv.getChildAt(i)));
        }
        return expected.size();
    }

    private static List<String> texts(View row) {
        // Reads the six fields of a row in fixed order: name, date, distance, start, end and run
        // time.
        String[] texts = new String[6];
        int[] ids = {R.id.report_car_name, R.id.report_date, R.id.report_distance, R.id.report_start,
                R.id.report_end, R.id.report_run_time};
        for (int i = 0; i < ids.length; i++) {
            texts[i] = ((TextView) row.findViewById(ids[i])).getText().toString();
        }
        return Arrays.asList(texts);
    }

    private static void idle() {
        // idleFor first advances the looper clock by 200 ms so delayed posts run; idle then runs
        // whatever is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
