package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.services.CarService;
import com.elterix.geolocsol.ui.activities.HistoryMapActivity;
import com.elterix.geolocsol.ui.activities.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubs.server.FleetServer;

/**
 * Trip history: the history form (car, day, custom range) and the map of the trip
 * it opens, on the server stand-in's tracks of "Camion 01" (a six-hour round of three stops).
 */
@RunWith(RobolectricTestRunner.class)
public class TripHistoryTest {
    /** HistoryMapActivity's section colours (initColorsArray). */
    static final List<Integer> PALETTE = Arrays.asList(
            Color.argb(255, 103, 10, 10), Color.argb(255, 27, 134, 13), Color.argb(255, 20, 209, 190),
            Color.argb(255, 20, 84, 204), Color.argb(255, 85, 19, 194), Color.argb(255, 212, 20, 120),
            Color.argb(255, 207, 20, 20), Color.argb(255, 45, 225, 22));

    private MainActivity main;

    @Before
    public void grantLocation() {
        TestSupport.grantLocation();
    }

    /** Leaving the history screen takes its listener of history replies away from later tests. */
    @After
    public void leaveHistoryScreen() {
        if (main != null) {
            main.findViewById(R.id.navigation_map).performClick();
            idle();
        }
    }

    @Test
    public void todayAndYesterdayOpenTheTripMap() {
        FleetServer server = TestSupport.server();
        openForm();
        // Six hours on (one round of Camion 01): today holds a round of stops whatever the hour.
        server.advanceClock(6L * 3600 * 1000);

        tap(R.id.btnValidate);
        assertEquals("Merci de remplir tous les champs", ShadowToast.getTextOfLatestToast());

        pick(R.id.btnCar, 0);
        assertEquals("Camion 01", buttonText(R.id.btnCar));
        tap(R.id.btnValidate);
        assertEquals("Merci de remplir tous les champs", ShadowToast.getTextOfLatestToast());

        pick(R.id.btnDate, 0); // Aujourd'hui
        checkTripMap(validate());

        pick(R.id.btnDate, 1); // hier
        checkTripMap(validate());
    }

    @Test
    public void customRangeIsCheckedAndAnEmptyDayHasNoHistory() {
        openForm();
        pick(R.id.btnCar, 0);
        Calendar today = Calendar.getInstance();

        AlertDialog range = pickRange();
        setDay(range, R.id.dateStart, today, -1);
        setDay(range, R.id.dateEnd, today, -2);
        range.findViewById(R.id.btnValidate).performClick();
        idle();
        assertEquals(main.getString(R.string.smaller_datetime), ShadowToast.getTextOfLatestToast());
        assertTrue(range.isShowing());

        setDay(range, R.id.dateStart, today, -4);
        range.findViewById(R.id.btnValidate).performClick();
        idle();
        assertEquals(main.getString(R.string.day_limit), ShadowToast.getTextOfLatestToast());
        assertTrue(range.isShowing());

        // One day, 60 days back (the server keeps 35), the end picked first and the start a
        // moment later: accepted.
        setDay(range, R.id.dateEnd, today, -60);
        sleep(20);
        setDay(range, R.id.dateStart, today, -60);
        range.findViewById(R.id.btnValidate).performClick();
        idle();
        assertFalse(range.isShowing());
        assertTrue(buttonText(R.id.btnDate).startsWith("DU "));

        tap(R.id.btnValidate);
        TestSupport.waitFor(() -> main.getString(R.string.no_history).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, startedHistoryMap());
    }

    /**
     * The map opened for a day of Camion 01: departure, stop and arrival pins, coloured sections,
     * the list of points D, 2, 3, ..., A, and taps on its rows.
     */
    private void checkTripMap(Intent intent) {
        assertEquals("Camion 01", intent.getStringExtra("CarName"));
        HistoryMapActivity activity = Robolectric.buildActivity(HistoryMapActivity.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] found = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> found[0] = googleMap);
        TestSupport.waitFor(() -> found[0] != null && !found[0].getMarkers().isEmpty());
        GoogleMap map = found[0];
        ListView list = (ListView) activity.findViewById(R.id.list);
        int count = list.getAdapter().getCount();
        // Once the map is laid out, the camera goes to the first point.
        idle();
        assertEquals(positionOf(list, 0), map.getCameraPosition().target);

