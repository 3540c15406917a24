/*
 * Binds a list of Car points to rows of a ListView for a trip: each row gets a coloured circular
 * button and a time label. The caller's colors list supplies the button colour for the same index
 * as items, so it must be at least as long as items. Rows are labelled by position: the first is
 * "D" and shows a duration, the last is "A", and the rest are numbered. A tap on a point's button
 * hands that Car and its index back through ButtonClickListner.
 */
package com.elterix.geolocsol.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.utils.Const;
import com.elterix.geolocsol.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PointsAdapter extends BaseAdapter {
    private Activity activity;
    private List<Car> items;
    private ArrayList<Integer> colors;
    private ButtonClickListner buttonClickListner;
    /**
     * One formatter is shared by every row; its time zone is set once in the constructor, so all
     * GPS times appear as hours:minutes in that zone.
     */
    SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public PointsAdapter(Activity a, List<Car> items, ArrayList<Integer> colors, ButtonClickListner buttonClickListner) {
        activity = a;
        this.items = items;
        this.colors = colors;
        this.buttonClickListner = buttonClickListner;
        // Formats in the zone named by Const.TIME_ZONE rather than the device zone, so the same
        // timestamp shows the same clock time on any phone.
        df.setTimeZone(TimeZone.getTimeZone(Const.TIME_ZONE));

    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids are stable only while the list order stays the
        // same.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is, so every branch below must set the text and separator
        // visibility again, or values left over from another row would show.
        if (view == null)

            view = inflater.inflate(R.layout.list_points_items, viewGroup, false);

        TextView time = view.findViewById(R.id.time);
        Button point = view.findViewById(R.id.point);
        View separator = view.findViewById(R.id.separator);
        // mutate() gives this row its own copy of the drawable; without it, setting the colour
        // could change the shared background of every button that uses the same resource.
        GradientDrawable bgShape = (GradientDrawable) point.getBackground().mutate();
        // Takes the colour at the same index as the item; a colors list shorter than items throws
        // IndexOutOfBoundsException here.
        bgShape.setColor(colors.get(i));
        final Car car = items.get(i);
        Date gpsTimeDate = Utils.getDateFromTimestamp(car.getGpsTime());
        // A GpsTime of 0 counts as no fix and shows "-"; for the first row this text is replaced
        // just below.
        time.setText(car.getGpsTime() == 0 ? "-" : df.format(gpsTimeDate));

        if (i == 0){
            // The departure point shows the trip duration instead of a time
            point.setText("D");
            separator.setVisibility(View.VISIBLE);
            // The duration is built from dateMin and dateMax only when both are non-zero;
            // otherwise "-" is shown. A list with one item takes this branch, so it shows "D" and
            // never "A".
            String duration = car.getDateMax() != 0 && car.getDateMin() != 0? Utils.getDaysDifferenceForDepart(Utils.getDateFromTimestamp(car.getDateMin()), Utils.getDateFromTimestamp(car.getDateMax())) : "-";
            time.setText(duration);
        }else if (i == items.size() - 1){
            point.setText("A");
            // INVISIBLE hides the separator but keeps its space, so the last row keeps the same
            // height as the others.
            separator.setVisibility(View.INVISIBLE);
        }else {
            // Middle rows show their position counted from 1, so index 2 shows "3"; the first and
            // last indexes never reach this branch.
            point.setText(String.format(Locale.getDefault(),"%d",i + 1));
            separator.setVisibility(View.VISIBLE);
        }

        // The listener captures this row's Car and index as final values, so a recycled view gets
        // a new listener each time it is bound.
        point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClickListner.onButtonClick(car, i);
            }
        });

        return view;
    }

    public interface ButtonClickListner{
        void onButtonClick(Car car, int index);
    }
}
