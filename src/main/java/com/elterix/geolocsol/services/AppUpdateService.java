/*
 * Checks the server for a newer app version and, when one is offered, downloads the APK and opens
 * the update screen. CheckVersionFromServer sends the current AppVersion string. A reply whose
 * CodeResponse is 1 makes it call DownloadApk with the version carried in messages. DownloadApk
 * stores the downloaded bytes in the static AppRessources.fileContent and then starts
 * UpdateAlertActivity. Failures at either step are only logged.
 */
package com.elterix.geolocsol.services;

import android.content.Context;
import android.content.Intent;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.Response;
import com.elterix.geolocsol.ui.activities.UpdateAlertActivity;
import com.elterix.geolocsol.utils.AppRessources;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

public class AppUpdateService {

	public AppUpdateService() {
		
	}
	
	public void CheckVersionFromServer(final Context context) {

		String formattedUrl = String.format(context.getString(R.string.kAskForUpdate, context.getString(R.string.AppVersion)));
		System.out.println("formattedUrl " + formattedUrl);
		
		AsyncHttpClient client = new AsyncHttpClient();			
		client.get(formattedUrl,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = null;
				try {
					// Turns the bytes into text before Gson parses them; if the conversion fails,
					// response stays null and nothing further happens.
					response = new String(responseBody, "UTF-8");
					System.out.println("onSuccess " + response);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (response != null)
				{
					// Any parse problem, including a missing or malformed body, is swallowed here,
					// so no download starts.
					try {
						Gson gson = new GsonBuilder().create();
						Response res = gson.fromJson(response, Response.class);
						// Only code 1 triggers a download; in that case the server's messages
						// field is used as the version to fetch.
						if (res.CodeResponse == 1) {
							DownloadApk(context, res.messages);
						}
					}catch(Exception e) {System.out.print("");}
				}
					
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				System.out.println("OnFailure");
			}
		});		
	
	}
	
	public void DownloadApk(final Context context, String appVersion) {
		
		String formattedUrl = String.format(context.getString(R.string.kDownloadApk, appVersion));
		System.out.println("formattedUrl " + formattedUrl);
		
		AsyncHttpClient client = new AsyncHttpClient();
		String [] allowedContentTypes = new String[] { "file/apk" };
		client.get(formattedUrl,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] fileContent) {
				// The bytes are handed over through a static field rather than the Intent, so they
				// must be stored before the activity starts.
				AppRessources.fileContent = fileContent;
				Intent alert = new Intent(context, UpdateAlertActivity.class);
				context.startActivity(alert);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				System.out.println("OnFailure");
				
			}
		});		
	}
}
