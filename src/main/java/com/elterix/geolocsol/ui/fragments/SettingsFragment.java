/*
 * Shows and toggles two stored preferences, notifications and sound, and reports both to the
 * server on every change. initialize reads the stored booleans to pick the on and off icons.
 * onClick reads them again so each toggle starts from what is stored, flips one of them, writes it
 * back, updates its icon, and calls DeviceService.saveUserToken with the user id, push token,
 * device UUID and both flags.
 */
package com.elterix.geolocsol.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.PushToken;
import com.elterix.geolocsol.services.DeviceService;
import com.elterix.geolocsol.utils.Utils;

import java.util.UUID;

public class SettingsFragment extends Fragment implements View.OnClickListener {

	private boolean notifEnabled;
	private boolean soundEnabled;
	private ImageButton enableNotifBtn;
	private ImageButton enableSoundBtn;
	 
	DeviceService deviceService;
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		initialize(v);
		
		enableNotifBtn.setOnClickListener(this);
		enableSoundBtn.setOnClickListener(this);
		
		// Check the current Settings
		if(notifEnabled){
			enableNotifBtn.setImageResource(R.drawable.alert_icon_on);
		}else{
			enableNotifBtn.setImageResource(R.drawable.alert_icon_off);
		}
		
		if(soundEnabled){
			enableSoundBtn.setImageResource(R.drawable.audio_icon_on);
		}else{
			enableSoundBtn.setImageResource(R.drawable.audio_icon_off);
		}
		
        return v;
    }
	
	
	private void initialize(View v) {
		enableNotifBtn = v.findViewById(R.id.enable_notif);
		enableSoundBtn = v.findViewById(R.id.enable_sound);
		// The casts expect readSharedPrefs to return a Boolean when asked for the "Boolean" type.
		notifEnabled =  (Boolean)Utils.readSharedPrefs(getContext(), "NotifEnabled", "Boolean");
		soundEnabled =  (Boolean)Utils.readSharedPrefs(getContext(), "SoundEnabled", "Boolean");
		deviceService = DeviceService.getInstance(getContext());
	}


	@Override
	public void onClick(View v) {
		int userID = getContext().getSharedPreferences("userPref", Context.MODE_PRIVATE)
				.getInt("UserId", 0);
		String pushToken = PreferenceManager.getDefaultSharedPreferences(getContext())
				.getString("PUSH_TOKEN", null);
	
		String deviceId = Utils.readSharedPrefs(getContext(), "DeviceID", "").toString();
		// DeviceID must hold a UUID string; ParcelUuid.fromString throws IllegalArgumentException
		// for any other text.
		ParcelUuid uuid = ParcelUuid.fromString(deviceId);
		UUID uuidValue = uuid.getUuid();
		// Re-read on every click, so the toggle works from the stored values and not from the
		// state when the view was created.
		notifEnabled =  (Boolean)Utils.readSharedPrefs(getContext(), "NotifEnabled", "Boolean");
		soundEnabled =  (Boolean)Utils.readSharedPrefs(getContext(), "SoundEnabled", "Boolean");
		
		switch (v.getId()) {
		case R.id.enable_notif:
			
			if(notifEnabled){
				Utils.setSharedPreference(getContext(), "NotifEnabled", false); 
				enableNotifBtn.setImageResource(R.drawable.alert_icon_off);
				notifEnabled = false;
			}else{
				Utils.setSharedPreference(getContext(), "NotifEnabled", true); 
				enableNotifBtn.setImageResource(R.drawable.alert_icon_on);
				notifEnabled = true;
			}
			// Both flags are sent together, so the server receives the full settings state, not
			// only the one that changed.
			deviceService.saveUserToken(getContext(), new PushToken(userID,
					1, pushToken, uuidValue, notifEnabled, soundEnabled));
			break;
		case R.id.enable_sound:
			if(soundEnabled){
				Utils.setSharedPreference(getContext(), "SoundEnabled", false); 
				enableSoundBtn.setImageResource(R.drawable.audio_icon_off);
				soundEnabled = false;
			}else{
				Utils.setSharedPreference(getContext(), "SoundEnabled", true); 
				enableSoundBtn.setImageResource(R.drawable.audio_icon_on);
				soundEnabled = true;
			}
			deviceService.saveUserToken(getContext(), new PushToken(userID,
					1, pushToken, uuidValue, notifEnabled, soundEnabled));
			break;
		default:
			break;
		}
	}
         
}
