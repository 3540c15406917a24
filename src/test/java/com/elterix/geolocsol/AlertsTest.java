/*
 * Robolectric tests that log in, open the alerts screen from the bottom navigation and check its
 * expandable list: how alerts are grouped by car, by date and by type, and which activity a tap on
 * an alert starts. The tests read the list two ways: through its adapter for the data, and through
 * the rows on screen for what the user sees. Every row lookup works only on rows that are
 * currently shown, and the tall screen qualifier lets all the rows fit. After each click, the
 * helpers run the main looper, so any work the screen has posted runs before the next check.
 */
package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elterix.geolocsol.beans.Alert;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.ui.activities.GestionCarActivity;
import com.elterix.geolocsol.ui.activities.MainActivity;
import com.elterix.geolocsol.ui.activities.MeLocaliserActivity;
import com.elterix.geolocsol.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The alerts screen: the last month's alerts grouped by car, date or type, and where a
 * tap on one leads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AlertsTest {
    /**
     * Set in openAlerts before each test; after the first screen, MainActivity shows the map.
     */
    private MainActivity main;
    private ExpandableListView list;

    @Before
    public void openAlerts() {
        // Location is granted before logging in because the map, shown first, asks for the
        // location permissions through the activity.
        TestSupport.grantLocation();
        main = TestSupport.logIn();
        main.findViewById(R.id.navigation_alerts).performClick();
        idle();
        list = (ExpandableListView) main.findViewById(R.id.liste);
        // The adapter stays null until the screen sets it, so the test polls for it instead of
        // waiting a fixed time.
        TestSupport.waitFor(() -> list.getExpandableListAdapter() != null);
    }

    @Test
    public void alertsAreGroupedByCarThenDateThenType() {
        // By car: the user's alerts of the last month (not the 45-day-old one, nor another user's).
        assertEquals(Arrays.asList("Berline 04", "Camion 01", "Camion 02", "Fourgon frigo 03", "SUV 05"), headers());
        // Tapping the group header expands it, so its alert rows become list children that
        // rowWithText can find.
        tap(rowWithText("Camion 01"));
        assertEquals(Arrays.asList("Camion 01", "Excès de vitesse", "112 km/h"), texts(rowWithText("112 km/h")));
        assertEquals(Arrays.asList("Camion 01", "Excès de vitesse", "104 km/h"), texts(rowWithText("104 km/h")));

        // By date: one group per day, newest first, each holding that day's alerts.
        main.findViewById(R.id.date_checkbox).performClick();
        idle();
        // The same day pattern as the date group headers, so each alert's day can be compared with
        // the header of its group.
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Starting at Long.MAX_VALUE lets the first alert pass. Each later one must be no newer
        // than the last, across groups too, which checks day order and order within each day.
        long previous = Long.MAX_VALUE;
        int count = 0;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Alert alert = (Alert) adapter.getChild(g, c);
                assertEquals(adapter.getGroup(g), day.format(Utils.getDateFromTimestamp(alert.getAlarm_time())));
                assertTrue(alert.getAlarm_time() <= previous);
                previous = alert.getAlarm_time();
                count++;
            }
        }
        assertEquals(8, count);
        // The headers are all distinct, so each day has only one group.
        assertEquals(headers().size(), new HashSet<>(headers()).size());
        // The grouping checkboxes act as one choice: picking date unchecks car.
        assertFalse(((CheckBox) main.findViewById(R.id.car_checkbox)).isChecked());

        // By type, highest type first; the sync menu asks the server again and keeps that grouping.
        main.findViewById(R.id.type_checkbox).performClick();
        idle();
        List<String> byType = Arrays.asList("Gestion de flotte", "Batterie de secours T3", "Batterie de secours T2",
                "Batterie de secours T1", "Excès de vitesse T2");
        assertEquals(byType, headers());
        // The old adapter is kept so that the wait ends only once the sync has set a new one.
        ExpandableListAdapter before = list.getExpandableListAdapter();
        shadowOf(main).clickMenuItem(R.id.sync);
        TestSupport.waitFor(() -> list.getExpandableListAdapter() != before);
        assertEquals(byType, headers());
    }

    @Test
    public void tapOpensTheAlertPlaceOrTheCarManagement() {
        tap(rowWithText("Camion 01"));
        tap(rowWithText("112 km/h"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MeLocaliserActivity.class.getName(), intent.getComponent().getClassName());

        // The activity is built from the very intent the tap started, so it parses the same
        // extras.
        MeLocaliserActivity place = Robolectric.buildActivity(MeLocaliserActivity.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.map);
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        TestSupport.waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1);
        Marker marker = map[0].getMarkers().get(0);
        assertEquals(Double.parseDouble(intent.getStringExtra("Lat")), marker.getPosition().latitude, 1e-9);
        assertEquals(Double.parseDouble(intent.getStringExtra("Long")), marker.getPosition().longitude, 1e-9);
        // Neither coordinate can be the 0 that parseCoordinate falls back to, so the extras were
        // read as numbers.
        assertTrue(marker.getPosition().latitude > 33 && marker.getPosition().longitude < -7);
        assertEquals("112 km/h", marker.getTitle());
        assertTrue(marker.isInfoWindowShown());
        assertEquals(marker.getPosition().latitude, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(marker.getPosition().longitude, map[0].getCameraPosition().target.longitude, 1e-9);

        // A fleet management alert (type 100) opens that car's management screen instead.
        tap(rowWithText("Camion 02"));
        tap(rowWithText("Prochaine vidange : 100000 km"));
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GestionCarActivity.class.getName(), intent.getComponent().getClassName());
        Car car = (Car) intent.getSerializableExtra("car");
        assertEquals(1002, car.getCarId());
        assertEquals("Camion 02", car.getCarName());
    }

    /**
     * Each group's header text, read from its shown row. A group that is off screen fails in
     * rowAt.
     */
    private List<String> headers() {
        List<String> headers = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            headers.add(texts(rowAt(ExpandableListView.getPackedPositionForGroup(g))).get(0));
        }
        return headers;
    }

    private View rowAt(long packedPosition) {
        int flat = list.getFlatListPosition(packedPosition);
        // getChildAt counts only shown rows. So if flat position 7 is requested while row 3 is
        // first visible, child 4 is taken.
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        assertTrue("row " + flat + " is not shown", row != null);
        return row;
    }

    /** The shown row, group or alert, one of whose texts is this one. */
    private View rowWithText(String text) {
        // The first match wins, so "Camion 01" finds the group header, which comes before its
        // alert rows that also carry the car name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " is not shown");
    }

    /** The row's non-empty texts, but the time. */
    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<>();
        // An id missing from a row's layout gives null and is skipped, so one helper reads both
        // group and alert rows.
        for (int id : new int[]{R.id.alert_header, R.id.alert_car_name, R.id.alert_type, R.id.alert_message}) {
            TextView view = (TextView) row.findViewById(id);
            if (view != null && view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private void tap(View row) {
        // The click goes through the list's own handling, which expands a group or opens an alert.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static void idle() {
        // Advances the clock by 200 ms, running tasks as they fall due, then runs whatever is
        // still queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
