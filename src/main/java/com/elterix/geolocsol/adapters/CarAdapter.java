/*
 * Fills a list with one row per Car and wires each row's controls to actions on that car. Ticking
 * the box or tapping the map areas sends a local broadcast that carries the Car to whatever
 * component listens for it. The start, stop, reset and mileage buttons each ask for confirmation,
 * build a text command for the car's tracker and hand it to a messaging app through an
 * ACTION_SENDTO intent. The route and management buttons open other activities. The marker table
 * passed in, keyed by car id, only sets each checkbox's starting state, and the location callbacks
 * print or toast without touching the rows.
 */
package com.elterix.geolocsol.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.Car;
import com.elterix.geolocsol.connections.Networking;
import com.elterix.geolocsol.ui.activities.GestionCarActivity;
import com.elterix.geolocsol.ui.activities.MapWithAnnotation;
import com.elterix.geolocsol.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Hashtable;

/***
 * Adapter de voiture.
 *
 * Gestion de la liste de voitures et des commandes SMS envoy\u00e9es aux trackers.
 */
@SuppressWarnings({"unused", "WeakerAccess", "MissingPermission"})
public class CarAdapter extends ArrayAdapter<Car> implements LocationListener{
    // Host activity, used as the context for inflating rows, dialogs, toasts, local broadcasts and
    // every activity launch below.
    Activity activity;
    int layoutResourceId;
    // Same list handed to the superclass, so get(position) here reads the car that the superclass
    // counts at that position.
    ArrayList<Car> data = null;
    // Marker table keyed by car id; only its keys are read, to tick the box of each car that
    // already has an entry. May be null.
    Hashtable<Integer, Marker> markerDict;
    LocationManager locationManager;
    private String provider;
    // Stores the arguments for getView; the list and the marker table are kept by reference as
    // given.
    public CarAdapter(@NonNull Activity activity, int layoutResourceId, @NonNull ArrayList<Car> data, Hashtable<Integer, Marker> markerDict) {
        super(activity, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.activity = activity;
        this.data = data;
        this.markerDict = markerDict;
    }

    // Inflates a row only when no convertView is given, then rebinds every view and every listener
    // on each call, so a row never keeps handlers for a car it showed before; each listener
    // captures the car at this position.
    @SuppressLint("NewApi")
    @NonNull
    @Override
    public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
        View row = convertView;
        final LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            row = inflater.inflate(layoutResourceId, parent,false);
        }

        // Every view below except back is used without a null check, so the row layout must define
        // each of these ids.
        final TextView carName = row.findViewById(R.id.itemCarName);
        final CheckBox carCheck = row.findViewById(R.id.itemCheck);
        final LinearLayout carMap = row.findViewById(R.id.itemMap);
        final Button carClick = row.findViewById(R.id.itemClick);
        final ImageButton carStart = row.findViewById(R.id.itemCarStart);
        final ImageButton carStop  = row.findViewById(R.id.itemCarStop);
        final ImageButton carWay  = row.findViewById(R.id.way);
        final ImageButton carReset  = row.findViewById(R.id.reset);
        final ImageButton changeKM = row.findViewById(R.id.change_km);
        final ImageButton gestion = row.findViewById(R.id.gestion);

