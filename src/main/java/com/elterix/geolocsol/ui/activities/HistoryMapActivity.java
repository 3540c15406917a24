/*
 * Shows a car's recorded GPS history on a Google map and in a side list of points. onCreate asks
 * for the map asynchronously. onMapReady stores it and calls setMap, which requests missing
 * location permissions (re-entering through onRequestPermissionsResult), then configures the map
 * and runs showMarkers. showMarkers reads the fixes in HistoryService.carList, splits them into
 * driving sections and stops, draws one polyline per section and adds a marker per stop through
 * addMarker. The parallel lists markedCar, markers and choosedColors share indexes, which the list
 * click handlers rely on to find a row's marker, and zoom tracks the camera so later moves keep
 * the user's zoom.
 */
package com.elterix.geolocsol.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.adapters.CarInfoWindowAdapter;
import com.elterix.geolocsol.adapters.PointsAdapter;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.services.HistoryService;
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
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * The map stays null until onMapReady runs, so addMarker and the click handlers show a toast
 * instead of using it while it is null.
 */
public class HistoryMapActivity extends FragmentActivity implements LocationListener,GoogleMap.OnInfoWindowClickListener,View.OnClickListener,OnMapReadyCallback,AdapterView.OnItemClickListener,PointsAdapter.ButtonClickListner,GoogleMap.OnCameraMoveListener,GoogleMap.OnCameraIdleListener{
	/**
	 * Latest position stored by onLocationChanged, starting at fixed coordinates.
	 */
	double lati =33.9959 ;double longi = -6.849098;
	ImageButton btnBack,btnViewMap; 
	 private static final int MY_LOCATION_PERMISSIONS = 11;
	 private GoogleMap map;
	 Context context;
     boolean isMapView;
	   /**
	    * Cars that received a marker, in insertion order; the points list adapter is built over
	    * this list, so row i is markedCar entry i.
	    */
	   ArrayList<Car> markedCar;
	   /**
	    * Markers added to the map, index-aligned with markedCar and choosedColors; markers that
	    * showMarkers takes off the map stay in this list, so positions keep matching.
	    */
	   ArrayList<Marker>markers;
	   /**
	    * Colour passed to addMarker for each marked car, handed to the adapter alongside
	    * markedCar.
	    */
	   private ArrayList<Integer>choosedColors = new ArrayList<>();
	   String carName;
	   private ListView lv ;
	   /**
	    * Palette filled by initColorsArray that getRandomColor draws from.
	    */
	   private ArrayList<Integer>colors;
	   /**
	    * Every car passed to addMarker, including ones added while map is null; the map-loaded
	    * callback checks it before centring.
	    */
	   ArrayList<Car> pinCars = new ArrayList<>();
       /**
        * Zoom used for every camera move; starts at 8 and is overwritten from the camera by
        * onCameraIdle and onCameraMove.
        */
       float zoom =8.0f;
	    @SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    	   protected void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   // The palette is filled before anything can ask for a colour.
		   initColorsArray();
		   setContentView(R.layout.activity_history_map);
    	   
		   context=this;
		   markedCar=new ArrayList<Car>();
		   markers =new ArrayList<>();
		   // Name shown as the first field of every marker title.
		   carName = getIntent().getStringExtra("CarName");
		   isMapView =true;
           
    	   btnBack=findViewById(R.id.btnBack);
    	   btnViewMap =findViewById(R.id.btnViewMap);
    	
