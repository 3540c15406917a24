package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elterix.geolocsol.adapters.CarAdapter;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.services.CarService;
import com.elterix.geolocsol.ui.activities.GestionCarActivity;
import com.elterix.geolocsol.ui.activities.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * The car list of the live map: its groups, a row's checkbox and tap, and the commands
 * that a swipe right or left reveals.
 */
@RunWith(RobolectricTestRunner.class)
public class CarListTest {
    private MainActivity main;
    private GoogleMap map;
    private ListView list;

    @Before
    public void grantLocation() {
        TestSupport.grantLocation();
    }

    @Test
    public void listShowsGroupsTogglesMarkersAndZooms() {
        openList();

        // A header per group, followed by that group's cars.
        assertEquals(Arrays.asList("# Direction", "Berline 04", "SUV 05"), sectionOf("Direction"));
        assertEquals(Arrays.asList("# Livraison", "Camion 01", "Camion 02", "Fourgon frigo 03"),
                sectionOf("Livraison"));

        // The checkbox takes the car's marker off the map, and puts it back.
        View row = showRow("Camion 02");
        CheckBox check = (CheckBox) row.findViewById(R.id.itemCheck);
        assertTrue(check.isChecked());
        tap(check);
        assertFalse(check.isChecked());
        assertNotNull(markerOf("Camion 01"));
        assertEquals(null, markerOf("Camion 02"));
        tap(check);
        assertTrue(check.isChecked());
        assertNotNull(markerOf("Camion 02"));

        // Tapping the row closes the list, centres the map on the car and opens its info window.
        tap(showRow("SUV 05").findViewById(R.id.itemClick));
        assertEquals(View.INVISIBLE, list.getVisibility());
        Marker suv = markerOf("SUV 05");
        LatLng target = map.getCameraPosition().target;
        assertEquals(suv.getPosition().latitude, target.latitude, 1e-9);
        assertEquals(suv.getPosition().longitude, target.longitude, 1e-9);
        assertTrue(suv.isInfoWindowShown());

        // A car adapter also serves a list of its own, empty at first and then filled.
        ArrayList<Car> cars = new ArrayList<>();
        CarAdapter adapter = new CarAdapter(main, R.layout.item_car, cars, null);
        ListView own = new ListView(main);
        own.setAdapter(adapter);
        cars.addAll(CarService.carList);
        adapter.notifyDataSetChanged();
        own.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        own.layout(0, 0, 480, 100);
        own.scrollListBy(1000);
        int last = own.getLastVisiblePosition();
        assertTrue(own.getFirstVisiblePosition() > 0);
        assertEquals(cars.get(last).getCarName(), ((TextView) own.getChildAt(own.getChildCount() - 1)
                .findViewById(R.id.itemCarName)).getText().toString());
    }

