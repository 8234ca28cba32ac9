/*
 * Shows the shared waypoint list as a table sorted nearest first, each row giving a name and its
 * distance from the current fix, and lets the user add, edit, delete or target a waypoint. All
 * data lives in GPSInfo's static fields: the screen reads waypoints, currentLocation and
 * currentWaypoint, and hands the chosen waypoint to WaypointActivity through
 * selectedWaypointForEditing. Location updates are held from onResume to onStop, by setting
 * displayWaypointsResponsibleForUpdates after starting and clearing it before stopping. Each
 * resume and each delete rebuilds the table, re-sorting the list first so that row tags match list
 * indices.
 */
package com.gardelin.freegps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Collections;

public class DisplayWaypointsActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_message);

		// No waypoint starts out selected, since this field is shared with the other screens.
		GPSInfo.selectedWaypointForEditing = null;
		Resources resources = getResources();
		// Tablets follow the sensor and may rotate, while phones stay in portrait.
		boolean tablet = resources.getBoolean(R.bool.isTablet);
		if (tablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		
		TextView text = (TextView) findViewById(R.id.instructionsTextView);
		// The layout's text is wrapped so an underline span can cover all of it, from 0 to its
		// length.
		SpannableString content = new SpannableString(text.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		text.setText(content);

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal;
		// Only the Up button is handled here, and any other item goes to the base class.
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. Use NavUtils to
			// navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			returnVal = true;
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}
		return returnVal;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// startUpdates checks the flags before this screen's flag is set, so updates begin only if
		// no other screen already holds them.
		GPSInfo.startUpdates();
		GPSInfo.displayWaypointsResponsibleForUpdates = true;
		// The table is rebuilt on every resume, so the order and distances reflect the latest fix
		// and any change made while another screen was in front.
		fillWaypointsTable();
		GPSInfo.selectedWaypointForEditing = null;
		InterstitialHelper.callInterstitialAd();

	}
	@Override
	public void onStop(){
		super.onStop();
		// The flag is cleared first; otherwise stopUpdates would still see this screen holding
		// updates and leave them running.
		GPSInfo.displayWaypointsResponsibleForUpdates = false;
		GPSInfo.stopUpdates();

	}
	
	public void addWaypoint(View view) {
		// Any earlier pick is cleared, so WaypointActivity is opened with no waypoint selected.
		GPSInfo.selectedWaypointForEditing = null;
		Intent intent = new Intent(this, WaypointActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Relies on the caller having set GPSInfo.selectedWaypointForEditing; this method only opens
	 * WaypointActivity.
	 */
	public void editWaypoint() {
		Intent intent = new Intent(this, WaypointActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Does nothing without a fix. The new waypoint is numbered one past the list size, so with 3
	 * waypoints it is named "Waypoint 4". It is only placed in selectedWaypointForEditing and is
	 * not added to the list here.
	 */
	public void makeCurrentPositionWaypoint(View view) {
		if (GPSInfo.currentLocation != null) {
			GPSInfo.selectedWaypointForEditing = new Waypoint(
					GPSInfo.currentLocation, "Waypoint "
							+ (GPSInfo.waypoints.size() + 1));
			editWaypoint();
		}
	}
	
	/**
	 * Bubble sort of the shared list in place, nearest first, repeating passes until one makes no
	 * swap. Without a fix distanceTo returns 0 for every waypoint, so nothing swaps and the order
	 * stays. An empty or one-item list skips the inner loop. Because the shared list itself is
	 * reordered, index positions held elsewhere change.
	 */
	void sortWaypoints()
	{
		Boolean swapped = true;
		while (swapped)
		{
			swapped = false;
			for (int i=0;i<GPSInfo.waypoints.size() - 1;i++)
			{
				Waypoint waypoint1 = GPSInfo.waypoints.get(i);
				Waypoint waypoint2 = GPSInfo.waypoints.get(i+1);
				if (GPSInfo.distanceTo(waypoint1) > GPSInfo.distanceTo(waypoint2))
				{ //swap
					swapped = true;
					Collections.swap(GPSInfo.waypoints, i, i+1);
				}
			}
		}
	}
	
	
	void fillWaypointsTable() {
		// Sorting must happen before the rows are built, since each row stores its list index as a
		// tag and a click looks the waypoint up by that index.
		sortWaypoints();
		TableLayout waypointsTable = (TableLayout) findViewById(R.id.displayLinear);
		waypointsTable.setColumnStretchable(0,true);
		waypointsTable.setColumnStretchable(1,true);

		// Rows from any earlier fill are cleared first, so repeated calls don't stack copies.
		waypointsTable.removeAllViews();
		TableRow.LayoutParams param = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// A separator row of two white cells, each 100 by 5 pixels, one per column; the same kind
		// of row is added after every waypoint.
		TableRow separator = new TableRow(this);
		separator.setLayoutParams(param);
		TextView fillView1 = new TextView(this);
		fillView1.setBackgroundColor(Color.WHITE);
		fillView1.setPadding(0, 0, 5, 0);
		TableRow.LayoutParams fillParam = new TableRow.LayoutParams(
				100, 5);
		separator.addView(fillView1, fillParam);
		TextView fillView2 = new TextView(this);
		fillView2.setBackgroundColor(Color.WHITE);
		fillView2.setPadding(0, 0, 5, 0);
		TableRow.LayoutParams fillParam2 = new TableRow.LayoutParams(
				100, 5);
		separator.addView(fillView2, fillParam2);
		waypointsTable.addView(separator);
		for (int i=0;i<GPSInfo.waypoints.size();i++) {
			TableRow waypointRow = new TableRow(this);
			TableRow.LayoutParams param2 = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			waypointRow.setLayoutParams(param2);
			// The tag is the waypoint's index in the sorted list, and onClick reads it back.
			waypointRow.setTag(i);
			// The current target is marked with a gray row.
			if (GPSInfo.waypoints.get(i).equals(GPSInfo.currentWaypoint))
				waypointRow.setBackgroundColor(Color.GRAY);

			TextView waypointTitle = new TextView(this);
			waypointTitle.setGravity(Gravity.LEFT);
			waypointTitle.setGravity(Gravity.CENTER_VERTICAL);
			waypointTitle.setHeight(50);
			waypointTitle.setTextColor(Color.WHITE);
			TextView waypointDistance = new TextView(this);
			waypointDistance.setPadding(0, 0, 5, 0);
			waypointDistance.setGravity(Gravity.RIGHT);
			waypointDistance.setTextColor(Color.WHITE);

			waypointRow.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The waypoint is stored in the shared selection before the dialog opens, so
					// all three buttons act on it.
					final int whichWaypoint = (Integer) v.getTag();
					GPSInfo.selectedWaypointForEditing = GPSInfo.waypoints.get(whichWaypoint);
					Context context = DisplayWaypointsActivity.this;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							context);

					// set title
					alertDialogBuilder.setTitle("Go to waypoint: " + GPSInfo.selectedWaypointForEditing.name + "?");

					alertDialogBuilder
						.setCancelable(true)
						.setPositiveButton("Go To",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// Makes it the target, which also saves its name to preferences
								// and refreshes the registered display, then closes this screen.
								GPSInfo.setCurrentWaypoint(GPSInfo.selectedWaypointForEditing);
								GPSInfo.selectedWaypointForEditing = null;
								DisplayWaypointsActivity.this.finish();
							}
						  })
							.setNegativeButton("Delete",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									// deleteWaypoint may change the target or add the default
									// waypoint when the list empties, so the table is rebuilt
									// right after to show that.
									GPSInfo.deleteWaypoint(GPSInfo.selectedWaypointForEditing);
									GPSInfo.selectedWaypointForEditing = null;
									fillWaypointsTable();
									dialog.cancel();
				 			}
						  });
					alertDialogBuilder
						   .setNeutralButton("Edit", new DialogInterface.OnClickListener() {
						       public void onClick(DialogInterface dialog,int id) {
						           // The selection is left set, so the editor is opened with this
						           // waypoint.
						           editWaypoint();
						           dialog.cancel();
						       }
						       });
					// Cancelling does nothing, so the selection stays set until the next resume
					// clears it.
					alertDialogBuilder.setOnCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
									
					// show it
					alertDialog.show();
				}
				
			});
			
			Waypoint w = GPSInfo.waypoints.get(i);
			waypointTitle.setText(w.name);
			waypointDistance.setText(GPSInfo
					.stringDistanceTo(w));
			// The title goes to column 0 and the distance to column 1, the two columns made
			// stretchable above.
			waypointRow.addView(waypointTitle,
					new TableRow.LayoutParams(0));
			waypointRow.addView(waypointDistance,
					new TableRow.LayoutParams(1));
			waypointsTable.addView(waypointRow);
			{
				TableRow separator2 = new TableRow(this);
				TableRow.LayoutParams param3 = new TableRow.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				separator2.setLayoutParams(param3);
				TextView fillView3 = new TextView(this);
				fillView3.setPadding(0, 0, 5, 0);
				fillView3.setBackgroundColor(Color.WHITE);
				TableRow.LayoutParams fillParam3 = new TableRow.LayoutParams(
						100, 5);
				separator2.addView(fillView3, fillParam3);
				TextView fillView4 = new TextView(this);
				fillView4.setPadding(0, 0, 5, 0);
				fillView4.setBackgroundColor(Color.WHITE);
				TableRow.LayoutParams fillParam4 = new TableRow.LayoutParams(
						100, 5);
				separator2.addView(fillView4, fillParam4);
				waypointsTable.addView(separator2);
			}
		}


	}
	
	/**
	 * Takes the clicked View, as Android onClick handlers do, ignores it and closes the screen.
	 */
	public void dismiss(View button) {
		finish();
	}
	

}
