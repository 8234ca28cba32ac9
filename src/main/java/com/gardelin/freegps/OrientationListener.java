/*
 * Turns accelerometer and magnetometer events into a smoothed compass heading in degrees, kept in
 * the public orientation field. Each event stores its sensor's latest vector and rebuilds the
 * rotation matrix from both stored vectors. On success the azimuth is rounded to half degrees,
 * shifted by the current activity's display rotation and blended into orientation, and then
 * GPSInfo.listener redraws. On failure only orientationEnabled is cleared and orientation keeps
 * its last value.
 */
package com.gardelin.freegps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class OrientationListener implements SensorEventListener {
	 
    private float mAzimuth;
    public float orientation;

	public boolean orientationEnabled = false;
    
    private boolean mFailed;
 
    private float[] mGravs = new float[3];
    private float[] mGeoMags = new float[3];
 
    private float[] mOrientation = new float[3];
    private float[] mRotationM = new float[9];
 
    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean success = false;
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            System.arraycopy(event.values, 0, mGravs, 0, 3);
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            for (int i = 0; i < 3; i++)
                mGeoMags[i] = event.values[i];
            break;
        default: return;
        }
 
        // Runs on every event from either sensor, pairing it with the other sensor's most recent
        // vector.
        success = SensorManager.getRotationMatrix(mRotationM, null, mGravs, mGeoMags);
 
        if (success) {
            SensorManager.getOrientation(mRotationM, mOrientation);
            onSuccess();
        } else {
            onFailure();
        }
    }
 
    void onSuccess() {
        if (mFailed) {
            mFailed = false;
        }
 
        // Rounds to the nearest half degree, so 12.3 becomes 12.5; the next line maps -90 to 270.
        mAzimuth = Math.round(Math.toDegrees(mOrientation[0])*2)/2F;
        mAzimuth = (mAzimuth + 360) % 360;
        orientationEnabled = true;
        
        // Compensate for the current screen rotation.
        int adjustment = 0;
        if(GPSInfo.currentActivity != null)
        {
        switch (GPSInfo.currentActivity.getWindow().getWindowManager().getDefaultDisplay().getRotation()) {
     
        case Surface.ROTATION_90:
            adjustment = 90;
            break;
     
        case Surface.ROTATION_180:
            adjustment = 180;
            break;
     
        case Surface.ROTATION_270:
            adjustment = 270;
            break;
        }
        }
        // The result can exceed 360 and is not wrapped again; the loops below bring it near
        // orientation.
        mAzimuth += adjustment;
        
        final int smoothing = 8;

		// Keep the new azimuth within 180 degrees of the current orientation before smoothing.
		while(mAzimuth - orientation > 180)
			mAzimuth -= 360;
		while(orientation - mAzimuth > 180)
			mAzimuth += 360;
        
        // Each reading moves orientation one eighth of the way toward the new azimuth.
        orientation = ((smoothing-1)*orientation + mAzimuth)/smoothing;
        
        // GPSInfo.listener must be set before the first successful reading.
        GPSInfo.listener.updateDisplay();
    }
 
    void onFailure() {
        if (!mFailed) {
            mFailed = true;
        }
        
        orientationEnabled = false;

    }
 
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
 
}
