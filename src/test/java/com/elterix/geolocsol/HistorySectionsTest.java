/*
 * Feeds HistoryMapActivity a fixed day of tracker points through the static
 * HistoryService.carList. It then opens the activity and waits on its SupportMapFragment until
 * markers appear, before inspecting pins, polylines and list rows. point builds each Car at a
 * fixed GMT+1 minute of one day, with its GpsTime taken from FleetServer.trackerTime of that
 * instant. parked and moving differ only in acc, speed and status. The first test checks stops,
 * pins, stop times and section colours. The second checks a day that ends while driving, then an
 * empty day that ends in an error toast.
 */
package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.services.HistoryService;
import com.elterix.geolocsol.ui.activities.HistoryMapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubs.server.FleetServer;

/**
 * How HistoryMapActivity cuts a day of points into stops and coloured sections, on a hand-made
 * day: parked at A, driving to B, parked at B, driving to C, parked at C. While parked, the
 * tracker's position drifts once (A2 near A, B2 near B).
 */
@RunWith(RobolectricTestRunner.class)
public class HistorySectionsTest {
    /**
     * A to C run north-east in steps of 0.02 degrees in both latitude and longitude. A2 lies
     * 0.0003 degrees north of A and B2 0.0004 degrees west of B: drifts that must neither split a
     * stop nor enter a section.
     */
    static final LatLng A = new LatLng(33.50, -7.60);
    static final LatLng A2 = new LatLng(33.5003, -7.60);
    static final LatLng M1 = new LatLng(33.52, -7.58);
    static final LatLng M2 = new LatLng(33.54, -7.56);
    static final LatLng B = new LatLng(33.56, -7.54);
    static final LatLng B2 = new LatLng(33.56, -7.5404);
    static final LatLng N1 = new LatLng(33.58, -7.52);
    static final LatLng C = new LatLng(33.60, -7.50);

    @Test
    public void stopsGetPinsAndTheirTimesAndTheDrivesJoinedSections() {
        TestSupport.grantLocation();
        // Set before the activity opens; the thirteen points give stops at A from 08:00 to 08:10,
        // at B from 08:14 to 08:24 and at C from 08:27 to 08:32, with the drives in between.
        HistoryService.carList = new ArrayList<>(Arrays.asList(
                parked("08:00", A), parked("08:05", A2), parked("08:10", A),
                moving("08:11", A), moving("08:12", M1), moving("08:13", M2),
                parked("08:14", B), parked("08:19", B2), parked("08:24", B),
                moving("08:25", B), moving("08:26", N1),
                parked("08:27", C), parked("08:32", C)));
        GoogleMap map = openMap();

        // Departure on the first point, a pin per stop, the arrival on the last; each pin's
        // info gives the times of its stop, from its first parked point to its last.
        List<Marker> markers = map.getMarkers();
        // The marker order is asserted as well: the departure pin at A, the stop pin at B, the
        // arrival pin at C. A and C get the departure and arrival icons although both are also
        // stops.
        assertEquals(Arrays.asList(A, B, C), positions(markers));
        assertEquals(Arrays.asList(R.drawable.pindepart, R.drawable.car_red, R.drawable.pinarrivee),
                Arrays.asList(icon(markers.get(0)), icon(markers.get(1)), icon(markers.get(2))));
        // A's stop runs from its first parked point at 08:00 to its last at 08:10, giving
        // 00:10:00; the moving point at A at 08:11 is not counted. For C, 08:27 to 08:32 gives
        // 00:05:00.
        assertEquals("08:00:00 à 08:10:00- Durée:00:10:00", stopField(markers.get(0)));
        assertEquals("08:14:00 à 08:24:00- Durée:00:10:00", stopField(markers.get(1)));
        assertEquals("08:27:00 à 08:32:00- Durée:00:05:00", stopField(markers.get(2)));

        // A section per drive, from the departure to B and from B to C: each starts where the
        // one before ends and reaches its stop, in a colour of the palette. The drifted parked
        // points are on no section.
        List<Polyline> sections = map.getPolylines();
        assertEquals(2, sections.size());
        List<LatLng> first = sections.get(0).getPoints();
        List<LatLng> second = sections.get(1).getPoints();
        // Section one starts at the departure point and must end on B itself, not on M2; the line
        // after requires section two to begin where section one ended.
        assertEquals(A, first.get(0));
        assertEquals("first section ends at stop B: " + first, B, first.get(first.size() - 1));
        assertEquals(first.get(first.size() - 1), second.get(0));
        assertEquals("second section ends at stop C: " + second, C, second.get(second.size() - 1));
        // containsAll leaves order and extra points free; only the presence of the drive's own
        // points is checked.
        assertTrue(first.containsAll(Arrays.asList(M1, M2)));
        assertTrue(second.contains(N1));
        for (Polyline section : sections) {
            assertFalse(section.getPoints().contains(A2));
            assertFalse(section.getPoints().contains(B2));
            // Only membership in TripHistoryTest.PALETTE is checked, not which colour a given
            // section gets.
            assertTrue(TripHistoryTest.PALETTE.contains(section.getColor()));
        }

        // The points list: departure, B and C, each point in the colour of its pin's section.
        ListView list = activity.findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Rows are built straight from the adapter with no recycled view, so they can be read
            // without laying out the ListView.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        // The departure row has a fixed colour of its own; B's row takes the colour of section
        // one, the drive that ends at B, and C's row the colour of section two.
        assertEquals(Arrays.asList(Color.argb(255, 27, 134, 13), sections.get(0).getColor(), sections.get(1).getColor()),
                Arrays.asList(pointColour(rows.get(0)), pointColour(rows.get(1)), pointColour(rows.get(2))));
    }