    	   btnBack.setOnClickListener(this);
    	   btnViewMap.setOnClickListener(this);
	         SupportMapFragment mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
	          // The map arrives later in onMapReady; until then map is null.
	          mMapFragment.getMapAsync(this);

    	   
	   }
  	   /**
  	    * Rebuilds the list adapter from scratch over markedCar and choosedColors; addMarker calls
  	    * it after each marker, so the list shows the current points.
  	    */
  	   private void initPointsList(){
  		   lv = findViewById(R.id.list);
  		   lv.setOnItemClickListener(this);
  		PointsAdapter adapter =new PointsAdapter(this,markedCar,choosedColors,this);
  		lv.setAdapter(adapter);
  	   }
	   /**
	    * Records the car in pinCars, then, when the map is ready, adds a marker with the departure
	    * pin, the arrival pin or a status-based car icon (isDeparture wins over isArrival). It
	    * then appends car, marker and colour to the three parallel lists. With no map it only
	    * shows a toast, so the car lands in pinCars but not in the list.
	    */
	   public void addMarker(Car car,boolean isDeparture,boolean isArrival,int color){
          pinCars.add(car);
  		   SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy à HH:mm:ss",Locale.getDefault());
			df.setTimeZone(TimeZone.getTimeZone(Const.TIME_ZONE));
   	    	Date gpsTime =Utils.getDateFromTimestamp(car.getGpsTime());
   	    	// Pipe-separated fields: car name, speed, mileage, GPS time, "lat,lng", valid and the
   	    	// days between dateMin and dateMax. Speed, mileage and valid fall back to "-", "0" and
   	    	// "0" when their text form is empty, the time to "-" when it is 0, and the duration to
   	    	// "-" when either bound is 0.
   	    	String title =carName+"|"+((String.valueOf(car.getSpeed()).isEmpty())?"-":car.getSpeed())+"|"+((String.valueOf(car.getMileage()).isEmpty())?"0":car.getMileage())+"|"+( (car.getGpsTime()==0)?"-":df.format(gpsTime))+"|"+car.getLatitude()+","+car.getLongitude()+"|"+((String.valueOf(car.getValid()).isEmpty())?"0":car.getValid())+"|"+((car.getDateMax()==0 || car.getDateMin()==0)?"-":Utils.getDaysDifference(Utils.getDateFromTimestamp(car.getDateMin()),Utils.getDateFromTimestamp(car.getDateMax())));
  		   Marker marker;
  		 if(map!=null){  
   	    	    if(isDeparture)
   	    	    	marker =map.addMarker(new MarkerOptions().position(new LatLng(car.getLatitude(), car.getLongitude())).title(title).icon(BitmapDescriptorFactory.fromResource(R.drawable.pindepart)));
   	    	    else 
   	    	    if (isArrival)
   	    	    	marker =map.addMarker(new MarkerOptions().position(new LatLng(car.getLatitude(), car.getLongitude())).title(title).icon(BitmapDescriptorFactory.fromResource(R.drawable.pinarrivee)));
   	    	    else
   	    	    	{      	    	    	          
   	    	    	    marker =map.addMarker(new MarkerOptions().position(new LatLng(car.getLatitude(), car.getLongitude())).title(title).icon(BitmapDescriptorFactory.fromResource(getCarRessource(car))));
  		 	    	
   	    	    	}
   	    	    // All three lists grow together here, keeping one index per point.
   	    	    markedCar.add(car);
   	    	    markers.add(marker);
   	    	  choosedColors.add(color);
   	    	  initPointsList();
   	    	    
  		 }else{
				Toast.makeText(getApplicationContext(), "L'application n'a pas pu récupérer la map, " +
						"merci de vérifier les permissions de localisation", Toast.LENGTH_LONG).show();

			}
	   }
	   
	   /**
	    * Eight opaque colours (alpha 255) for section polylines.
	    */
	   public  void initColorsArray(){
		      colors = new ArrayList<Integer>();
		      colors.add(Color.argb(255, 103, 10, 10)); //brun
		      colors.add(Color.argb(255, 27,134,13));//vert
		      colors.add(Color.argb(255, 20,209,190));//Turquoise
		      colors.add(Color.argb(255, 20,84,204));//bleu
		      colors.add(Color.argb(255, 85,19,194));//Violet
		      colors.add(Color.argb(255, 212,20,120));//Rose
		      colors.add(Color.argb(255, 207,20,20));//Rouge
		      colors.add(Color.argb(255, 45,225,22));//vert	  
	   }
	   /**
	    * Picks uniformly from colors with a fresh Random, so successive sections can share a
	    * colour.
	    */
	   public int getRandomColor() {
		    Random randomGenerator = new Random();
		    int index = randomGenerator.nextInt(colors.size());
		    return colors.get(index);
	   }
	   /**
	    * A fix counts as parked (0) when acc is 0 and speed is at most 20, and as moving (3)
	    * otherwise. The first fix gets the departure pin in a fixed green. Each change to parked
	    * closes the current section: the stop point is appended, the previous section's end (or
	    * the first fix) is prepended, the polyline is drawn in a random colour and a marker goes
	    * on the stop. Parked fixes are gathered in status0 so the stop's marker can carry its
	    * parked interval.
	    */
	   public void showMarkers(){
		   PolylineOptions pointsPerSection = new PolylineOptions();
		   // Parked fixes since the current stop began; cleared when driving resumes.
		   ArrayList<Car> status0 = new ArrayList<>();
		   // End point of the last drawn section, prepended to the next one so sections join.
		   LatLng lastPointPerSection =null;
		   int status;
		   if(HistoryService.carList!= null &&HistoryService.carList.size()!=0)//Si la liste nest pas vide
		   {
			
			   Car car  =HistoryService.carList.get(0);
		       if(car.getAcc()==0&&car.getSpeed()<=20)
		    	   status=0;
		       else
		    	   status =3;
		       // Must run before the loop, which reads markedCar's last entry when the car first
		       // drives off.
		       addMarker(car,true,false,Color.argb(255, 27,134,13));
	           double LastLongitude= car.getLongitude();
	           double LastLatitude= car.getLatitude();//Initialise la latitude et la longitude avant chaque traitement
	           if(status==0)
	        	   status0.add(car);
	           // Example: A parked, B moving, C moving, D parked, E parked at D's position. B
	           // switches to moving, stamps A's marker with A's time as both bounds, and is not
	           // added to the polyline. C is added. D draws A, C, D and gets a marker. E matches
	           // D's position and starts the next polyline. At the end D gets the arrival pin and
	           // the interval D to E.
	           for(int i = 1 ;i<HistoryService.carList.size();i++)
	           {     	 
	                   car = HistoryService.carList.get(i);
	                   int CarStatus;
	                   if(car.getAcc()==0&&car.getSpeed()<=20)
	                	   CarStatus=0;//Garé
	    	           else
	    	          	   CarStatus =3;//Roule si roule ou si ACC allumé mais la voiture reste toujours sur place!!
	                   if(CarStatus==0)
	                	   status0.add(car);
	                   if(CarStatus!=status)
	                   {//Cas ou le statut de la voiture a Changé                  
	                	   status=CarStatus;
	                	   if(status==0)
	                	   {//Ajouter un marqueur
	                		   // The stop ends the section, and the parked fixes that follow are
	                		   // compared with it.
	                		   pointsPerSection.add(new LatLng(car.getLatitude(), car.getLongitude()));
	                		   LastLatitude = car.getLatitude();
	                		   LastLongitude = car.getLongitude();
	                		   // Prepending the previous end (or the first fix, for the first
	                		   // section) joins this section to the one before it.
	                		   if(lastPointPerSection!=null)
	                			   pointsPerSection.getPoints().add(0,lastPointPerSection);
	                		   else
	                			   pointsPerSection.getPoints().add(0,new LatLng(HistoryService.carList.get(0).getLatitude(), HistoryService.carList.get(0).getLongitude()));
	                		   // The stop point just appended, which starts the next section.
	                		   lastPointPerSection =pointsPerSection.getPoints().get(pointsPerSection.getPoints().size()-1);
	                		   int color  =getRandomColor();
	                		   addMarker(car,false,false,color);
		      		     	  if(map!=null)
			      		     	map.addPolyline(pointsPerSection.width(Const.POLINE_WIDTH).color(color));
		      		     	else
		      		     	{
								Toast.makeText(getApplicationContext(), "L'application n'a pas pu récupérer la map, " +
										"merci de vérifier les permissions de localisation", Toast.LENGTH_LONG).show();

							}
	                		// The next section starts empty instead of continuing this one's
	                		// points.
	                		pointsPerSection = new PolylineOptions();//Toujours initialiser avec un nouvelle objet
	                		}
	                	   else{
	                		   // Driving resumed after a stop, and the last marker is that stop:
	                		   // it gets the first and last parked fix times as its interval, and
	                		   // its title is rebuilt.
	                		   if(status0.size()!=0){
	                			   Log.e("Infos ", "LAST Speed "+car.getSpeed()+"LAST ACC "+car.getAcc());
	                			   Car lastInsertedCar =markedCar.get(markedCar.size()-1);
	                			   lastInsertedCar.setDateMin(status0.get(0).getGpsTime());
	                			   lastInsertedCar.setDateMax(status0.get(status0.size()-1).getGpsTime());
	                			   setMarkerTitle(markers.get(markers.size()-1),lastInsertedCar);
	                			   status0.clear();
	                			   
	                	      }
	                  	   }
	                   }
	                   else{
	                   // While parked, a fix away from the last recorded position is left out of
	                   // the polyline; parked fixes at the same spot and every moving fix are
	                   // added.
	                   if(CarStatus==0&&(car.getLongitude()!=LastLongitude||car.getLatitude()!=LastLatitude))
                       {
                   		  System.out.println("NE RIEN FAIRE");
	                   }
	                   else
	                   {
	                	   pointsPerSection.add(new LatLng(car.getLatitude(),car.getLongitude()));  
	                	   LastLatitude =car.getLatitude();
	                       LastLongitude=car.getLongitude();
	                   }
	                   }
	            }
	            // A history that ends on the road draws its last section too.
	            if(status!=0){
	            	// The section starts from the last stop, or from the first fix when there was
	            	// none.
	            	pointsPerSection.getPoints().add(0,lastPointPerSection!=null?lastPointPerSection:new LatLng(HistoryService.carList.get(0).getLatitude(), HistoryService.carList.get(0).getLongitude()));
	            	map.addPolyline(pointsPerSection.width(Const.POLINE_WIDTH).color(getRandomColor()));
	            }
	            // Whichever marker came last, the final stop or the departure, gets the arrival
	            // pin.
	            Marker lastInsertedMarker =markers.get(markers.size()-1);
	           lastInsertedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinarrivee));
	            Car lastInsertedCar =markedCar.get(markedCar.size()-1);
	            // Non-empty only when the history ends parked, since status0 is cleared when
	            // driving resumes; the last marker then gets the final parked interval.
	            if(status0.size()!=0){
	            	
          			 lastInsertedCar.setDateMin(status0.get(0).getGpsTime());
          			lastInsertedCar.setDateMax(status0.get(status0.size()-1).getGpsTime());
          	   	// The GPS time here is a date only, followed by " à " and the start of the parked
          	   	// interval, unlike the full date-time used by addMarker and setMarkerTitle.
          	   	SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
   				df.setTimeZone(TimeZone.getTimeZone(Const.TIME_ZONE));
          	   	Date gpsTime =Utils.getDateFromTimestamp(lastInsertedCar.getGpsTime());
          	   	String title =carName+"|"+((String.valueOf(lastInsertedCar.getSpeed()).isEmpty())?"-":lastInsertedCar.getSpeed())+"|"+((String.valueOf(lastInsertedCar.getMileage()).isEmpty())?"0":lastInsertedCar.getMileage())+"|"+( (lastInsertedCar.getGpsTime()==0)?"-":df.format(gpsTime))+" à "+Utils.getTimeFromDate(Utils.getDateFromTimestamp(lastInsertedCar.getDateMin()))+"|"+lastInsertedCar.getLatitude()+","+lastInsertedCar.getLongitude()+"|"+((String.valueOf(lastInsertedCar.getValid()).isEmpty())?"0":lastInsertedCar.getValid())+"|"+Utils.getTimeFromDate(Utils.getDateFromTimestamp(lastInsertedCar.getDateMin()))+" à "+Utils.getTimeFromDate(Utils.getDateFromTimestamp(lastInsertedCar.getDateMax()))+"- Durée:"+((lastInsertedCar.getDateMax()==0 || lastInsertedCar.getDateMin()==0)?"-":Utils.getDaysDifference(Utils.getDateFromTimestamp(lastInsertedCar.getDateMin()),Utils.getDateFromTimestamp(lastInsertedCar.getDateMax())));
          	Log.e("marker title",title);
          	markers.get(markers.size()-1).setTitle(title);
                }
            // Takes off the map any earlier marker at the exact coordinates of the last one, such
            // as a departure at the same place as the final stop; the lists keep those entries.
            for(int i =0 ;i<markedCar.size()-1;i++)
            {
            	Car carToVerify = markedCar.get(i);
            	if(carToVerify.getLatitude()==lastInsertedCar.getLatitude()&&carToVerify.getLongitude()==lastInsertedCar.getLongitude()){
            		Marker markerToRemove =markers.get(i);
            		markerToRemove.remove();
            	}
            }


		   }else{
				// Empty or null history: no markers, only an error toast.
				Toast.makeText(getApplicationContext(),
						"Une erreur s'est produite, veuillez réessayer!",Toast.LENGTH_LONG).show();

			}
	   }
	   /**
	    * Returns a builder covering the position of every car in pinCars; the caller builds the
	    * bounds, and building with pinCars empty throws IllegalStateException.
	    */
	   public  LatLngBounds.Builder getCenterFromCoordinates(){

           LatLngBounds.Builder  bounds = new LatLngBounds.Builder();
		   for(int i =0;i<pinCars.size();i++){
			   Car car =pinCars.get(i);
               bounds.include(new LatLng(car.getLatitude(),car.getLongitude()));
		   }

		    		return bounds;
    
		   }
	   /**
	    * Same fields as addMarker's title, except the last one becomes the parked interval as two
	    * times joined by " à ", then "- Durée:" and the days between dateMin and dateMax, or "-"
	    * when either is 0.
	    */
	   public void setMarkerTitle(Marker marker,Car car)
	   {
		    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy à HH:mm:ss",Locale.getDefault());
			df.setTimeZone(TimeZone.getTimeZone(Const.TIME_ZONE));
			Date gpsTime =Utils.getDateFromTimestamp(car.getGpsTime());
			String title =carName+"|"+((String.valueOf(car.getSpeed()).isEmpty())?"-":car.getSpeed())+"|"+((String.valueOf(car.getMileage()).isEmpty())?"0":car.getMileage())+"|"+( (car.getGpsTime()==0)?"-":df.format(gpsTime))+"|"+car.getLatitude()+","+car.getLongitude()+"|"+((String.valueOf(car.getValid()).isEmpty())?"0":car.getValid())+"|"+Utils.getTimeFromDate(Utils.getDateFromTimestamp(car.getDateMin()))+" à "+Utils.getTimeFromDate(Utils.getDateFromTimestamp(car.getDateMax()))+"- Durée:"+((car.getDateMax()==0 || car.getDateMin()==0)?"-":Utils.getDaysDifference(Utils.getDateFromTimestamp(car.getDateMin()),Utils.getDateFromTimestamp(car.getDateMax())));

			marker.setTitle(title);
			
	   }
	   
	   /**
	    * Icon for an intermediate marker: plain car when status is null; otherwise chosen by
	    * Utils.getLastCharacter of the status, with 0 red, 1 orange, 3 green and anything else
	    * gray.
	    */
	   public int getCarRessource(Car car)
	   { int ressource =R.drawable.car;
	 	if(car.getStatus()!=null) 
	 	{
			Log.e("car status",""+car.getCarId());
	 		switch(Utils.getLastCharacter(car.getStatus())){
	 		case 0:
	 			ressource =R.drawable.car_red;
				break;
	 			case 1:
	 				ressource =R.drawable.car_orange;
	 				break;
	 					case 3:
	 						ressource =R.drawable.car_green;
	 						break;
	 				default:
	 					ressource =R.drawable.car_gray;
	 					break;
	 		}
	 		
	 	    	
	 	}
	   
	 	
	   return ressource ;
	   }
   
	   protected void onStart() {
		   super.onStart();
      }

      protected void onStop() {
	  super.onStop();
        }
	
	   /**
	    * Only stores the fix; the provider callbacks below do nothing.
	    */
	   public void onLocationChanged(Location location) {
	 lati = location.getLatitude();
	 longi =location.getLongitude();
	   }
	   public void onProviderDisabled(String provider) {
	   }
	    public void onProviderEnabled(String provider) {
	   }
	   public void onStatusChanged(String provider, int status, Bundle extras) {
	   }
	   
	   @Override
		public void onInfoWindowClick(Marker marker) {
		}

	   @Override
	  	public void onClick(View v) {
	  		// Back closes the activity; the view button toggles between normal and hybrid map
	  		// types.
	  		switch (v.getId()) {
	  	
	  		case R.id.btnBack:
	  		finish();
	  		break;
	  		case R.id.btnViewMap:
	  			if(map!=null){
	  			// isMapView true means the normal map is showing; the button then takes the icon
	  			// of the mode the next tap switches to.
	  			if(isMapView)
	  			{
	  				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	  				btnViewMap.setImageDrawable(getResources().getDrawable(R.drawable.map_normal_item));
					isMapView =false;
						  
			   	}else{
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL)	;
					btnViewMap.setImageDrawable(getResources().getDrawable(R.drawable.satelite_item));
					isMapView =true;
				   
				}
	  		}else{
					Toast.makeText(getApplicationContext(), "L'application n'a pas pu récupérer la map, " +
							"merci de vérifier les permissions de localisation", Toast.LENGTH_LONG).show();

				}
	  			break;
	  		

 
	  		}
	  		  		
	  	}

		/**
		 * Requests whichever location permission is missing and returns, and
		 * onRequestPermissionsResult calls this again. Once both are granted, it configures the
		 * map, draws the history with showMarkers and centres the camera after the map has loaded.
		 */
		private void setMap() {
			List<String> listPermissionsNeeded = new ArrayList<>();
			int locationFinePermission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION);
			int locationCoarsePermission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION);

			if (locationFinePermission!= PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}

			if (locationCoarsePermission!= PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}

			if (!listPermissionsNeeded.isEmpty()) {
				ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MY_LOCATION_PERMISSIONS);
			} else {




		    if(map!=null)	{ 			

					               map.setMyLocationEnabled(false);
								   map.setTrafficEnabled(false);
								   map.setMapType(GoogleMap.MAP_TYPE_NORMAL)	;
								   map.setInfoWindowAdapter( new CarInfoWindowAdapter(this));
									map.setOnInfoWindowClickListener(this);
									map.getUiSettings().setZoomControlsEnabled(false);
				                   // Markers must exist before the load callback runs, since it
				                   // checks pinCars.
				                   showMarkers();

								 map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
									 @Override
									 public void onMapLoaded() {
										 final int width = getResources().getDisplayMetrics().widthPixels;
										 final int height = getResources().getDisplayMetrics().heightPixels;
										 // The camera centres on the first fix at the current
										 // zoom, when showMarkers has drawn any.
										 if (!pinCars.isEmpty()) {
											 // Centres on the first fix of HistoryService.carList,
											 // the departure point.
											 final Car firstCar = HistoryService.carList.get(0);
											 LatLng ll = new LatLng(firstCar.getLatitude(), firstCar.getLongitude());
											 map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, zoom));
											 map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
											 // From here on onCameraIdle copies the user's zoom
											 // into zoom each time the camera stops.
											 map.setOnCameraIdleListener(HistoryMapActivity.this);
										 }

									 }
								 });


							}else{
							Toast.makeText(getApplicationContext(), "L'application n'a pas pu récupérer la map, " +
									"merci de vérifier les permissions de localisation", Toast.LENGTH_LONG).show();

						}
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String permissions[],
											   int[] grantResults) {
			switch (requestCode) {
				case MY_LOCATION_PERMISSIONS: {
					// Carries on when either of the first two results is granted; setMap then
					// checks both permissions again, so one still missing is requested once more.
					if (grantResults.length > 0
							&& (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
							(grantResults.length > 1 && grantResults[1]==PackageManager.PERMISSION_GRANTED))) {
						setMap();
					} else {
						Toast.makeText(getApplicationContext(), "Vous devez accepter les permissions pour bénéficier des options de localisation.", Toast.LENGTH_LONG).show();

					}
					return;
				}
			}
		}

		@Override
		public void onMapReady(GoogleMap googleMap) {
			// Stored first, because setMap and everything it calls read map.
			map = googleMap;
			setMap();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes both the adapter over markedCar and markers, which grow
			// together in addMarker.
			Car car = (Car) lv.getItemAtPosition(position);
			if(map!=null){
			// Keeps the user's current zoom.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(car.getLatitude(), car.getLongitude()), zoom));

			Marker marker = markers.get(position) ;
			if(marker!=null) {
				marker.showInfoWindow();
			}
			}else{
				Toast.makeText(getApplicationContext(), "L'application n'a pas pu récupérer la map, " +
						"merci de vérifier les permissions de localisation", Toast.LENGTH_LONG).show();

			}
		}

		@Override
		public void onButtonClick(Car car, int position) {
			if(map!=null){
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(car.getLatitude(), car.getLongitude()), zoom));
				Marker marker = markers.get(position) ;
				if(marker!=null) {
					marker.showInfoWindow();
				}
			}else{
				Toast.makeText(getApplicationContext(), "L'application n'a pas pu récupérer la map, " +
						"merci de vérifier les permissions de localisation", Toast.LENGTH_LONG).show();

			}
		}

		@Override
		public void onCameraIdle() {
			// Saves the zoom the user settled on, so later camera moves reuse it.
			zoom = map.getCameraPosition().zoom;
        System.out.print("");
		}

		@Override
		public void onCameraMove() {
			zoom = map.getCameraPosition().zoom;
			System.out.print("");
		}
	}
