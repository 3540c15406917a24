/*
 * Logs a user in and stores the resulting UserId and ExpireTime in the "userPref" shared
 * preferences. CarService later reads the UserId from there. authenticateUser sends the encoded
 * credentials, and parseRequestData reads the reply and writes the preferences. The outcome is
 * broadcast as "kAuthenticateUser" with a status of "ok", "nok" or "failure".
 */
package com.elterix.geolocsol.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserService {

	static UserService instance;

	/**
	 * Replaced on each successful parse. A parse that fails after this assignment leaves a partly
	 * filled User here.
	 */
	public static User user;
	int expiryDate = -1;
	boolean debug = true;

	public static UserService getInstance(Context context) {
		if (instance == null)
				instance = new UserService();
		return instance;
	}
	
	public void authenticateUser(String login, String password,
			final Context context) {

		// Uri.encode escapes reserved characters, so a password containing & or = cannot break the
		// query string.
		String formattedUrl = context.getString(R.string.kValidateUser, Uri.encode(login), Uri.encode(password));
		if(debug) System.out.println("authenticateUser " + login);

		AsyncHttpClient client =new AsyncHttpClient();
		// The URL is encoded already; the client must not decode it again.
		client.setURLEncodingEnabled(false);
		client.get(formattedUrl,new AsyncHttpResponseHandler() {
			
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				if(debug) System.out.println("OnFailure");
				Intent intent =new Intent("kAuthenticateUser");
				intent.putExtra("status", "failure");
				
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = null;
				try {
					response = new String(responseBody, "UTF-8");
					if(debug) System.out.println("onSuccess " + response);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}				
				// If the bytes could not be decoded, this intent is sent with no status extra at
				// all.
				Intent intent =new Intent("kAuthenticateUser");
				if (response != null)
				{
					boolean error = parseRequestData(response,context);
					if (!error) {						
						 SharedPreferences myPrefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
						 // Reads back the value parseRequestData has just committed, so it matches
						 // the server's ExpireTime; 0 is only the default.
						 int expDate = myPrefs.getInt("ExpireTime", 0);
						 intent.putExtra("status", "ok");
						 intent.putExtra("expiryDate", expDate);
					}
					else {
						 intent.putExtra("status", "nok");
					}
				}	
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		});		
	}

	/**
	 * Returns true on error and false on success. A missing UserId or ExpireTime key, or a reply
	 * that is not a JSON object, counts as an error.
	 */
	public boolean parseRequestData(String response, Context context) {
		try {
			JSONObject dict =new JSONObject(response);
			user = new User();
			user.setUserId(dict.getInt("UserId"));
			user.setExpireTime(dict.getInt("ExpireTime"));

			SharedPreferences myPrefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putInt("UserId", user.getUserId());
			prefsEditor.putInt("ExpireTime", user.getExpireTime());
			// commit writes synchronously, so the caller can read the preferences right after this
			// returns.
			prefsEditor.commit();
			
			if(debug) System.out.println("UserId " + user.getUserId());
			return false;
		} catch (JSONException e) {
			if(debug) e.printStackTrace();
			return true;
		}
	}
}
