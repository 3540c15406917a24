/*
 * Collects a vehicle and either one day or a date range, asks HistoryService for that vehicle's
 * history, and opens the history map when a local broadcast reports the result. The car and date
 * buttons open list dialogs through showSingleSelectList, which write carId, carName, dateDebut
 * and dateFin. The "Choisir une date" entry instead shows a DateFragment, whose onUserSelectDate
 * callback sets the range. The validate button sends the request only once all three values are
 * set, and shows a progress dialog that the broadcast receiver dismisses. The receiver reads the
 * results from the static HistoryService.carList, not from the intent.
 */
package com.elterix.geolocsol.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.services.CarService;
import com.elterix.geolocsol.services.HistoryService;
import com.elterix.geolocsol.ui.activities.HistoryMapActivity;
import com.elterix.geolocsol.utils.DateConverter;
import com.elterix.geolocsol.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class HistoryFormFragment extends Fragment implements View.OnClickListener,
		DateFragment.DateDialogListner {
	/**
	 * -1 means no vehicle has been chosen yet; onClick checks for it before requesting history.
	 */
	int carId = -1;
	/**
	 * dateDebut and dateFin hold the chosen range, widened by Utils to the start and end of the
	 * day. Both stay null until a date is picked.
	 */
	Date dateDebut;
	Date dateFin;
	Button btnCar;
	Button btnDate;
	Button btnValidate;
	/**
	 * Filled in the same order as CarService.carList, so one dialog position selects both the name
	 * and the car.
	 */
	List<String> carsName;
	CarService carService;
	HistoryService historyService;
	String historyDateStart;
	String historyDateEnd;

	/**
	 * Shown when the request is sent and dismissed by the receiver on both success and error.
	 */
	ProgressDialog dialog;
	String carName;
	/**
	 * Created once per view, with this fragment as its listener, so a picked range comes back
	 * through onUserSelectDate.
	 */
	DateFragment dateFragment;

	@SuppressLint("NewApi")
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@SuppressLint("SimpleDateFormat")
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public void onReceive(Context cont, Intent intent) {

			dialog.dismiss();
			if (intent.getStringExtra("ERROR") == null) {
				if (HistoryService.carList == null
						|| HistoryService.carList.size() == 0) {
					Toast.makeText(getContext(),
							getString(R.string.no_history), Toast.LENGTH_LONG)
							.show();
				} else {
					Intent historyMap = new Intent(getActivity(),
							HistoryMapActivity.class);
					historyMap.putExtra("CarName", carName);
					startActivity(historyMap);
				}

			} else {
				Toast.makeText(getContext(), getString(R.string.error),
						Toast.LENGTH_LONG).show();
			}

		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.activity_history_form,
				container, false);

		// Registering broadcast receiver
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("kgetCarHistory"));
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Connexion en cours...Veuillez patienter");

		btnCar = rootView.findViewById(R.id.btnCar);
		btnDate = rootView.findViewById(R.id.btnDate);

		btnValidate = rootView.findViewById(R.id.btnValidate);
		btnCar.setOnClickListener(this);
		btnDate.setOnClickListener(this);

		btnValidate.setOnClickListener(this);
		carsName = new ArrayList<String>();

		carService = CarService.getInstance(getContext());
		historyService = HistoryService.getInstance();

		// Names are copied only if the car list is already loaded; if it is not, the car dialog
		// shows an empty list.
		if (CarService.carList != null) {
			for (Car car : CarService.carList) {
				carsName.add(car.getCarName());
			}
		}

		// Both strings start as today's date without time.
		historyDateEnd = historyDateStart = DateConverter
				.formatDateWithoutTime(new Date());

		dateFragment = new DateFragment();
		// The listener is assigned directly, so the picked range is delivered to this instance.
		dateFragment.mListner = this;

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister broadcast listener
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
				mMessageReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCar:
			showSingleSelectList(
					carsName.toArray(new String[carsName.size()]), "Vehicule",
					btnCar);
			break;
		case R.id.btnDate:
			showSingleSelectList(new String[] { "Aujourd'hui", "hier", "Choisir une date" }, "Date",
					btnDate);
			break;
		case R.id.btnValidate:
			// A car and both dates are required. The dates are turned into timestamps by Utils,
			// and the answer arrives later through mMessageReceiver, not as a return value.
			if (carId != -1 && dateFin != null && dateDebut != null) {
				dialog.show();
				historyService.getCarHistory(getContext(), carId,
						Utils.getTimeStampFromDate(dateDebut),
						Utils.getTimeStampFromDate(dateFin));
			} else {
				Toast.makeText(getContext(), "Merci de remplir tous les champs",
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a list dialog of the given values and applies the chosen one
	 * (car or date range) to the given button.
	 */
	private void showSingleSelectList(String selectValList[], String listTitle,
			final Button button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(listTitle)
				.setItems(selectValList,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// One item listener serves both buttons. For the date button,
								// which is 0 for today, 1 for yesterday and 2 for the custom
								// picker; for the car button, which indexes carsName and
								// CarService.carList directly.
								if (button.getId() == R.id.btnDate) {
									
									java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
									// Today
									if(which == 0){
										Date currentDate = new Date();
										button.setText("" + dateFormat.format(currentDate));
										dateDebut = Utils.getStartOfDay(currentDate);
										dateFin = Utils.getEndOfDay(currentDate);
										System.out.println("+++ Date fin " + dateFin);
										// Yesterday
									}else if(which == 1){
										Calendar cal = Calendar.getInstance();
								        // Calendar rolls across month boundaries: on the 1st of
								        // March, subtracting a day gives the last day of February,
								        // and the range covers that whole day.
								        cal.add(Calendar.DATE, -1);
								        button.setText("" + dateFormat.format(cal.getTime()));
										dateDebut = Utils.getStartOfDay(cal.getTime());
										dateFin = Utils.getEndOfDay(cal.getTime());
										System.out.println("+++ Date fin " + dateFin);
										
										// Select Date
									}else{

										// Picking a custom date sets nothing here; the range
										// arrives later through onUserSelectDate.
										dateFragment.show(
												getChildFragmentManager(),
												"Dialog Fragment");
									}
									

								} else {
									// The same index works in both lists because carsName was
									// built from CarService.carList in order.
									carId = CarService.carList.get(which)
											.getCarId();
									carName = carsName.get(which);
									button.setText("" + selectValList[which]);
								}

							}
						});
		// OK and Annuler only close the dialog; the choice has already been applied when the item
		// was tapped.
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		builder.setNegativeButton("Annuler",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		builder.create().show();

	}

	@Override
	public void onUserSelectDate(DialogFragment dialogFragment, Date dateStart,
			Date dateEnd) {
		// The label shows both days, while the stored range runs from the start of the first day
		// to the end of the last, so both days are fully covered.
		btnDate.setText("DU "
				+ DateConverter.formatDateWithoutTime(dateStart) + " à "
				+ DateConverter.formatDateWithoutTime(dateEnd));
		this.dateDebut = Utils.getStartOfDay(dateStart);
		this.dateFin = Utils.getEndOfDay(dateEnd);
	}

}
