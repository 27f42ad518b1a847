/*
 * Detects a shake from accelerometer readings and, once enough strong jolts arrive close together,
 * starts MainActivity with the shake action. The constructor calls resume, which registers for
 * accelerometer events, and pause unregisters. onSensorChanged samples at most once every 100 ms,
 * turns the change in the summed axes into a speed, and counts samples above the force threshold.
 * When five have accumulated, and at least 900 ms have passed since the last reported shake, it
 * calls notifyShakeToStop. The count restarts whenever 300 ms pass without a strong sample.
 */
package com.obnodex;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class ShakeListener implements SensorEventListener {
    /*
     * Illegal Count will be recorded multiple times with a single shake
     * due to change of speed and direction even if user simply shake once.
     * "TIME_THRESHOLD" is for bypassing those extra count in the mShakeCount
     * "FORCE_THRESHOLD" is for filtering out gentle shake or swing.
     */
    private static final int FORCE_THRESHOLD = 2500;
    private static final int TIME_THRESHOLD = 100;
    /**
     * Milliseconds without a strong sample after which mShakeCount restarts from zero.
     */
    private static final int SHAKE_TIMEOUT = 300;
    /**
     * Minimum gap in milliseconds between two reported shakes.
     */
    private static final int SHAKE_DURATION = 900;
    /**
     * Number of strong samples needed before a shake is reported.
     */
    private static final int SHAKE_COUNT = 5;

    private static SensorManager mSensorMgr;
    /**
     * Before the first sample mLastTime is 0, so the first diff is the whole epoch time and the
     * speed comes out near zero; the first sample only seeds these values.
     */
    private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
    private long mLastTime;
    private long mLastForce;
    private Context mContext;
    private int mShakeCount = 0;
    private long mLastShake;


    ShakeListener(Context context) {
        mContext = context;
        resume();
    }

    void resume() {
        mSensorMgr = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorMgr != null) {
            // Unregistering first keeps a repeated resume from registering the same listener
            // twice.
            mSensorMgr.unregisterListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            if (!mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)) {
                mSensorMgr.unregisterListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                Log.d("msgrapp", "Accelerometer not supported");
            }
        }
    }

    void pause() {
        SensorManager sensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorMgr != null) {
            sensorMgr.unregisterListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER){
            return;
        }

        long now = System.currentTimeMillis();

        if ((now - mLastForce) > SHAKE_TIMEOUT) {
            mShakeCount = 0;
        }

        if ((now - mLastTime) > TIME_THRESHOLD) {
            long diff = now - mLastTime;
            // Example: a change of 26 in the summed axes over 104 ms gives 26 / 104 * 10000 =
            // 2500, which does not pass the strict check below; a change of 2.6 gives only 250.
            float speed = Math.abs(event.values[0] + event.values[1] + event.values[2] - mLastX - mLastY - mLastZ) / diff * 10000;
            Log.d("msgrapp", "Shake event - Shakecount: " + mShakeCount + " - speed: " + speed + " - timestamp: " +  event.timestamp );
            if (speed > FORCE_THRESHOLD) {
                // If five are reached within 900 ms of the last shake, the count keeps growing and
                // a later strong sample fires once 900 ms have passed, unless the 300 ms timeout
                // resets it first.
                if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
                    mLastShake = now;
                    mShakeCount = 0;
                    notifyShakeToStop(mContext);
                }
                // Only strong samples move mLastForce, which drives the reset at the top of this
                // method.
                mLastForce = now;
            }
            mLastTime = now;
            mLastX = event.values[0];
            mLastY = event.values[1];
            mLastZ = event.values[2];
        }
    }

    private void notifyShakeToStop(Context context) {
        Log.d("msgrapp", "ShakeListener > MainActivity = sending ACTION_SHAKE_DETECTED ");
        Intent intentShake = new Intent(context, MainActivity.class);
        intentShake.setAction(Constants.ACTION_SHAKE_DETECTED);
        // With SINGLE_TOP, a MainActivity already at the top of the task receives this intent
        // instead of a new instance being created.
        intentShake.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intentShake);
    }

}
