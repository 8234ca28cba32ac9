/*
 * Callback a screen registers with GPSInfo to redraw on new data.
 */
package com.gardelin.freegps;

public interface GPSDisplay {
	public void updateDisplay();
	
}
