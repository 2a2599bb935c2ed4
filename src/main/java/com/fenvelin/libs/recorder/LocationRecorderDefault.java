package com.fenvelin.libs.recorder;

import com.fenvelin.libs.maps.AbstractHgtReader;
import com.fenvelin.libs.maps.DenivCalculator;
import com.fenvelin.libs.maps.DenivInfo;
import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.GPSLocationProvider;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class is made to record locations and the measures derived from them (duration, distances, speeds, slope).<br>
 * As all LocationRecorder, it is registered as listener by the attached location provider.<br>
 * Locations are read at most every 4 seconds (unless forced), must be accurate enough and are
 * saved once the SmallMovementDetector reports a slow movement.
 * @see LocationRecorder
 */
public class LocationRecorderDefault extends LocationRecorder implements DenivInfoImpl{

	public static final String MEASURE_DURATION = "duration";
    public static final String MEASURE_DISTANCE_REGISTERED = "distance.registered";
    public static final String MEASURE_DISTANCE_3D = "distance.3d";
    public static final String MEASURE_SPEED_AVERAGE = "speed.average";
    public static final String MEASURE_HEIGHT_SLOPE = "height.slope";
    public static final String MEASURE_SPEED_MAX = "speed.max";
    public static final String MEASURE_SPEED_UPHILL = "speed.uphill";
    
	
	/**
	 * Not read in this class.
	 */
	public static float MAX_INACCURACY_ELEVATION_VALUE = 30;

	/**
	 * Converts milliseconds to seconds.
	 */
	private static final double TIME_MPY = 0.001;
	
	private AbstractHgtReader mHgtReader;
	/**
	 * -1 means no position yet; a new reading is kept only when it differs from this one.
	 */
	private double mLastRecorderLongitude = -1;
	private double mLastRecorderLatitude = -1;
	private GPSLocation mLastLocationSaved = null;
	private boolean mRealLengthComputing = false;
	private double mDistance3DTemporaryValue;
	private final Object mDistance3DLock = new Object();
	private double mLastElevation;
	
	private final SmallMovementDetector mSMD = new SmallMovementDetector(5);
	
	/** The last time the locationProvider gave a location to this recorder */
	private long mLastLocationTimeGet = -1;
		
	/** Informations about the actual deniv of the trail (kept to avoid recomputing it on each request) */
	public DenivInfo denivInfo = null;
	
	/** The date of the last denivInformations update */
	public Date denivInfoDate = null;
	
	/** Boolean to indicate that the denivelators are calculating. Thus, it breaks some redondant threads */
	private boolean mDenivInfoComputing = false;
	/**
	 * Pause all record when the user stay inactive.<br/>
	 * Default true
 	 */
	private boolean mPauseRecordWhenInactive = true;

	/**
	 * True when the measure counters are paused: no new location arrived for more than 30sec
	 * while mPauseRecordWhenInactive is enabled.
	 */
	private boolean mIsInCounterPause = false;

	public LocationRecorderDefault(GPSLocationProvider provider, TrackWriter trackWriter, AbstractHgtReader hgtReader) {
		super(provider, trackWriter);
		this.mHgtReader = hgtReader;
	}
	
	public void setMustPauseRecordWhenActive(boolean mustPauseRecordWhenActive) {
		this.mPauseRecordWhenInactive = mustPauseRecordWhenActive;
	}

	public boolean mustPauseRecordWhenActive() {
		return this.mPauseRecordWhenInactive;
	}

	/**
	 * GPS Pause state.
	 * @return true if the measure counters are currently paused
	 */
	public boolean isInCounterPause() {
		return this.mIsInCounterPause;
	}

