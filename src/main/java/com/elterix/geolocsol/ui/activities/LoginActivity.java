/*
 * Signs a user in and sends them on according to the account's expiry. onCreate makes sure a
 * device UUID exists in shared preferences, wires the login button and remember-me box, registers
 * for the "kAuthenticateUser" local broadcast and refills any remembered credentials. A login
 * click checks the fields and the network, shows the progress dialog and asks UserService to
 * authenticate. The outcome comes back only through that broadcast. Its receiver closes the
 * dialog, may save a push token, stores or clears the remembered credentials, and opens
 * MainActivity when the account has not expired.
 */
package com.elterix.geolocsol.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.beans.PushToken;
import com.elterix.geolocsol.connections.Networking;
import com.elterix.geolocsol.services.DeviceService;
import com.elterix.geolocsol.services.UserService;
import com.elterix.geolocsol.utils.Utils;

import java.util.Date;
import java.util.UUID;

public class LoginActivity extends Activity implements View.OnClickListener {

    Button btnLogin;
    EditText txtLogin, txtPassword;
    UserService userService;
    DeviceService deviceService;
    ProgressDialog dialog;
    Context context;
    /**
     * Mirrors the remember-me box. It is set by onClick or by the credential restore in onCreate,
     * and read when a successful reply decides whether to keep the typed login and password.
     */
    boolean isChecked;
    CheckBox chkRememberMe;
    TextView txtForgotPassword;

    /**
     * Keys in the "userPref" preferences file. An empty value under LOGIN means nothing is
     * remembered, which is what onCreate tests.
     */
    private static String LOGIN = "spf.login";
    private static String PASSWORD = "spf.password";

