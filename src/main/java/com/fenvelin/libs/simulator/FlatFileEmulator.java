/*
 * Replays a text trace of pipe-separated location records at the pace of their recorded runtimes.
 * start wraps the stream in a UTF-8 Scanner and runs a thread that calls read until the input ends
 * or the replay is cleared. Each read parses one line, sleeps for the scaled gap since the
 * previous line, updates the current, last and accurate locations and calls each registered
 * listener. pause, resume and clear coordinate with the reading thread through wait and notify on
 * the Thread object itself, so start must run before any of them.
 */
package com.fenvelin.libs.simulator;

import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.GPSLocationProviderListener;
import com.fenvelin.libs.util.GLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Replays a flat trace file line by line.<br/>
 * Reading skips the "#LOCATIONS" marker and stops at the "#MEASURES" marker.</p>
 */
public class FlatFileEmulator implements GPSEmulator {
    /**
     * Returned by the getters when no location is held, and used as the not-yet-set value for the
     * runtime, time and orientation fields.
     */
    public static final int UNKNOWN_VALUE = -1;

    /**
     * Runtime of the last replayed line; while it is UNKNOWN_VALUE the next line is played with no
     * delay.
     */
    protected long mRuntime = UNKNOWN_VALUE;

    protected String lastProvider = "";
    protected GPSLocation location = null;
    protected GPSLocation lastLocation = null;
    protected long lastLocationTime = UNKNOWN_VALUE;
    protected GPSLocation lastAccurateLocation = null;
    /**
     * Bearing in degrees set by computeOrientation; the two old orientation coordinates mark where
     * it was last recomputed and start at -1, -1.
     */
    protected double orientation = UNKNOWN_VALUE;
    protected double oldOrientationLongitude = UNKNOWN_VALUE;
    protected double oldOrientationLatitude = UNKNOWN_VALUE;

    protected boolean mStopped = false;
    protected boolean mPaused = false;
    private ArrayList<GPSLocationProviderListener> mListeners = new ArrayList<>();
    private OnLocationProviderStateChange mStateListener = null;

    protected Scanner mScanner;
    protected InputStream mInputStream;
    /**
     * Scales the wait between lines: 2 doubles every delay, 0.5 halves it.
     */
    private float mMultiplier = 1;
    /**
     * Total input size in bytes and the denominator of getPercentage; mCurrentLength counts the
     * bytes of the lines read so far.
     */
    protected long mLength;
    protected long mCurrentLength;

    protected Thread mThread;
    /**
     * Set by end; the reading loop built in start exits once it is true.
     */
    private boolean mEnd = false;
    protected String mCurrentLine;
    private boolean mLoop = false;

    public FlatFileEmulator(File file, float speedMultiplier) throws IOException {
        mInputStream =new FileInputStream(file);
        // Get the length from the file so we have file Size
        mLength = file.length();
        mCurrentLength = 0;
        mMultiplier = speedMultiplier;
    }