	@Override
	public void registerUpdate(GPSLocation location, int flags) {
		if(location == null){
			GLog.v(this, "registerUpdate : null location with flags=" + flags);
		}
		else{
			GLog.v(this, "registerUpdate : " + location.toString() + " with flags=" + flags);
		}
			
		// With no registered distance yet, the counters are reset first so that saveLocation finds
		// the duration and distance it divides.
		if(hasFlag(flags, FLAG_FIRST_POINT) || getTrackWriter().getLastMeasure(MEASURE_DISTANCE_REGISTERED) == null){
			this.initMeasures();
			this.mLastLocationSaved = null;
			this.saveLocation(location, flags);
		}
		else if(hasFlag(flags, FLAG_LAST_POINT)){
			this.saveLocation(location, flags);
			this.updateTime(flags);
			this.mLastLocationTimeGet = this.getProvider().getRuntime();
		} 
		else{
			// A point without measure (the resume after a pause): the fixes kept aside are written,
			// and the next point saved is not joined to them, wherever it went through the cache.
			if(hasFlag(flags, FLAG_NO_MEASURE_UPDATE)){
				for (GPSLocation cached : this.mSMD.getCachedLocations()) this.saveLocation(cached, 0);
				this.mSMD.flushLocations();
				this.mLastLocationSaved = null;
			}
			GPSLocationProvider logger = this.getProvider();
					
			// At most one reading every 4000 ms of provider runtime, unless FLAG_FORCE_UPDATE is
			// given.
			if(hasFlag(flags, FLAG_FORCE_UPDATE) || (this.mLastLocationTimeGet + 4000) <= logger.getRuntime()){
				this.updateTime(flags);
				
				// On sauve ce moment de lecture du gps
				this.mLastLocationTimeGet = logger.getRuntime();
				
				// On sauve la position seulement si elle est suffisament précise.
				if(logger.isLocationValid() && (location != null) && logger.getAccuracy() < 70 && (logger.getLongitude()!= this.mLastRecorderLongitude || logger.getLatitude() != this.mLastRecorderLatitude)){
					// Kept before the movement test so an identical next reading is skipped even
					// if this one is not saved.
					this.mLastRecorderLongitude = logger.getLongitude();
					this.mLastRecorderLatitude = logger.getLatitude();
					
					// On normalise la position
					if (this.mSMD.getOrigin() == null){
						this.mSMD.setOrigin(location);
						this.mSMD.cacheLocation(location);
					} else {
						this.mSMD.cacheLocation(location);
					}
					
					// Cached points are only written once slow movement is reported, then the
					// cache is cleared so they are not saved twice.
					if (this.mSMD.isSlowMovement()){
						// On sauve les positions en cache si elles n'ont pas déja été sauvées
						for (GPSLocation currentLoc : this.mSMD.getCachedLocations()){
							this.saveLocation(currentLoc, flags);
						}
						this.mSMD.flushLocations();
					}
					
				}
			}
		}
	}
    
