/*
 * Fetches a user's alert history from the server and passes the raw response bytes, tagged
 * "GetAlertHistory", to the RestClientCallback that the caller set on the shared instance.
 */
package com.elterix.geolocsol.services;

import android.content.Context;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.handlers.RestClientCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class AlertService {

	public static AlertService instance;
	/**
	 * Must be set before getAlertHistory is called, because both response handlers call it
	 * directly.
	 */
	public RestClientCallback restClientCallback;
	
	public static AlertService getInstance() {
		if (instance == null)
				instance = new AlertService();
		return instance;
	}
	
	public void getAlertHistory(Context context, int userId, long dateStart)  {

		// getString substitutes userId and dateStart into the URL resource.
		String formattedUrl = String.format(context.getString(R.string.kGetAlertsListNew, userId, dateStart));
		System.out.println("formattedUrl " + formattedUrl);

		AsyncHttpClient client =new AsyncHttpClient();
		// Gives the request up to 50000 ms before it fails and onFailure reports the status code.
		client.setTimeout(50000);
		client.get(formattedUrl,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				System.out.println("onSuccess");
				restClientCallback.onSuccess(responseBody, "GetAlertHistory");				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				System.out.println("OnFailure");
				restClientCallback.onFailure(statusCode, "GetAlertHistory"); 
			}
		});		
	}
}