    @Test
    public void swipesRevealTheCommands() {
        openList();

        // Swipe right: start, stop and reset. Starting the engine opens the SMS app on the
        // tracker's number with the start command of a tracker whose number begins with 3.
        View camion = showRow("Camion 01");
        swipe(camion, 0.1f, 0.9f);
        assertShown(camion, true, true, true, false, false, false);
        tap(camion.findViewById(R.id.itemCarStart));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:%2B212612345678", sms.getDataString());
        assertEquals("(S07,1)", sms.getStringExtra("sms_body"));

        // Swipe left on another row: mileage, way and management; the first row closes. The new
        // mileage goes to the tracker in the command of a tracker whose number begins with 4.
        View camion2 = showRow("Camion 02");
        swipe(camion2, 0.9f, 0.1f);
        assertShown(camion2, false, false, false, true, true, true);
        assertEquals(View.GONE, camion.findViewById(R.id.back).getVisibility());
        tap(camion2.findViewById(R.id.change_km));
        AlertDialog askKm = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(askKm.getWindow().getDecorView()).setText("12500");
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:%2B212612345680", sms.getDataString());
        assertEquals("(4100223344,1,S09,230,1,12500)", sms.getStringExtra("sms_body"));
        tap(camion2.findViewById(R.id.gestion));
        Intent gestion = shadowOf(main).getNextStartedActivity();
        assertEquals(GestionCarActivity.class.getName(), gestion.getComponent().getClassName());
        assertEquals("Camion 02", ((Car) gestion.getSerializableExtra("car")).getCarName());

        // A car with neither a valid tracker number nor a valid SIM number gets no SMS.
        View berline = showRow("Berline 04");
        swipe(berline, 0.1f, 0.9f);
        assertEquals(View.GONE, camion2.findViewById(R.id.back).getVisibility());
        tap(berline.findViewById(R.id.itemCarStart));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.invalide_tracker), ShadowToast.getTextOfLatestToast());

        // A tap on the part of the front still showing closes the row, and only that.
        int[] at = new int[2];
        list.getLocationInWindow(at);
        tapAt(list.getRootView(), at[0] + list.getWidth() - 10, at[1] + berline.getTop() + berline.getHeight() / 2f);
        assertEquals(View.GONE, berline.findViewById(R.id.back).getVisibility());
        assertEquals(0f, berline.findViewById(R.id.front).getTranslationX(), 0f);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /**
     * Logs in as the seed's "flotte" (its five cars: Livraison and Direction), waits for the cars
     * on the map and opens the list with btnMenuOpen.
     */
    private void openList() {
        main = TestSupport.logIn();
        SupportMapFragment mapFragment = (SupportMapFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.container).getChildFragmentManager().findFragmentById(R.id.map);
        final GoogleMap[] found = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> found[0] = googleMap);
        TestSupport.waitFor(() -> found[0] != null && found[0].getMarkers().size() == 5);
        map = found[0];
        list = (ListView) main.findViewById(R.id.listCarView);
        // A finger on the screen puts the window in touch mode, where a list keeps no selection.
        // (The window manager tells the window so, which Robolectric's does not do.)
        Object viewRoot = ReflectionHelpers.callInstanceMethod(main.getWindow().getDecorView(), "getViewRootImpl");
        ReflectionHelpers.callInstanceMethod(viewRoot, "touchModeChanged", ClassParameter.from(boolean.class, true));
        idle(0);
        assertTrue(list.isInTouchMode());
        assertEquals(View.INVISIBLE, list.getVisibility());
        tap(main.findViewById(R.id.btnMenuOpen));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /** The rows of a group as the list shows them: "# name" for the header, then car names. */
    private List<String> sectionOf(String group) {
        List<String> rows = new ArrayList<>();
        for (int position = 0; position < list.getCount(); position++) {
            String text = textOf(rowAt(position));
            if (text.equals("# " + group) || (!rows.isEmpty() && !text.startsWith("# "))) {
                rows.add(text);
            } else if (!rows.isEmpty()) {
                break;
            }
        }
        return rows;
    }

    private static String textOf(View row) {
        TextView header = (TextView) row.findViewById(R.id.list_header_title);
        if (header != null) {
            return "# " + header.getText();
        }
        return ((TextView) row.findViewById(R.id.itemCarName)).getText().toString();
    }

    /** Scrolls the list, with the finger, until the row at this position is fully shown. */
    private View rowAt(int position) {
        for (int i = 0; i < 20; i++) {
            int first = list.getFirstVisiblePosition();
            View row = list.getChildAt(position - first);
            if (row != null && row.getTop() >= 0 && row.getBottom() <= list.getHeight()) {
                return row;
            }
            float from = list.getHeight() * 0.5f;
            drag(list.getWidth() / 2f, from, list.getWidth() / 2f,
                    position <= first ? from + list.getHeight() / 3f : from - list.getHeight() / 3f);
        }
        throw new AssertionError("row " + position + " never came into view");
    }

    private View showRow(String carName) {
        for (int position = 0; position < list.getCount(); position++) {
            if (carName.equals(textOf(rowAt(position)))) {
                return rowAt(position);
            }
        }
        throw new AssertionError(carName + " is not in the list");
    }

    private Marker markerOf(String carName) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().startsWith(carName + "|")) {
                return marker;
            }
        }
        return null;
    }

    private static void assertShown(View row, boolean... shown) {
        ViewGroup back = (ViewGroup) row.findViewById(R.id.back);
        assertEquals(View.VISIBLE, back.getVisibility());
        for (int i = 0; i < shown.length; i++) {
            assertEquals("command " + i, shown[i] ? View.VISIBLE : View.GONE, back.getChildAt(i).getVisibility());
        }
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void answerLatestDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        idle(0);
    }

    /** Swipes across a row of the list, from and to these fractions of its width. */
    private void swipe(View row, float from, float to) {
        float y = row.getTop() + row.getHeight() / 2f;
        drag(list.getWidth() * from, y, list.getWidth() * to, y);
    }

    /** A finger put down on the list, moved in ten steps and lifted. */
    private void drag(float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(down, down + i * 30, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(down, down + 330, MotionEvent.ACTION_UP, x1, y1);
        idle(500);
    }

    /** A tap in the middle of a view, sent to the window's root as the screen would. */
    private void tap(View view) {
        int[] in = new int[2];
        view.getLocationInWindow(in);
        tapAt(view.getRootView(), in[0] + view.getWidth() / 2f, in[1] + view.getHeight() / 2f);
    }

    private void tapAt(View root, float x, float y) {
        long down = SystemClock.uptimeMillis();
        send(root, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        send(root, MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }

    private void touch(long downTime, long time, int action, float x, float y) {
        send(list, MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    private static void send(View target, MotionEvent event) {
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