    @Override
	protected void saveLocation(GPSLocation location, int flags) {

    	// Null locations leave measures and the last saved point unchanged.
    	if(location == null){
    		return;
    	}
    	
    	// On récupère le temps de ce point
    	long currentTime = this.getProvider().getRuntime();
    	
    	// On enregistre la mesure de distance écoulée entre le dernier point enregistré et ce point
    	if(this.mLastLocationSaved != null && (!hasFlag(flags, FLAG_NO_MEASURE_UPDATE))){
			// No distance is added for the first point or when FLAG_NO_MEASURE_UPDATE is set.
			double distance = GeoUtils.distanceBetween(this.mLastLocationSaved.getLatitude(),
					this.mLastLocationSaved.getLongitude(), location.getLatitude(), location.getLongitude());
    	    this.addToMeasure(currentTime, MEASURE_DISTANCE_REGISTERED, distance);
        }

    	// On met à jour la vitesse moyenne en dernier
    	long durationSeconds = ((Long)this.getTrackWriter().getLastMeasure(MEASURE_DURATION).getValue())/1000;
    	this.saveMeasure(currentTime, MEASURE_SPEED_AVERAGE, (durationSeconds > 0) ?
    			((Double)this.getTrackWriter().getLastMeasure(MEASURE_DISTANCE_REGISTERED).getValue()) / 
    			durationSeconds : 0.0, flags);

    	// On enregistre la mesure de vitesse maximum si nécessaire
    	Measure maxSpeedMeas = this.getTrackWriter().getLastMeasure(MEASURE_SPEED_MAX);
    	// The first speed seen becomes the maximum; later ones replace it only when strictly
    	// greater.
    	if(maxSpeedMeas == null){
    		this.saveMeasure(currentTime, MEASURE_SPEED_MAX, Double.valueOf(location.getSpeed()), flags);
    	} else if((Double)maxSpeedMeas.getValue() < location.getSpeed()){
    		this.saveMeasure(currentTime, MEASURE_SPEED_MAX, Double.valueOf(location.getSpeed()), flags);
    	}
    	
    	
        // On lit l'altitude de ce point depuis les données HGT
    	double elevation = location.getElevation();
		
    	// HGT elevation replaces the GPS one; without a reader it becomes NaN, which disables
    	// slope and 3D distance.
    	if (this.mHgtReader != null) {
    		elevation = this.mHgtReader.getElevationFromHgt(location.getLatitude(), location.getLongitude());
    	} else {
    		elevation = Double.NaN;
    	}
    	  	
    	if(!Double.isNaN(elevation) && ( Double.MIN_VALUE != elevation)){
    	}
    	
    	// On enregistre la mesure de la pente de ce point si le point en question à une altitude fiable et que le dernier point enregistré à une altitude fiable.
    	if(this.mLastLocationSaved != null){
    		double latitude = location.getLatitude();
    		double longitude = location.getLongitude();
    		double deltaElevation = 0;
    		
    		if (this.mHgtReader != null) {
    			deltaElevation = this.mHgtReader.getElevationFromHgt(latitude, longitude);
        	} else {
        		deltaElevation = Double.NaN;
        	}
    		
			// Both this and the previous elevation must be usable; NaN and Double.MIN_VALUE count
			// as unusable.
			if(!Double.isNaN(deltaElevation) && ( Double.MIN_VALUE != deltaElevation) 
					&& !Double.isNaN(this.mLastElevation) && ( Double.MIN_VALUE != this.mLastElevation)){
				double divider = deltaElevation - this.mLastElevation;
				
				double horizontalDistance = GeoUtils.distanceBetweenAccurate(this.mLastLocationSaved.getLatitude(),
						this.mLastLocationSaved.getLongitude(), latitude, longitude);
				
				// Slope is rise over run; zero horizontal distance gives a slope of 0 rather than
				// a division by zero. Example: 10 m up over 200 m gives 0.05.
				double pen = (horizontalDistance > 0) ? (divider / horizontalDistance) : 0; 
				this.saveMeasure(currentTime, MEASURE_HEIGHT_SLOPE, pen);
				
				double timeSpent = location.getTime() - this.mLastLocationSaved.getTime();
				// Metres per second: 12 m gained over 6000 ms gives 12 / 6 = 2.
				double uphillSpeed = divider / (timeSpent * TIME_MPY);
				this.saveMeasure(currentTime, MEASURE_SPEED_UPHILL, uphillSpeed);
			}
    	
	    	// On enregistre une distance 3D approximative; si la mesure vaut NaN, elle est recalculée en arrière-plan.
			Measure distance3DMeasure = this.getTrackWriter().getLastMeasure(MEASURE_DISTANCE_3D);
			if(!Double.isNaN(deltaElevation) && ( Double.MIN_VALUE != deltaElevation) 
					&& !Double.isNaN(this.mLastElevation) && ( Double.MIN_VALUE != this.mLastElevation)){
				
				double deltaElevationMinusLevel = deltaElevation - this.mLastElevation;
				double horizontalDistance = GeoUtils.distanceBetweenAccurate(this.mLastLocationSaved.getLatitude(),
						this.mLastLocationSaved.getLongitude(), latitude, longitude);
				// Hypotenuse of horizontal and vertical deltas: 30 m across and 40 m up give 50 m.
				double value = StrictMath.sqrt((horizontalDistance*horizontalDistance) + (deltaElevationMinusLevel*deltaElevationMinusLevel));
				
				// While the stored 3D distance is NaN, values are not added to it; they go to a
				// temporary sum or start a full recomputation.
				if(distance3DMeasure == null || Double.isNaN((Double)distance3DMeasure.getValue()) == false){ // Utilisation du Temporary pour ne pas enregistrer un min de valeurs en NaN.
					this.addToMeasure(currentTime, MEASURE_DISTANCE_3D, value);
			    } else {
			    	synchronized(this.mDistance3DLock){
			    		if(this.mRealLengthComputing == true){
			    			this.mDistance3DTemporaryValue += value;
			    		} else {
			    			this.updateDistance3dAsync(currentTime);
			    		}
			    	}
			    }
			} else {
				// One missing elevation makes the whole 3D distance NaN until a full
				// recomputation.
				this.saveMeasure(currentTime, MEASURE_DISTANCE_3D, Double.NaN);
			}
    	}
    	
    	// Stored after all measures so the deltas above use the previous point.
    	this.mLastLocationSaved = location;
    	this.mLastElevation = elevation;
		super.saveLocation(location, flags);
	}

