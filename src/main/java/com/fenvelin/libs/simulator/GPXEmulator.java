/*
 * Replays a GPX track as a stream of locations. The constructor parses the track points into a
 * LocationPath and resamples it to a point count derived from the path length and speedAverage.
 * start records a wall-clock start and runs a thread calling read until mEnd is set; each read
 * takes the next point, gives it a time if it has none, sleeps for the scaled gap, and queues a
 * built GPSLocation on mProcessor, which forwards it to listeners. The index, times and speeds are
 * shared state, so start must precede read, getRuntime and resume.
 */
package com.fenvelin.libs.simulator;

import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.simulator.utils.BlockingProcessor;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.GPSLocationProviderListener;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.parser.GPXHandler;
import com.fenvelin.parser.GPXHandlerImpl;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXParser;
import com.fenvelin.parser.GeoPointer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GPXEmulator implements GPSEmulator{
    public static final int UNKNOWN_VALUE = -1;
    /**
     * Time of the last emitted point, compared with lastLocationTime by isLocationUpToDate.
     */
    protected long mRuntime = UNKNOWN_VALUE;
    /**
     * Wall-clock time recorded by start; points without a time are placed after it.
     */
    protected long mStartTime;

    protected String lastProvider = "";
    protected GPSLocation location = null;
    protected GPSLocation lastLocation = null;
    protected long lastLocationTime = UNKNOWN_VALUE;
    protected GPSLocation lastAccurateLocation = null;
    protected double orientation = UNKNOWN_VALUE;
    protected double oldOrientationLongitude = UNKNOWN_VALUE;
    protected double oldOrientationLatitude = UNKNOWN_VALUE;

    protected LocationPath mPath;
    /**
     * Index of the next point that read takes from mPath.
     */
    protected int mCurrentIndex;
    protected boolean mStopped = false;
    protected boolean mPaused = false;
    protected boolean mEnd = false;
    private final ArrayList<GPSLocationProviderListener> mListeners = new ArrayList<>();
    private float mMultiplier = 1;
    /**
     * The path length is divided by this value to get the number of resampled points.
     */
    protected float speedAverage;

    protected Thread mThread;
    protected File mFile;
    /**
     * The point most recently taken by read; start sets it to point 0, so the first delay is
     * measured against that same point.
     */
    protected Location mCurrentCoord;

    /**
     * Receives each emitted location through offerLast; its process method passes it to every
     * listener in mListeners.
     */
    protected BlockingProcessor<GPSLocation> mProcessor;

    /**
     * Milliseconds added between consecutive points that carry no time of their own.
     */
    private static final long BASE_DELTA_VALUE = 1000;

    public GPXEmulator(File file, float speedAverage) {
        mFile = file;
        this.speedAverage = speedAverage;

        mCurrentIndex = 0;
        mProcessor = new BlockingProcessor<GPSLocation>() {
            @Override
            protected void process(GPSLocation object) {
                for (GPSLocationProviderListener listener : mListeners) {
                    listener.onLocationUpdate(object);
                }
            }
        };

        // Parsing runs at construction, so start can use mPath; a failed parse is only logged.
        readAndBuildTrace();
    }

    /**
     * Reads the latitude, longitude and elevation of each trail point into a new LocationPath,
     * then replaces it with uniform for length / speedAverage points. Example: a length of 5000
     * and a speedAverage of 5 give 1000 points. Any parse or I/O error is logged and leaves mPath
     * as it was at that moment.
     */
    protected void readAndBuildTrace() {
        try {
            FileInputStream fis = new FileInputStream(mFile);
            InputSource source = new InputSource(fis);
            GPXHandler handler = new GPXHandlerImpl();
            GPXParser parser = new GPXParser(handler, null);
            parser.parse(source);
            GPXObject gpxObject = handler.getGPXObject();
            mPath = new LocationPath();

            for (GeoPointer point : gpxObject.getTrailPoints()) {
                mPath.addLocation(new Location(point.getLatitude(), point.getLongitude(), point.getElevation()));
            }
            // The int cast truncates the float product toward zero.
            int numberOfPoints = (int) ((mPath.getLength()) * (1.0f/speedAverage));
            System.out.println("Count of points set to " + numberOfPoints);
            mPath  = mPath.uniform(numberOfPoints, null);

        } catch (SAXException | ParserConfigurationException | IOException e) {
            GLog.e("Error while opening GPX file: " + mFile.getAbsolutePath());
        }
    }

    public void blockUntilDone(){
        try {
            mThread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Takes the point at mCurrentIndex and advances the index first, so a null point is skipped
     * without ending. The replay ends when the advanced index plus one exceeds the point count:
     * with 3 points, the first two reads emit points 0 and 1 and the third read ends.
     */
    public void read(){
        if(mStopped){
            return;
        }else if(mPaused){
            synchronized (mThread) {
                try {
                    mThread.wait();
                } catch (InterruptedException e) {

                }
            }
        }
        Location location = mPath.getLocationAtIndex(mCurrentIndex);
        mCurrentIndex ++;
        if (location == null || location.equals("")) {
            return;
        }

        if(mCurrentIndex+1 > mPath.getCountOfPoints()){
            end();
            return;
        }
        // getTimeForNextEvent must run while mCurrentCoord still holds the previous point, since
        // it measures the gap and speed from it.
        long sleepTimer = getTimeForNextEvent(location);
        mCurrentCoord = location;

        try {
            Thread.sleep(sleepTimer);
        } catch (InterruptedException e) {
        }
        GPSLocation l = locationFromCurrentLine();
        triggerListeners(l);
        // Set after notifying so that the freshness check uses this point's time.
        mRuntime = getRuntime();
    }

    /**
     * @return The percentage of the path's points already read
     */
    public float getPercentage(){
        // Example: an index of 250 on a 1000-point path gives 0.25.
        return (float) (mCurrentIndex*1.0 / mPath.getCountOfPoints());
    }


    @Override
    public String getProvider() {
        return "gps";
    }

    /**
     * Updates the current, last and accurate locations, running computeOrientation before
     * lastLocation changes, then queues the location on mProcessor instead of calling listeners
     * directly.
     */
    protected void triggerListeners(GPSLocation location){
        lastProvider = location.getProvider();
        this.location = location;
        computeOrientation();
        lastLocation = location;
        lastLocationTime = getRuntime();
        // GPX locations are built with accuracy 0, so each one also becomes lastAccurateLocation.
        if(location.getAccuracyH() <= MINIMUM_ACCURACY_IN_METERS){
            lastAccurateLocation = location;
        }
        mProcessor.offerLast(location);
    }

    /**
     * The gap is the next time minus the previous time in ms, and the speed is distance / gap *
     * 1000 in distance units per second, stored under the next point for locationFromCurrentLine.
     * Example: two points 10 apart and 1000 ms apart give 0.01 * 1000 = 10. The returned sleep is
     * the gap times the multiplier, so a multiplier of 2 doubles it.
     */
    protected long getTimeForNextEvent(Location nextLocation) {
        generateTimeForCoordIfNeeded(nextLocation);
        long previousTime = mCurrentCoord.getTime();
        long nextTime = nextLocation.getTime();
        double distance = GeoUtils.distanceBetween(mCurrentCoord.getLatitude(), mCurrentCoord.getLongitude(), nextLocation.getLatitude(),  nextLocation.getLongitude());
        long diff = nextTime - previousTime;
        double speed = distance/diff;
        double speedms = speed*1000;
        mSpeeds.put(nextLocation, speedms);

        System.out.println("Delta millis "+ diff);

        return (long) (diff * mMultiplier);
    }



    /**
     * Builds a location from mCurrentCoord with its stored speed, zero accuracies and provider
     * "gpx"; the speed lookup relies on getTimeForNextEvent having stored a value for this point.
     */
    protected GPSLocation locationFromCurrentLine(){
        if (mCurrentCoord == null) {
            return null;
        }
        long time = generateTimeForCoordIfNeeded(mCurrentCoord);
        double lat = mCurrentCoord.getLatitude();
        double lng = mCurrentCoord.getLongitude();
        double alt = mCurrentCoord.getElevation();
        double spd = mSpeeds.get(mCurrentCoord);
        // This is the orientation computed when the previous location was emitted, because
        // computeOrientation runs only later, in triggerListeners.
        double bearing  = orientation;
        int accuracyH = 0;
        int accuracyV = 0;
        return new GPSLocation.Builder(lat, lng)
                .setAltitude(alt)
                .setSpeed(spd)
                .setBearing(bearing)
                .setAccuracyH(accuracyH)
                .setAccuracyV(accuracyV)
                .setTime(time)
                .setProvider("gpx")
                .build();
    }

    /**
     * A time of 0 marks a point with no time of its own. Such a point is stamped with mStartTime
     * plus a running offset that grows by BASE_DELTA_VALUE per stamped point, for example T + 1000
     * and then T + 2000. The stamp stays on the Location, so later calls return the same time.
     */
    protected long generateTimeForCoordIfNeeded(Location coord) {
        if (coord.getTime() == 0) {
            mCurrentTimeOffset += BASE_DELTA_VALUE;
            coord.setTime(mStartTime + mCurrentTimeOffset);
        }
        return coord.getTime();
    }

    private static final int MINIMUM_ACCURACY_IN_METERS = 84;
    /**
     * The current point's time, stamped first if it had none; mCurrentCoord must be set, which
     * start does.
     */
    public long getRuntime() {
        return generateTimeForCoordIfNeeded(mCurrentCoord);
    }

    public double getLatitude() {
        if(this.getLocation() == null){
            return UNKNOWN_VALUE;
        }
        return this.getLocation().getLatitude();
    }

    public double getLongitude(){
        if(this.getLocation() == null){
            return UNKNOWN_VALUE;
        }
        return this.getLocation().getLongitude();
    }

    public double getAccuracy(){
        if(this.getLocation() == null){
            return UNKNOWN_VALUE;
        }
        return this.getLocation().getAccuracyH();
    }

    public double getSpeed(){
        if(this.getLocation() == null){
            return UNKNOWN_VALUE;
        }
        return this.getLocation().getSpeed();
    }
    public double getSpeedKmh(){
        if(this.getLocation() == null){
            return UNKNOWN_VALUE;
        }
        // Multiplying by 3.6 turns metres per second into km/h, so 10 gives 36.
        return this.getLocation().getSpeed()*3.6;
    }
    public double getAltitude(){
        if(this.getLocation() == null){
            return UNKNOWN_VALUE;
        }
        return this.getLocation().getElevation();
    }
    public double getOrientation(){
        if(this.getLocation() == null){
            return UNKNOWN_VALUE;
        }
        return orientation;
    }

    public double getLastLatitude() {
        if(this.getLastLocation() == null){
            return UNKNOWN_VALUE;
        }
        return this.getLastLocation().getLatitude();
    }

    public double getLastLongitude(){
        if(this.getLastLocation() == null){
            return UNKNOWN_VALUE;
        }
        return this.getLastLocation().getLongitude();
    }

    public double getLastAccuracy(){
        if(this.getLastLocation() == null){
            return UNKNOWN_VALUE;
        }
        return this.getLastLocation().getAccuracyH();
    }

    public boolean isLocationValid() {
        return location != null && isLocationUpToDate();
    }
    public boolean isLastLocationValid() {
        return lastLocation != null;
    }
    public boolean isLastAccurateLocationValid() {
        return lastAccurateLocation != null;
    }

    public GPSLocation getLocation() {
        return location;
    }

    public GPSLocation getLastLocation() {
        return lastLocation;
    }
    public GPSLocation getLastAccurateLocation() {
        return lastAccurateLocation;
    }

    /**
     * Uses the same rule as the flat-file replay: the point must move in both coordinates, lie
     * more than 8 from the last recomputation point and have a horizontal accuracy below 20.
     * Locations built by this class carry accuracy 0, so only the position conditions can block an
     * update.
     */
    private void computeOrientation(){
        double orientation = this.orientation;
        if(location == null){
            return;
        }
	        if(oldOrientationLongitude == location.getLongitude() || oldOrientationLatitude == location.getLatitude() || !(GeoUtils.distanceBetween(oldOrientationLatitude, oldOrientationLongitude, location.getLatitude(), location.getLongitude()) > 8) || !(location.getAccuracyH() < 20)){
	            return;
	        }
	        if(lastLocation == null){
	            return;
	        }
	        // The same degree conversion applies: dlat 1 with dlon -1 gives -45 degrees, so 135,
	        // plus 180 for westward motion is 315.
	        double b = Math.atan((location.getLatitude()-lastLocation.getLatitude())/(location.getLongitude()-lastLocation.getLongitude()));
	        double temp = (90 - b*360/(2*Math.PI));
	        if(location.getLongitude() < lastLocation.getLongitude()){
	            temp +=180;
	        }
	        orientation =  Double.isNaN(temp) ? 0 : temp;
	        oldOrientationLatitude = location.getLatitude();
	        oldOrientationLongitude = location.getLongitude();
        this.orientation = orientation;
    }

    private void invalidateLocation(){
        location = null;
        lastLocationTime = -1;
        orientation = UNKNOWN_VALUE;
    }

    /**
     * Regarde si la dernière acquisition de la position n'a pas été faite il y a trop longtemps :
     * 10 s pour les fournisseurs "gps" et "fused", 5 min pour les autres.
     * @return true si la dernière acquisition est à jour, false sinon
     */
    private boolean isLocationUpToDate() {
        long runtime = mRuntime;
        long refreshDelay;

        // Emitted locations carry the provider "gpx", so the five-minute window applies to them.
        if(lastProvider.equals("gps") || lastProvider.equals("fused")){
            refreshDelay = 1000*10;
        }else{
            refreshDelay = 1000*60*5;
        }
        return runtime - lastLocationTime < refreshDelay;
    }

    public void addListener(GPSLocationProviderListener listener){
        mListeners.add(listener);
    }

    public void removeListener(GPSLocationProviderListener listener){
        mListeners.remove(listener);
    }

    protected long mCurrentTimeOffset;
    /**
     * Speed per point in distance units per second, filled by getTimeForNextEvent and keyed by
     * Location through its equals and hashCode; start creates the map, so read needs start to run
     * first.
     */
    private HashMap<Location, Double> mSpeeds;
    /**
     * Resets the index, the time offset and the speed map, and records the wall-clock start, then
     * launches a thread named "Thread-Simu" that loops on read until mEnd is set; mPath must
     * already be built by the constructor.
     */
    public synchronized void start() {
        mStopped = false;
        mEnd = false;
        mCurrentIndex = 0;
        mStartTime = System.currentTimeMillis();
        mCurrentTimeOffset = 0;
        mSpeeds = new HashMap<>();
        mCurrentCoord = mPath.getLocationAtIndex(0);
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    while(mEnd == false){
                        read();
                    }
                }
            };
            mThread = new Thread(r);
            mThread.setName("Thread-Simu");
            mThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * clear sets mStopped and mEnd to false, so they are set to true after it to end the loop.
     */
    public void stop(){
        clear();
        mStopped = true;
        mEnd = true;
    }

    /**
     * Called by read once the end of the path is reached.
     */
    protected synchronized void end(){
        mStopped = true;
        mEnd = true;
    }

    public void pause() {
        mPaused = true;
    }

    /**
     * notify must be called while holding the thread's monitor, the same one a paused read waits
     * on.
     */
    public void resume() {
        mPaused = false;
        synchronized (mThread) {
            mThread.notify();
        }
    }

    /**
     * Resets the index and the flags and drops the thread reference; mPath is kept, so start can
     * replay it.
     */
    public void clear() {
        mCurrentIndex = 0;
        mPaused = false;
        mStopped = false;
        mEnd = false;
        mThread = null;
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void setSpeedMultiplier(float multiplier) {
        mMultiplier = multiplier;
    }

    @Override
    public boolean isLocationAvailable() {
        return true;
    }

    @Override
    public boolean isStarted() {
        return true;
    }
}
