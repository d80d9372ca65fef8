package com.fendario.android.lib.cityguide.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Tells whether the compass heading can be shown.
 */
public class SensorHelper {

	/**
	 * True when the device has the orientation sensor that the compass and map heading read.
	 */
	public static boolean isOrientationSensorAvailable(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sensorManager != null && !sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).isEmpty();
	}
}