    protected void saveMeasure(long timestamp, String name, Object value){
    	this.saveMeasure(timestamp, name, value, 0);
    }
    
	@Override
	protected void saveMeasure(long timestamp, String name, Object value, int flag) {
		this.getTrackWriter().saveMeasure(timestamp, name, value, flag);
	}

	/**
	 * The stored value must already be an Integer, or the cast fails; the long and double forms
	 * below have the same rule for their types.
	 */
	protected void addToMeasure(long timestamp, String name, int valueToAdd){
		Measure lastMeasure = this.getTrackWriter().getLastMeasure(name);
		if(lastMeasure == null){
			this.saveMeasure(timestamp, name, valueToAdd, 0);
		} else {
			int currentlyMeasured = (Integer) lastMeasure.getValue();
			this.saveMeasure(timestamp, name, valueToAdd+currentlyMeasured, 0);
		}
	}
	
	protected void addToMeasure(long timestamp, String name, long valueToAdd){
		Measure lastMeasure = this.getTrackWriter().getLastMeasure(name);
		if(lastMeasure == null){
			this.saveMeasure(timestamp, name, valueToAdd, 0);
		} else {
			long currentlyMeasured = (Long) lastMeasure.getValue();
			this.saveMeasure(timestamp, name, valueToAdd+currentlyMeasured, 0);
		}
	}
	
	protected void addToMeasure(long timestamp, String name, double valueToAdd){
		Measure lastMeasure = this.getTrackWriter().getLastMeasure(name);
		if(lastMeasure == null){
			this.saveMeasure(timestamp, name, valueToAdd, 0);
		} else {
			double currentlyMeasured = (Double) lastMeasure.getValue();
			this.saveMeasure(timestamp, name, valueToAdd+currentlyMeasured, 0);
		}
	}

	protected void copyMeasure(long timestamp, String name){
		Measure lastMeasure = this.getTrackWriter().getLastMeasure(name);
		if(lastMeasure != null){
			this.saveMeasure(timestamp, name, lastMeasure.getValue(), 0);
		}
	}

	/**
	 * Sets the values that saveLocation reads, so it must run before the first point is saved.
	 */
	private void initMeasures(){
		long timeStamp = this.getProvider().getRuntime();
		// Enregistrement du temps de ce point
		this.saveMeasure(timeStamp, MEASURE_DURATION, (long) 0, 0);

		// Enregistrement de la distance réalisée pour le premier point
		this.saveMeasure(timeStamp, MEASURE_DISTANCE_REGISTERED, (double) 0, 0);

		// Enregistrement de la vitesse moyenne 
		this.saveMeasure(timeStamp, MEASURE_SPEED_AVERAGE,(double) 0, 0);
		
    	// On enregistre la mesure de vitesse maximum
		this.saveMeasure(timeStamp, MEASURE_SPEED_MAX, (double) 0, 0);
	}
	
