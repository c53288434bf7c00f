/*
 * Registered listeners get a callback per reading that passes the threshold, so a long shake can
 * fire onShake many times.
 */
package bll;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Calls onShake when the accelerometer reports a jolt clearly beyond gravity; a phone at rest
 * reads gravity alone.
 */
public class ShakeEventListener implements SensorEventListener {
	/**
	 * Acceleration in m/s^2 beyond gravity that counts as a shake.
	 */
	private static final double SHAKE_THRESHOLD = 6.0;

	private OnShakeListener mShakeListener;

	public interface OnShakeListener {
		void onShake();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The magnitude of the acceleration vector minus 9.80665. For example (0,0,25) gives about
		// 15.2, which is above 6 and counts as a shake. (0,0,9.8) gives about -0.01, which does
		// not.
		double jolt = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		// With no listener set, shakes are dropped.
		if (jolt > SHAKE_THRESHOLD && mShakeListener != null) {
			mShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
