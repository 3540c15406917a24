/*
 * Lets the user pick one vehicle, or all vehicles, and a day, then asks HistoryService for a
 * mileage report and opens ReportKmActivity with the parsed rows. Selections go through
 * showSingleSelectList into carId, carName and the static dateDebut and dateFin. A custom day
 * comes from the nested StartDatePicker, which writes the same static fields through showDate. The
 * fragment makes itself HistoryService's callback in initialize, and onSuccess and onFailure act
 * only on replies tagged "getKmReport".
 */
package com.elterix.geolocsol.ui.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.beans.DaymileageResult;
import com.elterix.geolocsol.handlers.RestClientCallback;
import com.elterix.geolocsol.services.CarService;
import com.elterix.geolocsol.services.HistoryService;
import com.elterix.geolocsol.ui.activities.ReportKmActivity;
import com.elterix.geolocsol.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportKmFragment extends Fragment implements View.OnClickListener,
		RestClientCallback {
	private Button btnCar;
	private Button btnDate;
	private Button btnValidate;
	private List<String> carsName;
	/**
	 * -1 means nothing chosen; 0 is set when "Tous les véhicules" is picked.
	 */
	private int carId = -1;
	private String carName;
	/**
	 * Static so that the static showDate, called from StartDatePicker, can set them; every
	 * instance shares them.
	 */
	private static Date dateDebut;
	private static Date dateFin;
	private HistoryService historyService;
	private ProgressDialog dialog;

	/**
	 * These start at the day the class loads. onDateSet overwrites the year, month and day, so the
	 * next picker opens on the last date picked.
	 */
	static Calendar c = Calendar.getInstance();
	static int startYear = c.get(Calendar.YEAR);
	static int startMonth = c.get(Calendar.MONTH);
	static int startDay = c.get(Calendar.DAY_OF_MONTH);

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_report_km, container, false);
		initialize(v);
		btnCar.setOnClickListener(this);
		btnDate.setOnClickListener(this);
		btnValidate.setOnClickListener(this);

		// The "all vehicles" entry is added first, which moves every car to list position index +
		// 1. Entries are added only when the car list is loaded.
		if (CarService.carList != null) {
			carsName.add("Tous les véhicules");
			for (Car car : CarService.carList) {
				carsName.add(car.getCarName());
			}
		}
		return v;
	}

	private void initialize(View v) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Connexion en cours...Veuillez patienter");
		btnCar = v.findViewById(R.id.btnCar);
		btnDate = v.findViewById(R.id.btnDate);
		btnValidate = v.findViewById(R.id.btnValidate);
		carsName = new ArrayList<String>();
		historyService = HistoryService.getInstance();
		// A single callback field on the service, so replies go to the fragment whose view was
		// created most recently.
		historyService.restClientCallback = this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCar:
			showSingleSelectList(
					carsName.toArray(new String[carsName.size()]), "Véhicule",
					btnCar);
			break;
		case R.id.btnDate:
			showSingleSelectList(new String[] { "Aujourd'hui", "hier",
					"Choisir une date" }, "Date", btnDate);
			break;
		case R.id.btnValidate:
			if (carId != -1 && dateDebut != null && dateFin != null) {
				dialog.show();
				// The user id comes from "userPref" and defaults to 0 if it was never stored.
				int userID = getContext().getSharedPreferences("userPref",
						Context.MODE_PRIVATE).getInt("UserId", 0);

				// Timestamps are sent as strings, and the reply comes back through onSuccess or
				// onFailure.
				historyService.getKmReport(getContext(), userID, carId,
						"" + Utils.getTimeStampFromDate(dateDebut), ""
								+ Utils.getTimeStampFromDate(dateFin));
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
							@SuppressWarnings("static-access")
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Same dispatch as the date list: 0 is today, 1 is yesterday, 2
								// opens the custom picker.
								if (button.getId() == R.id.btnDate) {

									java.text.DateFormat dateFormat = android.text.format.DateFormat
											.getDateFormat(getContext());
									// Today
									if (which == 0) {
										Date currentDate = new Date();
										button.setText("" + dateFormat.format(currentDate));
										dateDebut = Utils.getStartOfDay(currentDate);
										dateFin = Utils.getEndOfDay(currentDate);
										// Yesterday
									} else if (which == 1) {
										Calendar cal = Calendar.getInstance();
										cal.add(Calendar.DATE, -1);
										button.setText("" + dateFormat.format(cal.getTime()));
										dateDebut = Utils.getStartOfDay(cal.getTime());
										dateFin = Utils.getEndOfDay(cal.getTime());
										// Select Date
									} else {
										// The button is passed in so onDateSet can label it; the
										// dates are set later by showDate.
										DialogFragment dialogFragment = new StartDatePicker(button);
										dialogFragment.show(getFragmentManager(), "start_date_picker");										
									}
								} else {
									// First entry stands for all vehicles
									if (which == 0) {
										carId = 0;
									} else {
										// Subtracts one to skip the "all vehicles" entry, so
										// position 3 maps to CarService.carList index 2.
										carId = CarService.carList.get(
												which - 1).getCarId();													
									}
									carName = carsName.get(which);
									button.setText("" + selectValList[which]);
								}

							}
						});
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
	public void onSuccess(Object data, String from) {
		dialog.dismiss();

		// Only replies tagged "getKmReport" are handled; any other tag just closes the progress
		// dialog.
		if ("getKmReport".equals(from)) {
			String response = null;
			try {
				// The payload is raw bytes decoded as UTF-8. If decoding throws, response stays
				// null and the reply is dropped.
				response = new String((byte[]) data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (response != null) {
				GsonBuilder gsonBuilder = new GsonBuilder();
				// Only fields marked with @Expose in DaymileageResult are filled from the JSON.
				Gson gson = gsonBuilder.excludeFieldsWithoutExposeAnnotation()
						.create();
				// The anonymous TypeToken subclass keeps the generic type, so Gson builds
				// DaymileageResult objects rather than generic maps.
				Type listType = new TypeToken<ArrayList<DaymileageResult>>() {
				}.getType();
				List<DaymileageResult> daymileageResultList = gson.fromJson(
						response, listType);

				if (daymileageResultList == null
						|| daymileageResultList.size() == 0) {
					// The reply can arrive after the fragment is detached, and getString and
					// startActivity would then throw.
					if(isAdded())
						Toast.makeText(getContext(), getString(R.string.no_report),
								Toast.LENGTH_LONG).show();
				} else if (isAdded()) {
					Intent i = new Intent(getActivity(), ReportKmActivity.class);
					// Results and dates are handed over through ReportKmActivity's static fields,
					// set before startActivity so the new activity can read them.
					ReportKmActivity.daymileageResultList = daymileageResultList;
					ReportKmActivity.dateFin = dateFin;
					ReportKmActivity.dateDebut = dateDebut;
					startActivity(i);
				}
			}
		}
	}

	@Override
	public void onFailure(Object codeErreur, String from) {
		dialog.dismiss();
		if ("getKmReport".equals(from) && isAdded()) {
			Toast.makeText(getContext(), getString(R.string.error),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The month here is 1-based. For day 5 of March, onDateSet receives monthOfYear 2 and passes
	 * 3, the label reads "5/3/" plus the year, and c.set gets 2 back.
	 */
	private static void showDate(Button button, int year, int month, int day) {
		button.setText(new StringBuilder().append(day).append("/")
				.append(month).append("/").append(year));
		// This also moves the shared static calendar, and the range then covers the whole chosen
		// day.
		c.set(year, month - 1, day);
		dateDebut = Utils.getStartOfDay(c.getTime());
		dateFin = Utils.getEndOfDay(c.getTime());
	}

	/**
	 * Public static with an empty constructor, so the fragment manager can re-create it; in that
	 * case button starts out null.
	 */
	public static class StartDatePicker extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		Button button;

		public StartDatePicker() {
		}

		public StartDatePicker(Button button) {
			this.button = button;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Opens on the last picked date, or on the day the class was loaded.
			return new DatePickerDialog(getActivity(), this, startYear,
					startMonth, startDay);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			startYear = year;
			startMonth = monthOfYear;
			startDay = dayOfMonth;
			// A picker that the fragment manager re-created finds the date button again.
			if (button == null)
				button = getActivity().findViewById(R.id.btnDate);
			showDate(button, year, monthOfYear + 1, dayOfMonth);
		}
	}
}