	/**
	 * Duration grows by the time since the last reading; once the origin of the movement detector
	 * is older than 30000 ms and pausing is enabled, counters are paused instead.
	 */
	private void updateTime(int flags) {
		// On récupère le temps de ce point
    	long currentTime = this.getProvider().getRuntime();
		
		if(this.mSMD != null && this.mSMD.getOrigin() != null && (currentTime - this.mSMD.getOrigin().getTime())>30000 && mPauseRecordWhenInactive){
			mIsInCounterPause = true;
		} else {
			mIsInCounterPause = false;
			
			if(hasFlag(flags, LocationRecorder.FLAG_NO_MEASURE_UPDATE) == true){
				copyMeasure(currentTime, MEASURE_DURATION);
			} else {
				// On enregistre la mesure de temps nécessaire à réaliser la distance
				if(this.mLastLocationTimeGet != -1){
					// Absolute value keeps duration non-decreasing even if runtime goes backwards.
					this.addToMeasure(currentTime, MEASURE_DURATION, Math.abs(this.mLastLocationTimeGet-currentTime));
				} else if (this.getTrackWriter().getLastMeasure(MEASURE_DURATION) == null){
					this.saveMeasure(currentTime, MEASURE_DURATION, (long) 0, flags);
				}
			}
		}
		 
	}

	@Override
	public DenivInfo getDenivInfo() {
    	// Mise a jour des dénivelés si nécessaire
    	this.updateDenivAsyncIfNeeded();
        return this.denivInfo;
	}
	