        // The list: D first, A last, numbers in between.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(pointText(list, i));
        }
        List<String> expected = new ArrayList<>();
        expected.add("D");
        for (int i = 2; i < count; i++) {
            expected.add(String.valueOf(i));
        }
        expected.add("A");
        assertEquals(expected, rows);

        // The arrival pin is the last marker. The departure pin stands on the first point, unless
        // the trip came back there: the arrival pin then stands alone on that spot.
        List<Marker> markers = map.getMarkers();
        Marker arrival = markers.get(markers.size() - 1);
        assertEquals(R.drawable.pinarrivee, arrival.getIcon().getResourceId());
        assertEquals(positionOf(list, count - 1), arrival.getPosition());
        LatLng departure = positionOf(list, 0);
        List<LatLng> departurePins = positionsWith(markers, R.drawable.pindepart);
        assertEquals(departure.equals(arrival.getPosition()) ? new ArrayList<>() : Arrays.asList(departure),
                departurePins);
        // Every other pin is a stop (red car: the tracker's stop status), its info giving the
        // stop's times.
        List<Marker> stops = new ArrayList<>();
        for (Marker marker : markers) {
            if (marker.getIcon().getResourceId() == R.drawable.car_red) {
                stops.add(marker);
                assertTrue(marker.getTitle(), marker.getTitle().matches(".*\\|\\d\\d:\\d\\d:\\d\\d à \\d\\d:\\d\\d:\\d\\d- Durée:.*"));
            }
        }
        assertFalse(stops.isEmpty());
        assertEquals(markers.size(), stops.size() + 1 + departurePins.size());

        assertFalse(map.getPolylines().isEmpty());
        for (Polyline line : map.getPolylines()) {
            assertTrue(PALETTE.contains(line.getColor()));
        }

        // A tap on a stop row, then on the arrival's point button: the camera goes to the point
        // and its info window opens.
        int stopRow = 1;
        while (stopRow < count - 1 && (positionOf(list, stopRow).equals(arrival.getPosition())
                || positionOf(list, stopRow).equals(departure))) {
            stopRow++;
        }
        assertTrue(stopRow < count - 1);
        list.performItemClick(rowView(list, stopRow), stopRow, stopRow);
        checkShown(map, positionOf(list, stopRow));
        rowView(list, count - 1).findViewById(R.id.point).performClick();
        checkShown(map, arrival.getPosition());
    }

    private static void checkShown(GoogleMap map, LatLng point) {
        idle();
        assertEquals(point, map.getCameraPosition().target);
        View window = map.getShownInfoWindow();
        assertNotNull(window);
        assertEquals("Camion 01", ((TextView) window.findViewById(R.id.infoCarName)).getText().toString());
        Marker shown = null;
        for (Marker marker : map.getMarkers()) {
            if (marker.isInfoWindowShown()) {
                shown = marker;
            }
        }
        assertEquals(point, shown.getPosition());
    }

    private static List<LatLng> positionsWith(List<Marker> markers, int icon) {
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : markers) {
            if (marker.getIcon().getResourceId() == icon) {
                positions.add(marker.getPosition());
            }
        }
        return positions;
    }

    private static LatLng positionOf(ListView list, int row) {
        Car car = (Car) list.getAdapter().getItem(row);
        return new LatLng(car.getLatitude(), car.getLongitude());
    }

    private static String pointText(ListView list, int row) {
        return ((Button) rowView(list, row).findViewById(R.id.point)).getText().toString();
    }

    /** The row as the list shows it, scrolled into view. */
    private static View rowView(ListView list, int row) {
        list.setSelection(row);
        idle();
        View view = list.getChildAt(row - list.getFirstVisiblePosition());
        assertNotNull("row " + row, view);
        return view;
    }

    /** Logs in, waits for the car list, and opens the history screen. */
    private void openForm() {
        main = TestSupport.logIn();
        TestSupport.waitFor(() -> CarService.carList != null && CarService.carList.size() == 5);
        main.findViewById(R.id.navigation_history).performClick();
        idle();
    }

    private void tap(int button) {
        main.findViewById(button).performClick();
        idle();
    }

    private String buttonText(int button) {
        return ((Button) main.findViewById(button)).getText().toString();
    }

    /** Taps the button and picks an item of the list dialog it opens. */
    private void pick(int button, int item) {
        tap(button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView items = dialog.getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        idle();
        assertFalse(dialog.isShowing());
    }

    /** Taps btnDate, picks "Choisir une date" and returns the range dialog (DateFragment). */
    private AlertDialog pickRange() {
        pick(R.id.btnDate, 2);
        AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(range.isShowing());
        assertNotNull(range.findViewById(R.id.dateStart));
        return range;
    }

    private static void setDay(AlertDialog range, int picker, Calendar today, int days) {
        Calendar day = (Calendar) today.clone();
        day.add(Calendar.DATE, days);
        ((DatePicker) range.findViewById(picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
    }

    /** Taps the form's btnValidate and returns the HistoryMapActivity intent it leads to. */
    private Intent validate() {
        tap(R.id.btnValidate);
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = startedHistoryMap()) != null);
        return started[0];
    }

    /** The first HistoryMapActivity intent among those started, all of which are taken. */
    private Intent startedHistoryMap() {
        Intent found = null;
        Intent intent;
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (found == null && HistoryMapActivity.class.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
