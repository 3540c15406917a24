/*
 * Drives the route screen against the stub server with a fixed device position. After login, the
 * test waits for five car markers and opens the car list. It taps the way button of "Camion 01"
 * and builds the started MapWithAnnotation from the captured intent. It checks the drawn polyline
 * and the two markers, then checks that advancing the server clock and 15 s of looper time redraw
 * the route at the car's new place. It also checks info-window fields, that polling stops while
 * paused, and that destroy releases one location listener. A second test answers a permission
 * request with only coarse location granted and expects a toast, not a second request.
 */
package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.ui.activities.MainActivity;
import com.elterix.geolocsol.ui.activities.MapWithAnnotation;
import com.elterix.geolocsol.utils.Const;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.server.FleetServer;

/**
 * The route from the device to a car: a car row's way button opens MapWithAnnotation,
 * which draws the directions service's route and both markers, then follows the car.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    /**
     * The fake device position serves both as the last known GPS fix and as the expected start of
     * every route.
     */
    private static final LatLng HERE = new LatLng(33.5731, -7.5898);

    @Test
    public void wayButtonShowsTheRouteAndFollowsTheCar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.grantLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(HERE.latitude);
        here.setLongitude(HERE.longitude);
        // The fix is stamped with the current time so it reads as a recent position.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        FleetServer server = TestSupport.server();
        MainActivity main = TestSupport.logIn();
        // The fleet map is nested in the map fragment's child fragment manager.
        GoogleMap fleetMap = mapOf(main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager(), R.id.map);
        // One marker is expected per car, five in all.
        TestSupport.waitFor(() -> fleetMap.getMarkers().size() == 5);
        main.findViewById(R.id.btnMenuOpen).performClick();
        rowOf((ListView) main.findViewById(R.id.listCarView), "Camion 01").findViewById(R.id.way).performClick();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(MapWithAnnotation.class.getName(), route.getComponent().getClassName());
        // The car passed in the FicheCar extra supplies the route's first end point.
        Car car = (Car) route.getSerializableExtra("FicheCar");

        ActivityController<MapWithAnnotation> controller = Robolectric.buildActivity(MapWithAnnotation.class, route).setup();
        GoogleMap map = mapOf(controller.get().getSupportFragmentManager(), R.id.mapviewAnnot);
        TestSupport.waitFor(() -> map.getPolylines().size() == 1);
        LatLng start = new LatLng(car.getLatitude(), car.getLongitude());
        assertRoute(map, start);

        // The car drives on; 15 s later its last position is asked again and the route redrawn.
        server.advanceClock(5 * 60 * 1000);
        // The old polyline is kept so the wait requires a new object, meaning a redraw rather than
        // the same line still present.
        Polyline before = map.getPolylines().get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        TestSupport.waitFor(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0) != before);
        LatLng moved = carMarker(map).getPosition();
        assertNotEquals(start, moved);
        assertRoute(map, moved);

        // The car's window shows its validity, which the device's own hides; a marker without
        // a car's fields shows placeholders.
        map.getMarkers().get(0).showInfoWindow();
        assertEquals(View.GONE, map.getShownInfoWindow().findViewById(R.id.infoCarValid).getVisibility());
        carMarker(map).showInfoWindow();
        assertEquals(View.VISIBLE, map.getShownInfoWindow().findViewById(R.id.infoCarValid).getVisibility());
        map.addMarker(new MarkerOptions().position(HERE).title("Départ")).showInfoWindow();
        assertEquals("-", ((TextView) map.getShownInfoWindow().findViewById(R.id.infoCarName)).getText().toString());

        // Paused, the screen stops asking, and asks again once resumed; it follows the device with
        // one listener, which it lets go when it closes.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This is the listener count while the screen runs; it is the baseline for resume and
        // destroy.
        int listeners = shadowOf(locations).getLocationUpdateListeners().size();
        int[] replies = new int[1];
        // Counts the broadcasts with action kgetCarLastLocation to see whether last-location
        // requests are still answered.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies[0]++;
            }
        }, new IntentFilter("kgetCarLastLocation"));
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The real-time sleep gives any background reply time to arrive before the looper drains.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, replies[0]);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        TestSupport.waitFor(() -> replies[0] > 0);
        // Resuming must not register a second location listener.
        assertEquals(listeners, shadowOf(locations).getLocationUpdateListeners().size());
        controller.pause().stop().destroy();
        // Destroy removes exactly one listener from the baseline.
        assertEquals(listeners - 1, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void aCoarseLocationAloneIsAskedOnce() {
        // This car has only an id and a name, and no location permission is granted here, so the
        // screen asks for it on start.
        Car car = new Car();
        car.setCarId(1001);
        car.setCarName("Camion 01");
        Application app = RuntimeEnvironment.getApplication();
        MapWithAnnotation screen = Robolectric.buildActivity(MapWithAnnotation.class,
                new Intent(app, MapWithAnnotation.class).putExtra("FicheCar", car)).setup().get();
        TestSupport.waitFor(() -> shadowOf(screen).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Answers the request with the first permission denied and the second granted, while the
        // app holds coarse location.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // assertSame proves no new permission request followed; the screen only shows the toast.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        assertEquals("Vous devez accepter les permissions pour bénéficier des options de localisation.",
                ShadowToast.getTextOfLatestToast());
    }

    /** A route from here to the car, and the two markers, the car's at carAt. */
    private static void assertRoute(GoogleMap map, LatLng carAt) {
        Polyline line = map.getPolylines().get(0);
        List<LatLng> points = line.getPoints();
        // More than two points shows a routed path rather than a straight line between the ends.
        assertTrue(points.size() > 2);
        assertNear(HERE, points.get(0));
        assertNear(carAt, points.get(points.size() - 1));
        assertEquals(Const.POLINE_WIDTH, line.getWidth(), 0f);
        assertEquals(Color.BLUE, line.getColor());

        assertEquals(2, map.getMarkers().size());
        Marker me = map.getMarkers().get(0);
        // The marker titles use a "|" after the name, with the device's marker titled first.
        assertTrue(me.getTitle().startsWith("Votre position|"));
        assertNear(HERE, me.getPosition());
        assertNear(carAt, carMarker(map).getPosition());
    }

    private static Marker carMarker(GoogleMap map) {
        Marker car = map.getMarkers().get(1);
        assertTrue(car.getTitle().startsWith("Camion 01|"));
        return car;
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        // The encoded polyline keeps five decimals.
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    private static GoogleMap mapOf(FragmentManager fragments, int id) {
        // A one-slot array holds the map because the lambda can only capture effectively final
        // locals. The callback may come later, hence the wait.
        final GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) fragments.findFragmentById(id)).getMapAsync(googleMap -> found[0] = googleMap);
        TestSupport.waitFor(() -> found[0] != null);
        return found[0];
    }

    /** The list row of a car, as the list's adapter makes it. */
    private static View rowOf(ListView list, String carName) {
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            // A null convertView makes the adapter build a fresh row. The row isn't attached to
            // the list, but its buttons carry the adapter's listeners.
            View row = adapter.getView(position, null, list);
            TextView name = (TextView) row.findViewById(R.id.itemCarName);
            if (name != null && carName.contentEquals(name.getText())) {
                return row;
            }
        }
        // The assertion fails when no row's name text matches the car name.
        throw new AssertionError(carName + " is not in the list");
    }
}
