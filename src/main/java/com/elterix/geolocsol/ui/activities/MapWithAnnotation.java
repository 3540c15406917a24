/*
 * Shows the user's position, a tracked car and the route between them on a map, and refreshes the
 * car's position while the screen is visible. onMapReady takes the car from the "FicheCar" extra
 * and calls setMap. setMap checks location permissions, starts fused location updates once and
 * reads the last known position, then drawRoute asks AsyncGoogleRoute for a route, and
 * getRouteFinished redraws the polyline and both markers. While resumed, a 15-second timer asks
 * CarService for the car's latest position, and the "kgetCarLastLocation" broadcast copies it into
 * carFromBundle and runs setMap again with moveCamera off. latitude, longitude, zoom and
 * moveCamera are the state these callbacks share.
 */
package com.elterix.geolocsol.ui.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.adapters.CarInfoWindowAdapter;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.connections.AsyncGoogleRoute;
import com.elterix.geolocsol.services.CarService;
import com.elterix.geolocsol.utils.Const;
import com.elterix.geolocsol.utils.OnGetRouteFinished;
import com.elterix.geolocsol.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MapWithAnnotation extends FragmentActivity implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback, OnGetRouteFinished {

	/**
	 * The user's position. Both the last-known-location lookup in setMap and every fused location
	 * update write it, and drawRoute and getRouteFinished read whatever value is current.
	 */
	double latitude, longitude;
	GoogleMap mapView = null;
	/**
	 * Starts at 8 and then follows the camera through onCameraChange, so a later camera move keeps
	 * the zoom the user chose.
	 */
	float zoom = 8f;
	/**
	 * True only for draws started from onMapReady or a permission grant. The broadcast receiver
	 * clears it, so periodic refreshes leave the camera where the user put it.
	 */
	boolean moveCamera = true;
	/**
	 * The car shown on the map. onMapReady sets it from the intent, and the receiver updates it in
	 * place, so fields the refresh does not copy, such as name and mileage, keep their first
	 * values.
	 */
	Car carFromBundle;
	SimpleDateFormat df;
	private CarService carService;
	private static final int MY_LOCATION_PERMISSIONS = 11;
	FusedLocationProviderClient mFusedLocationClient;
	LocationRequest request;

	private static final long UPDATE_INTERVAL = 5000;
	private static final long FASTEST_INTERVAL = 5000;

	/**
	 * A 15000 ms countdown whose tick does nothing. onFinish requests a fresh car position and
	 * restarts itself, so it repeats every 15 seconds until onPause or onDestroy cancels it. If no
	 * car is loaded when it finishes, it stays stopped until the next onResume.
	 */
	private CountDownTimer timer = new CountDownTimer(15000, 1000) {
		public void onTick(long millisUntilFinished) {

		}

		public void onFinish() {
			if (carFromBundle != null) {
				carService.getCarLastLocation(getApplicationContext(), carFromBundle.getCarId());
				timer.start();
			}
		}
	};

	/**
	 * Fused updates only refresh the stored user coordinates and do not redraw, so a new position
	 * appears at the next route draw.
	 */
	private LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			onLocationChanged(locationResult.getLastLocation());
		}
	};

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the position-related fields are copied. When the extras hold no "Car", the old
			// values are kept but the map is still redrawn.
			Bundle data = intent.getExtras();
			if (data != null) {
				Car car = (Car) data.getSerializable("Car");
				if (car != null) {
					carFromBundle.setLastUpdate(car.getLastUpdate());
					carFromBundle.setLatitude(car.getLatitude());
					carFromBundle.setLongitude(car.getLongitude());
					carFromBundle.setSpeed(car.getSpeed());
					carFromBundle.setValid(car.getValid());
					carFromBundle.setGpsTime(car.getGpsTime());
				}
				Log.d("Get last Location", carFromBundle.getLatitude() + " , " + carFromBundle.getLongitude());
				moveCamera = false;
				setMap();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_with_annotation);
		initialize();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("kgetCarLastLocation"));
	}

	private void initialize() {
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.mapviewAnnot);
		mapFragment.getMapAsync(this);
		carService = CarService.getInstance(getApplicationContext());

		// Dates on the car marker are printed in Const.TIME_ZONE whatever the device's own zone
		// is.
		df = new SimpleDateFormat("dd/MM/yyyy à HH:mm:ss", Locale.getDefault());
		df.setTimeZone(TimeZone.getTimeZone(Const.TIME_ZONE));

		// A 5000 ms interval at high accuracy, used by setMap's single requestLocationUpdates
		// call.
		request = new LocationRequest();
		request.setInterval(UPDATE_INTERVAL);
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		timer.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		timer.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy");
		timer.cancel();
		if (mFusedLocationClient != null)
			mFusedLocationClient.removeLocationUpdates(locationCallback);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		Log.d("Zoom", "Zoom: " + cameraPosition.zoom);
		zoom = cameraPosition.zoom;
	}

	private void setMap() {

		// Either missing permission triggers a request and ends this call. Drawing resumes from
		// onRequestPermissionsResult if the user grants them.
		List<String> listPermissionsNeeded = new ArrayList<String>();

		int locationFinePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		int locationCoarsePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		if (locationFinePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (locationCoarsePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this,
					listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MY_LOCATION_PERMISSIONS);
			return;
		}

		// Location updates are asked for once, and stopped in onDestroy.
		if (mFusedLocationClient == null) {
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
			mFusedLocationClient.requestLocationUpdates(request, locationCallback, null);
		}
		// Reads the last known position on every call, so a route can be drawn at once instead of
		// waiting for the first update. A null location or a failure shows the permissions toast
		// and draws nothing.
		mFusedLocationClient.getLastLocation()
				.addOnSuccessListener(this, new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();

							// The route needs a map to draw on, so none is requested until
							// onMapReady has stored it.
							if (mapView != null)
								drawRoute();
						} else {
							Toast.makeText(getApplicationContext(),
									"L'application n'a pas pu récupérer la map, merci de vérifier les permissions de localisation",
									Toast.LENGTH_LONG).show();
						}
					}
				}).addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						Toast.makeText(getApplicationContext(),
								"L'application n'a pas pu récupérer la map, merci de vérifier les permissions de localisation",
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Called by locationCallback with the latest fix. A null location keeps the previous
	 * coordinates.
	 */
	public void onLocationChanged(Location location) {
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	private void drawRoute() {
		// Request a route from the user's position to the car
		double latCar = carFromBundle.getLatitude();
		double lngCar = carFromBundle.getLongitude();
		// The URL combines the route-service format string, the user as origin and the car as
		// destination (each as "lat,lng"), and the API key. This activity is passed as the
		// OnGetRouteFinished callback, so the polyline comes back through getRouteFinished.
		AsyncGoogleRoute routeGetter = new AsyncGoogleRoute(getResources().getString(R.string.kGoogleRouteServiceFormat)
				+ "?origin=" + latitude + "," + longitude + "&destination=" + latCar + "," + lngCar + "&sensor=true"
				+ "&key=" + getString(R.string.route_api_key), this);
		routeGetter.execute("");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MY_LOCATION_PERMISSIONS: {
			// If request is cancelled, the result arrays are empty. setMap needs every permission
			// it asked for, or it would ask again.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& (grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
				// Set again so that the first draw after the grant centers the camera on the user.
				moveCamera = true;
				setMap();
			} else {
				Toast.makeText(getApplicationContext(),
						"Vous devez accepter les permissions pour bénéficier des options de localisation.",
						Toast.LENGTH_LONG).show();
			}
			return;
		}
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Without extras carFromBundle stays null, so nothing is drawn and the refresh timer stops
		// at its first finish.
		mapView = googleMap;
		Bundle data = getIntent().getExtras();
		if (data != null) {
			carFromBundle = (Car) data.getSerializable("FicheCar");
			moveCamera = true;
			setMap();
		}
	}

	@Override
	public void getRouteFinished(PolylineOptions rectLine) {

		// Repeats setMap's permission check because the route reply arrives later. If a permission
		// is missing by then, it asks again and skips drawing.
		List<String> listPermissionsNeeded = new ArrayList<String>();

		int locationFinePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		int locationCoarsePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		if (locationFinePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (locationCoarsePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this,
					listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MY_LOCATION_PERMISSIONS);
			return;
		}

		// Map settings
		mapView.setMyLocationEnabled(false);
		mapView.setTrafficEnabled(false);
		mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mapView.setInfoWindowAdapter(new CarInfoWindowAdapter(this));
		mapView.getUiSettings().setZoomControlsEnabled(false);
		mapView.setOnCameraChangeListener(this);

		LatLng pinCurrent = new LatLng(latitude, longitude);
		// Both marker titles are seven fields joined by "|": name, speed, mileage, date,
		// "lat,lng", valid flag and a closing "-". String.format follows the default locale, so a
		// decimal comma is turned back into a dot: 48.8566 under a French locale gives
		// "48,856600", then "48.856600".
		String pinCarTitleMyPosition = "Votre position|-|0|-|"
				+ String.format("%.6f", latitude).replace(",", ".") + ","
				+ String.format("%.6f", longitude).replace(",", ".") + "|0|-";
		// Car position
		double latCar = carFromBundle.getLatitude();
		double lngCar = carFromBundle.getLongitude();

		LatLng pinCar = new LatLng(latCar, lngCar);

		String speed = String.valueOf(carFromBundle.getSpeed());
		// An empty car name becomes "-". The GPS time is converted from a timestamp and printed
		// with df in Const.TIME_ZONE.
		String pinCarTitle = (carFromBundle.getCarName().isEmpty() ? "-" : carFromBundle.getCarName()) + "|"
				+ (speed.isEmpty() ? "-" : carFromBundle.getSpeed()) + "|"
				+ (String.valueOf(carFromBundle.getMileage()).isEmpty() ? "0" : carFromBundle.getMileage())
				+ "|" + df.format(Utils.getDateFromTimestamp(carFromBundle.getGpsTime())) + "|"
				+ carFromBundle.getLatitude() + "," + carFromBundle.getLongitude() + "|"
				+ (String.valueOf(carFromBundle.getValid()).isEmpty() ? "0" : carFromBundle.getValid())
				+ "|-";

		// Clearing first removes the previous route and markers, so each refresh leaves one
		// polyline and two markers.
		mapView.clear();
		mapView.addPolyline(rectLine);
		mapView.addMarker(new MarkerOptions().position(pinCurrent).title(pinCarTitleMyPosition)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.myposition)));
		mapView.addMarker(new MarkerOptions().position(pinCar).title(pinCarTitle)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.to_car)));
		// Centers on the user, not the car, at the current zoom.
		if (moveCamera)
			mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(pinCurrent, zoom));
	}
}
