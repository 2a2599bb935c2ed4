/*
 * Imports GPX track files into the local trail database and queues them for upload, and writes a
 * stored trail back out as a GPX file. importGpxFile parses one file, falling back to reading a
 * serialized GPXObject. It then turns the result into a Trails entity with a fresh local id, the
 * current user as owner and an import criterion, stores it and hands its id to the download
 * service controller. importGpxFilesFromDedicatedFolder runs that for each file in the import
 * folder and tallies the outcomes in an ImportResult. exportGpxFile rebuilds the trail geometry
 * from its WKT trace before serializing the GPX document.
 */
package com.belveria.share;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.GeometriesConverter;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.maps.XYZMLineStrings;
import com.fenvelin.libs.reporting.AnalyticsReporter;
import com.fenvelin.libs.util.DateUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.parser.GPXHandler;
import com.fenvelin.parser.GPXHandlerImpl;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXParser;
import com.fenvelin.belveria.converters.GPXMConverter;
import com.fenvelin.belveria.entities.Criteria;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.Trails;
import com.belveria.data.Trail;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.location.DtmUtils;
import com.belveria.service.DataDownloadServiceController;
import com.belveria.storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.postgis.jdbc.geometry.LineString;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ImportManager {
    /**
     * Returns the stored entity, or throws if neither parse path succeeds. uploadMode is passed to
     * the upload queue; the value 1 also starts the service at once and selects the auto-upload
     * analytics event.
     */
    public static Trails importGpxFile(File file, boolean removeAfter, int uploadMode) throws Exception {
        InputStream is = null;
        GPXObject obj;
        try {
            is = new FileInputStream(file);
                // Any failure of the SAX parse, such as a file that is not XML or is malformed,
                // drops to the fallback below.
                InputSource in = new InputSource(is);
                GPXHandler handler = new GPXHandlerImpl();
                new GPXParser(handler,null).parse(in);
                obj = handler.getGPXObject();
        } catch (Exception ex) {
            // Not a GPX document: try reading it as a serialized GPXObject
            try (ObjectInputStream tmp = new ObjectInputStream(new FileInputStream(file)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // Any class outside the parser package, java.lang and java.util, and not an
                    // array type (names starting with "["), is rejected before it is loaded. The
                    // outer catch turns that, like any read error or a failed cast at the root
                    // object, into the generic "File parsing failed".
                    if (!(name.startsWith("com.fenvelin.parser.") || name.startsWith("java.lang.")
                            || name.startsWith("java.util.") || name.startsWith("[")))
                        throw new InvalidClassException(name, "Class not allowed in GPX import");
                    return super.resolveClass(desc);
                }
            }) {
                obj = (GPXObject) tmp.readObject();
            } catch (Exception ex2) {
                throw new Exception("File parsing failed");
            }
        }

        Trails trail = GPXMConverter.convertTrail(obj);
        //new id, otherwise may overwrite other trail
        trail.setId((int) DatabaseHelper.getDataDatabase().getFirstAvailableNotSyncID("trail"));
        trail.setCreationDate(new Date());
        // -2 is the fallback when no user id is stored, and "Anonymous" is the fallback publish
        // name.
        int userId =App.getPreferences().getInt("app.user.id",-2);
        String publishName = App.getPreferences().getString("app.user.publishName","Anonymous");
        STUsers users = new STUsers();
        users.setUserId(userId);
        users.setPublishName(publishName);
        trail.setIdUserOwner(users);
        // The length is computed from the converted trace and truncated to an int.
        trail.setLength((int)new LocationPath(trail.getTrace()).getLength());

        // Carries only the new id; this object, not the entity, is what the upload queue receives.
        Trail convertedTrail = new Trail();
        convertedTrail.setID(trail.getId());

        // split takes a regex, hence the escaped dot. For "Lake.GPX" the name becomes "Lake". Only
        // the three listed spellings are matched. For "walk.gPx" the "\\.Gpx" pattern finds
        // nothing, so split returns the whole "walk.gPx" as the name.
        String extension = "\\.gpx";
        if(file.getName().endsWith(".gpx"))
            extension = "\\.gpx";
        else if(file.getName().endsWith(".GPX"))
            extension = "\\.GPX";
        else
            extension = "\\.Gpx";

        // split cuts at the first match, so "a.gpx.b.gpx" gives the name "a".
        trail.setNameAll(file.getName().split(extension)[0], true);
        // Points of interest and media produced by the converter are dropped, so only the trace
        // and metadata are stored.
        trail.getTrailsPoisCollection().clear();
        trail.getTrailsMediasCollection().clear();
        // Criteria(1500), aliased trail_source, is attached with the value gpx_import.
        Criteria imported = new Criteria(1500);
        imported.setAlias("trail_source");
        trail.addCriteria(imported,"gpx_import");
        // The trail is stored before it is queued and before the source file is deleted, so a
        // failure here throws with the file still in place.
        DatabaseHelper.getDataDatabase().storeTrail(trail, null);
        DataDownloadServiceController.instance().addTrailToUploads(convertedTrail, uploadMode);
        // upload mode 1 = upload immediately
        if(uploadMode == 1)
            DataDownloadServiceController.instance().start();

        // Deletion happens only after the store and queue steps succeeded; the boolean result of
        // delete is ignored.
        if(removeAfter) {
            file.delete();
        }
        if(uploadMode == 1)
            AnalyticsReporter.instance().trackEvent("event_upload_gpx_auto_upload");
        else
            AnalyticsReporter.instance().trackEvent("event_upload_gpx");
        return trail;
    }

    /**
     * Returns counts of successes and failures. A failing file is logged and skipped, so one bad
     * file does not stop the rest. Names not ending in .gpx in any letter case are ignored and
     * counted in neither field. Every file is imported with upload mode 0.
     */
    public static ImportResult importGpxFilesFromDedicatedFolder(boolean removeFileAfter){
        File gpxFolder = new File(StoragePaths.getGpxImportStoragePath());
        String[] gpxFiles = gpxFolder.list();
        ImportResult r = new ImportResult();
        for(String fileName : gpxFiles){
            GLog.i("filetoopen",  fileName);
            if(fileName.toLowerCase().endsWith(".gpx")){
                try{
                    importGpxFile(new File(StoragePaths.getGpxImportStoragePath() + File.separator + fileName), removeFileAfter,0);
                    GLog.i("filetoopen",  "file imported");
                    r.importedFilesCount++;
                }
                catch(Exception ex){
                    r.failedFilesCount++;
                    GLog.i("filetoopen",  "file not imported");
                    ex.printStackTrace();
                }
                // Requests a collection after each attempted file, between parses.
                System.gc();
            }
        }
        return r;
    }

    /**
     * Writes the trail to a new file in the export folder, named from the current date string and
     * the trail's slug for the current language code, as <date>_<slug>.gpx. It mutates the passed
     * trail: its trace and XYM trace are replaced by ones rebuilt from its WKT.
     */
    public static void exportGpxFile(Trails trail) throws Exception{
        // The WKT is parsed into a PostGIS line string and split into an XYZ variant, which
        // becomes the trace, and an XYM variant. The exporter therefore sees geometry that matches
        // the stored WKT.
        LineString geom = new LineString(trail.getTrace_wkt());
        XYZMLineStrings converted = GeometriesConverter.convertPostgisXYZMLineString(geom);

        com.vividsolutions.jts.geom.LineString t = converted.getXYZLineString();
        trail.setTrace_xym(converted.getXYMLineString());
        trail.setTrace(t);

        Document doc =  GPXMConverter.getGPXExport(trail, App.getGlobalResources().getString(R.string.current_language_code), false, "SityTrail - ", DtmUtils.getHgtReader());
        FileOutputStream fos = new FileOutputStream(new File(StoragePaths.getGpxExportStoragePath() + File.separator + File.separator + DateUtils.getCurrentDateString(false)+"_" + trail.getNameSlug(App.getGlobalResources().getString(R.string.current_language_code), true) + ".gpx"));
        // Closing the PrintWriter also closes the wrapped fos, so the file is flushed and released
        // even if the transform throws.
        try (PrintWriter out = new PrintWriter(fos)) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(doc);

            // The document is first transformed into an indented string in memory, then written in
            // one piece.
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            transformer.transform(source, sr);
            StringBuffer sb = sw.getBuffer();
            out.print(sb.toString());
        }

    }

}
