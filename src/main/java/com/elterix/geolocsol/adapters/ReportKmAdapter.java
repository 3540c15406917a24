/*
 * Fills a plain list with one row per daily mileage result, read on each bind from the list given
 * at construction. Each row shows the day as a date without time, three kilometre figures
 * formatted in the device locale, and the run time turned into text by DateConverter.msToString.
 */
package com.elterix.geolocsol.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.DaymileageResult;
import com.elterix.geolocsol.utils.DateConverter;

import java.util.List;
import java.util.Locale;

/**
 * Binds daily mileage results to list rows: car, day, distance, start and end mileage, and the
 * time the car ran that day.
 */
public class ReportKmAdapter extends BaseAdapter {
    private Activity activity;
    private List<DaymileageResult> items;

    public ReportKmAdapter(Activity a, List<DaymileageResult> items) {
        activity = a;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list never asks getItem or getView for a row it does
        // not have.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A row handed back by the list is reused, and every text below is set again.
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.item_report_km, viewGroup, false);

        TextView carName = view.findViewById(R.id.report_car_name);
        TextView day = view.findViewById(R.id.report_date);
        TextView distance = view.findViewById(R.id.report_distance);
        TextView start = view.findViewById(R.id.report_start);
        TextView end = view.findViewById(R.id.report_end);
        TextView runTime = view.findViewById(R.id.report_run_time);

        DaymileageResult result = items.get(i);
        carName.setText(result.getCar_name());
        // The stored date text is parsed to a Date, then written back without its time part.
        day.setText(DateConverter.formatDateWithoutTime(DateConverter.getDateFromString(result.getMileage_date())));
        // %d needs a whole-number argument, so the mileage getters must give an integer type, or
        // String.format throws.
        distance.setText(String.format(Locale.getDefault(), "Distance : %d Km", result.getMileage_mile()));
        start.setText(String.format(Locale.getDefault(), "Début : %d Km", result.getMileage_start()));
        end.setText(String.format(Locale.getDefault(), "Fin : %d Km", result.getMileage_end()));
        runTime.setText("Durée de marche : " + DateConverter.msToString(result.getMileage_run_time()));
        return view;
    }
}
