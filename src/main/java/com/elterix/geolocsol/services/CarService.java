/*
 * Loads vehicle positions from the server and keeps one shared, in-place-updated fleet list that
 * screens are told about by local broadcasts. getAllCarLocation reads the UserId that UserService
 * saved in the "userPref" preferences and parses the JSON array into the static carList and
 * carDict. It then broadcasts "kgetCarLocation". getCarLastLocation fetches one car's latest point
 * and broadcasts it as an extra. UpdateVehicleNotification and GetVehicleData report through
 * restClientCallback, which must be set before the responses arrive.
 */
package com.elterix.geolocsol.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.beans.Vehicle;
import com.elterix.geolocsol.handlers.RestClientCallback;
import com.elterix.geolocsol.utils.Utils;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarService {

	static CarService instance;
	/**
	 * Maps CarId to the same Car objects held in carList, so a car is found by id and then located
	 * in the list.
	 */
	public static Hashtable<Integer,Car> carDict;
	/**
	 * Stays null until the first successful fetch; after that it is only added to and updated,
	 * never cleared.
	 */
	public static ArrayList<Car> carList;
	static int count;
	public RestClientCallback restClientCallback;
	boolean debug = true;

	/**
	 * The context argument is not used; the single instance is created on the first call.
	 */
	public static CarService getInstance(Context context) {
		if (instance == null)
				instance = new CarService();
		return instance;
	}
	

	// CALL TO SERVER TO GET ALL CAR LOCATION
	public void getAllCarLocation(final Context context) {

		Log.d("getAllCarLocation", "" + System.currentTimeMillis()/1000);

		SharedPreferences myPrefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
		// Defaults to 0 if no login has stored a UserId yet.
		int userID = myPrefs.getInt("UserId",0);
		String formattedUrl = String.format(context.getString(R.string.kGetCarList, userID));
		if(debug) System.out.println("formattedUrl " + formattedUrl);

		AsyncHttpClient client =new AsyncHttpClient();
		client.get(formattedUrl,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = null;
				try {
					response = new String(responseBody, "UTF-8");
					if(debug) System.out.println("onSuccess " + response);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (response != null)
				{
					// parseRequestData returns true on failure, so the broadcast goes out only
					// after a full parse.
					if (!parseRequestData(response)) {
						if(debug) System.out.println("ServiceCar " + carList.size() + " count " + count);

						Intent intent =new Intent("kgetCarLocation");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				if(debug) System.out.println("OnFailure");
			}
		});
	}


	// CALL TO SERVER TO GET THE LAST LOCATION OF ONE CAR
	public void getCarLastLocation(final Context context, int carId) {

		String formattedUrl = String.format(context.getString(R.string.kGetCarLastPosition, carId));
		if(debug) System.out.println("formattedUrl " + formattedUrl);

		AsyncHttpClient client =new AsyncHttpClient();
		client.get(formattedUrl,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = null;
				try {
					response = new String(responseBody, "UTF-8");
					if(debug) System.out.println("onSuccess " + response);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (response != null)
				{
					// car is null when the body is not the expected object, and that null is still
					// sent in the broadcast.
					Car car = parseCarRequestData(response);

					if(debug) System.out.println("ServiceCar " + carList.size() + " count " + count);

					Intent intent =new Intent("kgetCarLastLocation");
					intent.putExtra("Car",car);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				if(debug) System.out.println("OnFailure");
			}
		});
	}

	/**
	 * Returns true when the JSON could not be parsed and false on success. The first call builds
	 * carList and carDict. Later calls update matching cars in place, so objects already held by
	 * screens stay current. If parsing fails partway, the entries already added or updated remain.
	 */
	private boolean parseRequestData(String response) {
		
		JSONArray Cars;
		
		try {
			
			Cars = new JSONArray(response);	
			
			// If a first call failed partway, carList is already non-null, so the next call takes
			// the update path.
			if (carList == null)
			{
				System.out.println("carList NULL");
				carList = new ArrayList<Car>();
				carDict = new Hashtable<Integer,Car>();

		
		        for (int i = 0; i < Cars.length(); i++) {
					JSONObject dict = Cars.getJSONObject(i);
					Car car = new Car();

					car.setCarId(dict.getInt("CarId"));
					car.setCarName(dict.getString("CarName"));
					car.setGroupName(dict.getString("GroupName"));
					car.setLatitude(dict.getDouble("Latitude"));
					car.setLongitude(dict.getDouble("Longitude"));
					car.setAcc(dict.getInt("Acc"));
					car.setFuel(dict.getInt("Fuel"));
					car.setHead(dict.getInt("Head"));
					car.setMileage(dict.getLong("Mileage"));
					car.setSpeed(dict.getInt("Speed"));
					car.setStatus(dict.getString("Status"));
					car.setValid(dict.getInt("Valid"));
					car.setNumTracker(dict.getString("NumTracker"));
					car.setTelTracker(Utils.formatPhoneNumber(dict.getString("TelTracker")));
					car.setGpsTime(dict.getInt("GpsTime"));
					car.setRcvTime(dict.getInt("RcvTime"));
					car.setSimCode(Utils.formatPhoneNumber(dict.getString("SimCode")));

					carList.add(car);
					carDict.put(car.getCarId(), car);	        	
		        }
			}
			else 
			{
		        for (int i = 0; i < Cars.length(); i++) 
				{
					JSONObject dict = Cars.getJSONObject(i);
					// A CarId missing from carDict gives get() null, and indexOf(null) returns -1
					// because the list holds no nulls.
					int index = carList.indexOf(carDict.get(dict.getInt("CarId")));
					// A car not seen before is added with only its id and then filled in below,
					// like an existing one.
					if (index < 0) {
						Car car = new Car();
						car.setCarId(dict.getInt("CarId"));
						carList.add(car);
						carDict.put(car.getCarId(), car);
						index = carList.size() - 1;
					}
					
					if ((index >= 0) && (index < carList.size())) {
						// Uses exact equality. A car reported again at 48.1, 2.3 after 48.1, 2.3
						// gets moved false, while any change to either coordinate gives true. A
						// newly added car starts at the Car defaults, so it usually counts as
						// moved.
						if (carList.get(index).getLatitude() == dict.getDouble("Latitude") &&
								carList.get(index).getLongitude() == dict.getDouble("Longitude")) 
						{
							carList.get(index).setMoved (false);
						}
						else 
						{
							carList.get(index).setMoved(true);
						}
						
						carList.get(index).setCarName(dict.getString("CarName"));
						carList.get(index).setGroupName(dict.getString("GroupName"));
						carList.get(index).setLatitude(dict.getDouble("Latitude"));
						carList.get(index).setLongitude(dict.getDouble("Longitude"));
						carList.get(index).setAcc(dict.getInt("Acc"));
						carList.get(index).setFuel(dict.getInt("Fuel"));
						carList.get(index).setHead(dict.getInt("Head"));
						carList.get(index).setMileage(dict.getLong("Mileage"));
						carList.get(index).setSpeed(dict.getInt("Speed"));
						carList.get(index).setStatus(dict.getString("Status"));
						carList.get(index).setValid(dict.getInt("Valid"));
						carList.get(index).setNumTracker(dict.getString("NumTracker"));
						carList.get(index).setTelTracker(Utils.formatPhoneNumber(dict.getString("TelTracker")));
						carList.get(index).setGpsTime(dict.getInt("GpsTime"));
						carList.get(index).setRcvTime(dict.getInt("RcvTime"));
						carList.get(index).setSimCode(Utils.formatPhoneNumber(dict.getString("SimCode")));

					}
				}   
			}
		} 
		catch (JSONException e)
		{
			if(debug) e.printStackTrace();
			return true;
		}
		return false;
	}

	/**
	 * Builds a standalone Car that is not placed in carList or carDict. It holds only the
	 * position, speed, validity and time fields, and carId is left unset.
	 */
	public Car parseCarRequestData(String response) {

		try
		{
			JSONObject jsonObj =new JSONObject(response);
				Car car = new Car();
				car.setLastUpdate(jsonObj.getString("DateUpdated"));
				car.setLatitude(jsonObj.getDouble("Latitude"));
				car.setLongitude(jsonObj.getDouble("Longitude"));
				car.setSpeed(jsonObj.getInt("Speed"));
				car.setValid(jsonObj.getInt("Valid"));	
				car.setGpsTime(jsonObj.getLong("GpsTime"));
			return car;
		}
		catch (JSONException e)
		{
			if(debug) e.printStackTrace();
			return null;
		}
	}

	
	// Save vehicle notification settings
	public void UpdateVehicleNotification(final Context context, Vehicle model) {

		String formattedUrl = context.getString(R.string.kUpdateVehicleNotification);
		
		System.out.println("formattedUrl " + formattedUrl);
				
		// Gson serializes the Vehicle's fields into the JSON body sent with the POST.
		String DataStr = new Gson().toJson(model);
	
		StringEntity params = new StringEntity(DataStr, "utf-8");
		params.setContentType("application/json"); 
		
		AsyncHttpClient client = new AsyncHttpClient();
			
		client.post(context, formattedUrl,params,"application/json",new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				System.out.println("++++SAVETOKEN onSuccess");
				
				String response = null;
				try {
					response = new String(responseBody, "UTF-8");
					System.out.println("onSuccess " + response);
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// response is null if the byte-to-UTF-8 conversion failed, and the callback still
				// receives it.
				restClientCallback.onSuccess(response, "UpdateVehicleNotification");
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				System.out.println("++++SAVETOKEN OnFailure");
				restClientCallback.onFailure(statusCode, "UpdateVehicleNotification"); 
			}
		});		
	}
	
	
	public void GetVehicleData(final Context context, final int carId) {

		String formattedUrl = String.format(context.getString(R.string.kGetVehicleData, carId));
		System.out.println("formattedUrl " + formattedUrl);

		AsyncHttpClient client =new AsyncHttpClient();
		// Allows up to 50000 ms before onFailure passes the status code to the callback.
		client.setTimeout(50000);
		
		client.get(formattedUrl,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				System.out.println("onSuccess");
				// Passes the raw bytes without parsing, so the callback decodes the vehicle data
				// itself.
				restClientCallback.onSuccess(responseBody, "GetVehicleData");				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				System.out.println("OnFailure");
				restClientCallback.onFailure(statusCode, "GetVehicleData"); 
			}
		});		
	}
}
