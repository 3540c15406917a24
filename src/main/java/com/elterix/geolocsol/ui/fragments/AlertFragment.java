/*
 * Shows the user's alert history for the last month, grouped in an expandable list under one
 * header per group. Each resume and each sync menu tap shows a progress dialog and asks the shared
 * AlertService for the history, with this fragment as the callback. onSuccess decodes the UTF-8
 * JSON reply into alertList and calls sortAlertsBy, which sorts the list by car name, date or
 * alarm type. It then cuts the sorted list into runs of equal keys and gives the header list and
 * header-to-alerts map to a new AlertAdapter. The three checkboxes act as one exclusive choice
 * that sets filterType and regroups the loaded alerts without a new request. A tap on an alert
 * opens either the car management screen or the map location screen.
 */
package com.elterix.geolocsol.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.adapters.AlertAdapter;
import com.elterix.geolocsol.beans.Alert;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.handlers.RestClientCallback;
import com.elterix.geolocsol.services.AlertService;
import com.elterix.geolocsol.ui.activities.GestionCarActivity;
import com.elterix.geolocsol.ui.activities.MeLocaliserActivity;
import com.elterix.geolocsol.utils.Const;
import com.elterix.geolocsol.utils.DateConverter;
import com.elterix.geolocsol.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class AlertFragment extends Fragment implements RestClientCallback, AdapterView.OnItemClickListener,
        ExpandableListView.OnChildClickListener,ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupExpandListener, CompoundButton.OnCheckedChangeListener,View.OnClickListener{

    private AlertService alertService;
    private ExpandableListView lv;
    /**
     * Progress dialog recreated for each request and dismissed by onSuccess or onFailure.
     */
    ProgressDialog dialog;
    private CheckBox carCheck, dateCheck, typeCheck;
    List<Alert> alertList;
    /**
     * Start of the history window, fixed once to one month before the moment the view is created.
     */
    private Date lastMonth;
    /**
     * Current grouping mode, one of the Const.FILTER_BY_* values; it is kept across reloads so a
     * refresh regroups the same way.
     */
    private int filterType;
    /**
     * Index of the only group left open, with -1 meaning none has been expanded yet.
     */
    private int lastExpandedPosition = -1;
    /**
     * Group headers in display order; each entry is also a key of listDataChild.
     */
    List<String> listDataHeader;
    /**
     * Maps each header to a subList view of alertList, so the groups share storage with alertList
     * and become stale once alertList is replaced.
     */
    HashMap<String, List<Alert>> listDataChild;
    public AlertFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_alert, container, false);
        initialize(v);

        lv.setOnItemClickListener(this);
        carCheck.setOnClickListener(this);
        dateCheck.setOnClickListener(this);
        typeCheck.setOnClickListener(this);
        setHasOptionsMenu(true);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Clears the START_ALERT_ACTIVITY flag now that the alert screen is open; commit writes it
        // synchronously before the view is returned.
        editor.putBoolean("START_ALERT_ACTIVITY", false);
        editor.commit();

        return v;
    }

    private void initialize(View v) {
        lv = v.findViewById(R.id.liste);
        carCheck = v.findViewById(R.id.car_checkbox);
        dateCheck = v.findViewById(R.id.date_checkbox);
        typeCheck = v.findViewById(R.id.type_checkbox);
        alertService = AlertService.getInstance();
        lv.setOnChildClickListener(this);
        lv.setOnGroupClickListener(this);
        lv.setOnGroupExpandListener(this);
        // lastMonth is set here rather than in onResume, so the window does not move forward while
        // the view exists.
        lastMonth = DateConverter.addMounth(Calendar.getInstance().getTime(),-1);

        filterType = Const.FILTER_BY_NAME;
    }


    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getContext().getSharedPreferences("userPref",
                Context.MODE_PRIVATE);
        // User id from the "userPref" file, with 0 sent when none has been stored.
        int userID = prefs.getInt("UserId",0);

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Connexion en cours...Veuillez patienter");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The callback is set on the shared service instance right before the call, so the reply
        // goes to the component that made the last request.
        alertService.restClientCallback = this;
        alertService.getAlertHistory(getContext(),userID,Utils.getTimeStampFromDate(lastMonth));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.alert, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sync repeats the onResume request with the same user id and window; the other menu items
        // fall through to the default handling.
        if (item.getItemId() == R.id.sync) {
            SharedPreferences prefs = getContext().getSharedPreferences("userPref",
                    Context.MODE_PRIVATE);
            int userID = prefs.getInt("UserId",0);
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Connexion en cours...Veuillez patienter");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            alertService.restClientCallback = this;
            alertService.getAlertHistory(getContext(),userID,Utils.getTimeStampFromDate(lastMonth));
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSuccess(Object data, String from) {
        // A reply that arrives after the fragment has left its activity is dropped, because
        // dismissing the dialog and building the adapter need a live activity.
        if (getActivity() == null || !isAdded()) return;
        dialog.dismiss();
        String response = null;
        try {
            // The data is expected to be the raw byte array of the response body.
            response = new String((byte[]) data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(response != null) {
            final GsonBuilder gsonBuilder = new GsonBuilder();
            // Only fields marked @Expose in Alert are read from the JSON.
            final Gson gson = gsonBuilder.excludeFieldsWithoutExposeAnnotation().create();
            Type listType = new TypeToken<ArrayList<Alert>>(){}.getType();
            alertList = gson.fromJson(response,listType);
            // Regroups with the mode the user last chose, so a refresh keeps the current grouping.
            sortAlertsBy(filterType);
        }

    }

    @Override
    public void onFailure(Object codeErreur, String from) {
        if (getActivity() != null && isAdded()) {
            dialog.dismiss();
            Toast.makeText(getContext(),getString(R.string.error),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is the flattened list position, so the item is read back from the list view
        // rather than from the groups.
        Alert alert =(Alert) lv.getItemAtPosition(position);

        Intent i = new Intent(getActivity(), MeLocaliserActivity.class);
        i.putExtra("Lat",alert.getLatitude());
        i.putExtra("Long",alert.getLongitude());
        // The message body travels under the "Speed" key to the map screen.
        i.putExtra("Speed",alert.getMessage_body());
        startActivity(i);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        Alert alert = (Alert) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
        // Alarm type 100, labelled "Gestion de flotte" by getAlarmType, opens the car management
        // screen for the alert's car; every other type opens its position on the map.
        if(alert.getAlarm_type() == 100) {
            Intent i = new Intent(getActivity(), GestionCarActivity.class);
            Car car = new Car();
            car.setCarId(alert.getCar_id());
            car.setCarName(alert.getCar_name());
            i.putExtra("car", car);
            startActivity(i);
        }else{
            Intent i = new Intent(getActivity(),MeLocaliserActivity.class);
            i.putExtra("Lat",alert.getLatitude());
            i.putExtra("Long",alert.getLongitude());
            i.putExtra("Speed",alert.getMessage_body());
            startActivity(i);
        }


        // Returning false leaves the click unconsumed, so default list handling still runs.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }


    @Override
    public void onGroupExpand(int  groupPosition)
    {
        // Collapsing the previous group keeps at most one group open at a time.
        if(lastExpandedPosition != -1
                && groupPosition != lastExpandedPosition)
        {
            lv.collapseGroup(lastExpandedPosition);
        }
        lastExpandedPosition = groupPosition;
    }

    private void sortAlertsBy(int filter) {

        // The header list and the map are rebuilt on every call; with a null or empty alertList
        // they stay empty and the list view keeps its current adapter.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        if(alertList != null && alertList.size() != 0){

            if(filter == Const.FILTER_BY_NAME) {
                Collections.sort(alertList, new Comparator<Alert>() {
                    @Override
                    public int compare(Alert alert1, Alert alert2) {
                        // String.valueOf turns a null name into "null" so the comparator never
                        // dereferences it.
                        return String.valueOf(alert1.getCar_name()).compareTo(String.valueOf(alert2.getCar_name()));
                    }
                });

                //add header and data
                int previousIndex = 0;
                // After sorting, equal keys sit next to each other, so a group ends wherever
                // neighbours differ; for names A, A, B the loop closes group A as subList(0,2) at
                // i = 1 and the last group B is added after the loop as subList(2,3).
                for(int i = 0 ; i < alertList.size()-1 ;i++){
                    if(!alertList.get(i).getCar_name().equals(alertList.get(i+1).getCar_name())){
                        String header = alertList.get(i).getCar_name();
                        listDataHeader.add(header);
                        listDataChild.put(header,alertList.subList(previousIndex,i+1));
                        previousIndex = i+1;
                    }
                }
                // The last run is never closed inside the loop, so it is always added here; a
                // single-alert list yields exactly one group.
                String header = alertList.get(previousIndex).getCar_name();
                listDataHeader.add(header);
                listDataChild.put(header,alertList.subList(previousIndex,alertList.size()));


                // sort subList by date
                sortSubListByDate();
            }else if(filter == Const.FILTER_BY_DATE){
                // Sorts by alarm time ascending, and the reverse below makes it newest first, so
                // each day's group is already in date order and no per-group date sort is needed.
                Collections.sort(alertList, new Comparator<Alert>() {
                    @Override
                    public int compare(Alert alert1, Alert alert2) {
                        return (alert1.getAlarm_time() < alert2.getAlarm_time() ? -1 : (alert1.getAlarm_time() == alert2.getAlarm_time() ? 0 : 1));
                    }
                });
                Collections.reverse(alertList);
                //add header and data
                int previousIndex = 0;
                // The header is the alert's calendar day in the device locale's time zone, so
                // alerts from the same day form one group.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                for(int i = 0 ; i < alertList.size()-1 ;i++){
                    if(!((df.format(Utils.getDateFromTimestamp(alertList.get(i).getAlarm_time()))).equals(df.format(Utils.getDateFromTimestamp(alertList.get(i+1).getAlarm_time()))) )){
                        String header = df.format(Utils.getDateFromTimestamp(alertList.get(i).getAlarm_time()));
                        listDataHeader.add(header);
                        listDataChild.put(header,alertList.subList(previousIndex,i+1));
                        previousIndex = i+1;
                    }
                }
                String header = df.format(Utils.getDateFromTimestamp(alertList.get(previousIndex).getAlarm_time()));
                listDataHeader.add(header);
                listDataChild.put(header,alertList.subList(previousIndex,alertList.size()));
            }else {
                Collections.sort(alertList, new Comparator<Alert>() {
                    @Override
                    public int compare(Alert alert1, Alert alert2) {
                        // Sorts by alarm type and reverses, giving groups in descending type
                        // order, for example 100 before 11 before 8.
                        return (alert1.getAlarm_type() < alert2.getAlarm_type() ? -1 : (alert1.getAlarm_type() == alert2.getAlarm_type() ? 0 : 1));
                    }
                });


                Collections.reverse(alertList);
                //add header and data
                int previousIndex = 0;
                for (int i = 0; i < alertList.size() - 1; i++) {
                    if (alertList.get(i).getAlarm_type() != alertList.get(i + 1).getAlarm_type()) {
                        // The header text comes from the first alert of the run, so for type 6 its
                        // tracker type decides the label of the whole group.
                        String header = getAlarmType(alertList.get(i).getAlarm_type(), alertList.get(i).getTracker_type());
                        listDataHeader.add(header);
                        listDataChild.put(header, alertList.subList(previousIndex, i + 1));
                        previousIndex = i + 1;
                    }
                }
                String header = getAlarmType(alertList.get(previousIndex).getAlarm_type(), alertList.get(previousIndex).getTracker_type());
                listDataHeader.add(header);
                listDataChild.put(header, alertList.subList(previousIndex, alertList.size()));

                // sort subList by date
                sortSubListByDate();
            }

            // A new adapter is set on each regroup, showing the new headers and groups.
            AlertAdapter adapter = new AlertAdapter(getActivity(),listDataHeader,listDataChild);
            lv.setAdapter(adapter);
        }
    }

    /**
     * Sorts each group newest first in place; since the groups are subList views over disjoint
     * ranges, this only reorders alertList inside each group's own range.
     */
    public void sortSubListByDate(){
        for(String elem : listDataHeader){
            Collections.sort(listDataChild.get(elem), new Comparator<Alert>() {
                @Override
                public int compare(Alert alert1, Alert alert2) {
                    return (alert1.getAlarm_time() < alert2.getAlarm_time() ? -1 : (alert1.getAlarm_time() == alert2.getAlarm_time() ? 0 : 1));

                }
            });
            Collections.reverse(listDataChild.get(elem));
        }
    }

    /**
     * Maps an alarm type code to its header label; type 6 means backup battery on the JT600C
     * tracker and overspeed on others, and unknown codes are shown as the bare number.
     */
    private String getAlarmType(int alarm_type, String tracker_type) {
        String type;
        switch (alarm_type) {

            case 5:
                type = "Excès de vitesse T2";
                break;
            case 6:
                if ("JT600C".equals(tracker_type)) {
                    type = "Batterie de secours T1";
                } else {
                    type = "Excès de vitesse T1";
                }
                break;
            case 8:
                type = "Batterie de secours T2";
                break;
            case 11:
                type = "Batterie de secours T3";
                break;
            case 100:
                type = "Gestion de flotte";
                break;
            default:
                type = "" + alarm_type;
                break;
        }

        return type;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onClick(View v) {

        // The checkboxes behave like radio buttons: the other two are unchecked, the mode is saved
        // and the loaded alerts are regrouped without a new request.
        switch (v.getId()){
            case R.id.car_checkbox:
                dateCheck.setChecked(false);
                typeCheck.setChecked(false);
                filterType = Const.FILTER_BY_NAME;
                sortAlertsBy(filterType);
                break;
            case R.id.date_checkbox:
                carCheck.setChecked(false);
                typeCheck.setChecked(false);
                filterType = Const.FILTER_BY_DATE;
                sortAlertsBy(filterType);
                break;
            case R.id.type_checkbox:
                carCheck.setChecked(false);
                dateCheck.setChecked(false);
                filterType = Const.FILTER_BY_TYPE;
                sortAlertsBy(filterType);
                break;
        }
    }
}