    /**
     * Handles the authentication reply, whose "status" extra picks the branch. "ok" in any letter
     * case continues, "failure" shows the connection-error toast, and any other value shows the
     * incorrect-credentials toast. The dialog is dismissed first in all three cases.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @SuppressLint("WorldWriteableFiles")
        @Override
        public void onReceive(Context cont, Intent intent) {
            String message = intent.getStringExtra("status");
            System.out.println("BroadcastReceiver " + message);
            dialog.dismiss();
            if (message.equalsIgnoreCase("ok")) {
                // get device token
                String deviceToken = PreferenceManager.getDefaultSharedPreferences(context).getString("PUSH_TOKEN", null);
                SharedPreferences myPrefs = context.getSharedPreferences("userPref", MODE_PRIVATE);
                // Only a non-empty push token is registered. It is tied to the user id saved in
                // "userPref" (0 if absent), to the device UUID created in onCreate, and to the
                // notification and sound flags.
                if (deviceToken != null && deviceToken.length() != 0) {
                    // Create token object and save it
                    int userId = myPrefs.getInt("UserId", 0);
                    String deviceID = Utils.readSharedPrefs(getApplicationContext(), "DeviceID", "").toString();
                    // The DeviceID string written in onCreate comes from UUID.randomUUID(), so
                    // here it parses back into the same UUID.
                    ParcelUuid pUuid = ParcelUuid.fromString(deviceID);
                    UUID uuid = pUuid.getUuid();
                    boolean isNotificationEnabled = (Boolean) Utils.readSharedPrefs(getApplicationContext(), "NotifEnabled", "Boolean");
                    boolean isSoundEnabled = (Boolean) Utils.readSharedPrefs(getApplicationContext(), "SoundEnabled", "Boolean");
                    PushToken tokenObject = new PushToken(userId, 1, deviceToken, uuid, isNotificationEnabled, isSoundEnabled);
                    deviceService.saveUserToken(getApplicationContext(), tokenObject);
                }

                // User has been authenticated
                SharedPreferences.Editor prefsEditor = myPrefs.edit();
                // Unchecking the box overwrites both stored values with "". The next onCreate then
                // finds an empty login and leaves the fields blank.
                if (isChecked) {
                    prefsEditor.putString(LOGIN, txtLogin.getText().toString());
                    prefsEditor.putString(PASSWORD, txtPassword.getText().toString());
                } else {
                    prefsEditor.putString(LOGIN, "");
                    prefsEditor.putString(PASSWORD, "");
                }
                prefsEditor.commit();

                // -1 is the default when the reply has no "expiryDate" extra, and it is treated as
                // an error. 0 goes straight to MainActivity with no date check. Any other value is
                // a timestamp converted by Utils.getDateFromTimestamp.
                int expiryDate = intent.getIntExtra("expiryDate", -1);
                // Check if account is still active
                if (expiryDate == 0) {
                    Intent displayMap = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(displayMap);
                    finish();
                } else if (expiryDate == -1){
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                } else {
                    Date login_expiry = Utils.getDateFromTimestamp(expiryDate);
                    // date before account expiration
                    Date today = new Date();
                    // Example: an expiry seven days ahead gives diffDays 7, so the warning toast
                    // with 7 is shown and MainActivity still opens. Thirty days ahead opens it
                    // with no toast. A past date keeps the user here with the expired-account
                    // message.
                    if (login_expiry.after(today)) {
                        int diffDays = Utils.daysBetween(today, login_expiry);
                        if (diffDays <= 10) {
                            Toast.makeText(getApplicationContext(),
                                    "Votre abonnement va expirer dans " + diffDays + " jours", Toast.LENGTH_LONG)
                                    .show();
                        }
                        Intent displayMap = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(displayMap);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.expired_account),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (message.equalsIgnoreCase("failure")) {
                Toast.makeText(getApplicationContext(), "Erreur de connexion", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Identifiants incorrects", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    @SuppressLint("WorldReadableFiles")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;
        // The UUID is generated only when no DeviceID is stored yet, so later logins reuse the
        // same id for push-token registration.
        if (!Utils.isSharedPrefsExists(context, "DeviceID"))
            Utils.setSharedPreference(context, "DeviceID", UUID.randomUUID().toString());
        btnLogin = findViewById(R.id.login);
        txtLogin = findViewById(R.id.txtLogin);
        txtPassword = findViewById(R.id.txtPassword);
        chkRememberMe = findViewById(R.id.chkRemember);

        btnLogin.setOnClickListener(this);
        chkRememberMe.setOnClickListener(this);

        userService = UserService.getInstance(context);
        deviceService = DeviceService.getInstance(context);
        dialog = new ProgressDialog(context);
        dialog.setMessage("Connexion en cours...Veuillez patienter");

        // Registered before any click can start authentication, so the reply always finds a
        // listener. It is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("kAuthenticateUser"));

        SharedPreferences myPrefs = context.getSharedPreferences("userPref", MODE_PRIVATE);
        // Remembered credentials exist only after a successful login made with the box checked.
        // Restoring them also ticks the box and sets isChecked, so the next successful login keeps
        // them.
        if (myPrefs.getString(LOGIN, "").length() != 0) {
            txtLogin.setText(myPrefs.getString(LOGIN, ""));
            txtPassword.setText(myPrefs.getString(PASSWORD, ""));
            isChecked = true;
            chkRememberMe.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.login:
                    // Empty fields or no network stop here with a toast before the dialog is
                    // shown, so the dialog is open only while a request is pending.
                    if (txtLogin.getText().length() == 0 || txtPassword.getText().length() == 0) {
                        Toast.makeText(getApplicationContext(), "Tous les champs sont obligatoires",
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (Networking.isNetworkAvailable(context)) {
                            dialog.show();
                            userService.authenticateUser(txtLogin.getText().toString(), txtPassword.getText()
                                    .toString(), context);
                        } else {
                            Toast.makeText(getApplicationContext(), "Erreur de connexion", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.chkRemember:
                    if (((CheckBox) v).isChecked()) {
                        isChecked = true;
                    } else {
                        isChecked = false;
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
