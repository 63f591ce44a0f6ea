package cz.dorvezo.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

/**
 * Tracks the device orientation from the accelerometer and magnetometer and reports
 * it as one of four positions: 0 (normal), 1 and 3 (landscape), 2 (upside down).
 */
public class DeviceOrientationCatcher
{
	/**
	 * Positions are 0 for normal, 1 and 3 for landscape and 2 for upside down; starts at 0, and
	 * that start is never reported.
	 */
	private final static Log LOG = new Log(DeviceOrientationCatcher.class);
	private int mSmoothness;
	private float[] pitches;
	private float[] rolls;
	private float averagePitch = 0;
	private float averageRoll = 0;
	private int orientation = 0;
	private boolean mCatching = false;

	private OnRotationChangedListener callback;
	private Sensor mAccelerometerSensor;
	private Sensor mMagnetometerSensor;
	private SensorManager mSensorManager;
	private SensorEventListener mSensorEventListener = new SensorEventListener()
	{
		float[] mGravity;
		float[] mGeomagnetic;

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (event.sensor == mAccelerometerSensor)
			{
				mGravity = event.values;
			}
			if (event.sensor == mMagnetometerSensor)
			{
				mGeomagnetic = event.values;
			}
			// Nothing is computed until each sensor has delivered at least once.
			if (mGravity != null && mGeomagnetic != null)
			{
				float[] R = new float[9];
				float[] I = new float[9];
				boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
				if (success)
				{
					float[] orientationVector = new float[3];
					SensorManager.getOrientation(R, orientationVector);
					// Index 1 is pitch and index 2 is roll, in radians; addValue turns them into
					// averaged degrees.
					averagePitch = addValue(orientationVector[1], pitches);
					averageRoll = addValue(orientationVector[2], rolls);
					int newOrientation = calculateOrientation();
					// The callback fires only on a change of position, not on every reading.
					if (newOrientation != orientation)
					{
						orientation = newOrientation;
						if (callback != null)
							callback.orientationChanged(orientation);
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{

		}
	};

	/**
	 * @param smoothness number of last orientation assessments the rotation is averaged over,
	 *                   clamped to the range 1 to 100. Value 1 means no smoothing.
	 */
	public DeviceOrientationCatcher(@NonNull Context context, int smoothness)
	{
		this.mSmoothness = Math.min(Math.max(smoothness, 1), 100);
		// The buffers start at zero, so early averages lean toward 0. With smoothness 4, a first
		// reading of 80° averages to 20.
		pitches = new float[mSmoothness];
		rolls = new float[mSmoothness];
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometerSensor =  mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	public int getOrientation()
	{
		return orientation;
	}

	/**
	 * Adds measured value (in radians) to the buffer and calculates the fifo average
	 * in degrees of the last <mSmoothness> measures.
	 */
	private float addValue(float value, float[] avgPitches)
	{
		float sum = 0;
		// Rounded to whole degrees before it joins the average.
		float number = Math.round(Math.toDegrees(value));
		// Shifts out the oldest value while summing the kept ones. For [10,20,30] and a new 40,
		// the buffer becomes [20,30,40] and the average is 30.
		for (int i=1; i<mSmoothness; i++)
		{
			avgPitches[i-1] = avgPitches[i];
			sum += avgPitches[i];
		}
		avgPitches[mSmoothness -1] = number;
		return (sum + number)/ mSmoothness;
	}

	private int calculateOrientation()
	{
		// Hysteresis: while portrait (0 or 2), it stays portrait as long as roll is within ±30°.
		// From landscape, it returns to portrait only when |pitch| reaches 30°.
		if ((orientation == 0
			|| orientation == 2)
			&& averageRoll > -30 && averageRoll < 30)
		{
			if (averagePitch > 0)
				return 2;
			else
				return 0;
		}
		if (Math.abs(averagePitch) < 30)
		{
			if (averageRoll > 0)
				return 3;
			else
				return 1;
		}
		else
		{
			if (averagePitch > 0)
				return 2;
			else
				return 0;
		}
	}


	/**
	 * Gets notified when the detected device orientation changes.
	 */
	public interface OnRotationChangedListener
	{
		public void orientationChanged(int orientation);
	}

	/**
	 * Use this method to register callback listener.
	 */
	public void setChangedCallback(OnRotationChangedListener callback)
	{
		this.callback = callback;
	}

	/**
	 * Registers listener for orientation changes and start to listen changes.
	 */
	public void startCatching(int frequency)
	{
		// A second start is ignored. stopCatching has no such check and may be called when not
		// catching.
		if (mCatching)
		{
			LOG.warning("This DeviceOrientationCatcher is already catching!");
			return;
		}
		// frequency is passed to registerListener as the sensor delay.
		mSensorManager.registerListener(mSensorEventListener, mAccelerometerSensor, frequency);
		mSensorManager.registerListener(mSensorEventListener, mMagnetometerSensor, frequency);
		mCatching = true;
		LOG.info("Started catching of device orientation data with delay: " + frequency);
	}

	/**
	 * Unregisters listener and stop to listen changes.
	 */
	public void stopCatching()
	{
		mSensorManager.unregisterListener(mSensorEventListener);
		mCatching = false;
		LOG.info("Stopped catching of device orientation data");
	}
}