        final ImageView carType = row.findViewById(R.id.itemCar);
        // The back container is optional in the layout; when it exists it is always hidden in list
        // rows.
        final LinearLayout back = row.findViewById(R.id.back);
        if (back!=null) {
            back.setVisibility(View.GONE);
        }
        final Car car = this.data.get(position);
        carName.setText(car.getCarName());
        // With a null marker table the checkbox stays as inflated. Example: a table with keys 3
        // and 7 ticks only the rows of cars 3 and 7.
        if (markerDict != null) {
            carCheck.setChecked(markerDict.containsKey(car.getCarId()));
        }
        carType.setBackgroundResource(Utils.getCarRessource(car));
        //setting an onclick handler for the check
        carCheck.setOnClickListener(new View.OnClickListener() {
            // The CheckBox has already toggled when onClick runs, so isChecked gives the new
            // state: true means the car was just added, false that it was removed.
            public void onClick(View v) {
                Intent intent = new Intent("kCheckedFromList");
                Bundle extras = new Bundle();
                extras.putSerializable("CarChecked",car);
                extras.putBoolean("isAdded",((CheckBox)v).isChecked());
                intent.putExtras(extras);
                // Sent through LocalBroadcastManager, so only receivers registered with it inside
                // this app get the intent.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
        //setting an onclick handler for the map
        carMap.setOnClickListener(new View.OnClickListener() {
            // The map area and the click button send the same zoom broadcast with the same car, so
            // both taps act alike.
            public void onClick(View v) {
                Intent intent = new Intent("kzoomToMarker");
                Bundle extras = new Bundle();
                extras.putSerializable("CarSelected",car);
                intent.putExtras(extras);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
        //setting an onclick handler for the click
        carClick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("kzoomToMarker");
                Bundle extras = new Bundle();
                extras.putSerializable("CarSelected",car);
                intent.putExtras(extras);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
        carStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is sent until the user confirms; the dialog is not cancelable, so back
                // or an outside tap does not close it.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // set title
                alertDialogBuilder.setTitle("Activer le moteur");
                alertDialogBuilder.setMessage(activity.getString(R.string.activate_engine) + " " + car.getCarName() + " ?");
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Oui",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                // Recipient choice shared by every tracker command: telTracker is
                                // used when it is exactly 13 characters long, otherwise simCode if
                                // it is, otherwise a toast and no message. Example: a 12-character
                                // telTracker with a 13-character simCode sends to simCode.
                                if (car.getTelTracker().length() != 13) {
                                    if(car.getSimCode().length() != 13){
                                        Toast.makeText(activity, activity.getString(R.string.invalide_tracker), Toast.LENGTH_SHORT).show();
                                    }else {

                                        // ACTION_SENDTO with an smsto URI opens a messaging app
                                        // with recipient and body filled in; the user still sends
                                        // it. Uri.encode percent-encodes characters outside the
                                        // unreserved set so the number parses as one URI part.
                                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                                        smsIntent.setData(Uri.parse("smsto:" + Uri.encode(car.getSimCode())));
                                        // A tracker number starting with 3 gets a short command
                                        // without the number; any other number is put at the
                                        // front. Example: number 4567 gives the body
                                        // (4567,2,C05,129).
                                        if (car.getNumTracker().startsWith("3")) {
                                            smsIntent.putExtra("sms_body", "(S07,1)");
                                        } else {
                                            smsIntent.putExtra("sms_body", "(" + car.getNumTracker() + ",2,C05,129)");
                                        }
                                        activity.startActivity(smsIntent);
                                    }
                                }else {

                                    // Same body choice as the simCode branch; only the recipient
                                    // differs.
                                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                                    smsIntent.setData(Uri.parse("smsto:" + Uri.encode(car.getTelTracker())));
                                    if (car.getNumTracker().startsWith("3")) {
                                        smsIntent.putExtra("sms_body", "(S07,1)");
                                    } else {
                                        smsIntent.putExtra("sms_body", "(" + car.getNumTracker() + ",2,C05,129)");
                                    }
                                    activity.startActivity(smsIntent);
                                }
                            }
                        })
                        .setNegativeButton("Non",new DialogInterface.OnClickListener() {
                            // Declining only closes the dialog; nothing is sent.
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                // show alert
                alertDialog.show();

            }
        });
        // Same flow as the start button with different bodies: (S07,0) for numbers starting with
        // 3, otherwise the number followed by 2,C04,129.
        carStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // set title
                alertDialogBuilder.setTitle(activity.getString(R.string.stop_engine));
                alertDialogBuilder.setMessage(activity.getString(R.string.confirm_stop_engin) + " " + car.getCarName() + " ?");
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Oui",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                // Recipient rule as for the start button: telTracker first, then
                                // simCode, each only at exactly 13 characters.
                                if (car.getTelTracker().length() != 13) {
                                    if(car.getSimCode().length() != 13) {
                                        Toast.makeText(activity, activity.getString(R.string.invalide_tracker), Toast.LENGTH_SHORT).show();
                                    }else {

                                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);

                                        smsIntent.setData(Uri.parse("smsto:" + Uri.encode(car.getSimCode())));
                                        if (car.getNumTracker().startsWith("3")) {
                                            smsIntent.putExtra("sms_body", "(S07,0)");
                                        } else {
                                            smsIntent.putExtra("sms_body", "(" + car.getNumTracker() + ",2,C04,129)");
                                        }
                                        activity.startActivity(smsIntent);
                                    }
                                }else {

                                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                                    smsIntent.setData(Uri.parse("smsto:" + Uri.encode(car.getTelTracker())));
                                    if (car.getNumTracker().startsWith("3")) {
                                        smsIntent.putExtra("sms_body", "(S07,0)");
                                    } else {
                                        smsIntent.putExtra("sms_body", "(" + car.getNumTracker() + ",2,C04,129)");
                                    }
                                    activity.startActivity(smsIntent);
                                }
                            }
                        })
                        .setNegativeButton("Non",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                // show alert
                alertDialog.show();

            }
        });
        carWay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("carWay clicked");
                // Both fine and coarse location must be granted; if either is missing only a toast
                // is shown and no location is requested.
                int locationFinePermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);

                int locationCoarsePermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION);

                if (locationFinePermission == PackageManager.PERMISSION_GRANTED && locationCoarsePermission == PackageManager.PERMISSION_GRANTED) {

                    // The last known location acts only as a gate: a null result stops here with a
                    // toast, and a non-null one is not passed on.
                    FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {

                                    if (location == null) {
                                        Toast.makeText(activity, "L'application n'a pas pu r\u00e9cup\u00e9rer votre position actuelle. Merci d'activer le GPS", Toast.LENGTH_LONG).show();

                                    } else {

                                        // A coordinate equal to exactly 0.0 on either axis counts
                                        // as no position, as does having no network. Example:
                                        // latitude 0.0 with longitude 2.35 is refused.
                                        if ((car.getLatitude() == 0.0) || (car.getLongitude() == 0.0) || !Networking.isNetworkAvailable(activity)) {
                                            Toast.makeText(activity, "Impossible d'afficher l'itin\u00e9raire vers la destination demand\u00e9e.", Toast.LENGTH_LONG).show();

                                        } else {

                                            // The map screen gets the car under FicheCar and
                                            // isExpand false; started for a result with request
                                            // code 0, its result returns to the host activity's
                                            // onActivityResult.
                                            Bundle infos = new Bundle();

                                            infos.putSerializable("FicheCar", car);
                                            infos.putBoolean("isExpand", false);

                                            Intent myIntent = new Intent(activity, MapWithAnnotation.class);

                                            myIntent.putExtras(infos);

                                            activity.startActivityForResult(myIntent, 0);
                                        }

                                    }
                                }
                            });
                } else {

                    Toast.makeText(activity, "Vous devez accepter les permissions pour b\u00e9n\u00e9ficier des options de localisation.", Toast.LENGTH_LONG).show();

                }

            }
        });
        // Same confirm-then-send flow; the body is (S17) for numbers starting with 3, else the
        // number followed by 2,C01,230.
        carReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // set title
                alertDialogBuilder.setTitle("R\u00e9initialiser le tracker GPS");
                alertDialogBuilder.setMessage(activity.getString(R.string.reset_engine) + " " + car.getCarName() + " ?");
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Oui",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                // Recipient rule as for the start button.
                                if (car.getTelTracker().length() != 13) {

                                    if(car.getSimCode().length() != 13) {
                                        Toast.makeText(activity, activity.getString(R.string.invalide_tracker), Toast.LENGTH_SHORT).show();
                                    }else {

                                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                                        smsIntent.setData(Uri.parse("smsto:" + Uri.encode(car.getSimCode())));
                                        if (car.getNumTracker().startsWith("3")) {
                                            smsIntent.putExtra("sms_body", "(S17)");
                                        } else {
                                            smsIntent.putExtra("sms_body", "(" + car.getNumTracker() + ",2,C01,230)");
                                        }
                                        activity.startActivity(smsIntent);
                                    }
                                }else {

                                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                                    smsIntent.setData(Uri.parse("smsto:" + Uri.encode(car.getTelTracker())));
                                    if (car.getNumTracker().startsWith("3")) {
                                        smsIntent.putExtra("sms_body", "(S17)");
                                    } else {
                                        smsIntent.putExtra("sms_body", "(" + car.getNumTracker() + ",2,C01,230)");
                                    }
                                    activity.startActivity(smsIntent);
                                }
                            }
                        })
                        .setNegativeButton("Non",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                // show alert
                alertDialog.show();

            }
        });
        // Two dialogs in a row: the first asks for the mileage, the second confirms before the
        // command is built.
        changeKM.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                final EditText edittext = new EditText(activity);
                // The number input type brings up a digit keyboard; the text is still read as a
                // string and placed in the body unchanged.
                edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
                edittext.setGravity(Gravity.CENTER);
                alertDialogBuilder.setTitle("Changer le Kilom\u00e9trage");
                alertDialogBuilder.setMessage(activity.getString(R.string.write_km));
                alertDialogBuilder.setView(edittext);

                alertDialogBuilder.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Read when Valider is pressed; final so the confirmation dialog's
                        // listener can still use it later.
                        final String kmValue = edittext.getText().toString();

                        // An empty field shows the prompt again as a toast and never opens the
                        // confirmation.
                        if(!TextUtils.isEmpty(kmValue)) {


                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                            // set title
                            alertDialogBuilder.setTitle("Changer le Kilom\u00e9trage");
                            alertDialogBuilder.setMessage(activity.getString(R.string.change_km) + " " + car.getCarName() + " ?");
                            alertDialogBuilder
                                    .setCancelable(false)
                                    .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            if (car.getTelTracker().length() != 13) {

                                                if (car.getSimCode().length() != 13) {
                                                    Toast.makeText(activity, activity.getString(R.string.invalide_tracker), Toast.LENGTH_SHORT).show();
                                                } else {

                                                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);

                                                    smsIntent.setData(Uri.parse("smsto:" + Uri.encode(car.getSimCode())));
                                                    if (car.getNumTracker().startsWith("3")) {
                                                        // Example: mileage 12000 gives (S11,1,12000) for a
                                                        // number starting with 3, and
                                                        // (4567,1,S09,230,1,12000) for number 4567.
                                                        smsIntent.putExtra("sms_body", "(S11,1," + kmValue + ")");
                                                    } else {
                                                        smsIntent.putExtra("sms_body", "(" + car.getNumTracker() + ",1,S09,230,1," + kmValue + ")");
                                                    }
                                                    activity.startActivity(smsIntent);
                                                }
                                            } else {

                                                Intent smsIntent = new Intent(Intent.ACTION_SENDTO);

                                                smsIntent.setData(Uri.parse("smsto:" + Uri.encode(car.getTelTracker())));
                                                // Same bodies as the simCode branch above.
                                                if (car.getNumTracker().startsWith("3")) {
                                                    smsIntent.putExtra("sms_body", "(S11,1," + kmValue + ")");
                                                } else {
                                                    smsIntent.putExtra("sms_body", "(" + car.getNumTracker() + ",1,S09,230,1," + kmValue + ")");
                                                }
                                                activity.startActivity(smsIntent);
                                            }
                                        }
                                    })
                                    .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();

                            // show alert
                            alertDialog.show();


                        }else{
                            Toast.makeText(activity, activity.getString(R.string.write_km), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The cancel handler is empty; the dialog closes on a button press by itself.
                alertDialogBuilder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                // show() creates and displays the dialog in one call.
                alertDialogBuilder.show();

            }
        });

        gestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The management screen receives the car as a serializable extra under the key
                // car.
                Intent i = new Intent(activity, GestionCarActivity.class);
                i.putExtra("car", car);

                activity.startActivity(i);

            }
        });
        return row;
    }

    @Override
    public int getViewTypeCount() {
        // No row is reused: each position gets a row of its own, however many cars the list
        // holds or comes to hold.
        return 1;
    }

    // IGNORE_ITEM_VIEW_TYPE keeps the list from storing rows for reuse, so getView is handed a
    // null convertView and inflates a new row for each position it draws.
    @Override
    public int getItemViewType(int position) {

        return IGNORE_ITEM_VIEW_TYPE;
    }

    // The location, status and enable callbacks only print an empty line; their arguments are
    // ignored.
    @Override
    public void onLocationChanged(Location location) {
        System.out.println();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        System.out.println();
    }

    @Override
    public void onProviderEnabled(String provider) {
        System.out.println();
    }

    // Losing the location provider shows the same GPS toast as a null last location.
    @Override
    public void onProviderDisabled(String provider) {

        Toast.makeText(activity, "L'application n'a pas pu r\u00e9cup\u00e9rer votre position actuelle. Merci d'activer le GPS", Toast.LENGTH_LONG).show();

    }
}
