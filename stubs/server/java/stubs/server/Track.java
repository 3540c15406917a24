/*
 * Part of the server stand-in (see FleetServer): the app's server and the directions service
 * can't be had here. A Track is one car's day, repeated: a cycle of legs (stop, idle, drive)
 * that the car goes round for ever. From it come the car's fix at any moment, its track points
 * over a time range and its odometer.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

final class Track {

    static final int STOP = 0;
    static final int IDLE = 1;
    static final int DRIVE = 2;

    /** Seconds between two fixes while driving, and while standing (stop or idle). */
    static final long DRIVE_STEP = 60;
    static final long STAND_STEP = 300;

    static final double EARTH_KM = 6371.0;

    /** One car's state at a moment. */
    static final class Fix {
        long time;          // epoch seconds
        double lat;
        double lng;
        int kind;           // STOP, IDLE or DRIVE
        int acc;
        int speed;          // km/h
        int head;           // degrees
        double odometer;    // km
        String status;      // set by FleetServer
        int valid;
    }

    private static final class Leg {
        int kind;
        long start;         // seconds from the start of the cycle
        long seconds;
        double[][] path;    // one point for stop/idle, from..to for drive
        double[] cumKm;     // km from the path start to each point
        double km;
        double kmBefore;    // km from the start of the cycle to the start of this leg
        int head;
        int speed;
    }

    private final List<Leg> legs = new ArrayList<>();
    private final long period;
    private final double cycleKm;

    /** Epoch seconds of the anchor, the cycle position then and the odometer then. */
    private final long anchor;
    private final long phase;
    private final double anchorKm;

    Track(JsonArray cycle, long anchor, long nowAtMinute, double anchorKm, String name) {
        int n = cycle.size();
        if (n < 2) {
            throw new IllegalArgumentException(name + ": a cycle needs at least two legs");
        }
        double[][] places = new double[n][];
        for (int i = 0; i < n; i++) {
            JsonObject o = cycle.get(i).getAsJsonObject();
            if (o.has("stop")) {
                places[i] = point(o.get("stop"));
            } else if (o.has("idle")) {
                places[i] = point(o.get("idle"));
            }
        }
        long start = 0;
        double km = 0;
        for (int i = 0; i < n; i++) {
            JsonObject o = cycle.get(i).getAsJsonObject();
            Leg leg = new Leg();
            leg.seconds = o.get("minutes").getAsLong() * 60;
            leg.start = start;
            if (o.has("drive")) {
                double[] from = places[(i + n - 1) % n];
                double[] to = places[(i + 1) % n];
                if (from == null || to == null) {
                    throw new IllegalArgumentException(name + ": leg " + i
                            + " drives between legs that are not stops or idles");
                }
                List<double[]> pts = new ArrayList<>();
                pts.add(from);
                for (JsonElement e : o.getAsJsonArray("drive")) {
                    pts.add(point(e));
                }
                pts.add(to);
                leg.kind = DRIVE;
                leg.path = pts.toArray(new double[0][]);
            } else {
                if (places[i] == null) {
                    throw new IllegalArgumentException(name + ": leg " + i + " has no stop, idle or drive");
                }
                leg.kind = o.has("stop") ? STOP : IDLE;
                leg.path = new double[][] {places[i]};
                if (leg.seconds < 2 * STAND_STEP) {
                    throw new IllegalArgumentException(name + ": leg " + i + " stands less than 10 minutes");
                }
            }
            leg.cumKm = new double[leg.path.length];
            for (int k = 1; k < leg.path.length; k++) {
                leg.cumKm[k] = leg.cumKm[k - 1] + distanceKm(leg.path[k - 1], leg.path[k]);
            }
            leg.km = leg.cumKm[leg.path.length - 1];
            leg.kmBefore = km;
            if (leg.kind == DRIVE) {
                leg.speed = (int) Math.round(leg.km / (leg.seconds / 3600.0));
                if (leg.speed <= 20) {
                    throw new IllegalArgumentException(name + ": leg " + i + " drives at " + leg.speed
                            + " km/h, the app takes 20 km/h or less for a stop");
                }
            }
            legs.add(leg);
            start += leg.seconds;
            km += leg.km;
        }
        period = start;
        cycleKm = km;
        // A standing leg keeps the heading of the drive that led to it.
        for (int i = 0; i < 2 * n; i++) {
            Leg leg = legs.get(i % n);
            if (leg.kind == DRIVE) {
                leg.head = bearing(leg.path[leg.path.length - 2], leg.path[leg.path.length - 1]);
            } else {
                leg.head = legs.get((i + n - 1) % n).head;
            }
        }
        this.anchor = anchor;
        this.phase = Math.floorMod(nowAtMinute * 60, period);
        this.anchorKm = anchorKm;
    }

    /** Kilometres the car has covered on one round of its cycle. */
    double cycleKm() {
        return cycleKm;
    }

    /** The car's fix at the given epoch second. */
    Fix at(long time) {
        long c = time - anchor + phase;
        long rounds = Math.floorDiv(c, period);
        long pos = Math.floorMod(c, period);
        Leg leg = legs.get(legs.size() - 1);
        for (Leg l : legs) {
            if (pos < l.start + l.seconds) {
                leg = l;
                break;
            }
        }
        Fix f = new Fix();
        f.time = time;
        f.kind = leg.kind;
        f.acc = leg.kind == STOP ? 0 : 1;
        f.head = leg.head;
        double along = 0;
        if (leg.kind == DRIVE) {
            along = leg.km * (pos - leg.start) / (double) leg.seconds;
            int k = 1;
            while (k < leg.path.length - 1 && leg.cumKm[k] < along) {
                k++;
            }
            double[] a = leg.path[k - 1];
            double[] b = leg.path[k];
            double seg = leg.cumKm[k] - leg.cumKm[k - 1];
            double t = seg == 0 ? 0 : (along - leg.cumKm[k - 1]) / seg;
            f.lat = a[0] + (b[0] - a[0]) * t;
            f.lng = a[1] + (b[1] - a[1]) * t;
            f.head = bearing(a, b);
            f.speed = leg.speed;
        } else {
            f.lat = leg.path[0][0];
            f.lng = leg.path[0][1];
        }
        double km = rounds * cycleKm + leg.kmBefore + along;
        f.odometer = anchorKm + km - kmInto(phase);
        return f;
    }

    private double kmInto(long pos) {
        for (Leg l : legs) {
            if (pos < l.start + l.seconds) {
                return l.kmBefore + (l.kind == DRIVE ? l.km * (pos - l.start) / (double) l.seconds : 0);
            }
        }
        return cycleKm;
    }

    /**
     * Times of the fixes the tracker sends between from and to (epoch seconds, both included):
     * each minute while driving, each five minutes while standing, and at each change of leg.
     */
    TreeSet<Long> fixTimes(long from, long to) {
        TreeSet<Long> times = new TreeSet<>();
        if (from > to) {
            return times;
        }
        long cycleStart = from - Math.floorMod(from - anchor + phase, period);
        for (long cs = cycleStart; cs <= to; cs += period) {
            for (Leg l : legs) {
                long ls = cs + l.start;
                long le = ls + l.seconds;
                if (le <= from || ls > to) {
                    continue;
                }
                if (ls >= from) {
                    times.add(ls);
                }
                long step = l.kind == DRIVE ? DRIVE_STEP : STAND_STEP;
                long t = Math.max(ls, from);
                t = t + Math.floorMod(-t, step);
                for (; t < le && t <= to; t += step) {
                    times.add(t);
                }
            }
        }
        return times;
    }

    static double[] point(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        return new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble()};
    }

    static double distanceKm(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]);
        double la2 = Math.toRadians(b[0]);
        double dLat = la2 - la1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(la1) * Math.cos(la2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static int bearing(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]);
        double la2 = Math.toRadians(b[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLng) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLng);
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
