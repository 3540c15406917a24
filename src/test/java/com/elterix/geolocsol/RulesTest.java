/*
 * Checks the shared rules of Utils, DateConverter, UserService and CarService under Robolectric by
 * passing them built Car objects or raw reply strings and comparing the results. The last test
 * runs a full car-list load twice against the local FleetServer, relying on static CarService
 * fields and the userPref preferences that outlive a single test.
 */
package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.services.CarService;
import com.elterix.geolocsol.services.UserService;
import com.elterix.geolocsol.utils.DateConverter;
import com.elterix.geolocsol.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import stubs.server.FleetServer;

/**
 * The rules that the screens rest on: tracker time and day bounds, phone numbers, pin colours and
 * the parsing of the server's replies.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Sets the GPS time minutesAgo minutes before now through the tracker-time conversion; 31
     * minutes gives a fix 1,860,000 ms old.
     */
    private static Car car(String numTracker, String status, int speed, int acc, long minutesAgo) {
        Car car = new Car();
        car.setNumTracker(numTracker);
        car.setStatus(status);
        car.setSpeed(speed);
        car.setAcc(acc);
        car.setGpsTime(Utils.getTimeStampFromDate(new Date(System.currentTimeMillis() - minutesAgo * 60000)));
        return car;
    }

    @Test
    public void trackerTimeAndDayBoundsFollowTheTrackerZone() {
        // Tracker time 0 is 2008-08-08 08:08:08 UTC whatever the date: GMT+1 has no daylight time.
        assertEquals(1218182888000L, Utils.getDateFromTimestamp(0L).getTime());
        // 23:30 UTC is already 00:30 of the next day in GMT+1, so the bounds below must be that
        // later day's, not the UTC day's.
        Date instant = new Date(1773185400000L); // 2026-03-10 23:30 UTC, already the 11th in GMT+1
        // Tracker time holds whole seconds, so the round trip drops milliseconds; the expected
        // value drops them too, though this instant has none.
        assertEquals(instant.getTime() / 1000 * 1000, Utils.getDateFromTimestamp(Utils.getTimeStampFromDate(instant)).getTime());
        // Midnight in GMT+1 is 23:00 UTC, which is 1773185400000 minus 1,800,000 ms.
        assertEquals(1773183600000L, Utils.getStartOfDay(instant).getTime());
        assertEquals(1773183600000L + 24 * 3600000L - 1, Utils.getEndOfDay(instant).getTime());
        // A day with no time of day is expected to give null rather than throw.
        assertNull(DateConverter.formatDateToString("11/03/2026"));
    }

    @Test
    public void phoneNumbersBecomeInternationalOrEmpty() {
        // Expected: non-digits dropped, the extra 999 cut and the leading 0 turned into +212; a
        // number already starting 212 only gains the plus.
        assertEquals("+212612345678", Utils.formatPhoneNumber("tel 0612345678999"));
        assertEquals("+212612345678", Utils.formatPhoneNumber("212612345678"));
        assertEquals("", Utils.formatPhoneNumber("0612"));
        assertEquals("", Utils.formatPhoneNumber("312612345678"));
    }

    @Test
    public void pinColourFollowsStatusAgeAndMotion() {
        // Each case sets tracker number, status, speed, acc and fix age together, so one expected
        // pin does not show which field chose it.
        assertEquals(R.drawable.gps_off_pin, Utils.getCarRessource(car("4300556677", "00430100", 50, 1, 1)));
        assertEquals(R.drawable.gps_off_pin, Utils.getCarRessource(car("3012345678", "00000210", 0, 0, 600)));
        assertEquals(R.drawable.greenpin, Utils.getCarRessource(car("4300556677", "00000003", 50, 1, 30)));
        assertEquals(R.drawable.redpin, Utils.getCarRessource(car("3012345678", "00000000", 50, 0, 5)));
        assertEquals(R.drawable.orangepin, Utils.getCarRessource(car("6200112233", "00000001", 0, 1, 5)));
        assertEquals(R.drawable.greypin, Utils.getCarRessource(car("3012345678", "00000003", 50, 1, 31)));
    }

    @Test
    public void parsesTheServersReplies() {
        Context context = RuntimeEnvironment.getApplication();
        UserService users = UserService.getInstance(context);
        // A reply with a user is expected to give false and store its UserId and ExpireTime in
        // userPref; the bare reply null gives true.
        assertFalse(users.parseRequestData("{\"UserId\":101,\"ExpireTime\":517503112}", context));
        assertEquals(101, context.getSharedPreferences("userPref", Context.MODE_PRIVATE).getInt("UserId", 0));
        assertEquals(517503112, context.getSharedPreferences("userPref", Context.MODE_PRIVATE).getInt("ExpireTime", 0));
        assertTrue(users.parseRequestData("null", context));

        Car last = CarService.getInstance(context).parseCarRequestData(
                "{\"DateUpdated\":\"/Date(1773185400000+0000)/\",\"Latitude\":33.5,\"Longitude\":-7.6,"
                        + "\"Speed\":42,\"Valid\":1,\"GpsTime\":555000000}");
        assertEquals(33.5, last.getLatitude(), 0);
        assertEquals(-7.6, last.getLongitude(), 0);
        assertEquals(42, last.getSpeed());
        assertEquals(555000000L, last.getGpsTime());
        assertEquals(null, CarService.getInstance(context).parseCarRequestData("null"));
    }

    @Test
    public void carListKeepsItsCarsAndMarksTheMovedOnes() {
        FleetServer server = TestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so UserId is stored before getAllCarLocation runs.
        context.getSharedPreferences("userPref", Context.MODE_PRIVATE).edit().putInt("UserId", 101).commit();
        // carList is static and may still hold an earlier test's list; clearing it lets the wait
        // below see only this load.
        CarService.carList = null;
        CarService service = CarService.getInstance(context);
        service.getAllCarLocation(context);
        TestSupport.waitFor(() -> CarService.carList != null);
        Car first = CarService.carDict.get(1001);
        assertEquals("+212612345678", first.getTelTracker());
        assertEquals("", CarService.carDict.get(1004).getTelTracker());

        // A car that the first load did not have joins the list on the next.
        CarService.carList.remove(CarService.carDict.remove(1005));

        // A minute later, the second load is expected to mark car 1001 moved but not 1002, keeping
        // the same Car object at index 0, so reloads update cars in place.
        server.advanceClock(60000);
        service.getAllCarLocation(context);
        TestSupport.waitFor(first::isMoved);
        assertFalse(CarService.carDict.get(1002).isMoved());
        assertSame(first, CarService.carList.get(0));
        // The removed car comes back at index 4, last of the five, as the same object carDict
        // holds.
        assertEquals("SUV 05", CarService.carDict.get(1005).getCarName());
        assertSame(CarService.carDict.get(1005), CarService.carList.get(4));
    }
}
