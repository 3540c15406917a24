/*
 * Dialog that lets the user pick a start date and an end date for a history query. Each picker
 * reports changes into historyDateStart or historyDateEnd, told apart by its view tag. The
 * validate button rejects a start after the end or a span over the day limit with a toast.
 * Otherwise it passes both dates to the static listener and closes.
 */
package com.elterix.geolocsol.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class DateFragment extends DialogFragment implements DatePicker.OnDateChangedListener, View.OnClickListener {

    DatePicker dateStart,dateEnd;
    Button btnValidate;
    /**
     * Static, so the receiver set here is shared by every instance of the dialog and must be set
     * before validation to get the dates.
     */
    public static  DateDialogListner mListner;
    Date historyDateStart,historyDateEnd;
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_date,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);

        dateStart = rootView.findViewById(R.id.dateStart);
        dateEnd = rootView.findViewById(R.id.dateEnd);
        btnValidate = rootView.findViewById(R.id.btnValidate);

        // Re-initialising each picker with its current values is how the change listener gets
        // attached without changing the shown date.
        dateStart.init(dateStart.getYear(), dateStart.getMonth(), dateStart.getDayOfMonth(), this);
        // Tags 0 and 1 let onDateChanged tell the start picker from the end picker.
        dateStart.setTag(0);

        dateEnd.init(dateEnd.getYear(), dateEnd.getMonth(), dateEnd.getDayOfMonth(), this);
        dateEnd.setTag(1);

        btnValidate.setOnClickListener(this);

        // Both ends start at the current time, so validating without touching either picker sends
        // an empty same-instant range.
        historyDateStart = historyDateEnd = new Date();


        return builder.create();
    }
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Both ends keep the same time of day, so that the checks compare whole days.
        calendar.setTime(historyDateStart);

        // Only the touched end is replaced; the other keeps its earlier value.
        switch (Integer.parseInt(view.getTag().toString())) {
            case 0:
                calendar.set(year, monthOfYear, dayOfMonth);
                historyDateStart = calendar.getTime();
                break;
            case 1:
                calendar.set(year, monthOfYear, dayOfMonth);
                historyDateEnd = calendar.getTime();
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // The span is computed before the order check but only used once the start is known to be
        // no later than the end.
        int nbrDays = Utils.daysBetween(historyDateStart,historyDateEnd);
        if(historyDateStart.after(historyDateEnd)){
            Toast.makeText(getActivity(),getString(R.string.smaller_datetime),Toast.LENGTH_LONG).show();
        }else if(nbrDays > 1){
            Toast.makeText(getActivity(),getString(R.string.day_limit),Toast.LENGTH_LONG).show();
        }else {
            if (mListner != null) {
                mListner.onUserSelectDate(this, historyDateStart,historyDateEnd);
            }
            // The dialog closes after a valid choice even when no listener is set, dropping the
            // dates.
            dismiss();
        }
    }

    public interface DateDialogListner{
        void onUserSelectDate(DialogFragment dialog, Date dateStart, Date dateEnd);
    }


}
