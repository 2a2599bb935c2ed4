/*
 * Stores media records in the "medias" table and links them to trails and points of interest
 * through two join tables, each link carrying an order value. Inserting a media also queues a
 * download entry through DownloadStoreEditor, chosen by the media type, and remove drops both the
 * row and that entry. Unlinking checks both join tables and removes the media once no link is
 * left. Reads rebuild Medias objects from cursors, including a JTS Point made from latitude,
 * longitude and an optional altitude.
 */
package com.belveria.data.db.editors;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelin.libs.util.OnlineVideo;
import com.fenvelin.belveria.entities.Medias;
import com.fenvelin.belveria.entities.PoisMedias;
import com.fenvelin.belveria.entities.TrailsMedias;
import com.belveria.data.db.DataDatabase;
import com.belveria.data.entities.DownloadObject;
import com.belveria.utils.DBUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreEditor extends StoreEditor<Medias> {

	public static final String TABLE_MEDIAS = "medias";
	public static final String RELATION_TRAILS_MEDIAS = "trails_medias";
	public static final String RELATION_POIS_MEDIAS = "pois_medias";
	/**
	 * Used as both width and height when asking a media for its resized image URL.
	 */
	public static final int RESIZED_IMAGES_SIZE = 1500;

	/**
	 * Construction of the media object store class
	 * 
	 * @param database
	 *            database instance
	 */
	public MediaStoreEditor(DataDatabase database) {
		super(database);
	}

	@Override
	public synchronized void insert(Medias object) {
		// A missing id is filled in before anything is written, so the join rows and the download
		// entry created afterwards have an id to point at.
		if(object.getId()==null) {
			object.setId(getDatabase().getFirstAvailableNotSyncMediaID());
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", object.getId());
		contentValues.put("alias", object.getAlias());
		contentValues.put("type", object.getType());
		// The url column holds the full URL, not getUrl, and build reads it back through
		// setFullUrl.
		contentValues.put("url", object.getFullUrl());
		if(object.getLocation()!=null) {
			// Latitude comes from Y and longitude from X, matching build, which creates
			// Coordinate(longitude, latitude).
			contentValues.put("latitude",object.getLocation().getY());
			contentValues.put("longitude",object.getLocation().getX());
			// JTS gives a 2D coordinate a NaN z, so altitude stays unset and build later creates a
			// 2D point.
			if(!Double.isNaN(object.getLocation().getCoordinate().z))
				contentValues.put("altitude",object.getLocation().getCoordinate().z);
		}

		// The download queuing below runs whatever insertIfNeeded decides about the row.
		DBUtils.insertIfNeeded(getDatabase().getWritableDatabase(), TABLE_MEDIAS, contentValues, object.getId());

		/*
		 *  Immediate download of medias if they are not present
		 */
		
		// if video - download the file unless it is hosted on a known video site
		if(object.getType().equals("video")) {
			// The OnlineVideo parse only serves as a test: a recognised domain leaves the video
			// without a download entry, while an "unknown" domain is turned into an exception so
			// it reaches the same catch as a failed parse and the file is queued.
			try {
				OnlineVideo onlineVideo = new OnlineVideo(object.getUrl());
				if(onlineVideo.getDomain().equals("unknown"))
					throw new RuntimeException("Unknown video domain");
			} catch (Exception e) {
				// The emptiness check uses getUrl while the queued entry uses getFullUrl.
				if(object.getUrl()!=null && !object.getUrl().equals("")) {
					DownloadStoreEditor editor = new DownloadStoreEditor(getDatabase());
					DownloadObject downloadObject = new DownloadObject(object.getFullUrl(),0);
					if(object.getFullUrl().startsWith("file://"))
						downloadObject.setStatus(1);
					editor.insertFor(downloadObject, TABLE_MEDIAS, object.getId());
				}
			}
		}
		// if sound - download sound
		else if(object.getType().equals("sound")) {
			if(object.getUrl()!=null && !object.getUrl().equals("")) {
				DownloadStoreEditor editor = new DownloadStoreEditor(getDatabase());
				DownloadObject downloadObject = new DownloadObject(object.getFullUrl(),0);
				if(object.getFullUrl().startsWith("file://"))
					downloadObject.setStatus(1);
				editor.insertFor(downloadObject, TABLE_MEDIAS, object.getId());
			}
		}
		// if picture - download image and resized image
		else {
			if(object.getUrl()!=null && !object.getUrl().equals("")) {
				DownloadStoreEditor editor = new DownloadStoreEditor(getDatabase());
				DownloadObject downloadObject;
				if(object.getFullUrl().startsWith("file://"))
					downloadObject = new DownloadObject(object.getFullUrl(),0);
				else
					downloadObject = new DownloadObject(object.getFullUrl(),getUrlResizedImage(object),0);
				if(object.getFullUrl().startsWith("file://"))
					downloadObject.setStatus(1);
				editor.insertFor(downloadObject, TABLE_MEDIAS, object.getId());
			}
		}
	}

	public String getUrlResizedImage(Medias object) {
		return object.getResizedUrl(RESIZED_IMAGES_SIZE, RESIZED_IMAGES_SIZE);
	}

	/**
	 * The media is inserted first so its id is set before the join row is written; an unknown
	 * table name throws IllegalArgumentException only after the media row and its download entry
	 * already exist. A null order is stored as NULL, and insertOrThrow raises an SQLException
	 * instead of returning -1.
	 */
	public void insertFor(Medias object, String table, long id_relation, Integer order) {
		insert(object);
		if(table.equals(RELATION_TRAILS_MEDIAS)) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("id_trail", id_relation);
			contentValues.put("id_media", object.getId());
			contentValues.put("order_media", order);
			getDatabase().getWritableDatabase().insertOrThrow(RELATION_TRAILS_MEDIAS, "", contentValues);
		}
		else if(table.equals(RELATION_POIS_MEDIAS)) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("id_poi", id_relation);
			contentValues.put("id_media", object.getId());
			contentValues.put("order_media", order);
			getDatabase().getWritableDatabase().insertOrThrow(RELATION_POIS_MEDIAS, "", contentValues);
		}
		else throw new IllegalArgumentException("Relation doesn't exists!");
	}

	@Override 
	public void remove(Medias object) { 
		// Only the media row and its download entry are deleted; join rows pointing at this id are
		// left in place.
		getDatabase().getWritableDatabase().delete(TABLE_MEDIAS, "id"+" = "+object.getId(), null);
		DownloadStoreEditor storeEditor = new DownloadStoreEditor(getDatabase());
		// The download entry is matched by the full URL and registered under TABLE_MEDIAS with the
		// media id, as insert created it.
		storeEditor.removeFor(new DownloadObject(object.getFullUrl(),0),TABLE_MEDIAS,object.getId());
	}

	public void removeFor(Medias object, String table, long id_relation) {
		// Deletes only the one link between this media and the given trail or poi; an unknown
		// table throws before the orphan check runs.
		if(table.equals(RELATION_TRAILS_MEDIAS)) getDatabase().getWritableDatabase().delete(RELATION_TRAILS_MEDIAS, "id_trail = "+id_relation+" AND id_media = "+object.getId(), null);
		else if(table.equals(RELATION_POIS_MEDIAS)) getDatabase().getWritableDatabase().delete(RELATION_POIS_MEDIAS, "id_poi = "+id_relation+" AND id_media = "+object.getId(), null);
		else throw new IllegalArgumentException("Relation doesn't exists!");

		removeMediaIfOrphan(object);
	}

	private void removeMediaIfOrphan(Medias object) {
		// check for a relation to any trail
		Cursor cursorMediaRemove = getDatabase().getWritableDatabase().query(RELATION_TRAILS_MEDIAS, new String[] {"id_media"}, "id_media = "+object.getId(), null, null, null, null);
		// Any row in either join table keeps the media; both cursors are closed before the
		// decision.
		boolean existInTrails = cursorMediaRemove.getCount()!=0;
		cursorMediaRemove.close();
		// check for a relation to any poi
		cursorMediaRemove = getDatabase().getWritableDatabase().query(RELATION_POIS_MEDIAS, new String[] {"id_media"}, "id_media = "+object.getId(), null, null, null, null);
		boolean existInPois = cursorMediaRemove.getCount()!=0;
		cursorMediaRemove.close();
		
		if(!existInTrails && !existInPois) {
			// remove the actual file for offline creation
			if(object.getId()!= null && object.getId()<0) {
				// The full URL is used directly as a file path, and the boolean result of delete
				// is ignored.
				String url = object.getFullUrl();
				if(url!=null) {
					File file = new File(url);
					file.delete();
				}
			}
			// Runs after the file step, so the row and the download entry go even if the file
			// could not be deleted.
			remove(object);
		}
		
	}

	/**
	 * Does nothing, so changes to a stored media are not written by this method.
	 */
	@Override public void update(Medias object) {}

	/**
	 * Returns null when no row has this id; otherwise it returns the first built object.
	 */
	@Override public Medias build(long id) {
		Cursor cursor = getDatabase().getReadableDatabase()
				.query(TABLE_MEDIAS, null, "id = "+id, null, null, null, null);
		if(cursor.getCount()!=0) {
			List<Medias> m = build(cursor); 
			cursor.close();
			return m.get(0);
		}
		else return null;
	}

	@Override
	public List<Medias> build(Cursor cursor) {
		List<Medias> objects = new ArrayList<Medias>();
		while(cursor.moveToNext()) {
			Medias object = new Medias();
			object.setFullUrl(cursor.getString(cursor.getColumnIndex("url")));
			object.setType(cursor.getString(cursor.getColumnIndex("type")));
			object.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
			object.setId(cursor.getLong(cursor.getColumnIndex("id")));
			if(!cursor.isNull(cursor.getColumnIndex("latitude"))) {
				object.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
				object.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
				Point location = null;
				if(cursor.isNull(cursor.getColumnIndex("altitude"))) location = new GeometryFactory().createPoint(new Coordinate(object.getLongitude(), object.getLatitude()));
				else {
					object.setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
					location = new GeometryFactory().createPoint(new Coordinate(object.getLongitude(), object.getLatitude(), object.getAltitude()));
				}
				object.setLocation(location);
			}
			objects.add(object);
		}
		return objects;
	}

	/* Medias bindings */
	public List<TrailsMedias> buildForTrail(int id_trail) {
		// get relationship
		Cursor cursor = getDatabase().getReadableDatabase()
				.query(RELATION_TRAILS_MEDIAS, null, "id_trail = "+id_trail, null, null, null, null);
		// transform into objects
		List<TrailsMedias> objects = new ArrayList<TrailsMedias>();
		// Each link row runs its own build(id) query, and setMedias receives null if the media row
		// is missing; unlike buildForPlace, no ORDER BY is given here.
		while(cursor.moveToNext()) {
			TrailsMedias object = new TrailsMedias();
			object.setOrderMedia(cursor.getInt(cursor.getColumnIndex("order_media")));
			object.setMedias(build(cursor.getLong(cursor.getColumnIndex("id_media"))));
			objects.add(object);
		}
		cursor.close();
		return objects;
	}

	public List<PoisMedias> buildForPlace(int id_place) {
		// Rows are sorted by order_media, so the list follows the stored order.
		Cursor cursor = getDatabase().getReadableDatabase()
				.query(RELATION_POIS_MEDIAS, null, "id_poi = "+id_place, null, null, null, "order_media");
		// transform into objects
		List<PoisMedias> objects = new ArrayList<PoisMedias>();
		while(cursor.moveToNext()) {
			PoisMedias object = new PoisMedias();
			object.setOrderMedia(cursor.getInt(cursor.getColumnIndex("order_media")));
			object.setMedias(build(cursor.getLong(cursor.getColumnIndex("id_media"))));
			objects.add(object);
		}
		cursor.close();
		return objects;
	}

	/**
	 * Returns the ids of the trails or pois linked to one media, an empty list if there are none,
	 * and throws for any other table name.
	 */
	public List<Long> getBindingsForRelation(String relation, long id_media) {
		List<Long> bindings = new ArrayList<Long>();
		if(relation.equals(RELATION_TRAILS_MEDIAS)) {
			Cursor cursor = getDatabase().getReadableDatabase()
					.query(RELATION_TRAILS_MEDIAS, new String[] {"id_trail"}, "id_media = "+id_media, null, null, null, null);
			while(cursor.moveToNext()) {
				bindings.add(cursor.getLong(cursor.getColumnIndex("id_trail")));
			}
			cursor.close();
		}
		else if(relation.equals(RELATION_POIS_MEDIAS)) {
			Cursor cursor = getDatabase().getReadableDatabase()
					.query(RELATION_POIS_MEDIAS, new String[] {"id_poi"}, "id_media = "+id_media, null, null, null, null);
			while(cursor.moveToNext()) {
				bindings.add(cursor.getLong(cursor.getColumnIndex("id_poi")));
			}
			cursor.close();
		}
		else  throw new IllegalArgumentException("Not a relation table");
		return bindings;
	}


	public List<DownloadObject> getDownloadObjects(long mediaId) {
		DownloadStoreEditor editor = new DownloadStoreEditor(getDatabase());
		List<DownloadObject> objects = new ArrayList<DownloadObject>();

		// add url attached to download object(s)
		// get media entry
		Cursor cursor = getDatabase().getReadableDatabase().query(MediaStoreEditor.TABLE_MEDIAS, new String[] {"url" }, "id = "+mediaId, null, null, null, null);
		// The list holds at most one entry, the download object built from the stored URL; it
		// stays empty when no row exists or the URL is null.
		if(cursor.getCount()!=0) {
			cursor.moveToFirst();
			String url = cursor.getString(cursor.getColumnIndex("url"));
			// if a url is stored
			if(url!=null) {
				// get downloads for url
				objects.add(editor.build(url));
			}
			cursor.close();
		}
		return objects;
	}
}
