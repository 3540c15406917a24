/*
 * Lists per-day mileage results and, when a row is tapped, loads that car's history for the
 * report's date range and opens it on a map. The list and dates come from static fields that
 * onCreate reads but never sets, so they hold whatever was stored before the activity started. A
 * tap shows the progress dialog and calls HistoryService.getCarHistory. The reply arrives as the
 * "kgetCarHistory" local broadcast, which dismisses the dialog and opens HistoryMapActivity only
 * when there was no error and HistoryService.carList has entries.
 */
package com.elterix.geolocsol.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.adapters.ReportKmAdapter;
import com.elterix.geolocsol.beans.DaymileageResult;
import com.elterix.geolocsol.services.HistoryService;
import com.elterix.geolocsol.utils.Utils;

import java.util.Date;
import java.util.List;

public class ReportKmActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private ListView lv;
	private ImageButton btnBack;
	private ProgressDialog dialog;
	/**
	 * Start and end of the reported period, converted to timestamps for every history request.
	 */
	public static Date dateDebut;
	public static Date dateFin;
	public static List<DaymileageResult> daymileageResultList;
	private String carName;
	private HistoryService historyService;

	/**
	 * An "ERROR" extra of any value means failure. Otherwise a null or empty car list shows the
	 * no-history toast instead of opening the map.
	 */
	@SuppressLint("NewApi")
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@SuppressLint("SimpleDateFormat")
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public void onReceive(Context context, Intent intent) {
			dialog.dismiss();
			if (intent.getStringExtra("ERROR") == null) {
				if (HistoryService.carList != null && HistoryService.carList.size() != 0) {
					Intent displayMap = new Intent(ReportKmActivity.this, HistoryMapActivity.class);
					displayMap.putExtra("CarName", carName);
					startActivity(displayMap);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.no_history), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_km);

		initialize();

		btnBack.setOnClickListener(this);
		lv.setOnItemClickListener(this);

		ReportKmAdapter adapter = new ReportKmAdapter(this, daymileageResultList);
		lv.setAdapter(adapter);
	}

	private void initialize() {
		lv = findViewById(R.id.liste);
		btnBack = findViewById(R.id.btnBack);
		dialog = new ProgressDialog(this);
		dialog.setMessage("Connexion en cours...Veuillez patienter");
		historyService = HistoryService.getInstance();
		// Registered during initialize, before the list gets its click listener, and removed in
		// onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kgetCarHistory"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dialog.show();
		DaymileageResult obj = (DaymileageResult) lv.getItemAtPosition(position);
		// Kept in a field because the name is needed only when the reply arrives, which passes it
		// to HistoryMapActivity as "CarName".
		this.carName = obj.getCar_name();
		// get car history
		historyService.getCarHistory(getApplicationContext(), obj.getCar_id(), Utils.getTimeStampFromDate(dateDebut),
				Utils.getTimeStampFromDate(dateFin));
	}
}
