/*
 * Runs a one-shot permission flow: a dialog that cannot be cancelled shows the rationale passed in
 * the intent, Accept starts the system fine-location request, and Decline reports denial at once.
 * The system's answer arrives in onRequestPermissionsResult, which reports grant or denial and
 * finishes.
 */
package com.pelvera.internal;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.pelvera.R;
import com.pelvera.XoneManager;

/**
 * Started by XoneManager.askForPermissionsIfNeeded: shows the app's rationale, asks for fine
 * location on accept, reports the answer to XoneManager and finishes.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionActivity extends Activity {
    private static final int LOCATION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        // Not cancelable, so back or a tap outside cannot dismiss the dialog without one of the
        // two answers.
        new AlertDialog.Builder(this)
                .setTitle(R.string.xone_permission_prompt_title)
                .setMessage(getIntent().getStringExtra("accessFineLocationRationale"))
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        XoneManager.locationPermissionDenied();
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which the system gives when the request is interrupted, counts as
        // a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            XoneManager.locationPermissionGranted();
        } else {
            XoneManager.locationPermissionDenied();
        }
        finish();
    }
}