    @Test
    public void aDayEndingOnTheRoadKeepsItsLastDriveAndAnEmptyDayShowsNone() {
        TestSupport.grantLocation();
        // Two parked points at A, then three moving ones, and no stop after them.
        HistoryService.carList = new ArrayList<>(Arrays.asList(
                parked("08:00", A), parked("08:10", A), moving("08:11", A), moving("08:12", M1), moving("08:13", M2)));
        // One section is expected; it starts at A and its last two points are M1 then M2, so the
        // last drive is drawn although no stop closes it.
        List<Polyline> sections = openMap().getPolylines();
        assertEquals(1, sections.size());
        List<LatLng> drive = sections.get(0).getPoints();
        assertEquals(A, drive.get(0));
        assertEquals(Arrays.asList(M1, M2), drive.subList(drive.size() - 2, drive.size()));

        // A second activity is built from the same intent on an empty list. The test waits for the
        // error toast, then advances the looper one second so delayed tasks still queued run
        // before it ends.
        HistoryService.carList = new ArrayList<>();
        Robolectric.buildActivity(HistoryMapActivity.class, activity.getIntent()).setup();
        TestSupport.waitFor(() -> "Une erreur s'est produite, veuillez réessayer!".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int pointColour(View row) {
        // The dot's background is a GradientDrawable; the default colour of its colour list is the
        // fill that was set.
        return ((GradientDrawable) row.findViewById(R.id.point).getBackground()).getColor().getDefaultColor();
    }

    private HistoryMapActivity activity;

    private GoogleMap openMap() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryMapActivity.class)
                .putExtra("CarName", "Camion 01");
        activity = Robolectric.buildActivity(HistoryMapActivity.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] found = new GoogleMap[1];
        // getMapAsync hands over the map in a callback, so a one-element array carries it out of
        // the lambda; waitFor polls until the map exists and holds at least one marker.
        fragment.getMapAsync(googleMap -> found[0] = googleMap);
        TestSupport.waitFor(() -> found[0] != null && !found[0].getMarkers().isEmpty());
        return found[0];
    }

    private static Car parked(String time, LatLng at) {
        // Parked fixes have acc 0 and speed 0, moving ones acc 1 and speed 45; the status strings
        // are passed through unchanged.
        return point(time, at, 0, 0, "00000000");
    }

    private static Car moving(String time, LatLng at) {
        return point(time, at, 1, 45, "00000003");
    }

    /** A fix of Camion 01 on 10 March 2026 at the given GMT+1 time. */
    private static Car point(String time, LatLng at, int acc, int speed, String status) {
        // clear() zeroes every field, seconds and milliseconds included, so each point falls
        // exactly on its minute and the expected stop times such as 08:00:00 are exact.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+1"));
        day.clear();
        // The time is "HH:mm": characters 0 and 1 are the hour and the minute starts at index 3,
        // so "08:14" gives 8 and 14.
        day.set(2026, Calendar.MARCH, 10, Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(3)));
        Car car = new Car();
        car.setCarId(1001);
        car.setCarName("Camion 01");
        car.setLatitude(at.latitude);
        car.setLongitude(at.longitude);
        car.setAcc(acc);
        car.setSpeed(speed);
        car.setStatus(status);
        car.setValid(1);
        car.setMileage(184250);
        car.setGpsTime(FleetServer.trackerTime(day.getTimeInMillis()));
        return car;
    }

    private static List<LatLng> positions(List<Marker> markers) {
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : markers) {
            positions.add(marker.getPosition());
        }
        return positions;
    }

    private static int icon(Marker marker) {
        return marker.getIcon().getResourceId();
    }

    /** The stop field of a pin's title (name|speed|mileage|time|lat,lng|valid|stop). */
    private static String stopField(Marker marker) {
        // split takes a regular expression, hence the escaped pipe; index 6 is the seventh field,
        // the stop.
        return marker.getTitle().split("\\|")[6];
    }
}
