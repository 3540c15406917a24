/*
 * Loads a car's position history for a time range and the mileage report. getCarHistory resets the
 * static carList, fills it from the server's JSON with Gson and drops points that lack a position.
 * It then broadcasts "kgetCarHistory", with an "ERROR" extra when the request or parsing fails.
 * getKmReport passes its raw response to restClientCallback.
 */
package com.elterix.geolocsol.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.handlers.RestClientCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HistoryService {

	static HistoryService instance;
	/**
	 * Replaced with an empty list at the start of every history request, so readers see an empty
	 * list until the response is parsed.
	 */
	public static List<Car> carList;
	public RestClientCallback restClientCallback;
	boolean debug = true;
	
	public static HistoryService getInstance() {
		if (instance == null)
				instance = new HistoryService();
		return instance;
	}
	
	// CALL TO SERVER TO GET CAR HISTORY 
	public void getCarHistory(final Context context, int carId, long fetchFrom, long fetchTo)  {

		// A failed request leaves this empty list in place, and the broadcast carries "ERROR".
		carList = new ArrayList<Car>();

		String formattedUrl = String.format(context.getString(R.string.kGetCarHistory, carId, fetchFrom, fetchTo));
		
		if(debug) System.out.println("formattedUrl " + formattedUrl);

		AsyncHttpClient client =new AsyncHttpClient();
		client.setTimeout(50000);
		client.get(formattedUrl,new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Intent intent =new Intent("kgetCarHistory");
				intent.putExtra("ERROR", "error");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				
				if(debug) System.out.println("OnFailure");
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = null;
				try {
					response = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (response != null)
				{
				       // Only Car fields marked with @Expose are read from the JSON; other fields
				       // keep their defaults.
				       Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	                    Type listType = new TypeToken<ArrayList<Car>>(){}.getType();
	                    try {
	                    	carList= gson.fromJson(response, listType);
	                    } catch (JsonParseException e) {
	                    	// A malformed body takes the same path as a network failure, so
	                    	// listeners get a single error broadcast and no success broadcast.
	                    	onFailure(statusCode, headers, responseBody, e);
	                    	return;
	                    }
	                    // Gson can yield null, for example for an empty body; the success
	                    // broadcast is still sent, with carList null.
	                    if (carList != null)
	                    	cleanHistoryCarList();

						Intent intent =new Intent("kgetCarHistory");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			}
		});		
	}
	
	// Drops history points without a position
	public void cleanHistoryCarList () {
		
		// Collects the points first and removes them afterwards, because removing inside the
		// for-each loop would throw ConcurrentModificationException.
		ArrayList<Car> carsToRemove = new ArrayList<Car>();
		
		for(Car car: carList) {	
			// A point is dropped if either coordinate is exactly 0. For example, (0, 2.35) is
			// removed, but (48.85, 2.35) is kept.
			if (car.getLatitude() == 0 || car.getLongitude() == 0) 				
				carsToRemove.add(car);
		}
		
		carList.removeAll(carsToRemove);
	}
	
	public void getKmReport (final Context context, final int userId, final int carId, String fetchFrom, String fetchTo) {
		
		// The date strings and ids are appended exactly as passed, with no encoding.
		String formattedUrl = context.getString(R.string.kGetMileageReport) + "userId=" + userId + "&car_id=" + carId + "&startdate=" + fetchFrom + "&enddate=" + fetchTo;
		 
		AsyncHttpClient client =new AsyncHttpClient();
		client.setTimeout(50000);
		client.get(formattedUrl,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				System.out.println("onSuccess");
				// Passes the raw bytes through; the callback decodes the report.
				restClientCallback.onSuccess(responseBody, "getKmReport");
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				System.out.println("OnFailure");
				restClientCallback.onFailure(statusCode, "getKmReport"); 
			}
		});
	}
}
