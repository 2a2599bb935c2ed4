package com.fenvelin.libs.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.fenvelin.libs.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.SystemUtils;
import com.fenvelin.libs.util.android.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * cette classe a pour but la prise ou l'import de photo
 * 
 * utilisation :
 * 1 - appel a PhotosCapture.takePhoto() ou PhotosCapture.copyPhoto()
 * 2 - attendre le retour du systeme et le resultat de l'appel (puis restore) du manager
 * 3 - appeler PhotosCapture.getCapturedPhotoFilename() pour obtenir le nom du fichier cree
 * 
 * les parametres du dernier appel a takePhoto() ou cosyPhoto() sont disponible via :
 * => getCapturedPhotoUri() => renvoi l'URI du fichier sauvegarde OU null si l'ordre (take, copy) n'a pas ete effectue auparavant (ou les deux)
 * => getCapturedPhotoFilename() => renvoi le nom du fichier image si operation reussi, sinon null si photo canceled OU takePhoto() ou copyPhoto() n'a pas ete appele auparavant 
 * => getCapturedPhotoDate() => renvoi la date de l'operation
 * 
 */
public class PhotosCapture
{
    // variables d'instances
    private static String capturedPhotoUri;
    /**
     * Set with capturedPhotoUri and capturedPhotoDate by takePhoto() or copyPhoto(); the three are
     * static, so a later call overwrites the previous capture for every caller.
     */
    private static String capturedPhotoFilename;
    private static Date capturedPhotoDate;
    
    // constantes
    public final static int RESULT_TAKE_PICTURE = 3000;
    
    /**
     * Read and written only through the synchronized accessors; processTakenPhoto() sets it true
     * on entry and resets it only when a capture path exists.
     */
    private static boolean photoInProcess;
    
    /**
     * Lance l'application de prise de photo
     */
    public static void takePhoto(Activity activity, File myMediaFilesDirectory)
    {
        // creation du nom de la photo et du chemin
        SimpleDateFormat  sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // One Date feeds both the filename and getCapturedPhotoDate(), so the two always agree.
        // Two captures in the same second get the same name.
        capturedPhotoDate = new Date();
        capturedPhotoFilename = sdf.format(getCapturedPhotoDate()) + ".jpg";
        
        GLog.i("photosCapture","taking photo " + getCapturedPhotoFilename());

        try {
            // try to save the photo in the Pictures directory
            // the photo will be available from the phone
            File photoDirectory;
            // Up to Android 9 the photo goes to the shared public Pictures directory; from Android
            // 10 it goes to the app-specific Pictures directory, and processTakenPhoto() later
            // copies it into the MediaStore.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                photoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            } else {
                photoDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }
            // The mkdirs() result is ignored; only an exception, such as a null directory when
            // external storage is unavailable, triggers the fallback below.
            photoDirectory.mkdirs();
            capturedPhotoUri = photoDirectory.getAbsolutePath() + File.separator + getCapturedPhotoFilename();
        } catch (Exception e) {
            GLog.e("photosCapture","Photo cannot be stored in Pictures directory on this device");
            // use the application media files directory
            myMediaFilesDirectory.mkdirs();
            // Fallback when the Pictures directory cannot be resolved or created: the caller's
            // media directory, with the same timestamp filename.
            capturedPhotoUri = myMediaFilesDirectory.getAbsolutePath() + File.separator + getCapturedPhotoFilename();
        }

        GLog.i("photosCapture", "photo path = "+ getCapturedPhotoUri().toString());

        // creation de l'Uri cible
        final File targetFile = new File(getCapturedPhotoUri());
        