    public FlatFileEmulator(InputStream inputStream, float speedMultiplier) throws IOException {
        // The field is assigned before measuring because calculateInputStreamSize drains this
        // stream and replaces mInputStream with an in-memory copy; assigning it afterwards would
        // leave the drained stream for replay.
        mInputStream = inputStream;
        // Get the content length with outputstream since we only have inputstream
        int length = calculateInputStreamSize(inputStream);
        mLength = length;
        mCurrentLength = 0;
        mMultiplier = speedMultiplier;
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks, swaps mInputStream for a
     * ByteArrayInputStream over those bytes so the replay can still read them, and returns the
     * byte count; the stream passed in ends up fully consumed.
     */
    private int calculateInputStreamSize(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while((read = inputStream.read(buffer, 0, buffer.length)) !=-1){
            baos.write(buffer, 0, read);
        }
        mInputStream = new ByteArrayInputStream(baos.toByteArray());
        return baos.size();
    }

    /**
     * Waits for the thread created by start to finish, so start must have run first; an
     * interruption just returns early.
     */
    public void blockUntilDone(){
        try {
            mThread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Handles one line per call from the loop in start. A paused call blocks on the thread's
     * monitor until resume or clear notifies it; after waking, a null scanner means clear ran, and
     * the call returns without reading.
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
            if(mScanner == null){
                return;
            }
        }

        String nextLine = mScanner.nextLine();
        // Scanner.nextLine does not return null, so in practice an empty line is what ends the
        // replay here.
        if (nextLine == null || nextLine.equals("")) {
            end();
            return;
        }
        // "#LOCATIONS" is a header skipped with no delay; "#MEASURES" starts a section that is not
        // replayed, so the replay ends there.
        if(nextLine.equals("#LOCATIONS")){
            return;
        }else if(nextLine.equals("#MEASURES")){
            end();
            return;
        }
        // mCurrentLine must hold the new line before getTimeForNextEvent runs, because getRuntime
        // reads the runtime from it.
        mCurrentLine =  nextLine;
        long sleepTimer =  getTimeForNextEvent(nextLine);
        // Only the line's bytes in the platform default charset are counted, without its line
        // terminator.
        mCurrentLength += mCurrentLine.getBytes().length;

        try {
            Thread.sleep(sleepTimer);
        } catch (InterruptedException e) {
            Logger.getLogger(FlatFileEmulator.class.getName()).log(Level.SEVERE, null, e);
        }
        // Lines with fewer than 8 or more than 10 fields give null and reach no listener, but they
        // still update mRuntime below.
        GPSLocation location = locationFromCurrentLine();
        if(location!= null){
            triggerListeners(location);
        }
        // Stored after notifying so that the next line's delay is measured from this one.
        mRuntime = getRuntime();
    }

    /**
     * @return The percentage done in reading the flat file
     */
    public float getPercentage(){
        // Example: 2500 bytes read of a 10000-byte input gives 0.25; an empty input gives 0/0,
        // which is NaN.
        return mCurrentLength*1.0f/mLength;
    }

    public void setSpeedMultiplier(float multiplier){
        mMultiplier = multiplier;
    }

    /**
     * Updates the shared location state, then calls each listener's onLocationUpdate on the
     * reading thread. computeOrientation runs before lastLocation is replaced so that it compares
     * the new point with the previous one.
     */
    protected void triggerListeners(GPSLocation location){
        lastProvider = location.getProvider();
        this.location = location;
        computeOrientation();
        lastLocation = location;
        lastLocationTime = getRuntime();
        // Locations with a horizontal accuracy of 84 or less also become the last accurate
        // location.
        if(location.getAccuracyH() <= MINIMUM_ACCURACY_IN_METERS){
            lastAccurateLocation = location;
        }
        for (GPSLocationProviderListener listener : mListeners) {
            listener.onLocationUpdate(location);
        }
    }

    /**
     * At this point getRuntime returns the new line's runtime while mRuntime still holds the
     * previous one. Example: runtimes 1000 then 1500 with multiplier 2 give a 1000 ms sleep; abs
     * turns a backwards step into a positive wait.
     */
    private long getTimeForNextEvent(String nextLine) {
        if(mRuntime == UNKNOWN_VALUE){
            return 0;
        }
        long time = getRuntime();
        long diff = time - mRuntime;
        long waitTime = (long) (diff * mMultiplier);
        return Math.abs(waitTime);
    }



    // FIXME change this UGLY CODE into regex ?
    private GPSLocation locationFromLine(String line){
        GPSLocation location;
        // Fields split on '|' are 0 time, 1 runtime (read by getRuntime), 2 latitude, 3 longitude,
        // 4 altitude, 5 speed, 6 bearing and 7 horizontal accuracy, then an optional vertical
        // accuracy (defaulting to the horizontal one) and an optional provider (defaulting to
        // empty). split drops trailing empty strings, so an empty last field counts one field
        // fewer. A non-numeric value throws NumberFormatException out of read.
        String[] locationValues = line.split("\\|");
        if(locationValues.length < 8 || locationValues.length > 10){
            return null;
        }
        long time = Long.parseLong(locationValues[0]);
        double lat = Double.parseDouble(locationValues[2]);
        double lng = Double.parseDouble(locationValues[3]);
        double altitude = Double.parseDouble(locationValues[4]);
        double speed = Double.parseDouble(locationValues[5]);
        double bearing = Double.parseDouble(locationValues[6]);
        int accuracyH = Integer.parseInt(locationValues[7]);
        int accuracyV = accuracyH;
        if(locationValues.length >= 9){
            accuracyV = Integer.parseInt(locationValues[8]);
        }
        String provider = "";
        if(locationValues.length == 10){
            provider = locationValues[9];
        }
        location = new GPSLocation.Builder(lat, lng)
                .setAltitude(altitude)
                .setSpeed(speed)
                .setBearing(bearing)
                .setAccuracyH(accuracyH)
                .setAccuracyV(accuracyV)
                .setTime(time)
                .setProvider(provider)
                .build();
        return location;
    }

    private GPSLocation locationFromCurrentLine(){
        return locationFromLine(mCurrentLine);
    }

    private static final int MINIMUM_ACCURACY_IN_METERS = 84;
    /**
     * Parses field 1 of the current line as a long; a missing or non-numeric field is logged and
     * gives 0.
     */
    public long getRuntime() {
        String[] parts = mCurrentLine.split("\\|");
        long time;
        try {
            time = Long.parseLong(parts[1]);
        }catch(Exception e){
            GLog.e("error", mCurrentLine);
            time = 0;
        }
        return time;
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
        // A location counts as valid only while it is held and isLocationUpToDate accepts its age.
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
     * The bearing is recomputed only when the new point differs from the last recomputation point
     * in both latitude and longitude, lies more than 8 from it by GeoUtils.distanceBetween, has a
     * horizontal accuracy below 20 and has a previous location; otherwise the old bearing stays.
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
	        // The angle atan(dlat/dlon) is turned into degrees clockwise from north, and 180 is
	        // added when moving west. Example: dlat 1, dlon 1 gives 45; dlat 1, dlon -1 gives -45,
	        // so 135, plus 180 is 315. A zero dlon gives 0 or 180, and 0/0 gives NaN, which is
	        // stored as 0.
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

        // Lines without a provider field have an empty provider and so get the five-minute window.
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

    public void setStateListener(OnLocationProviderStateChange stateListener) {
        mStateListener = stateListener;
    }

    public void removeListener(GPSLocationProviderListener listener){
        mListeners.remove(listener);
    }


    /**
     * Each call wraps mInputStream in a new Scanner and starts a new thread; its loop ends at end
     * of input, on a null scanner after clear, or once mEnd is set.
     */
    public synchronized void start() {
        mStopped = false;
        mEnd = false;
        mCurrentLength = 0;
        try {
            mScanner = new Scanner(mInputStream, "utf-8");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    while((mScanner != null) && (mScanner.hasNextLine()) && mEnd == false){
                        read();
                    }
                }
            };

            mThread = new Thread(r);
            mThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The loop ends through clear, which closes and drops the scanner; clear then sets mStopped
     * back to false.
     */
    public synchronized void stop(){
        mStopped = true;
        clear();
    }

    /**
     * Called from read on an empty line or on "#MEASURES".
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
     * mThread is copied before it is nulled so the waiting reader can still be woken; that reader
     * then finds mScanner null and returns.
     */
    public synchronized void clear() {
        mCurrentLength = 0;
        mPaused = false;
        mStopped = false;
        mEnd = false;
        Thread thread = mThread;
        mThread = null;
        try {
            if(mScanner != null){
                mScanner.close();
            }
            mScanner = null;
        } catch (Exception e) {
            GLog.w(this, "Cannot clear emulator", e);
        }
        if(thread != null){
            synchronized (thread) {
                thread.notify();
            }
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public String getProvider() {
        return "gps";
    }

    @Override
    public boolean isLocationAvailable() {
        return true;
    }

    @Override
    public boolean isStarted() {
        return true;
    }


    /**
     * Callbacks for replay state changes; an implementation is stored through setStateListener.
     */
    public static interface OnLocationProviderStateChange{
        void onProviderStarted();
        void onProviderPaused();
        void onProvidedResumed();
        void onProviderCompleted();
    }
}
