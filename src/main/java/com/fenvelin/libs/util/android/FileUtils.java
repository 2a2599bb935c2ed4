/*
 * Adds Android-side helpers to a shared FileUtils base: checking and copying bundled assets,
 * turning a File into a shareable Uri, copying content-resolver data into a file, and reading
 * files or streams as text or raw bytes. Assets and content come through the App's global
 * resources and application context.
 */
package com.fenvelin.libs.util.android;

import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.fenvelin.libs.app.App;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils extends com.fenvelin.libs.util.FileUtils {
    /**
     * Tests existence by opening the asset: success returns true after closing it, and any
     * IOException, such as for a missing path, returns false.
     */
    public static boolean isFileInAssets(String filePath){
        try {         
            final InputStream assetStream = App.getGlobalResources().getAssets().open(filePath);
            new BufferedReader(new InputStreamReader(assetStream)).close();
            assetStream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * @return false if the asset could not be read or the target not written; the target may
     * then be left partly written.
     */
    public static boolean copyFromAssets(String assetPath, String filePath) {
        final AssetManager assetManager = App.getGlobalResources().getAssets();
        
        try {
            final InputStream in = assetManager.open(assetPath);
            final FileOutputStream out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop; bytes are written in
            // chunks of up to 1024.
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            Log.v("FileUtils","File not found: "+assetPath+". Cause: "+e.toString());
            return false;
        }
    }

    public static Uri getUriFromFile(File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT < 24){
            uri = Uri.fromFile(file);
        } else {
            String authority = App.getApplication().getPackageName()+ ".provider";
            uri = FileProvider.getUriForFile(App.getApplication(), authority, file);
        }
        return uri;
    }

    public static void copyContentToFile(Uri sourceUri, File destinationFile) throws IOException {
        // Errors while opening or copying reach the caller as IOException.
        final InputStream in = App.getApplication().getContentResolver().openInputStream(sourceUri);
        final FileOutputStream out = new FileOutputStream(destinationFile);
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) > 0){
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    public static String getContentsOfFile(File file) throws IOException{
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            // Each line gets "\n" appended, so line endings become "\n" and a final newline is
            // always added: "a\r\nb" returns "a\nb\n", and an empty file gives "". Read errors are
            // printed and the text read so far is returned; only a failing close is thrown.
            reader = new BufferedReader(new FileReader(file));
            String line;
            while((line=reader.readLine()) != null){
                builder.append(line).append("\n");
            }
        } catch (IOException e){
            e.printStackTrace();
        } finally {
            if (null != reader) reader.close();
        }
        return  builder.toString();
    }

    public static String getContentsOfInputStream(InputStream inputStream) throws IOException{
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            // Closing the reader also closes the given stream.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while((line=reader.readLine()) != null){
                builder.append(line).append("\n");
            }
        } catch (IOException e){
            e.printStackTrace();
        } finally {
            if (null != reader) reader.close();
        }
        return  builder.toString();
    }

    public static byte[] getBytesOfFile(File file, int numBytes){
        // -1 means the whole file length. A single read call fills the array, and any IOException
        // returns null.
        if(numBytes == -1) numBytes = (int)file.length();
        byte[] contents = new byte[numBytes];

        BufferedInputStream reader = null;
        try {
            reader = new BufferedInputStream(new FileInputStream(file));
            reader.read(contents,0,numBytes);
            reader.close();
            return contents;
        } catch (IOException e) {
            return null;
        }
    }
}
