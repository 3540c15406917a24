package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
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
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import stubs.server.FleetServer;

/**
 * The route from the device to a car (issue 5): a car row's way button opens MapWithAnnotation,
 * which draws the directions service's route and both markers, then follows the car.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    private static final LatLng HERE = new LatLng(33.5731, -7.5898);

    @Test
    public void wayButtonShowsTheRouteAndFollowsTheCar() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.grantLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(HERE.latitude);
        here.setLongitude(HERE.longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        FleetServer server = TestSupport.server();
        MainActivity main = TestSupport.logIn();
        GoogleMap fleetMap = mapOf(main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager(), R.id.map);
        TestSupport.waitFor(() -> fleetMap.getMarkers().size() == 5);
        main.findViewById(R.id.btnMenuOpen).performClick();
        rowOf((ListView) main.findViewById(R.id.listCarView), "Camion 01").findViewById(R.id.way).performClick();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(MapWithAnnotation.class.getName(), route.getComponent().getClassName());
        Car car = (Car) route.getSerializableExtra("FicheCar");

        MapWithAnnotation screen = Robolectric.buildActivity(MapWithAnnotation.class, route).setup().get();
        GoogleMap map = mapOf(screen.getSupportFragmentManager(), R.id.mapviewAnnot);
        TestSupport.waitFor(() -> map.getPolylines().size() == 1);
        LatLng start = new LatLng(car.getLatitude(), car.getLongitude());
        assertRoute(map, start);

        // The car drives on; 15 s later its last position is asked again and the route redrawn.
        server.advanceClock(5 * 60 * 1000);
        Polyline before = map.getPolylines().get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        TestSupport.waitFor(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0) != before);
        LatLng moved = carMarker(map).getPosition();
        assertNotEquals(start, moved);
        assertRoute(map, moved);
    }

    /** A route from here to the car, and the two markers, the car's at carAt. */
    private static void assertRoute(GoogleMap map, LatLng carAt) {
        Polyline line = map.getPolylines().get(0);
        List<LatLng> points = line.getPoints();
        assertTrue(points.size() > 2);
        assertNear(HERE, points.get(0));
        assertNear(carAt, points.get(points.size() - 1));
        assertEquals(Const.POLINE_WIDTH, line.getWidth(), 0f);
        assertEquals(Color.BLUE, line.getColor());

        assertEquals(2, map.getMarkers().size());
        Marker me = map.getMarkers().get(0);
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
        final GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) fragments.findFragmentById(id)).getMapAsync(googleMap -> found[0] = googleMap);
        TestSupport.waitFor(() -> found[0] != null);
        return found[0];
    }

    /** The list row of a car, as the list's adapter makes it. */
    private static View rowOf(ListView list, String carName) {
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            View row = adapter.getView(position, null, list);
            TextView name = (TextView) row.findViewById(R.id.itemCarName);
            if (name != null && carName.contentEquals(name.getText())) {
                return row;
            }
        }
        throw new AssertionError(carName + " is not in the list");
    }
}
