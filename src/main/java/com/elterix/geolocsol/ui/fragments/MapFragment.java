/*
 * Shows a fleet's cars as markers on a Google map and in a grouped, swipeable list, refreshing
 * both from the shared CarService.carList. Creating the view registers three local broadcast
 * receivers, starts a first location fetch and requests the map asynchronously. A static 30-second
 * timer, started on resume, keeps fetching. Each "kgetCarLocation" broadcast sorts cars into four
 * status buckets, updates the counters, rebuilds the list sections and creates or updates markers.
 * markerDict, keyed by car id, is shared by the marker code, the list adapters and the filters
 * that add or remove markers per bucket or per car.
 */
package com.elterix.geolocsol.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.adapters.CarAdapter;
import com.elterix.geolocsol.adapters.CarInfoWindowAdapter;
import com.elterix.geolocsol.adapters.SeparatedListAdapter;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.services.CarService;
import com.elterix.geolocsol.swipelistview.BaseSwipeListViewListener;
import com.elterix.geolocsol.swipelistview.SwipeListView;
import com.elterix.geolocsol.utils.Const;
import com.elterix.geolocsol.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * The fragment is its own listener for several things: the list toggle button, the four filter
 * checkboxes and the asynchronous map callback. As a LocationListener it only stores coordinates,
 * and its info-window click handler has an empty body.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MapFragment extends Fragment implements OnClickListener,
        LocationListener, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Request code passed to requestPermissions in onMapReady and matched in
     * onRequestPermissionsResult, so that only this fragment's location request triggers setMap
     * again.
     */
    private static final int MY_LOCATION_PERMISSIONS = 11;
    SeparatedListAdapter adapter;
    ImageView btnMenuOpen;
    ConstraintLayout listBar;
    SwipeListView listCarView;
    /**
     * These are static so the static timer, which has no fragment instance, can reach them. They
     * hold whatever was set by the fragment that most recently ran onCreateView.
     */
    static Context context;
    static CarService carService;
    /**
     * Camera center used by onMapReady when the best provider has no last known location. A last
     * known location or onLocationChanged overwrites them.
     */
    double lati = 33.9959, longi = -6.849098;
    /**
     * While true, the next broadcast with a ready map builds every marker from scratch.
     * onCreateView sets it back to true, so a recreated view rebuilds markers on its new map.
     */
    boolean firstLaunch = true;
    /**
     * Stays null until the first location broadcast, and filterCars and mCheckedFromListReceiver
     * do nothing until then. Entries are removed when a filter or list uncheck hides a car, so the
     * update loop finds no marker for that car and it stays hidden across refreshes.
     */
    Hashtable<Integer, Marker> markerDict = null;
    /**
     * Id of the car last chosen through "kzoomToMarker". When that car moves and the camera is
     * still at exactly `zoom`, the camera follows it. It starts at 0.
     */
    int highlitedCar = 0;
    /**
     * Zoom level for the initial camera, for centering on a chosen car and for the follow check.
     * The check compares the camera zoom for exact equality, so any manual zoom stops the
     * following.
     */
    float zoom = 12.f;
    private GoogleMap map;

    private TextView greenOrangeNbr;
    private TextView batterieSecoursNbr;
    private TextView redNbr;
    private TextView grayNbr;

    private CheckBox greenOrangeCkb;
    private CheckBox batterieSecoursCkb;
    private CheckBox redCkb;
    private CheckBox grayCkb;
    /**
     * All four buckets are rebuilt on each broadcast by fillCarListByType and read through getData
     * by checkbox tag. They are null before the first broadcast.
     */
    private ArrayList<Car> greenOrangeCars;
    private ArrayList<Car> batterieSecouresCars;
    private ArrayList<Car> redCars;
    private ArrayList<Car> grayCars;
    /**
     * Maps each distinct group name to its cars. getGroupName rebuilds it, and buildSection turns
     * each entry into a list section.
     */
    Hashtable<String, ArrayList<Car>> carDictByGroupName;
    /**
     * Filled only by getCenterFromCoordinates.
     */
    LatLngBounds.Builder bounds;
    /**
     * Distinct group names taken from a HashSet, so their order, and therefore the section order,
     * does not follow carList order.
     */
    String[] groupName;
    private CarAdapter carAdapter;
    /**
     * True while the map is in normal mode. Toggled by the view_map menu item.
     */
    boolean isMapView;
    /**
     * Counts down 30 s and ignores the 1 s ticks. onFinish fetches all locations through the
     * static carService and context, then restarts itself, so fetching repeats about every 30 s
     * from the first onResume onward.
     */
    public static CountDownTimer timer = new CountDownTimer(30000, 1000) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            // Relies on onCreateView having set both static fields before the timer is first
            // started in onResume.
            carService.getAllCarLocation(context);
            timer.start();
        }
    };

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_map, container, false);

        setHasOptionsMenu(true);
        // Stored before the receivers are registered and before CarService.getInstance, because
        // both use it. The static timer uses it too.
        context = getActivity();
        // "kgetCarLocation" refreshes counters, list and markers. "kzoomToMarker" (mClickReceiver)
        // centers on a chosen car. "kCheckedFromList" shows or hides a single car's marker. All
        // three are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter("kgetCarLocation"));
        LocalBroadcastManager.getInstance(context).registerReceiver(mClickReceiver,
                new IntentFilter("kzoomToMarker"));
        LocalBroadcastManager.getInstance(context).registerReceiver(mCheckedFromListReceiver,
                new IntentFilter("kCheckedFromList"));
        carService = CarService.getInstance(context);
        // Fetches once right away, so data can arrive before the timer's first 30 s finish.
        carService.getAllCarLocation(context);
        btnMenuOpen = rootView.findViewById(R.id.btnMenuOpen);
        listBar = rootView.findViewById(R.id.listBar);
        listCarView = rootView.findViewById(R.id.listCarView);

        greenOrangeCkb = rootView.findViewById(R.id.green_orange);
        batterieSecoursCkb = rootView.findViewById(R.id.batterie_secours_chk);
        redCkb = rootView.findViewById(R.id.red);
        grayCkb = rootView.findViewById(R.id.gray);

        greenOrangeNbr = rootView.findViewById(R.id.green_orange_nbr);
        batterieSecoursNbr = rootView.findViewById(R.id.batterie_secours_nbr);
        redNbr = rootView.findViewById(R.id.reb_nbr);
        grayNbr = rootView.findViewById(R.id.gray_nbr);

        // All four checkboxes share onCheckedChanged, which tells them apart by their view tag.
        greenOrangeCkb.setOnCheckedChangeListener(this);
        batterieSecoursCkb.setOnCheckedChangeListener(this);
        redCkb.setOnCheckedChangeListener(this);
        grayCkb.setOnCheckedChangeListener(this);

        // Setting inTargetDensity to the default 160 dpi makes the decoded bitmap's width match
        // the icon at mdpi, which is its size in dp. Only this width, w, is used, to size the
        // swipe reveal offset below.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.start_motor_trans, o);
        int w = bmp.getWidth();


        listCarView.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);
        listCarView.setAnimationTime(50);
        listCarView.setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);
        listCarView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
        listCarView.setAnimationTime(50);
        System.out.println("++++ DENSITY " + getResources().getDisplayMetrics().densityDpi);
        // Example with w = 48: on a 480 dpi screen the offset is convertDpToPixel(91.2) = 91.2 × 3
        // = 273 px. On a 160 dpi screen it is convertDpToPixel(72) = 72 px.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_DEFAULT) {
            listCarView.setOffsetRight(convertDpToPixel((float) (w * 1.9)));
        } else {
            listCarView.setOffsetRight(convertDpToPixel((float) (w * 1.5)));
        }
        // When a row opens, its back layer is shown and the direction decides which half of its
        // six buttons is visible. When a row closes, the back layer is hidden again.
        listCarView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                // getChildAt takes an index among the visible rows, so the adapter position is
                // shifted by the first visible position. For example, position 12 with first
                // visible 10 gives child 2.
                LinearLayout back = (LinearLayout) listCarView
                        .getChildAt(position - listCarView.getFirstVisiblePosition())
                        .findViewById(R.id.back);
                back.setVisibility(View.VISIBLE);
                // The buttons are taken by index from R.id.back, so these six children must keep
                // this order in the row layout.
                ImageButton startCar = (ImageButton) back.getChildAt(0);
                ImageButton stopCar = (ImageButton) back.getChildAt(1);
                ImageButton refreshCar = (ImageButton) back.getChildAt(2);
                ImageButton editKm = (ImageButton) back.getChildAt(3);
                ImageButton wayCar = (ImageButton) back.getChildAt(4);
                ImageButton gestion = (ImageButton) back.getChildAt(5);
                // A right swipe shows start, stop and refresh. A left swipe shows editKm, wayCar
                // and gestion.
                if (toRight) {
                    System.out.println("SWIPE_MODE_RIGHT");
                    startCar.setVisibility(View.VISIBLE);
                    stopCar.setVisibility(View.VISIBLE);
                    refreshCar.setVisibility(View.VISIBLE);
                    editKm.setVisibility(View.GONE);
                    wayCar.setVisibility(View.GONE);
                    gestion.setVisibility(View.GONE);
                } else {
                    System.out.println("SWIPE_MODE_LEFT");
                    startCar.setVisibility(View.GONE);
                    stopCar.setVisibility(View.GONE);
                    refreshCar.setVisibility(View.GONE);
                    editKm.setVisibility(View.VISIBLE);
                    wayCar.setVisibility(View.VISIBLE);
                    gestion.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                View v = listCarView
                        .getChildAt(position - listCarView.getFirstVisiblePosition());
                // v is null when the closed row has scrolled out of the visible range, and then
                // there is no view to hide.
                if (v != null) {
                    LinearLayout back = v.findViewById(R.id.back);
                    back.setVisibility(View.GONE);
                }

            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onClickFrontView(int position) {
                Log.d("swipe", String.format("onClickFrontView %d", position));
            }

            @Override
            public void onClickBackView(int position) {
                Log.d("swipe", String.format("onClickBackView %d", position));
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }

        });

        // The list starts hidden, and onClick toggles it with btnMenuOpen.
        listBar.setVisibility(View.INVISIBLE);
        listCarView.setVisibility(View.INVISIBLE);
        isMapView = true;

        // The map arrives later in onMapReady. Until then map is null and the receivers show the
        // map-unavailable toast.
        setMap();
        btnMenuOpen.setOnClickListener(this);
        firstLaunch = true;

        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.real_time, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * view_map switches between normal and hybrid. The icon set after each switch shows the mode
     * the next tap will switch to.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.view_map) {
            if (map != null) {
                if (isMapView) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    item.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.drawable.map_normal_item, null));
                    isMapView = false;
                } else {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    item.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.drawable.satelite_item, null));
                    isMapView = true;
                }
            } else {
                // map is null while onMapReady has not yet run.
                Toast.makeText(context,
                        "L'application n'a pas pu récupérer la map, merci de vérifier les permissions de localisation",
                        Toast.LENGTH_LONG).show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the nested SupportMapFragment through the child fragment manager. onMapReady runs
     * later with the map. It is called again after a permission grant.
     */
    private void setMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer restarts on every resume.
        timer.start();
    }

    @SuppressLint("NewApi")
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("SimpleDateFormat")
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public void onReceive(Context ctx, Intent intent) {
            // Bucketing runs first, so the counters are updated on every broadcast, even with no
            // map.
            fillCarListByType();
            // The first broadcast with the map ready creates markerDict, the groups and one marker
            // per car. Later broadcasts only update cars already in markerDict, so a car that
            // first appears after that gets no marker here.
            if (firstLaunch) {
                markerDict = new Hashtable<Integer, Marker>();
                // Group names are computed here only on the first pass. Opening the list in
                // onClick recomputes them.
                getGroupName();
                // Jumps to the first car at `zoom`, then animates out to level 8. With an empty
                // carList the camera is left where onMapReady put it.
                if (CarService.carList.size() != 0) {
                    LatLng pointCurrent = new LatLng(CarService.carList
                            .get(0).getLatitude(), CarService.carList
                            .get(0).getLongitude());
                    if (map != null) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                pointCurrent, zoom));
                        // Zoom in, animating the camera.
                        map.animateCamera(CameraUpdateFactory.zoomTo(8));
                    } else {
                        Toast.makeText(context,
                                "L'application n'a pas pu récupérer la map, merci de vérifier les permissions de localisation",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Gives each marker title the car's GPS time in Const.TIME_ZONE, using the default
            // locale.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy à HH:mm:ss", Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone(Const.TIME_ZONE));
            // adapter exists only after the list has been opened once. From then on each broadcast
            // adds a section per current group, built with fresh CarAdapters, and notifies the
            // list.
            if (adapter != null) {
                buildSection();
                adapter.notifyDataSetChanged();
                Log.d("change view", "" + System.currentTimeMillis() / 1000);
            }

            if (map != null) {
                for (int i = 0; i < CarService.carList.size(); i++) {
                    Car car = CarService.carList.get(i);
                    // Example title for a car "A" with speed 40, mileage 1200 and valid 1 at 10.5,
                    // 20.25: "A|40|1200|<date>|10.5,20.25|1|-".
                    if (firstLaunch) {
                        // Properties: name|speed|mil|gps
                        // date|position|validité|license number
                        String title = (car.getCarName().isEmpty() ? "-" : car.getCarName()) + "|"
                                + (String.valueOf(car.getSpeed()).isEmpty() ? "-" : car.getSpeed()) + "|"
                                + (String.valueOf(car.getMileage()).isEmpty() ? "0" : car.getMileage()) + "|"
                                + df.format(Utils.getDateFromTimestamp(car.getGpsTime())) + "|"
                                + car.getLatitude() + "," + car.getLongitude() + "|"
                                + (String.valueOf(car.getValid()).isEmpty() ? "0" : car.getValid()) + "|"
                                + "-";
                        Marker marker = map.addMarker(new MarkerOptions()
                                .position(
                                        new LatLng(car.getLatitude(), car
                                                .getLongitude())).title(title)
                                .icon(BitmapDescriptorFactory
                                        .fromResource(Utils
                                                .getCarRessource(car))));
                        // One entry per car id. Later broadcasts, the filters and the list
                        // adapters look markers up by this id.
                        markerDict.put(car.getCarId(), marker);
                    } else {
                        // The lookup also returns null for cars hidden through a checkbox or the
                        // list, because their entries were removed, so their markers are not
                        // recreated here.
                        Marker marker = markerDict.get(car.getCarId());
                        if (marker != null) {
                            // Properties: name|speed|mil|gps
                            // date|position|validité|license number
                            String newTitle = (car.getCarName().isEmpty() ? "-" : car.getCarName()) + "|"
                                    + (String.valueOf(car.getSpeed()).isEmpty() ? "-" : car.getSpeed()) + "|"
                                    + (String.valueOf(car.getMileage()).isEmpty() ? "0" : car.getMileage()) + "|"
                                    + df.format(Utils.getDateFromTimestamp(car.getGpsTime())) + "|"
                                    + car.getLatitude() + "," + car.getLongitude() + "|"
                                    + (String.valueOf(car.getValid()).isEmpty() ? "0" : car.getValid()) + "|"
                                    + "-";
                            // A moved car's marker is removed and a new one is added at the new
                            // position. The new MarkerOptions has no icon, so the icon is set
                            // below for both branches.
                            if (car.isMoved()) {
                                System.out.println("Car moved " + car.getCarId());
                                marker.remove();
                                marker = map.addMarker(new MarkerOptions()
                                        .position(
                                                new LatLng(car.getLatitude(), car
                                                        .getLongitude()))
                                        .title(newTitle));
                                //Refresh the map
                                if (highlitedCar == car.getCarId() && map.getCameraPosition().zoom == zoom) {
                                    // Reached only when this car is the highlighted one and the
                                    // camera zoom still equals `zoom`. The camera then recenters
                                    // on the car's new position.
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                            new LatLng(car.getLatitude(),
                                                    car.getLongitude()), zoom));
                                    // Zoom in, animating the camera.
                                    map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
                                }
                            } else {
                                marker.setTitle(newTitle);
                            }
                            marker.setIcon(BitmapDescriptorFactory
                                    .fromResource(Utils.getCarRessource(car)));
                            // Replaces the entry with the marker now on the map, so later updates
                            // and removals reach the new marker rather than the removed one.
                            markerDict.put(car.getCarId(), marker);
                        }
                    }
                }
            } else {
                // The broadcast can arrive while the fragment is detached. isAdded guards
                // getActivity, which is null then.
                if (isAdded()) {
                    Toast.makeText(getActivity(),
                            "L'application n'a pas pu récupérer la map, merci de vérifier les permissions de localisation",
                            Toast.LENGTH_LONG).show();
                }
            }
            // This is cleared once the map has had its markers, so the full marker build runs
            // once only.
            if (firstLaunch && map != null)
                firstLaunch = false;
        }
    };

    /**
     * Does nothing for a car whose id is already in markerDict, so showing a visible car twice
     * adds no duplicate. Callers check that markerDict is non-null first. A car added here gets
     * the same title format as in the refresh path.
     */
    @SuppressLint("SimpleDateFormat")
    public void addMarkerToMap(Car car) {
        if (!markerDict.containsKey(car.getCarId())) {
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy à HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone(Const.TIME_ZONE));
            Marker marker;
            // Properties: name|speed|mil|gps
            // date|position|validité|license number
            String title = (car.getCarName().isEmpty() ? "-" : car.getCarName()) + "|"
                    + (String.valueOf(car.getSpeed()).isEmpty() ? "-" : car.getSpeed()) + "|"
                    + (String.valueOf(car.getMileage()).isEmpty() ? "0" : car.getMileage()) + "|"
                    + df.format(Utils.getDateFromTimestamp(car.getGpsTime())) + "|"
                    + car.getLatitude() + "," + car.getLongitude() + "|"
                    + (String.valueOf(car.getValid()).isEmpty() ? "0" : car.getValid()) + "|"
                    + "-";
            if (map != null) {
                marker = map.addMarker(new MarkerOptions()
                        .position(
                                new LatLng(car.getLatitude(), car
                                        .getLongitude())).title(title)
                        .icon(BitmapDescriptorFactory
                                .fromResource(Utils.getCarRessource(car))));
                markerDict.put(car.getCarId(), marker);
            } else {
                if (isAdded()) {
                    Toast.makeText(getActivity(),
                            "L'application n'a pas pu récupérer la map, merci de vérifier les permissions de localisation",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ids with no entry are ignored. Removing the entry as well as the marker is what lets
     * addMarkerToMap show the car again later.
     */
    public void removeMarkerFromMap(int carId) {
        if (markerDict.containsKey(carId)) {
            Marker marker = markerDict.get(carId);
            if (marker != null) {
                marker.remove();
                markerDict.remove(carId);
            }

        }

    }

    /**
     * Tag 0 is green/orange, 1 is battery, 2 is red, and anything else is gray. These lists come
     * from the last fillCarListByType call; before the first location broadcast there is nothing
     * to filter.
     */
    private void filterCars(int tag, boolean isChecked) {
        if (markerDict == null) return;
        // Example: unchecking the red box (tag 2) removes the marker of every car in redCars.
        // Checking it again re-adds only those not already shown.
        ArrayList<Car> cars = getData(tag);
        for (Car car : cars) {
            if (isChecked) {  // show
                addMarkerToMap(car);
            } else {
                removeMarkerFromMap(car.getCarId());
            }
        }
    }

    /**
     * Sorts each car into one bucket, in this order. First, battery: Const.batteryStatus has an
     * entry for the first character of the tracker number whose list contains the car's status.
     * Otherwise, if the GPS time is at most 30 minutes old: speed > 0 with acc ≠ 0 is
     * green/orange, acc == 0 is red, and any other case is also green/orange. Anything older is
     * gray. Example: a non-battery car 20 minutes old with acc 1 and speed 0 goes to
     * greenOrangeCars, and one 45 minutes old goes to grayCars.
     */
    private void fillCarListByType() {
        // New lists are made each time, so a car that changed status is never left in its old
        // bucket.
        greenOrangeCars = new ArrayList<>();
        batterieSecouresCars = new ArrayList<>();
        redCars = new ArrayList<>();
        grayCars = new ArrayList<>();
        for (Car car : CarService.carList) {
            // Minutes between the car's last GPS fix and now. This decides fresh versus gray.
            int minutes = Utils.minutesDiff(Utils.getDateFromTimestamp(car.getGpsTime()), new Date());

            // substring(0, 1) requires a non-empty tracker number.
            if (Const.batteryStatus.containsKey(car.getNumTracker().substring(0, 1))
                    && Const.batteryStatus.get(car.getNumTracker().substring(0, 1)).contains(car.getStatus())) {
                batterieSecouresCars.add(car);
            } else if (minutes <= 30) {
                //Green
                if (car.getSpeed() > 0 && car.getAcc() != 0) {
                    greenOrangeCars.add(car);
                }
                // Red
                else if (car.getAcc() == 0) {
                    redCars.add(car);
                }
                // Orange
                else {
                    greenOrangeCars.add(car);
                }
            } else {
                //Gray
                grayCars.add(car);
            }
        }
        // Counters show each bucket's size with default-locale digits.
        greenOrangeNbr.setText(String.format(Locale.getDefault(), "%d", greenOrangeCars.size()));
        batterieSecoursNbr.setText(String.format(Locale.getDefault(), "%d", batterieSecouresCars.size()));
        redNbr.setText(String.format(Locale.getDefault(), "%d", redCars.size()));
        grayNbr.setText(String.format(Locale.getDefault(), "%d", grayCars.size()));
    }

    /**
     * Tags 0, 1 and 2 pick their bucket, and any other value falls through to gray.
     */
    private ArrayList<Car> getData(int tag) {
        if (tag == 0) return greenOrangeCars;
        else if (tag == 1) return batterieSecouresCars;
        else if (tag == 2) return redCars;
        return grayCars;
    }

    /**
     * Opening the list builds a new SeparatedListAdapter and recomputes the groups from the
     * current carList before attaching it. Closing only hides the list and its bar.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnMenuOpen) {
            if (listCarView.getVisibility() == View.INVISIBLE) {
                btnMenuOpen.setImageResource(R.drawable.menu_down);
                listBar.setVisibility(View.VISIBLE);
                listCarView.setVisibility(View.VISIBLE);
                adapter = new SeparatedListAdapter(context);
                getGroupName();
                buildSection();
                listCarView.setAdapter(adapter);
                listCarView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        System.out.println("Position " + position);
                    }
                });
            } else {
                listBar.setVisibility(View.INVISIBLE);
                listCarView.setVisibility(View.INVISIBLE);
                btnMenuOpen.setImageResource(R.drawable.menu_up);
            }

        }
    }

    /**
     * Needs both "CarChecked" (a Serializable Car) and "isAdded". It does nothing before the first
     * location broadcast, while markerDict is still null.
     */
    private BroadcastReceiver mCheckedFromListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Bundle objetbunble = intent.getExtras();
            if (objetbunble != null && objetbunble.containsKey("CarChecked")
                    && objetbunble.containsKey("isAdded")) {
                Car car = (Car) objetbunble.getSerializable("CarChecked");
                boolean isAdded = objetbunble.getBoolean("isAdded");
                if (markerDict != null && car != null) {
                    if (isAdded) {
                        addMarkerToMap(car);
                    } else {
                        removeMarkerFromMap(car.getCarId());
                    }
                }

            }
        }
    };
    /**
     * Hides the list and its bar whatever the extras hold, then, for a valid "CarSelected",
     * records it as highlighted and centers the camera on it at `zoom`.
     */
    private BroadcastReceiver mClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            listBar.setVisibility(View.INVISIBLE);
            listCarView.setVisibility(View.INVISIBLE);
            btnMenuOpen.setImageResource(R.drawable.menu_up);
            Bundle objetbunble = intent.getExtras();
            if (objetbunble != null && objetbunble.containsKey("CarSelected")) {
                Car car = (Car) objetbunble.getSerializable("CarSelected");
                if (car != null) {
                    highlitedCar = car.getCarId();
                    if (map != null) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(car.getLatitude(), car
                                        .getLongitude()), zoom));
                        // Zoom in, animating the camera.
                        map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
                        Marker m = markerDict.get(car.getCarId());
                        // A car hidden by a filter has no marker, so no info window opens for it.
                        if (m != null) {
                            m.showInfoWindow();
                        }

                    } else {
                        if (isAdded()) {
                            Toast.makeText(getActivity(),
                                    "L'application n'a pas pu récupérer la map, merci de vérifier les permissions de localisation",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
        }
    };

    /**
     * Unregisters all three receivers registered in onCreateView, through the same static context.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy MapFragment");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(
                mMessageReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(
                mClickReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(
                mCheckedFromListReceiver);
    }

    /**
     * Builds the distinct group names with a HashSet, then collects each group's cars by scanning
     * carList once per name. Matching uses equalsIgnoreCase, so names that differ only in case
     * each form their own entry, and each of those entries collects the cars of both. With a null
     * carList, the previous groupName is kept and the dictionary is left empty.
     */
    public void getGroupName() {
        ArrayList<Car> carGroup;
        carDictByGroupName = new Hashtable<>();
        if (CarService.carList != null) {
            String[] groubNameTmp = new String[CarService.carList.size()];
            Car car;
            for (int i = 0; i < CarService.carList.size(); i++) {
                groubNameTmp[i] = CarService.carList.get(i).getGroupName();
            }
            Log.d("groupNameDuplicated", "" + groubNameTmp.length);
            Set<String> tmpSet = new HashSet<String>(Arrays.asList(groubNameTmp));
            groupName = new String[tmpSet.size()];
            tmpSet.toArray(groupName);
            for (int i = 0; i < groupName.length; i++) {
                carGroup = new ArrayList<>();
                for (int j = 0; j < CarService.carList.size(); j++) {
                    car = CarService.carList.get(j);
                    if (groupName[i].equalsIgnoreCase(car.getGroupName())) {
                        carGroup.add(car);
                    }
                }
                carDictByGroupName.put(groupName[i], carGroup);
            }
        }
    }

    /**
     * Returns a bounds builder covering only the cars of groupName[0], the first name in HashSet
     * order. It returns null when there are no groups.
     */
    public LatLngBounds.Builder getCenterFromCoordinates() {
        if (groupName.length > 0) {
            Car car = null;
            bounds = new LatLngBounds.Builder();

            for (int j = 0; j < carDictByGroupName.get(groupName[0]).size(); j++) {
                car = carDictByGroupName.get(groupName[0]).get(j);
                bounds.include(new LatLng(car.getLatitude(), car.getLongitude()));
            }
            return bounds;
        }

        return null;
    }

    /**
     * px = dp × densityDpi / 160, truncated toward zero. Example: 24 dp at 480 dpi gives 72 px.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return (int) px;
    }

    /**
     * Needs adapter to be non-null; onClick creates it first and the location receiver checks it.
     * Every CarAdapter gets the same markerDict the map code uses.
     */
    public void buildSection() {
        if (groupName != null) {
            for (String groupName1 : groupName) {
                ArrayList<Car> listCar = carDictByGroupName.get(groupName1);
                carAdapter = new CarAdapter(
                        getActivity(),
                        R.layout.item_car,
                        listCar, markerDict
                );
                adapter.addSection(groupName1, carAdapter);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("onStop MapFragment");
    }

    /**
     * Only stores the coordinates for the camera fallback; the camera is not moved here.
     */
    @Override
    public void onLocationChanged(Location location) {
        lati = location.getLatitude();
        longi = location.getLongitude();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_LOCATION_PERMISSIONS) {
            // Either permission being granted is enough to call setMap again. onMapReady then
            // checks both permissions once more and requests any that are still missing.
            if (grantResults.length > 0
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                setMap();
            } else {
                if (isAdded()) {
                    Toast.makeText(getActivity(),
                            "Vous devez accepter les permissions pour bénéficier des options de localisation.",
                            Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    /**
     * The map is stored before the permission check, so the receivers can place markers even while
     * a request is pending. Settings and the initial camera are applied only when both permissions
     * are already granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        List<String> listPermissionsNeeded = new ArrayList<>();
        int locationFinePermission = ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION);
        int locationCoarsePermission = ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION);

        if (locationFinePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(ACCESS_FINE_LOCATION);
        }
        if (locationCoarsePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(ACCESS_COARSE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(
                    new String[listPermissionsNeeded.size()]), MY_LOCATION_PERMISSIONS);
            return;
        }

        if (map != null) {
            map.setMyLocationEnabled(false);
            map.setTrafficEnabled(false);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.setInfoWindowAdapter(new CarInfoWindowAdapter(getActivity()));
            map.setOnInfoWindowClickListener(this);
            map.getUiSettings().setZoomControlsEnabled(false);

            Criteria criteria = new Criteria();
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // With enabledOnly false, disabled providers are also considered. The empty Criteria
            // sets no requirements.
            String provider = locationManager.getBestProvider(criteria, false);
            if (provider != null) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    lati = location.getLatitude();
                    longi = location.getLongitude();
                }
                // The camera centers on the last known location if there is one, otherwise on the
                // stored lati and longi.
                LatLng coordinate = new LatLng(lati, longi);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate,
                        zoom));
                // Zoom in, animating the camera.
                map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
            } else {
                Toast.makeText(
                        context,
                        "L'application n'a pas pu récupérer votre position actuelle. Merci d'activer le GPS",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context,
                    "L'application n'a pas pu récupérer la map, merci de vérifier les permissions de localisation",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox's tag must be a String holding an integer, because the cast and parseInt
        // fail on any other value. The tag selects the bucket that getData returns.
        int tag = Integer.parseInt((String) buttonView.getTag());
        filterCars(tag, isChecked);
    }
}
