/*
 * Shows and edits the maintenance settings of one car: the kilometre count for the next oil
 * change, the technical visit date, the insurance expiry date, and an alert toggle for each.
 * onCreate reads the Car from the intent, then load() makes the activity the CarService callback
 * and requests the vehicle data. onSuccess tells responses apart by the "from" tag:
 * "GetVehicleData" bytes are decoded as JSON into a Vehicle that fills the views, while
 * "UpdateVehicleNotification" is parsed as a Response and reported in a snackbar-style message.
 * The validate button copies the views and flags back into the Vehicle and sends it.
 */
package com.elterix.geolocsol.ui.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.beans.Response;
import com.elterix.geolocsol.beans.Vehicle;
import com.elterix.geolocsol.handlers.RestClientCallback;
import com.elterix.geolocsol.services.CarService;
import com.elterix.geolocsol.utils.DateConverter;
import com.elterix.geolocsol.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Locale;

public class GestionCarActivity extends AppCompatActivity implements View.OnClickListener,RestClientCallback {

    private CoordinatorLayout coordinatorLayout;

    private ImageButton vidange;
    private ImageButton alertVidange;
    private ImageButton visite;
    private ImageButton alertVisite;
    private ImageButton assurance;
    private ImageButton alertAssurance;
    private ImageButton btnBack;
    private Button validate;
    private TextView carName;
    private TextView kmText;
    private TextView visiteText;
    private TextView assuranceText;

    private boolean notifEnabledVidange = true;
    private boolean notifEnabledVisite = true;
    private boolean notifEnabledAssurance = true;

    private Vehicle vehicle;
    private CarService carService;
    private ProgressDialog progressBar;
    private Car car;

    //Gestion des date.
    static Calendar c = Calendar.getInstance();
    /**
     * These static fields are shared by every picker and every instance of this activity. They
     * start at the date when the class is loaded, and each onDateSet overwrites them, so the next
     * picker opens on the last date chosen.
     */
    static int startYear = c.get(Calendar.YEAR);
    static int startMonth = c.get(Calendar.MONTH);
    static int startDay = c.get(Calendar.DAY_OF_MONTH);

    /**
     * Date dialog that writes the chosen date into the TextView it was built with. The view id is
     * also kept in the arguments, so an instance built with the empty constructor (textView null)
     * can still find the view in its host activity.
     */
    public static class StartDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        TextView textView;

        public StartDatePicker() {
        }

        public StartDatePicker(TextView button) {
            this.textView = button;
            Bundle args = new Bundle();
            args.putInt("textViewId", button.getId());
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opens on the shared static date rather than on the date already shown in the target
            // view.
            return new DatePickerDialog(getActivity(), this, startYear, startMonth, startDay);
        }

