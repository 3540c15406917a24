package com.elterix.geolocsol.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elterix.geolocsol.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows where an alert happened: one marker at the "Lat" and "Long" extras (decimal strings), titled
 * with the alert's message from the "Speed" extra, and the camera centred on it.
 */
public class MeLocaliserActivity extends FragmentActivity implements OnMapReadyCallback {
    private LatLng position;
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_localiser);

        position = new LatLng(parseCoordinate(getIntent().getStringExtra("Lat")),
                parseCoordinate(getIntent().getStringExtra("Long")));
        message = getIntent().getStringExtra("Speed");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Marker marker = googleMap.addMarker(new MarkerOptions().position(position).title(message));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f));
        marker.showInfoWindow();
    }

    /**
     * A missing or unreadable coordinate reads as 0.
     */
    private double parseCoordinate(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }
}
