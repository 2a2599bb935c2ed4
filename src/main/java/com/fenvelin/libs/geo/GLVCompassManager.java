package com.fenvelin.libs.geo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.math.AngleLowPassFilter;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.util.GLog;

import java.util.List;

/**
 * Singleton compass that fuses accelerometer and magnetometer readings into a heading in degrees,
 * started and stopped through a use counter.
 */
public class GLVCompassManager implements SensorEventListener {

    private static final long DEFAULT_MILLIS_BETWEEN_UPDATES = 500;
    private static GLVCompassManager instance;

    private long lastUpdate;
    private SensorManager mSensorManager = null;
    private float[] mRotationM, mGrav, mMag;
    protected WeakList<GLVCompassManagerListener> mListeners = new WeakList<GLVCompassManagerListener>();
    /**
     * -1 means no heading yet; stop() puts it back to -1.
     */
    private float lastorientation=-1;
    private boolean enabled = false;

    private Sensor snsMag;

	private int magneticfieldcheckcount = 100;

	/**
	 * Difference between magneti north and real north in the current location.
	 */
	private float declination = 0;

	/**
	 * Old orientations to calculate moyenne
	 */
	private double[] oldOrientations = new double[50];
	
	/**
	 * This object will filter the average oldOrientation 
	 */
	private AngleLowPassFilter mALPF=new AngleLowPassFilter();

	/**
	 * Returns true if the compass sensor is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns orientation.
	 */
	public float getOrientation() {
		return lastorientation;
	}

	private Sensor snsGrav;

	/**
	 * Returns a singleton instance for this class - if the
	 * compass thread doesn't exist, it will instantiate it.
	 */
	public synchronized static GLVCompassManager instance() {
		if (instance == null) {
			instance = new GLVCompassManager();
		}
		return instance;
	}

