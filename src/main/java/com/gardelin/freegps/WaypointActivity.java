/*
 * Provides an Android form that creates or edits a waypoint. The position can be entered as
 * decimal degrees, as degrees and minutes, or as degrees, minutes and seconds. The static
 * GPSInfo.selectedWaypointForEditing links the steps: onCreate fills the fields of every format
 * from it when it is set, and addWaypoint writes the result back, clears it and saves.
 * coordinateTypeChanged shows only the fields of the format checked in the radio group, which is
 * also the format addWaypoint reads. Two switches carry the hemisphere, so the numeric fields hold
 * only magnitudes.
 */
package com.gardelin.freegps;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Keeps no instance state; every view is fetched through findViewById, and data is shared only
 * through the static GPSInfo members.
 */
public class WaypointActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waypoint);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The fields are prefilled only while a waypoint is selected for editing; otherwise the
        // layout's defaults stay.
        if(GPSInfo.selectedWaypointForEditing != null){

            Waypoint way = GPSInfo.selectedWaypointForEditing;
            TextView nameTextView = (TextView) findViewById(R.id.nameEditText);
            Switch latitudeSwitch= (Switch)findViewById(R.id.latitudeSwitch);
            Switch longitudeSwitch = (Switch)findViewById(R.id.longitudeSwitch);

            // A checked latitude switch means south, because addWaypoint negates the latitude when
            // it is checked; so a negative stored latitude checks it here.
            if(way.getLatitude() <0) {
                latitudeSwitch.setChecked(true);
            }else{
                latitudeSwitch.setChecked(false);
            }
            // The longitude switch works the other way round: checked means east and keeps the
            // value positive. So only a positive longitude checks it, and a longitude of exactly 0
            // leaves it unchecked.
            if(way.getLongitude() > 0){
                longitudeSwitch.setChecked(true);
            }else{
                longitudeSwitch.setChecked(false);
            }

            TextView latitudeTextView = (TextView) findViewById(R.id.latitudeInputEditText);
            TextView longitudeTextView = (TextView) findViewById(R.id.longitudeInputEditText);

            // The switches carry the signs, so every text field below shows a magnitude.
            double latitude = Math.abs (way.getLatitude());
            double longitude = Math.abs (way.getLongitude());

            latitudeTextView.setText(String.valueOf(latitude));
            longitudeTextView.setText(String.valueOf(longitude));

            TextView latitudeTextView0 = (TextView) findViewById(R.id.latitudeInputDEGMIN1);
            TextView latitudeTextView1 = (TextView) findViewById(R.id.latitudeInputDEGMIN2);

            TextView longitudeTextView0 = (TextView) findViewById(R.id.longitudeInputDEGMIN1);
            TextView longitudeTextView1 = (TextView) findViewById(R.id.longitudeInputDEGMIN2);

            // Example: latitude 40.5125 gives degrees 40.0 and minutes 0.5125 × 60 = 30.75, shown
            // as "40.0" and "30.75", up to floating-point rounding.
            double degrees= Math.floor(latitude);
            double minutes= (latitude - Math.floor(latitude)) * 60;
            latitudeTextView0.setText(String.valueOf(degrees));
            latitudeTextView1.setText(String.valueOf(minutes));


            degrees= Math.floor(longitude);
            minutes= (longitude - Math.floor(longitude)) * 60;

            longitudeTextView0.setText(String.valueOf(degrees));
            longitudeTextView1.setText(String.valueOf(minutes));

            TextView latitudeTextView00 = (TextView) findViewById(R.id.latitudeInputDEGMINSEC1);
            TextView latitudeTextView01 = (TextView) findViewById(R.id.latitudeInputDEGMINSEC2);
            TextView latitudeTextView02 = (TextView) findViewById(R.id.latitudeInputDEGMINSEC3);

            TextView longitudeTextView00 = (TextView) findViewById(R.id.longitudeInputDEGMINSEC1);
            TextView longitudeTextView01 = (TextView) findViewById(R.id.longitudeInputDEGMINSEC2);
            TextView longitudeTextView02 = (TextView) findViewById(R.id.longitudeInputDEGMINSEC3);

            // The degree-minute-second fields repeat the same split and then split the minutes
            // again. For 40.5125, minutes of 30.75 give seconds 0.75 × 60 = 45 and floored minutes
            // 30, so the fields read 40.0, 30.0 and 45.0, up to rounding.
            degrees= Math.floor(latitude);
            minutes= (latitude - Math.floor(latitude)) * 60;
            // The seconds are taken from the unfloored minutes. This line must stay before minutes
            // is floored, or the seconds would always come out as zero.
            double seconds = (minutes - Math.floor(minutes))*60;
            minutes = Math.floor(minutes);

            latitudeTextView00.setText(String.valueOf(degrees));
            latitudeTextView01.setText(String.valueOf(minutes));
            latitudeTextView02.setText(String.valueOf(seconds));

            degrees= Math.floor(longitude);
            minutes= (longitude - Math.floor(longitude)) * 60;
            seconds = (minutes - Math.floor(minutes))*60;
            minutes = Math.floor(minutes);

            longitudeTextView00.setText(String.valueOf(degrees));
            longitudeTextView01.setText(String.valueOf(minutes));
            longitudeTextView02.setText(String.valueOf(seconds));

            nameTextView.setText(way.name);


        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.waypoint, menu);
        return true;
    }

    /**
     * Builds the coordinates from the fields of the checked format and applies the hemisphere
     * signs from the switches. It then names and stores the waypoint and closes the activity.
     */
    public void addWaypoint(View v) {
        TextView lat = (TextView) findViewById(R.id.latitudeInputEditText);
        TextView lon = (TextView) findViewById(R.id.longitudeInputEditText);

        TextView latmin0 = (TextView) findViewById(R.id.latitudeInputDEGMIN1);
        TextView latmin1 = (TextView) findViewById(R.id.latitudeInputDEGMIN2);

        TextView lonmin0 = (TextView) findViewById(R.id.longitudeInputDEGMIN1);
        TextView lonmin1 = (TextView) findViewById(R.id.longitudeInputDEGMIN2);

        TextView latsec0 = (TextView) findViewById(R.id.latitudeInputDEGMINSEC1);
        TextView latsec1 = (TextView) findViewById(R.id.latitudeInputDEGMINSEC2);
        TextView latsec2 = (TextView) findViewById(R.id.latitudeInputDEGMINSEC3);

        TextView lonsec0 = (TextView) findViewById(R.id.longitudeInputDEGMINSEC1);
        TextView lonsec1 = (TextView) findViewById(R.id.longitudeInputDEGMINSEC2);
        TextView lonsec2 = (TextView) findViewById(R.id.longitudeInputDEGMINSEC3);

        // These stay 0 when no radio button is checked, because getCheckedRadioButtonId then
        // returns -1, no case matches and nothing is parsed.
        double latitude = 0;
        double longitude = 0;

        RadioGroup radio_g = (RadioGroup) findViewById(R.id.radioGroup);
        int selected = radio_g.getCheckedRadioButtonId();
        switch (selected){
            case R.id.radioDeg:
                // An empty field of the chosen format returns early without saving or closing, so
                // the user stays on the form.
                if(lat.getText().toString().isEmpty() || lon.getText().toString().isEmpty()){
                    return;
                }
                // Only emptiness is checked above; text that is not a number makes
                // Double.parseDouble throw NumberFormatException, and this method does not catch
                // it.
                latitude = Double.parseDouble(lat.getText().toString());
                longitude = Double.parseDouble(lon.getText().toString());
                break;
            case R.id.radioDegMin:
                if(latmin0.getText().toString().isEmpty() || lonmin0.getText().toString().isEmpty()
                        || latmin1.getText().toString().isEmpty() || lonmin1.getText().toString().isEmpty()){
                    return;
                }
                // Degrees plus minutes/60: 40 and 30.75 give 40 + 0.5125 = 40.5125, the inverse of
                // the split done in onCreate.
                latitude = Double.parseDouble(latmin0.getText().toString()) + (Double.parseDouble(latmin1.getText().toString()) / 60);
                longitude = Double.parseDouble(lonmin0.getText().toString()) + (Double.parseDouble(lonmin1.getText().toString()) / 60);
                break;
            case R.id.radioDegMinSec:
                if(latsec0.getText().toString().isEmpty() || lonsec0.getText().toString().isEmpty()
                        || latsec1.getText().toString().isEmpty() || lonsec1.getText().toString().isEmpty()
                        || latsec2.getText().toString().isEmpty() || lonsec2.getText().toString().isEmpty()){
                    return;
                }
                // Seconds are divided by 3600: 40, 30 and 45 give 40 + 0.5 + 0.0125 = 40.5125.
                latitude = Double.parseDouble(latsec0.getText().toString()) + (Double.parseDouble(latsec1.getText().toString()) / 60) + (Double.parseDouble(latsec2.getText().toString()) / 3600);
                longitude = Double.parseDouble(lonsec0.getText().toString()) + (Double.parseDouble(lonsec1.getText().toString()) / 60) + (Double.parseDouble(lonsec2.getText().toString()) / 3600);
                break;
        }

        Switch latitudeSwitch= (Switch)findViewById(R.id.latitudeSwitch);
        Switch longitudeSwitch = (Switch)findViewById(R.id.longitudeSwitch);



        // The intent's extras decide between editing and creating: with any extras the selected
        // waypoint is changed in place, and without them a new Waypoint is made.
        Bundle bundle = getIntent().getExtras();

        Waypoint way = null;
        if(bundle == null){
            way = new Waypoint();
        }else{
            way = GPSInfo.selectedWaypointForEditing;
        }

        TextView nameTextView = (TextView) findViewById(R.id.nameEditText);
        // Each newline in the name becomes "-", so the saved name is a single line.
        way.name = nameTextView.getText().toString().replace("\n","-");

        // A checked latitude switch stores a negative (south) value and a checked longitude switch
        // stores a positive (east) value, which mirrors how onCreate sets the switches.
        if(latitudeSwitch.isChecked()) {
            System.out.println("S");
            way.setLatitude(-latitude);
        }else{
            System.out.println("N");
            way.setLatitude(latitude);
        }

        if(longitudeSwitch.isChecked()) {
            System.out.println("E");
            way.setLongitude(longitude);
        }else {
            System.out.println("W");
            way.setLongitude(-longitude);
        }

        // The selection is cleared, so later openings of this activity start from the layout
        // defaults, since onCreate prefills only while it is set. saveWaypoints runs here, before
        // addWaypoint.
        if(GPSInfo.selectedWaypointForEditing != null){
            GPSInfo.selectedWaypointForEditing.setLatitude(way.getLatitude());
            GPSInfo.selectedWaypointForEditing.setLongitude(way.getLongitude());
            GPSInfo.selectedWaypointForEditing.name = way.name;
            GPSInfo.selectedWaypointForEditing = null;
            GPSInfo.saveWaypoints();
        }
        // Runs for new and edited waypoints alike.
        GPSInfo.addWaypoint(way);

        finish();

    }

    /**
     * Hides all twelve coordinate fields, then shows only the group for the checked radio button.
     * Hiding first leaves exactly one group visible, or none when no button is checked.
     */
    public void coordinateTypeChanged(View v) {
        TextView lat = (TextView) findViewById(R.id.latitudeInputEditText);
        TextView lon = (TextView) findViewById(R.id.longitudeInputEditText);

        //Ocultamos los 2..
        lat.setVisibility(View.INVISIBLE);
        lon.setVisibility(View.INVISIBLE);

        TextView latmin0 = (TextView) findViewById(R.id.latitudeInputDEGMIN1);
        TextView latmin1 = (TextView) findViewById(R.id.latitudeInputDEGMIN2);

        TextView lonmin0 = (TextView) findViewById(R.id.longitudeInputDEGMIN1);
        TextView lonmin1 = (TextView) findViewById(R.id.longitudeInputDEGMIN2);

        //Ocultamos los 4..
        latmin0.setVisibility(View.INVISIBLE);
        latmin1.setVisibility(View.INVISIBLE);

        lonmin0.setVisibility(View.INVISIBLE);
        lonmin1.setVisibility(View.INVISIBLE);



        TextView latsec0 = (TextView) findViewById(R.id.latitudeInputDEGMINSEC1);
        TextView latsec1 = (TextView) findViewById(R.id.latitudeInputDEGMINSEC2);
        TextView latsec2 = (TextView) findViewById(R.id.latitudeInputDEGMINSEC3);


        //Ocultamos los 3
        latsec0.setVisibility(View.INVISIBLE);
        latsec1.setVisibility(View.INVISIBLE);
        latsec2.setVisibility(View.INVISIBLE);

        TextView lonsec0 = (TextView) findViewById(R.id.longitudeInputDEGMINSEC1);
        TextView lonsec1 = (TextView) findViewById(R.id.longitudeInputDEGMINSEC2);
        TextView lonsec2 = (TextView) findViewById(R.id.longitudeInputDEGMINSEC3);

        //Ocultamos los 3..
        lonsec0.setVisibility(View.INVISIBLE);
        lonsec1.setVisibility(View.INVISIBLE);
        lonsec2.setVisibility(View.INVISIBLE);



        RadioGroup radio_g = (RadioGroup) findViewById(R.id.radioGroup);
        int selected = radio_g.getCheckedRadioButtonId();
        switch (selected){
            case R.id.radioDeg:
                lat.setVisibility(View.VISIBLE);
                lon.setVisibility(View.VISIBLE);

                break;
            case R.id.radioDegMin:
                latmin0.setVisibility(View.VISIBLE);
                latmin1.setVisibility(View.VISIBLE);

                lonmin0.setVisibility(View.VISIBLE);
                lonmin1.setVisibility(View.VISIBLE);
                break;
            case R.id.radioDegMinSec:
                latsec0.setVisibility(View.VISIBLE);
                latsec1.setVisibility(View.VISIBLE);
                latsec2.setVisibility(View.VISIBLE);

                lonsec0.setVisibility(View.VISIBLE);
                lonsec1.setVisibility(View.VISIBLE);
                lonsec2.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Closes the form without reading any field; GPSInfo.selectedWaypointForEditing is left as it
     * was.
     */
    public void dismiss(View button) {
        finish();
    }
}