	// Lance en arrière-plan la mise à jour des dénivelés si la trace contient assez de points
    private void updateDenivAsyncIfNeeded(){
    	// Runs on the caller thread and only starts a background thread; getDenivInfo returns the
    	// previous result at once.
    	GLog.v("deniv - asking for deniv update");
		ArrayList<GPSLocation> locations = this.getTrackWriter().getAllLocations();
		if(locations == null){
			GLog.v("deniv - trail points not available");
		} else {
			// Si la trace contient plus de 2 points on met a jour les denivelés
			if(locations.size() <= 2){
				GLog.v("deniv - too small amount of trail points to compute deniv");
			} else {
				GLog.v("deniv - launching thread to update deniv");
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						LocationRecorderDefault.this.updateDenivIfNeeded();
					}
				}).start();
	    	}
		}
    }
    
    // Fonction qui met a jour les denivelés si c'est nécessaire (Utilisée par le thread ci-dessus)
    private synchronized void updateDenivIfNeeded(){
    	Date currentDate = new Date();
    	boolean updateNeeded = false;
		
		// Si on ne calcule pas actuellement les denivelés
		if(this.mDenivInfoComputing == false){
			// Si les dénivelés n'ont pas encore été calculés, on les calcule
			if(this.denivInfo == null){
				updateNeeded = true;
			}
			// Si la date de la mise à jour des denivelés est obsolète
			else if(currentDate.getTime() - this.denivInfoDate.getTime() > 30000){
				updateNeeded = true;
			}
		}
			
		// On calcule s'il le faut. 
		if(updateNeeded == true){
			GLog.v("deniv - deniv update needed");
			this.updateDeniv();
    	} else {
    		GLog.v("deniv - deniv update not needed");
    	}
    }
	
	 // méthode qui calcule les dénivelés
    public synchronized void updateDeniv(){
    	// Without an HGT reader denivInfo stays as it was, possibly null.
    	if(this.mHgtReader == null ){
    		return;
    	}
    	
    	// on indique que l'on calcule les denivelés
		this.mDenivInfoComputing = true;

    	GLog.v("deniv - updating deniv");

		// On récupère les localisations
		ArrayList<GPSLocation> locations = this.getTrackWriter().getAllLocations();
		
		// si les localisations sont nulles 
		if(locations == null){
			GLog.v("deniv - trail points not available");
		} else {
			// Si le nombre de localisations est inférieur à trois, on n'a pas besoin de tenter de calculer
			if(locations.size() <= 2) {
				GLog.v("deniv - not enough trail points to calculate deniv");
			} else {
				
				Measure distanceMeas = this.getTrackWriter().getLastMeasure(MEASURE_DISTANCE_REGISTERED);
				// A zero registered distance means no movement, so nothing is computed.
				if(distanceMeas != null && ((Double)distanceMeas.getValue()) != 0){
				
					// Si les données sont suffisantes, on calcule via le DenivCalculator et le Hgtreader qui permettent de recaler la lecture de l'altitude
					// Création du LocationPath à envoyer au DenivCalculator
					LocationPath path = new LocationPath(locations.size());
					for(int i = 0; i < locations.size(); i++){
						GPSLocation l = locations.get(i);
						Location location = new Location(l.getLatitude(), l.getLongitude(), l.getElevation());
						path.addLocation(location);
					}
					
			    	// faire appel au calculateur
					this.denivInfo = DenivCalculator.calculateDeniv(path, this.mHgtReader);
	    			
	    			if(this.denivInfo.getPosden() != null && this.denivInfo.getNegden() != null && this.denivInfo.getTotalden() != null){
	    	    		this.getProvider().getRuntime();
	    			}
	    			
	    			// On détermine la date de la mise à jour de la classe des dénivelés.
	    			this.denivInfoDate = new Date();
	    			GLog.v("deniv - deniv updated : " + denivInfo.toString());
				} else {
					GLog.v("deniv - not enough distance to calculate deniv");
				}
			}
		}
				
		// On indique que l'on ne calcule plus les dénivelés
		this.mDenivInfoComputing = false;
    }
    
    
    /**
     * Recomputes the 3D distance of the whole track in a background thread.
     * @param currentTime
     */
    private void updateDistance3dAsync(final long currentTime) {
		// While set, saveLocation sums new 3D segments into the temporary value instead of
		// starting another recomputation.
		this.mRealLengthComputing = true;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		    	double lengthReturned = LocationRecorderDefault.this.computeRealLength();
		    	synchronized(LocationRecorderDefault.this.mDistance3DLock){
		    		if (Double.isNaN(lengthReturned)) {
		    			LocationRecorderDefault.this.saveMeasure(LocationRecorderDefault.this.getProvider().getRuntime(), MEASURE_DISTANCE_3D, 
		    					Double.NaN);
		    		} else {
		    			// Segments saved during the recomputation are added so they are not lost.
		    			lengthReturned = lengthReturned + LocationRecorderDefault.this.mDistance3DTemporaryValue;
		    			LocationRecorderDefault.this.saveMeasure(LocationRecorderDefault.this.getProvider().getRuntime(), MEASURE_DISTANCE_3D, 
		    					lengthReturned);
		    			LocationRecorderDefault.this.mDistance3DTemporaryValue = 0.0;
		    		}
		    		LocationRecorderDefault.this.mRealLengthComputing = false;
		    	}
			}
		}).start();
    }
    
    private double computeRealLength(){
    	if(this.mHgtReader == null){
    		return Double.NaN;
    	}
    	
    	ArrayList<GPSLocation> locations = this.getTrackWriter().getAllLocations();
    	
    	// Every point gets its HGT elevation in place of the GPS one before the length is
    	// measured.
    	LocationPath path = new LocationPath();
		for(int i = 0; i < locations.size(); i++){
			GPSLocation location = locations.get(i);

			GPSLocation newPoint = new GPSLocation.Builder(location.getLatitude(), location.getLongitude())
				.setAltitude(mHgtReader.getElevationFromHgt(location.getLatitude(), location.getLongitude()))
				.build();

			path.addLocation(newPoint);
		}
    	
    	double lengthCompted = path.getRealLength();
    	
    	return lengthCompted;
    }
}
