/*
 * Downloads a directions response from the URL given at construction on a background thread, and
 * hands the first route's overview line to the listener on the main thread as a blue
 * PolylineOptions of width Const.POLINE_WIDTH. doInBackground reads the body as UTF-8 text, takes
 * routes[0].overview_polyline.points, decodes it to LatLng points and adds them in order; its
 * params are not read. A failed download, malformed JSON, an empty routes array and a truncated
 * polyline all end in the same line without points instead of an error.
 */
package com.elterix.geolocsol.connections;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.elterix.geolocsol.utils.Const;
import com.elterix.geolocsol.utils.OnGetRouteFinished;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the directions service for a route and hands its overview line to the listener on the
 * main thread. When there is no route the line handed over has no points.
 */
public class AsyncGoogleRoute extends AsyncTask<String, Void, PolylineOptions> {

    /**
     * Applies to both the connect and the read wait, so a server that never answers ends the task
     * after 15 s in either phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final String url;
    private final OnGetRouteFinished listener;

    public AsyncGoogleRoute(String url, OnGetRouteFinished listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected PolylineOptions doInBackground(String... params) {
        // Built before the request so that every failure caught below still returns a line for
        // onPostExecute to pass on.
        PolylineOptions rectLine = new PolylineOptions().width(Const.POLINE_WIDTH).color(Color.BLUE);
        try {
            JSONArray routes = new JSONObject(download(url)).getJSONArray("routes");
            if (routes.length() > 0) {
                String points = routes.getJSONObject(0).getJSONObject("overview_polyline").getString("points");
                for (LatLng point : decodePolyline(points)) {
                    rectLine.add(point);
                }
            }
        } catch (IOException | JSONException e) {
            Log.d("AsyncGoogleRoute", "No route: " + e.getMessage());
        }
        return rectLine;
    }

    @Override
    protected void onPostExecute(PolylineOptions rectLine) {
        listener.getRouteFinished(rectLine);
    }

    private static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // HttpURLConnection throws an IOException here for an error status, so an error page
            // never reaches the JSON parser.
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs after the inner finally has closed the stream, and frees the connection even
            // when reading failed.
            connection.disconnect();
        }
    }

    /**
     * Decodes an encoded polyline: each coordinate is the difference from the previous one, in
     * 1e-5 degrees, zigzag-signed and written as 5-bit chunks offset by 63, low chunk first, with
     * 0x20 marking that another chunk follows.
     */
    private static List<LatLng> decodePolyline(String encoded) throws JSONException {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] deltas = new int[2];
            for (int i = 0; i < deltas.length; i++) {
                int result = 0;
                int shift = 0;
                int b;
                do {
                    // A last chunk that still carries the continuation bit, or a latitude with no
                    // longitude after it, ends decoding with a JSONException, which doInBackground
                    // handles like any bad response.
                    if (index >= encoded.length()) {
                        throw new JSONException("Truncated polyline");
                    }
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zigzag sign: a set low bit means negative. Example: a result of 3 gives ~(1) =
                // -2, and a result of 4 gives 2.
                deltas[i] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += deltas[0];
            lng += deltas[1];
            // The running sums are in 1e-5 degrees: a sum of 4850000 becomes 48.5.
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