        // Create the camera_intent ACTION_IMAGE_CAPTURE
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes to this Uri, so it must point at the path stored in
        // capturedPhotoUri for processTakenPhoto() to find the file afterwards.
        Uri contentUri = FileUtils.getUriFromFile(targetFile);
        // Extera Uri avec nom et chemin du fichier
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        
        GLog.d("Memory","Max memory BEFORE Camera Intent: "+Runtime.getRuntime().maxMemory());
        GLog.d("Memory","Total memory BEFORE Camera Intent: "+Runtime.getRuntime().totalMemory());
        GLog.d("Memory","Free memory BEFORE Camera Intent: "+SystemUtils.getTotalFreeMemory());
        try {
        	GLog.i("photosCapture","launching camera");
        	// With a null activity the capture fields are still set but no camera starts, so a
        	// later processTakenPhoto() points at a file that was never written.
        	if(activity != null){
        		activity.startActivityForResult(cameraIntent, RESULT_TAKE_PICTURE);
        	} else {
        		GLog.e("photosCapture","activity is null, cannot launch camera");
            }
        } catch (ActivityNotFoundException ex) {
        	GLog.i("photosCapture","Camera could not be launched");
            // Uses the application context because no camera activity answered the intent.
            Toast.makeText(App.getApplication(), App.getGlobalResources().getString(R.string.no_photo_activity_found), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Copie vers un dossier
     */
    public static void copyPhoto(Uri source, File myMediaFilesDirectory)
    {
    	// Content Uris are copied into a new timestamped file in myMediaFilesDirectory. File Uris
    	// are used in place without copying. Any other scheme leaves the previous capture fields
    	// unchanged.
    	if(source.getScheme().contains("content")){
    		// creation du nom de la photo et du chemin
    		SimpleDateFormat  sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    		try {
    			myMediaFilesDirectory.mkdirs();
    	
    			// Fields are assigned before the copy so the catch below can clear all three
    			// together; after a failed copy every getter returns null.
    			capturedPhotoDate = new Date();
    			capturedPhotoFilename = sdf.format(getCapturedPhotoDate()) + ".jpg";
    			capturedPhotoUri = myMediaFilesDirectory.getAbsolutePath() + File.separator + capturedPhotoFilename;
    			
    			// creation de l'Uri cible
    			File targetFile = new File(capturedPhotoUri);
    			
    	        // copie du fichier
    			FileUtils.copyContentToFile(source, targetFile);
    		} catch (Exception e)
    		{
    			e.printStackTrace();
    			capturedPhotoFilename = null;
    			capturedPhotoUri = null;
    			capturedPhotoDate = null;
    		}
    	} else if(source.getScheme().contains("file")){
    		// A file Uri keeps its own name and path, so the filename here is not timestamped and
    		// capturedPhotoDate is only the time of this call.
    		capturedPhotoFilename = new File(source.getPath()).getName();
			capturedPhotoUri = source.getPath();
			capturedPhotoDate = new Date();
    	}
    }
    /**
     * Process the Uri of the last taken photo with the camera.
     * If Android 9 or older: ask the media scanner to index it
     * If Android 10 or newer: copy it into the MediaStore
     * @return  The path of the photo, null if no photo was captured
     */
    public static String processTakenPhoto() {
        // Reset to false only when a capture path exists; when getCapturedPhotoUri() is null the
        // flag stays true.
        setPhotoInProcess(true);

        if (getCapturedPhotoUri() != null) {
            File sourcePhotoPath = new File(PhotosCapture.getCapturedPhotoUri());
            Uri sourceUri = Uri.fromFile(sourcePhotoPath);
            GLog.i("photosCapture", "Photo taken successfully : " + sourceUri);

            // depending on the android version, we have to add the photo in a different way
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // if the device runs android 9 or older, we scan the file with the MediaScanner
                GLog.i("photosCapture", "Asking scanner to index photo");
                // Up to Android 9 the file already sits in the public Pictures directory, so
                // indexing it is enough.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(sourceUri);
                App.getApplication().sendBroadcast(intent);

            } else {
                // if the device runs android 10 or newer, we insert the photo in the MediaStore
                GLog.i("photosCapture", "Inserting the photo in the MediaStore");

                String photoFileName = PhotosCapture.getCapturedPhotoFilename();
                // Set the data of the photo to add to the Photo Gallery
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, photoFileName);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                // RELATIVE_PATH places the MediaStore copy under Pictures, next to where older
                // versions store the photo directly.
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                // get the Content Resolver to copy the photo
                ContentResolver resolver = App.getApplication().getContentResolver();
                // add the entry in the MediaStore
                Uri outputUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);

                // A failed insert is only logged; the method still returns the path of the
                // app-local file.
                if (outputUri == null) {
                    GLog.e("photosCapture", "Error inserting the photo in the MediaStore");

                } else {
                    // The copy goes into the MediaStore entry; the source file is kept and its
                    // path is what the method returns.
                    try (OutputStream os = resolver.openOutputStream(outputUri);
                         InputStream is = new FileInputStream(sourcePhotoPath)) {
                        GLog.i("photosCapture", "Copying the data of the photo");
                        FileUtils.copy(is, os);
                        GLog.i("photosCapture", "Data copied successfully");
                    } catch (Exception e) {
                        GLog.e("photosCapture", "Error copying the data of the photo");
                        e.printStackTrace();
                    }
                }
            }

            setPhotoInProcess(false);

            // Returned whether or not the MediaStore insert or copy succeeded.
            return sourcePhotoPath.getAbsolutePath();

        } else {
            GLog.i("photosCapture", "captured photo URI is null");
        }

        return null;
    }
    // getter & setter
	public static String getCapturedPhotoUri() {return capturedPhotoUri;}
	public static String getCapturedPhotoFilename() {return capturedPhotoFilename;}
	public static Date getCapturedPhotoDate() {return capturedPhotoDate;}
	public static synchronized boolean isPhotoInProcess() {return photoInProcess;}
	public static synchronized void setPhotoInProcess(boolean PhotoInProcess) {photoInProcess = PhotoInProcess;}
}