	public GLVCompassManager() {
		// get the sensor manager
		mSensorManager = (SensorManager) App.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// prepare the two sensor event wriggling baggies
		mGrav = new float[3];
		mMag = new float[3];

		// get the relevant orientation sensors, if they exist...
		snsGrav = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Falls back to the first listed sensor when no default exists; the field stays null if
		// the list is empty.
		if (snsGrav == null) {
			List<Sensor> sens = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sens.size() > 0) {
				snsGrav = sens.get(0);
			}
		}
		snsMag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (snsMag == null) {
			List<Sensor> sens = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
			if (sens.size() > 0) {
				snsMag = sens.get(0);
			}
		}
	}

	private int usecount = 0;

    /**
     * @return The current number of consumers of the compass.
     */
    @Deprecated
    public int getUsecount() {
        return usecount;
    }

    /**
	 * Removes a listener, it will no longer recieve events "onOrientationUpdate".
	 *
	 * @param listener
	 */
	synchronized public void removeListener(GLVCompassManagerListener listener) {
		mListeners.remove(listener);
	}

    /**
	 * Add a listener, it will recieve events "onOrientationUpdate" which
	 * includes the orientation and precision.
	 * @param listener
	 */
    synchronized public void addListener(GLVCompassManagerListener listener) {
		this.mListeners.add(listener);
	}

	/**
	 * Returns tru if compass is found.
	 */
	public boolean isCompassAvailable() {
		// Only the magnetometer is checked; the accelerometer field may still be null.
		return snsMag != null;
	}

	synchronized public void startIfNeeded() {
		// the compass is started or stopped on demand through a use counter
		GLog.i("compassusecount","startifneeded, setting it to "+(usecount+1));
		// Only the first consumer really registers the sensors; later calls just count.
		if (usecount == 0){
			GLog.i("compassusecount","REALLY STARTING");
			start();
		}
		usecount++;

	}


	/**
	 * Stops the compass ifneeded
	 */
	synchronized public void stopIfNeeded() {
		GLog.i("compassusecount","stopifneeded, setting it to "+(usecount-1));
		// The counter is clamped at zero after a surplus stop, so an extra stop neither goes
		// negative nor blocks the next start.
		usecount--;
		if (usecount == 0){
			GLog.i("compassusecount","REALLY STOPPING");
			stop();
		}
		if (usecount < 0){
			GLog.i("compassusecount","NEGATIVE USECOUNT");
			usecount = 0;
		}
	}

	/**
	 * Starts the compass
	 */
	synchronized private void start() {
		GLog.i("compassmanager","starting compass");
		mSensorManager.registerListener(this, snsGrav,
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, snsMag,
				SensorManager.SENSOR_DELAY_UI);
		enabled = true;
	}

	/**
	 * Stops the compass
	 */
	synchronized private void stop() {
		GLog.i("compassmanager","stopping compass");
		mSensorManager.unregisterListener(this, snsGrav);
		mSensorManager.unregisterListener(this, snsMag);
		// Reset so getOrientation() again reports -1 while stopped.
		lastorientation = -1;
		enabled = false;
	}

	/**
	 * Return current accuracy. Possible values: : SensorManager.SENSOR_STATUS_ACCURACY_HIGH
	 * , SensorManager.SENSOR_STATUS_ACCURACY_LOW,
	 * SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM,
	 * SensorManager.SENSOR_STATUS_UNRELIABLE
	 */
	public int getAccuracy() {
		return mCurrentCompassAccuracy;
	}

	/**
	 * Current accuracy of the compass
	 */
	private int mCurrentCompassAccuracy = -1;

	/**
	 * Timestamp of the last time when we notified the listeners, to prevent sending spam.
	 */
	private long mLastWarnedTime=0;
	
	/**
	 * @param millisbetweenaccuraciesupdates how long to wait between updates.
	 */
	public void setMillisBetweenUpdates(long millisbetweenaccuraciesupdates){
		mMillisBetwwenUpdates=millisbetweenaccuraciesupdates;
	}
	
	/**
	 * @return long how long we wait between updates. [default is 500 ms]
	 */
	public long getMillisBetweenUpdates(){
		return mMillisBetwwenUpdates;
	}
	
	
	/**
	 * How long to wait between listener updates, in milliseconds.
	 */
	private long mMillisBetwwenUpdates=DEFAULT_MILLIS_BETWEEN_UPDATES;

	/**
	 * Return the circular average of the stored orientations.
	 * 
	 * @return
	 */
	protected float calcMoyenne() {
		double sinSum = 0.0;
		double cosSum = 0.0;
		// Summing sines and cosines averages across the 0/360 wrap: 350 and 10 give 0, not 180.
		// The result lies in -180..180.
		for (int i = 0; i < oldOrientations.length; i++) {
			sinSum += StrictMath.sin(StrictMath.toRadians(oldOrientations[i]));
			cosSum += StrictMath.cos(StrictMath.toRadians(oldOrientations[i]));
		}
		return (float) StrictMath.toDegrees(StrictMath.atan2(sinSum, cosSum));
	}

	/**
	 * Resets the mean
	 */
	private void resetMoyenne(float orientation) {
		for (int i = 0; i < oldOrientations.length; i++) {
			oldOrientations[i] = orientation;
		}
	}

	/**
	 * Save the history...
	 * 
	 * @param orientation
	 */
	protected void saveHistoric(float orientation) {
		// Save historic
		for (int i = oldOrientations.length - 1; i > 0; i--) {
			oldOrientations[i] = oldOrientations[i - 1];
		}
		// Insert new orientation
		oldOrientations[0] = orientation;
	}




	/**
	 * Determines the difference in angle to determine the best turn angle
	 * between current heading and new heading, normalized with a modulo 360.
	 * 
	 * @param currentHeading
	 * @param newHeading
	 * @return
	 */
	private static double deltaAngles(double currentHeading, double newHeading) {
		// Shortest signed turn in [-180, 180): from 350 to 10 gives -20, since customModulo(520,
		// 360) is 160.
		return customModulo(currentHeading - newHeading + 180, 360) - 180;
	}

	private static double customModulo(double num, double step) {
		// Adding step once more keeps the result non-negative, because Java's % keeps the
		// dividend's sign: -30 becomes 330.
		return ((num % step) + step) % step;
	}

	private void computeSensor(double rawOrientation) {
		// do not recompute if values are too little
		if (StrictMath.abs(deltaAngles(lastorientation, rawOrientation)) < 3) {
			return;
		}
		
		// delta angle > 180 means that we do !not! want to filter that angle...
		if (StrictMath.abs(deltaAngles(lastorientation, rawOrientation)) > 180) {
			mALPF.clear();
		}
		
		lastorientation = (float) rawOrientation;
		
		// apply filtering for each orientation
		mALPF.add((float) StrictMath.toRadians(lastorientation));
		// The filter works in radians; the average is converted back to degrees and can be
		// negative.
		lastorientation=(float) StrictMath.toDegrees(mALPF.average());
		
		// avoid negative angles
		if (lastorientation<0){
			// Adds 360 in total, moving the -180..0 range to 180..360.
			lastorientation+=180;
			lastorientation+=180;

		}
	}
	
	/**
	 * Gets callback / manages the status etc.
	 *
	 * {@inheritDoc}
	 *
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(event.values, 0, mGrav, 0, 3);
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, mMag, 0, 3);
		}
		// A fresh array each event, so a matrix already read elsewhere is not overwritten.
		mRotationM = new float[9];

		// Fails while gravity and magnetic samples are unusable (for example both still zero at
		// startup); such events are skipped.
		if (SensorManager.getRotationMatrix(mRotationM, null, mGrav, mMag)==false)
			return;

		// get the azimuth value (orientation[0]), in degres
		float[] orientation = new float[3];
	    SensorManager.getOrientation(mRotationM, orientation);
	    double valeur=StrictMath.toDegrees(orientation[0]);
	    
	    WindowManager mWindowManager = (WindowManager) App.getApplication().getSystemService(Context.WINDOW_SERVICE);
	    Display mDisplay = mWindowManager.getDefaultDisplay();
	    // take into account rotation of the device !!!
	    switch (mDisplay.getOrientation()) {
	      case Surface.ROTATION_90:
	    	valeur = valeur + 90;
	        break;
	      case Surface.ROTATION_180:
	        valeur = valeur + 180;
	        break;
	      case Surface.ROTATION_270:
	        valeur = valeur - 90;
	        break;
	    }
		// The heading updates on every event, before the 50 ms throttle below.
		computeSensor(valeur);
		// Throttle processing to once every 50 ms, and notify the listeners
		// at most once every mMillisBetwwenUpdates ms.
		long curTime = System.currentTimeMillis();
		if(curTime - lastUpdate < 50)
			return;
		lastUpdate = curTime;
		// The absolute value also lets notifications through if the wall clock goes backwards.
		if (StrictMath.abs(mLastWarnedTime-System.currentTimeMillis())>mMillisBetwwenUpdates){
			for (final GLVCompassManagerListener listener: mListeners.toArrayList()){
				listener.onOrientationUpdate(lastorientation,
						mCurrentCompassAccuracy);
			}
			// update time
			mLastWarnedTime=System.currentTimeMillis();
		}
	}

	/**
	 * Called when the sensor status changes. Allows user to know if they need
	 * to calibrate to improve the accuracy of the sensors.
	 *
	 * {@inheritDoc}
	 *
	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor,
	 *      int)
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD
				&& accuracy != mCurrentCompassAccuracy) {
			if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                for (final GLVCompassManagerListener listener: mListeners.toArrayList())
				listener.onCalibratingRequired();
				}
			mCurrentCompassAccuracy = accuracy;
		}
	}
}
