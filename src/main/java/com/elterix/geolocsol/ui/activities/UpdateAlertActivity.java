/*
 * Shows a blocking update prompt when update bytes are held in AppRessources.fileContent, and
 * otherwise closes at once. Accepting the prompt leads to a check for write access to external
 * storage, asking the user for it if needed. Once access is granted, saveFile writes the bytes to
 * an APK file, opens the system package installer on it and then ends the app process.
 */
package com.elterix.geolocsol.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;

import com.elterix.geolocsol.R;
import com.elterix.geolocsol.utils.AppRessources;
import com.elterix.geolocsol.utils.FileUtils;

import java.io.File;

public class UpdateAlertActivity extends Activity  {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the answer to this storage request.
     */
    private  static final int REQUEST_EXTERNAL_STORAGE=1;
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_alert);

        // The dialog is only built when update bytes are present; with none the activity finishes
        // without showing anything.
        if(AppRessources.fileContent != null){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) leaves the button as the only way out of the dialog, so
            // dismissing it always leads into the permission check.
            builder.setMessage("Une mise à jour est disponible merci de l'installer")
                    .setTitle("Mise à jour")
                    .setCancelable(false)
                    .setPositiveButton("D'accord", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            verifyStoragePermissions();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }else{
            finish();
        }

    }

    private void verifyStoragePermissions() {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If write access is already granted the file is saved straight away; otherwise the user's
        // answer comes back through onRequestPermissionsResult with REQUEST_EXTERNAL_STORAGE.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }else{
            saveFile();
        }
    }


    @Override
    public  void  onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        boolean writeAccepted;

        switch(permsRequestCode){

            case REQUEST_EXTERNAL_STORAGE:
                // An interrupted request delivers an empty result array
                writeAccepted = grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED;
                if (writeAccepted){
                    saveFile();
                } else {
                    // A refused or interrupted request closes the activity without writing or
                    // installing anything.
                    finish();
                }
                break;

        }
    }

    private void saveFile() {

        byte[] fileBytes = AppRessources.fileContent ;

        // The APK is written under the external storage root's download folder as geoloc.apk,
        // replacing the content at that path if FileUtils overwrites.
        File file = new File(Environment.getExternalStorageDirectory()+ "/download/" + File.separator + "geoloc.apk");

        FileUtils.saveFile(fileBytes,file);

        Uri mFileUri;

        // Below Android N a plain file URI can be handed to the installer; from N on, exposing a
        // file URI to another app throws, so a FileProvider content URI with a temporary read
        // grant is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mFileUri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mFileUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // System.exit ends the whole app process right after the installer is started, so
            // nothing in the app runs after this point.
            System.exit(0);
        } else {
            // The authority string must match a FileProvider declared for the app, otherwise
            // getUriForFile throws.
            mFileUri = FileProvider.getUriForFile(getApplicationContext(), "com.elterix.geolocsol.fileProvider", file);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(mFileUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

            startActivity(intent);

            System.exit(0);
        }
    }


}
