/*
 * Checks the live map inside MainActivity against the test server's five-car fleet. openMap starts
 * the server, logs in only when no activity exists yet, and finds the SupportMapFragment among
 * MapFragment's child fragments. It then waits until the map holds five markers. Cars are found by
 * the part of a marker title before the first pipe. serverCar reads the server's current car list
 * over HTTP, so the expected values come from the server rather than from constants. The tests
 * cover pins, counters, filters and map type; the info window and the 30 s refresh after the
 * server clock is advanced; and cars and filter clicks that arrive before the map exists.
 */
package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elterix.geolocsol.services.CarService;
import com.elterix.geolocsol.ui.activities.MainActivity;
import com.elterix.geolocsol.ui.fragments.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import stubs.server.FleetServer;

/**
 * The live fleet map: one pin per car in its status colour, the status counters and
 * filters, the map type menu, the 30 s refresh and a car's info window.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMapTest {
    private static final String MAP_MISSING =
            "L'application n'a pas pu récupérer la map, merci de vérifier les permissions de localisation";
    /**
     * Set by openMap through TestSupport.logIn unless a test has already built its own activity,
     * as the third test does.
     */
    private MainActivity main;
    /**
     * The current activity's map, taken in openMap; markerOf and pinsOnMap read its markers live,
     * so they see each refresh.
     */
    private GoogleMap map;

    @Before
    public void grantLocation() {
        TestSupport.grantLocation();
    }

    @Test
    public void mapShowsTheFleetFiltersAndSwitchesType() {
        openMap();

        // One pin per car of the user, coloured by its status.
        Map<String, Integer> pins = new HashMap<>();
        pins.put("Camion 01", R.drawable.greenpin);
        pins.put("Camion 02", R.drawable.redpin);
        pins.put("Fourgon frigo 03", R.drawable.orangepin);
        pins.put("Berline 04", R.drawable.greypin);
        pins.put("SUV 05", R.drawable.gps_off_pin);
        assertEquals(pins, pinsOnMap());
        // green_orange counts green and orange pins together, 2 here with Camion 01 and Fourgon
        // frigo 03; unticking that box below removes both.
        assertEquals("2", text(R.id.green_orange_nbr));
        assertEquals("1", text(R.id.batterie_secours_nbr));
        assertEquals("1", text(R.id.reb_nbr));
        assertEquals("1", text(R.id.gray_nbr));

        // Unticking a status box takes its pins off; ticking it puts them back.
        CheckBox greenOrange = (CheckBox) main.findViewById(R.id.green_orange);
        assertTrue(greenOrange.isChecked());
        // No looper idle is needed: the markers are checked as soon as performClick returns.
        greenOrange.performClick();
        assertNull(markerOf("Camion 01"));
        assertNull(markerOf("Fourgon frigo 03"));
        // Two of the five pins are gone, leaving three.
        assertEquals(3, map.getMarkers().size());
        ((CheckBox) main.findViewById(R.id.gray)).performClick();
        assertNull(markerOf("Berline 04"));
        greenOrange.performClick();
        ((CheckBox) main.findViewById(R.id.gray)).performClick();
        // Ticking both boxes again must restore the exact name-to-icon map, so the returned pins
        // keep their status colours.
        assertEquals(pins, pinsOnMap());

        // The map type item switches to satellite with labels, and back.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // The same menu item toggles between the two types, so the second click must bring back
        // the normal type.
        shadowOf(main).clickMenuItem(R.id.view_map);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        shadowOf(main).clickMenuItem(R.id.view_map);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void refreshMovesTheDrivingCarAndInfoWindowTellsTheCar() throws Exception {
        FleetServer server = openMap();

        // The info window of a car: name, speed, mileage, time of the fix, position, validity.
        JsonObject berline = serverCar(1004);
        markerOf("Berline 04").showInfoWindow();
        // showInfoWindow makes the map build the window, and getShownInfoWindow returns that view
        // so its fields can be read.
        View window = map.getShownInfoWindow();
        assertNotNull(window);
        assertEquals("Berline 04", text(window, R.id.infoCarName));
        assertEquals("0 Km/h", text(window, R.id.infoCarSpeed));
        // The expected mileage comes from the server's Mileage and is grouped as %,d formats it in
        // the default locale.
        assertEquals(String.format(Locale.getDefault(), "%,d Km", berline.get("Mileage").getAsLong()),
                text(window, R.id.infoCarMileage));
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy à HH:mm:ss", Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        // GpsTime is shifted by FleetServer.TRACKER_OFFSET and multiplied by 1000 to get
        // milliseconds for Date, then formatted in GMT+1.
        assertEquals(df.format(new Date((berline.get("GpsTime").getAsLong() + FleetServer.TRACKER_OFFSET) * 1000)),
                text(window, R.id.infoCarTime));
        assertEquals("33.595,-7.619", text(window, R.id.carLatLong));
        assertEquals("Valide", text(window, R.id.infoCarValid));

        // Thirty seconds on, the map asks again and the driving truck's pin follows it.
        LatLng before = markerOf("Camion 01").getPosition();
        // The server clock moves 30 s so the truck has moved, and the main looper 30 s so the
        // app's refresh can fire; waitFor then polls until the pin's position changes.
        server.advanceClock(30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSupport.waitFor(() -> markerOf("Camion 01") != null && !before.equals(markerOf("Camion 01").getPosition()));
        JsonObject camion = serverCar(1001);
        Marker moved = markerOf("Camion 01");
        // At 40 km/h the truck covers some 0.003 degrees in 30 s; the tolerance is a few seconds.
        assertTrue(Math.abs(moved.getPosition().latitude - before.latitude) > 1e-3);
        // The expected position is read from the server after the refresh, within 5e-4 degrees.
        assertEquals(camion.get("Latitude").getAsDouble(), moved.getPosition().latitude, 5e-4);
        assertEquals(camion.get("Longitude").getAsDouble(), moved.getPosition().longitude, 5e-4);
        // The refresh leaves exactly five markers, one per car.
        assertEquals(5, map.getMarkers().size());
    }

    @Test
    public void carsAndFiltersThatComeBeforeTheMapWaitForIt() {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.server();
        // The car list is fetched straight through CarService with UserId 101 in userPref, and the
        // test waits for the static CarService.carList to be set before any activity exists.
        app.getSharedPreferences("userPref", Context.MODE_PRIVATE).edit().putInt("UserId", 101).commit();
        CarService.getInstance(app).getAllCarLocation(app);
        TestSupport.waitFor(() -> CarService.carList != null);

        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, TestSupport.logInIntent()).create().start();
        main = controller.get();
        CheckBox red = (CheckBox) main.findViewById(R.id.red);
        red.performClick();
        // Two clicks leave the red box ticked again, but its listener has run twice with no map.
        red.performClick();
        // sendBroadcastSync delivers the kgetCarLocation broadcast on this thread before
        // returning; with no map the app shows the MAP_MISSING toast.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("kgetCarLocation"));
        assertEquals(MAP_MISSING, ShadowToast.getTextOfLatestToast());
        // The rest of the lifecycle builds the map; openMap reuses main and requires all five
        // pins, so the earlier cars and the filter state carried over.
        controller.postCreate(null).resume().visible();
        openMap();
    }

    /** Logs in as the seed's "flotte" and waits until the map shows its five cars. */
    private FleetServer openMap() {
        FleetServer server = TestSupport.server();
        if (main == null) {
            main = TestSupport.logIn();
        }
        MapFragment fragment = (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        SupportMapFragment mapFragment = (SupportMapFragment) fragment.getChildFragmentManager()
                .findFragmentById(R.id.map);
        final GoogleMap[] found = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> found[0] = googleMap);
        // Five is the seed's fleet; waiting for exactly five, not for any marker, keeps later
        // checks from reading a half-drawn map.
        TestSupport.waitFor(() -> found[0] != null && found[0].getMarkers().size() == 5);
        map = found[0];
        return server;
    }

    private Map<String, Integer> pinsOnMap() {
        Map<String, Integer> pins = new HashMap<>();
        for (Marker marker : map.getMarkers()) {
            // Key is the title up to the first pipe, the car name; value is the pin's drawable id.
            pins.put(marker.getTitle().split("\\|")[0], marker.getIcon().getResourceId());
        }
        return pins;
    }

    private Marker markerOf(String carName) {
        for (Marker marker : map.getMarkers()) {
            // Appending the pipe stops a name from matching a longer name that starts with it.
            if (marker.getTitle().startsWith(carName + "|")) {
                return marker;
            }
        }
        return null;
    }

    private String text(int id) {
        // Searches the whole window's view tree, not only the map fragment.
        return text(main.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The car as the server reports it now in the user's car list. */
    private static JsonObject serverCar(int carId) throws Exception {
        // With the "\\A" delimiter, next() returns the whole response as one token;
        // try-with-resources closes the scanner and the stream.
        try (InputStream in = new URL("http://127.0.0.1:8089/api/GetCarList?userId=101").openStream();
             Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            for (JsonElement e : JsonParser.parseString(s.next()).getAsJsonArray()) {
                if (e.getAsJsonObject().get("CarId").getAsInt() == carId) {
                    return e.getAsJsonObject();
                }
            }
        }
        // Reached only when no car in the list has that id, which fails the test.
        throw new AssertionError("no car " + carId);
    }
}