        /**
         * monthOfYear is zero-based, as DatePicker gives it, so it is shifted by one only for
         * display. For example, day 5 with month index 2 in year Y is stored as 5, 2, Y and shown
         * as "05-03-Y".
         */
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            startYear = year;
            startMonth = monthOfYear;
            startDay = dayOfMonth;
            if (textView == null)
                textView = getActivity().findViewById(getArguments().getInt("textViewId"));
            showDate(textView, startYear, startMonth + 1, startDay);
        }
    }

    /**
     * Day-month-year with the day and month padded to two digits. It expects a one-based month.
     */
    private static void showDate(TextView textView,int year, int monthOfYear, int dayOfMonth) {
        // text view label
        textView.setText(String.format(Locale.getDefault(), "%02d-%02d-%d", dayOfMonth, monthOfYear, year));
    }


    /**
     * The layout must be set before initialize() looks up views. initialize() must run before the
     * two lines that read car, and the intent has to carry the car under the "car" extra for them
     * to work.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestion_car);
        initialize();
        vidange.setOnClickListener(this);
        alertVidange.setOnClickListener(this);
        visite.setOnClickListener(this);
        alertVisite.setOnClickListener(this);
        assurance.setOnClickListener(this);
        alertAssurance.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        validate.setOnClickListener(this);
        //set car name
        carName.setText(car.getCarName());
        //load datas
        load();
    }

    private void initialize() {
        coordinatorLayout = findViewById(R.id.coordinator);
        vidange  = findViewById(R.id.edit_vidange);
        alertVidange = findViewById(R.id.alert_vidange);
        visite = findViewById(R.id.edit_visit);
        alertVisite = findViewById(R.id.alert_visite);
        assurance  = findViewById(R.id.edit_assurance);
        alertAssurance = findViewById(R.id.alert_assurance);
        btnBack = findViewById(R.id.btnBack);
        validate = findViewById(R.id.validate);
        carName = findViewById(R.id.car_name);
        kmText = findViewById(R.id.km_txt);
        visiteText = findViewById(R.id.visite_date_txt);
        assuranceText = findViewById(R.id.assurance_date_txt);
        // Shown in load() and dismissed by the GetVehicleData success branch or by onFailure.
        progressBar = new ProgressDialog(this);
        carService = CarService.getInstance(getApplicationContext());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            car = (Car) extras.getSerializable("car");
        }
    }

    private void load() {
        progressBar.show();
        // restClientCallback is one field on the shared service instance. It is set just before
        // each request so the reply reaches this activity, and the "from" string then says which
        // request it answers.
        carService.restClientCallback = this;
        carService.GetVehicleData(getApplicationContext(),car.getCarId());
    }

    @Override
    public void onClick(View v) {
        // The alert buttons only flip a local flag and its icon. Nothing is sent until validate
        // calls updateVehicule().
        switch (v.getId()) {
            case R.id.edit_vidange:
                showEditKM();
                break;
            case R.id.alert_vidange:
                if(notifEnabledVidange){
                    alertVidange.setImageResource(R.drawable.alert_icon_off);
                    notifEnabledVidange = false;
                } else{
                    alertVidange.setImageResource(R.drawable.alert_icon_on);
                    notifEnabledVidange = true;
                }
                break;
            case R.id.edit_visit:
                // Both date buttons reuse the same fragment tag, and each shows a new picker bound
                // to its own text view.
                DialogFragment newFragmentStart = new StartDatePicker(visiteText);
                newFragmentStart.show(getSupportFragmentManager(), "start_date_picker");
                break;
            case R.id.alert_visite:
                if(notifEnabledVisite){
                    alertVisite.setImageResource(R.drawable.alert_icon_off);
                    notifEnabledVisite = false;
                } else{
                    alertVisite.setImageResource(R.drawable.alert_icon_on);
                    notifEnabledVisite = true;
                }
                break;
            case R.id.edit_assurance:
                DialogFragment newFragmentAssurance = new StartDatePicker(assuranceText);
                newFragmentAssurance.show(getSupportFragmentManager(), "start_date_picker");
                break;
            case R.id.alert_assurance:
                if(notifEnabledAssurance){
                    alertAssurance.setImageResource(R.drawable.alert_icon_off);
                    notifEnabledAssurance = false;
                } else{
                    alertAssurance.setImageResource(R.drawable.alert_icon_on);
                    notifEnabledAssurance = true;
                }
                break;
            case R.id.btnBack:
                finish();
                break;
            case R.id.validate:
                updateVehicule();
                break;
        }
    }


    /**
     * Asks for the next oil change kilometre count in a numeric field. An empty entry leaves
     * kmText unchanged and shows a toast. The dialog closes on either button.
     */
    private void showEditKM() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittext.setGravity(Gravity.CENTER);
        alertDialogBuilder.setTitle("Prochaine vidange");
        alertDialogBuilder.setMessage(getString(R.string.vidange));
        alertDialogBuilder.setView(edittext);

        alertDialogBuilder.setPositiveButton("Valider",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {
            	/*
            	 * if user did not enter anything, ask for a value
            	 */
            	String kmValue = edittext.getText().toString();
            	if(!(TextUtils.isEmpty(kmValue))) {
                    kmText.setText(kmValue);
            	}else {
            		Toast.makeText(GestionCarActivity.this, getString(R.string.write_km), Toast.LENGTH_SHORT).show();
            	}
            }
        });

        alertDialogBuilder.setNegativeButton("Annuler",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                    }
                });

        alertDialogBuilder.show();
    }

    /**
     * Reuses the Vehicle loaded from the server when there is one, so fields this screen does not
     * edit keep their loaded values. A new Vehicle is built only when loading gave none.
     */
    private void updateVehicule(){
        if(vehicle == null){
            vehicle = new Vehicle();
        }
        vehicle.setCar_id(car.getCarId());
        vehicle.setVehicleName(car.getCarName());
        // An empty view or the "---" text means no value, so the vehicle's kilometre count is left
        // as it was.
        if(!(TextUtils.isEmpty(kmText.getText().toString())) && !("---".equals(kmText.getText().toString()))){
            vehicle.setNextMaintenanceKm(Integer.parseInt(kmText.getText().toString().trim()));
        }
        vehicle.setInsuranceExpiryAlarm(notifEnabledAssurance);
        vehicle.setNextMaintenanceAlert(notifEnabledVidange);
        vehicle.setTechicalVisitAlarm(notifEnabledVisite);
        // Dates are shown as dd-MM-yyyy. DateConverter.getFormattedDateToSend turns them into the
        // form sent to the server, and this is skipped for an empty view or "---".
        if(!(TextUtils.isEmpty(visiteText.getText().toString())) && !("---".equals(visiteText.getText().toString()))){
            vehicle.setTechnicalVistDate(DateConverter.getFormattedDateToSend(visiteText.getText().toString()));
        }
        if(!(TextUtils.isEmpty(assuranceText.getText().toString())) && !("---".equals(assuranceText.getText().toString()))){
            vehicle.setInsuranceExpiryDate(DateConverter.getFormattedDateToSend(assuranceText.getText().toString()));
        }

        // The callback is re-registered, since another screen may have taken the shared service
        // field since load().
        carService.restClientCallback = this;
        carService.UpdateVehicleNotification(getApplicationContext(),vehicle);
    }

    @Override
    public void onSuccess(Object content, String from) {
        // Replies that arrive while the activity is closing are dropped, so no view or dialog is
        // touched.
        if (isFinishing()) return;
        if("GetVehicleData".equals(from)){
            progressBar.dismiss();
            String response = null;
            try {
                // For this request the content is a byte array. If decoding throws, response stays
                // null and the views keep their current text.
                response = new String((byte[]) content, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if(response != null){
                GsonBuilder gsonBuilder = new GsonBuilder();
                // Only fields marked with @Expose are read from the JSON.
                Gson gson = gsonBuilder.excludeFieldsWithoutExposeAnnotation().create();
                Type type = new TypeToken<Vehicle>(){}.getType();
                vehicle = gson.fromJson(response, type);
                if(vehicle != null){
                    // The kilometre count is always written. Each date is written only when
                    // present, so a missing date leaves the view's existing text.
                    kmText.setText(String.format(Locale.getDefault(),"%d", vehicle.getNextMaintenanceKm()));
                    if(vehicle.getTechnicalVistDate() != null){
                        visiteText.setText(DateConverter.formatDateWithoutTime(DateConverter.getDateFromString(vehicle.getTechnicalVistDate())));
                    }
                    if(vehicle.getInsuranceExpiryDate() != null){
                        assuranceText.setText(DateConverter.formatDateWithoutTime(DateConverter.getDateFromString(vehicle.getInsuranceExpiryDate())));
                    }
                    //alerts
                    notifEnabledVidange = vehicle.isNextMaintenanceAlert();
                    // The server values replace the default true flags, and the three icons below
                    // are synced to match.
                    notifEnabledVisite = vehicle.isTechicalVisitAlarm();
                    notifEnabledAssurance = vehicle.isInsuranceExpiryAlarm();
                    alertVidange.setImageResource( notifEnabledVidange ? R.drawable.alert_icon_on:R.drawable.alert_icon_off);
                    alertVisite.setImageResource( notifEnabledVisite ? R.drawable.alert_icon_on:R.drawable.alert_icon_off);
                    alertAssurance.setImageResource( notifEnabledAssurance ? R.drawable.alert_icon_on:R.drawable.alert_icon_off);
                }
            }
        } else if("UpdateVehicleNotification".equals(from)){
            // This reply is read through toString() rather than decoded as bytes. Success is
            // reported only when the messages value equals "OK", and any other or unparsed reply
            // shows the error text.
            if(content != null){
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.excludeFieldsWithoutExposeAnnotation().create();
                Type type = new TypeToken<Response>(){}.getType();
                Response response = gson.fromJson(content.toString(), type);
                if(response != null && "OK".equals(response.getMessages())){
                    Utils.showMessage(coordinatorLayout,getString(R.string.success));
                }else{
                    Utils.showMessage(coordinatorLayout,getString(R.string.error));
                }
            }
        }
    }

    @Override
    public void onFailure(Object errorCode,String from) {
        // Used for both requests. Dismissing the progress dialog after an update request, when it
        // was not shown, has no visible effect, and the user gets a generic error toast.
        if (isFinishing()) return;
        progressBar.dismiss();
        Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
    }

}
