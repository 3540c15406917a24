// Stand-in for the Google Play services class of this name, doing only what the app needs here.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws no tiles. It keeps what the app puts on it (markers, polylines, camera, map
 * type and flags) so that a run or a test can read it back, and shows the marker info window in
 * the map area of its SupportMapFragment.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int NORMAL_BACKGROUND = 0xffede9e1;
    private static final int HYBRID_BACKGROUND = 0xff55624a;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole window, or null to let the map frame getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The window's contents, or null for the default contents (the title). */
        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void removeMarker(Marker marker) {
            if (markers.remove(marker) && marker == infoWindowMarker) {
                hideInfoWindow();
            }
        }

        @Override
        public void showInfoWindow(Marker marker) {
            showInfoWindowOf(marker);
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    };

    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);

    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapLoadedCallback mapLoadedCallback;

    /** The fragment's map area, while its view exists. */
    private FrameLayout mapArea;
    private FrameLayout infoWindowFrame;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private boolean infoWindowIsContents;

    GoogleMap(Context context) {
        this.context = context;
    }

    // ---- Markers and polylines ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerHost);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline, and closes the info window. */
    public void clear() {
        markers.clear();
        polylines.clear();
        hideInfoWindow();
    }

    /** Test-facing: the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Test-facing: the polylines now on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    // ---- Map type and flags ----

    public void setMapType(int type) {
        mapType = type;
        if (mapArea != null) {
            mapArea.setBackgroundColor(backgroundFor(type));
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- Camera ----

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** Moves at once, like moveCamera; there is no animation to watch. */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : cameraPosition.target;
        float zoom = update.zoom != null ? update.zoom : cameraPosition.zoom;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        final CameraPosition moved = new CameraPosition(target, zoom);
        cameraPosition = moved;
        // The real map reports camera changes later on the main thread, to the listeners set then.
        mainHandler.post(() -> {
            if (cameraMoveListener != null) {
                cameraMoveListener.onCameraMove();
            }
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(moved);
            }
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    // ---- Loading ----

    /** Called once, on the main looper, when the map area has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        deliverMapLoadedIfLaidOut();
    }

    private void deliverMapLoadedIfLaidOut() {
        final OnMapLoadedCallback callback = mapLoadedCallback;
        if (callback == null || mapArea == null || !mapArea.isLaidOut()) {
            return;
        }
        mapLoadedCallback = null;
        mainHandler.post(callback::onMapLoaded);
    }

    // ---- Info window ----

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Test-facing: the view of the info window now shown, or null when none is. */
    public View getShownInfoWindow() {
        return infoWindowView;
    }

    private void showInfoWindowOf(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            return;
        }
        View view = null;
        boolean contents = true;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view != null) {
                contents = false;
            } else {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null) {
            if (marker.getTitle() == null) {
                hideInfoWindow();
                return;
            }
            TextView title = new TextView(mapArea != null ? mapArea.getContext() : context);
            title.setText(marker.getTitle());
            view = title;
        }
        if (infoWindowFrame != null) {
            infoWindowFrame.removeAllViews();
        }
        infoWindowMarker = marker;
        infoWindowView = view;
        infoWindowIsContents = contents;
        placeInfoWindow();
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
        if (infoWindowFrame != null) {
            infoWindowFrame.removeAllViews();
            infoWindowFrame.setVisibility(View.GONE);
        }
    }

    /** Puts the shown window in the middle of the map area, when there is one. */
    private void placeInfoWindow() {
        if (infoWindowFrame == null || infoWindowView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) infoWindowView.getParent();
        if (parent != null && parent != infoWindowFrame) {
            // The app keeps this view elsewhere; it is only recorded, not moved.
            return;
        }
        if (parent == null) {
            infoWindowFrame.addView(infoWindowView);
        }
        if (infoWindowIsContents) {
            int pad = (int) (8 * infoWindowFrame.getResources().getDisplayMetrics().density);
            infoWindowFrame.setPadding(pad, pad, pad, pad);
            infoWindowFrame.setBackgroundColor(Color.WHITE);
        } else {
            infoWindowFrame.setPadding(0, 0, 0, 0);
            infoWindowFrame.setBackground(null);
        }
        infoWindowFrame.setVisibility(View.VISIBLE);
    }

    // ---- The fragment's view ----

    void attachView(FrameLayout area) {
        mapArea = area;
        area.setBackgroundColor(backgroundFor(mapType));
        infoWindowFrame = new FrameLayout(area.getContext());
        infoWindowFrame.setVisibility(View.GONE);
        infoWindowFrame.setOnClickListener(v -> {
            if (infoWindowClickListener != null && infoWindowMarker != null) {
                infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
        });
        area.addView(infoWindowFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        area.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                mainHandler.post(this::deliverMapLoadedIfLaidOut));
        placeInfoWindow();
        deliverMapLoadedIfLaidOut();
    }

    void detachView() {
        if (infoWindowFrame != null) {
            infoWindowFrame.removeAllViews();
        }
        infoWindowFrame = null;
        mapArea = null;
    }

    private static int backgroundFor(int type) {
        return type == MAP_TYPE_HYBRID ? HYBRID_BACKGROUND : NORMAL_BACKGROUND;
    }
}
