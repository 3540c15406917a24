/*
 * Renders a map marker's info window from a title packing seven fields split by |: name, speed,
 * mileage, time, a lat,lng pair, a validity flag and stop details. One content view is inflated up
 * front and refilled on each call; the coordinates become a street address through the Geocoder
 * when one is found, else are shown raw.
 */
package com.elterix.geolocsol.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.elterix.geolocsol.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class CarInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Inflated once and shared by every marker, so each call must set every text and visibility
     * again.
     */
    private final View contentsView;
    private Activity activity;

    public CarInfoWindowAdapter(Activity activity) {

        contentsView = activity.getLayoutInflater().inflate(R.layout.info_window_car, null);
        this.activity = activity;

    }

    @Override
    public View getInfoContents(Marker marker) {


        String title = marker.getTitle();


        // A title without any | becomes a default record: name -, mileage 0, position 0,0, flag 0
        // and no stop line.
        if(!title.contains("|")) {
            title = "-|-|0|-|0,0|0|-";

        }
        // The title must yield at least seven fields for the indexing below.
        final String[] tabToDisplay = title.split("\\|");

        DecimalFormat formatterInt = new DecimalFormat("#,###");

        final TextView tvTitle = contentsView.findViewById(R.id.infoCarName);
        tvTitle.setText(tabToDisplay[0]);


        final TextView tvSpeed = contentsView.findViewById(R.id.infoCarSpeed);
        tvSpeed.setText(String.format(Locale.getDefault(), "%s Km/h", tabToDisplay[1]));

        final TextView tvKm = contentsView.findViewById(R.id.infoCarMileage);
        // Mileage must parse as an integer; it is grouped in threes, e.g. 1234567 shows as
        // 1,234,567 in an English locale.
        tvKm.setText(String.format(Locale.getDefault(), "%s Km", formatterInt.format(Long.parseLong(tabToDisplay[2]))));

        final TextView tvTime = contentsView.findViewById(R.id.infoCarTime);
        tvTime.setText(tabToDisplay[3]);

        final TextView tvValid = contentsView.findViewById(R.id.infoCarValid);
        tvValid.setText(Integer.parseInt(tabToDisplay[5]) == 1 ? "Valide" : "Non valide");

        // The marker for the user's own position hides the validity line; the others show it.
        if("Votre position".equals(tabToDisplay[0])){

            tvValid.setVisibility(View.GONE);
        }else{
            tvValid.setVisibility(View.VISIBLE);
        }

        final TextView tvLatlong = contentsView.findViewById(R.id.carLatLong);

        String[] LatLongArray  = tabToDisplay[4].split(",");

        double latitude = Double.parseDouble(LatLongArray[0]);
        double longitude = Double.parseDouble(LatLongArray[1]);

        // A null lookup result falls back to the raw lat,lng text.
        String address = decodeLatLong(latitude, longitude, activity.getApplicationContext());

        if (address != null){

            tvLatlong.setText(address);

        }else{

            tvLatlong.setText(tabToDisplay[4]);
        }

        final TextView stopTime = contentsView.findViewById(R.id.infoStopTime);

        if(tabToDisplay[6].equals("-")){
            stopTime.setVisibility(View.GONE);
        }else{

            stopTime.setVisibility(View.VISIBLE);


            // Stop text is split on dashes; the first two parts are shown in two colours.
            String[] stopArray = tabToDisplay[6].split("-");

            String text = "<font color=#000>"+stopArray[0]+"</font> <font color=#196DA4>"+stopArray[1]+"</font>";

            stopTime.setText(Html.fromHtml(text));

        }


        return contentsView;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default frame, filled from getInfoContents.
        return null;
    }


    /**
     * Asks the Geocoder for one result and joins its first three address lines with commas, blanks
     * where a line is missing; returns null when nothing is found or IOException is thrown.
     */
    private String decodeLatLong(double latitude, double longitude, Context context) {

        String addr = null;

        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;

        try {

            addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {

                Address address = addresses.get(0);

                String line0 = address.getAddressLine(0);
                String line1 =  address.getAddressLine(1);
                String line2 =  address.getAddressLine(2);


                if (line0 == null) {
                    line0 = "";
                }
                if (line1 == null) {
                    line1 = "";
                }
                if (line2 == null) {
                    line2 = "";
                }

                addr = String.format("%s, %s, %s", line0, line1, line2);
            }
        } catch (IOException e) {
        }
        return addr;
    }
}
