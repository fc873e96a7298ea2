package com.zenvano.components;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and reports a shake: SHAKE_COUNT strong changes of acceleration
 * within SHAKE_WINDOW. Listening starts at once; pause() stops it, resume() starts it again.
 */
public class ShakeListener implements SensorEventListener
{
	public interface OnShakeListener
	{
		void onShake();
	}
	
	/** Change of acceleration between two readings, summed over the axes in m/s^2, that is a jolt. */
	private static final float JOLT_THRESHOLD = 12f;
	private static final int SHAKE_COUNT = 3;
	/** Readings are compared at most this often; times are the sensor's, in nanoseconds. */
	private static final long SAMPLE_INTERVAL = 100000000L;
	private static final long SHAKE_WINDOW = 1000000000L;
	
	private final SensorManager mSensorManager;
	private OnShakeListener mListener;
	private float[] mLast;
	private long mLastTime;
	private int mJolts;
	private long mFirstJolt;
	
	public ShakeListener( Context context )
	{
		mSensorManager = (SensorManager)context.getSystemService( Context.SENSOR_SERVICE );
		resume();
	}
	
	public void setOnShakeListener( OnShakeListener listener )
	{
		mListener = listener;
	}
	
	public void resume()
	{
		mLast = null;
		mJolts = 0;
		mSensorManager.registerListener( this, mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ),
			SensorManager.SENSOR_DELAY_GAME );
	}
	
	public void pause()
	{
		mSensorManager.unregisterListener( this );
	}
	
	@Override
	public void onSensorChanged( SensorEvent event )
	{
		final float[] v = event.values;
		final long now = event.timestamp;
		if( mLast != null && now - mLastTime < SAMPLE_INTERVAL )
			return;
		// The first reading after resume() has nothing to be compared with.
		final float change = mLast == null ? 0
			: Math.abs( v[0] - mLast[0] ) + Math.abs( v[1] - mLast[1] ) + Math.abs( v[2] - mLast[2] );
		mLast = new float[] { v[0], v[1], v[2] };
		mLastTime = now;
		if( change < JOLT_THRESHOLD )
			return;
		if( mJolts == 0 || now - mFirstJolt > SHAKE_WINDOW )
		{
			mFirstJolt = now;
			mJolts = 0;
		}
		if( ++mJolts >= SHAKE_COUNT )
		{
			mJolts = 0;
			if( mListener != null )
				mListener.onShake();
		}
	}
	
	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy )
	{
	}
}
