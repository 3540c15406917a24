/*
 * Registers the device's push token with the server by posting the PushToken as JSON. No callback
 * or broadcast is raised, so the result shows only in the log.
 */
package com.elterix.geolocsol.services;

import android.content.Context;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.PushToken;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

public class DeviceService {

	static DeviceService instance;
	
	/**
	 * The context argument is not used; the single instance is created on the first call.
	 */
	public static DeviceService getInstance(Context context) {
		if (instance == null)
				instance = new DeviceService();
		return instance;
	}
	
	public void saveUserToken(final Context context, PushToken pushToken ) {

		AsyncHttpClient client =new AsyncHttpClient();
		
		String url = context.getString(R.string.kSaveToken);
		// Gson turns the PushToken's fields into the JSON body.
		String DataStr = new Gson().toJson(pushToken);
	
		// The body is sent as UTF-8 and declared as application/json, both on the entity and in
		// the post call.
		StringEntity params = new StringEntity(DataStr, "utf-8");
		params.setContentType("application/json"); 
		
		client.post(context, url,params,"application/json",new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				System.out.println("++++SAVETOKEN onSuccess");
				try {
					String response = new String(responseBody, "UTF-8");
					System.out.println("onSuccess " + response);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				System.out.println("++++SAVETOKEN OnFailure");
			}
		});   
	}
	
}
