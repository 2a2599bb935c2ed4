/*
 * Stores trail entities in the local database and reads them back, and keeps two files per trail
 * beside the rows. insert writes the flat trails row, then hands the community, users, categories,
 * places, medias, folders and download URLs to sibling editors, and finally writes a JSON copy of
 * the trail and, when a download behavior asks for one, a snapped route fetched from the maps API.
 * build turns cursor rows into trails whose nested collections are loaded through the same sibling
 * editors, while buildComplete starts from the JSON file and overlays a few fields from the row.
 * remove deletes the relation rows, linked records and both files, and deletes the trail row last.
 */
package com.belveria.data.db.editors;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountDataManager;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.sityapi.SityAPIKey;
import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.CryptoUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.libs.util.android.FileUtils;
import com.fenvelin.maps.apiclient.GLVMapsApiClient;
import com.fenvelin.maps.entities.RoutingResult;
import com.fenvelin.belveria.entities.AdminAreas;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.Folders;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.belveria.entities.TrailsCategories;
import com.fenvelin.belveria.entities.TrailsMedias;
import com.fenvelin.belveria.entities.TrailsPois;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.fenvelin.universal.R;
import com.belveria.data.api.GLMapsApiClientFactory;
import com.belveria.data.db.DataDatabase;
import com.belveria.data.entities.DownloadObject;
import com.belveria.data.entities.TrailDownloadBehavior;
import com.belveria.utils.DBUtils;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * This is the editor class that is in charge of taking an {@link Trails} object and inserting 
 * it into the database.
 */
public class TrailStoreEditor extends com.belveria.data.db.editors.StoreEditor<Trails>
{	 
	/**
	 * Also passed as the owner tag when download objects are linked to or unlinked from a trail.
	 */
	public final static String TABLE_TRAILS = "trails";
	/**
	 * Link table between trails and places; rows written by insert carry order_poi except those
	 * for the automatic places of a recorded trail.
	 */
	public final static String RELATION_TRAILS_POIS = "trails_pois";
			 
	/**
	 * Column names of the trails table; insert writes and build reads by these same names, so
	 * renaming a column means changing both sides.
	 */
	private final static String KEY_ID = "id";
	private final static String KEY_LATITUDE = "latitude";
	private final static String KEY_LONGITUDE = "longitude";
	private final static String KEY_ALTITUDE = "altitude";
	private final static String KEY_TRACE = "trace";
	private final static String KEY_NAME_FR = "name_fr";
	private final static String KEY_NAME_EN = "name_en";
	private final static String KEY_NAME_NL = "name_nl";
	private final static String KEY_NAME_DE = "name_de";
	private final static String KEY_NAME_ES = "name_es";
	private final static String KEY_NAME_IT = "name_it";
	private final static String KEY_STATUS = "status";
	private final static String KEY_BALISE = "balise";
	private final static String KEY_MINIMAP_URL = "minimap_url";
	private final static String KEY_LENGTH = "length";
	private final static String KEY_ASCENT = "ascent";
	private final static String KEY_DESCENT = "descent";
	private final static String KEY_CREATION_DATE = "creation_date";
	private final static String KEY_QUALITY = "quality";
	private final static String KEY_ID_USER = "id_user";
	private final static String KEY_ID_USER_OWNER = "id_user_owner";
	private final static String KEY_ADMIN1 = "admin1";
	private final static String KEY_ADMIN2 = "admin2";
	private final static String KEY_COMMUNE = "commune";
	private final static String KEY_COUNTRY = "country";
	private final static String KEY_COLOR1 = "color1";
	private final static String KEY_MAIN_CATEGORY = "main_category";
	private final static String KEY_IS_PRO = "is_pro";

	private final static String KEY_IS_LOOP = "is_loop";

	public TrailStoreEditor(DataDatabase db) {
		super(db);
	}

	@Override
	public void insert(Trails trail) {
        // Passing a null behavior makes queryRouteJSON return null at once, so this overload never
        // writes a routing file.
        insert(trail, null);
	}

	/**
	 * The trail row goes in first and every related row after it, so a failed insertOrThrow throws
	 * an android SQLException before anything else is written. The creation date and each iterated
	 * collection must be non-null or this throws a NullPointerException.
	 */
	public void insert(Trails trail, TrailDownloadBehavior behavior) {
		ContentValues values = new ContentValues();

		values.put(KEY_ID, trail.getId());
		values.put(KEY_LATITUDE, trail.getLatitude());
		values.put(KEY_LONGITUDE, trail.getLongitude());
		values.put(KEY_ALTITUDE, trail.getAltitude());
		values.put(KEY_TRACE, trail.getTrace_wkt());
		values.put(KEY_NAME_FR, trail.getNameFr());
		values.put(KEY_NAME_EN, trail.getNameEn());
		values.put(KEY_NAME_NL, trail.getNameNl());
		values.put(KEY_NAME_DE, trail.getNameDe());
		values.put(KEY_NAME_ES, trail.getNameEs());
		values.put(KEY_NAME_IT, trail.getNameIt());
		values.put(KEY_BALISE, trail.getBalise());
		values.put(KEY_MINIMAP_URL, trail.getMinimapUrl());
		values.put(KEY_LENGTH, trail.getLength());
		values.put(KEY_ASCENT, trail.getAscent());
		values.put(KEY_DESCENT, trail.getDescent());
		values.put(KEY_STATUS, trail.getStatus());
		// Stored as epoch milliseconds; build turns it back into a Date with new Date(long).
		values.put(KEY_CREATION_DATE, trail.getCreationDate().getTime());
		values.put(KEY_QUALITY, trail.getQuality());

		// Save the user id of the trail creator and owner
		if(trail.getIdUserCreator() != null && trail.getIdUserCreator().getUserId() != null) {
			values.put(KEY_ID_USER, trail.getIdUserCreator().getUserId());
		} else {
			values.putNull(KEY_ID_USER);
		}
		if(trail.getIdUserOwner() != null && trail.getIdUserOwner().getUserId() != null) {
			values.put(KEY_ID_USER_OWNER, trail.getIdUserOwner().getUserId());
		} else {
			values.putNull(KEY_ID_USER_OWNER);
		}

		// Save the designation of the administrative levels
		if(trail.getAdmin1() == null) values.putNull(KEY_ADMIN1);
		else values.put(KEY_ADMIN1, GLSTLocaleHelper.translate(trail.getAdmin1().getNameFr(), trail.getAdmin1().getNameEn(), trail.getAdmin1().getNameNl(), trail.getAdmin1().getNameDe(), trail.getAdmin1().getNameEs(), trail.getAdmin1().getNameIt()));
		// Only one localized name per area is kept, the string GLSTLocaleHelper.translate picks
		// from the six; build later restores that single string through setNameAll.
		if(trail.getAdmin2() == null) values.putNull(KEY_ADMIN2);
		else values.put(KEY_ADMIN2, GLSTLocaleHelper.translate(trail.getAdmin2().getNameFr(), trail.getAdmin2().getNameEn(), trail.getAdmin2().getNameNl(), trail.getAdmin2().getNameDe(), trail.getAdmin2().getNameEs(), trail.getAdmin2().getNameIt()));
		if(trail.getCommune() == null) values.putNull(KEY_COMMUNE);
		else values.put(KEY_COMMUNE, GLSTLocaleHelper.translate(trail.getCommune().getNameFr(), trail.getCommune().getNameEn(), trail.getCommune().getNameNl(), trail.getCommune().getNameDe(), trail.getCommune().getNameEs(), trail.getCommune().getNameIt()));
		if(trail.getCountry() == null) values.putNull(KEY_COUNTRY);
		else values.put(KEY_COUNTRY, GLSTLocaleHelper.translate(trail.getCountry().getNameFr(), trail.getCountry().getNameEn(), trail.getCountry().getNameNl(), trail.getCountry().getNameDe(), trail.getCountry().getNameEs(), trail.getCountry().getNameIt()));

		values.put(KEY_LENGTH, trail.getLength());
		values.put(KEY_COLOR1, trail.getColor1());

		// Only the category id is kept; build reloads the full category through
		// CategoryStoreEditor.build.
		if(trail.getMainCategory() == null) values.putNull(KEY_MAIN_CATEGORY);
		else values.put(KEY_MAIN_CATEGORY, trail.getMainCategory().getId());
		
		values.put(KEY_IS_PRO, trail.getIsPro());
		values.put(KEY_IS_LOOP, trail.getIsLoop());

		// Insert the trail main informations to the database
		this.getDatabase().getWritableDatabase().insertOrThrow(TABLE_TRAILS, "", values);

		// Add the community for the trail and save it in the community database
		CommunityStoreEditor sce = new CommunityStoreEditor(this.getDatabase());
		// A community without an id is skipped, so no communities_trails link is made for it.
		Communities community = trail.getIdCommunityOwner();
		if(community != null && community.getId() != null) {
			sce.insertFor(community, "communities_trails", trail.getId());
		}

		// Save the user_creator and the user_owner to the database
		STUserStoreEditor uce = new STUserStoreEditor(this.getDatabase());
		// Each user is stored only when it has a user id, which matches the rule used for the
		// id_user and id_user_owner columns above.
		STUsers userCreator = trail.getIdUserCreator();
		STUsers userOwner = trail.getIdUserOwner();
		if(userCreator != null && userCreator.getUserId() != null) {
			uce.insert(userCreator);
		}
		if(userOwner != null && userOwner.getUserId() != null) {
			uce.insert(userOwner);
		}

		// Save the categories and link the categories to the trail
		CategoryStoreEditor cte = new CategoryStoreEditor(this.getDatabase());
		// Each category is linked through trails_categories with the trail id as owner.
		for(TrailsCategories trailCat : trail.getTrailsCategoriesCollection())
		{
			cte.insertFor(trailCat, "trails_categories", trail.getId());
		}

		// Save the pois_trails to the pois_trails table
		Collection<TrailsPois> poisTrails = trail.getTrailsPoisCollection();
		for(TrailsPois trailPoi : poisTrails)
		{
			// The place itself is stored before its link row, and order_poi keeps the place's
			// position along the trail.
			this.getDatabase().storePoi(trailPoi.getPois());
			ContentValues poiTrailsValues = new ContentValues();
			poiTrailsValues.put("id_trail", trail.getId());
			poiTrailsValues.put("id_poi", trailPoi.getPois().getId());
			poiTrailsValues.put("order_poi", trailPoi.getOrderPoi());
			this.getDatabase().getWritableDatabase().insertOrThrow(RELATION_TRAILS_POIS, "", poiTrailsValues);
		}
		
		// Recorded trails have a negative id
		boolean isRecorded = (trail.getId() < 0);
		
		MediaStoreEditor mse = new MediaStoreEditor(this.getDatabase());
		// The flag is true for server trails and false for recorded ones; remove passes the same
		// value (id >= 0), so both ask for the same media collection.
		Collection<TrailsMedias> medias = trail.getTrailsMediasCollection(!isRecorded);
		for(TrailsMedias trailMedia : medias)
		{
			mse.insertFor(trailMedia.getMedias(), "trails_medias", trail.getId(), trailMedia.getOrderMedia());
		}

		// Link the trail to the lists that hold it
		FolderStoreEditor fse = new FolderStoreEditor(this.getDatabase());
		// Each folder is linked through folders_trails with null as the last argument.
		for(Folders folder : trail.getFoldersCollection())
		{
			fse.insertFor(folder, "folders_trails", trail.getId(), null);
		}
		
		// If the trail is from the track recording, then add the pois of the trail
		if(isRecorded) {
			// We add the automatic pois and save them to the trail
			Collection<Pois> automaticPois = this.getDatabase().getPoisOfRecordedTrail();
			// Each automatic place is added to the poisTrails collection and linked in
			// trails_pois, but unlike the loop above its row has no order_poi.
			for(Pois autoPoi : automaticPois) {
				TrailsPois trailPois = new TrailsPois(trail.getId(), autoPoi.getId());
				trailPois.setPois(autoPoi);
				poisTrails.add(trailPois);
				
				// Store the Poi+Trail relation in the database
				ContentValues vals = new ContentValues();
				vals.put("id_trail", trail.getId());
				vals.put("id_poi", autoPoi.getId());
				this.getDatabase().getWritableDatabase().insertOrThrow(RELATION_TRAILS_POIS, "", vals);
			}
		}

		// Save the DownloadObjects
		if(trail.getBalise() != null && !trail.getBalise().equals("")) {
			new DownloadStoreEditor(getDatabase()).insertFor(new DownloadObject(trail.getBalise(), 0), TABLE_TRAILS, trail.getId());
		}
		if(trail.getMinimapUrl() != null && !trail.getMinimapUrl().equals("")) {
			new DownloadStoreEditor(getDatabase()).insertFor(new DownloadObject(trail.getMinimapUrl(), 0), TABLE_TRAILS, trail.getId());
		}

		// The JSON copy is written after all rows; a write failure is only logged, so insert still
		// completes but buildComplete will later return null for this trail.
		writeTrailsJSON(trail);
		// When the behavior asks for routing, this makes a network call inside insert; an earlier
		// routing file is left in place when the query gives no result.
		writeRouteJSON(trail, behavior);
	}

    /**
     * Refreshes only the routing file; rows and the trail JSON stay as they are. The old file is
     * deleted first, so if the new query returns null the trail ends up with no route at all.
     */
    public void replace(Trails trail, TrailDownloadBehavior behavior) {
        deleteRouteJSON((int) trail.getId());
        writeRouteJSON(trail, behavior);
    }

	@Override
	public void update(Trails trail) {
		// Only the status column is written; other changed fields of the trail and its JSON file
		// are left untouched.
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, trail.getStatus());
		
		getDatabase().getWritableDatabase().update(TABLE_TRAILS, 
				values, 
				KEY_ID + " = " + trail.getId(), null);			
	}

	/**
	 * Mirrors insert for the parts it removes: the trail-specific places and links first, then
	 * community, categories, medias, folders, downloads and users, then the files, and the trails
	 * row last.
	 */
	@Override
	public void remove(Trails trail) {
		// Remove the trail-specific places
		for(Pois place : trail.getPois()) {
			// Only places flagged as specific to this trail are deleted outright; shared places
			// keep their own record.
			if(place.getTrailsSpecific() == 1) {
				removeForPlace(trail.getId(), place.getId());
				getDatabase().removePoi(place.getId());
			}
		}
		// Clears every remaining link of this trail, including those to shared places that
		// survived the loop above.
		getDatabase().getWritableDatabase().delete(RELATION_TRAILS_POIS, "id_trail = ?", new String[]{""+trail.getId()});

		if(trail.getIdCommunityOwner() != null) {
			new CommunityStoreEditor(getDatabase()).removeFor(trail.getIdCommunityOwner(), "communities_trails", trail.getId());
		}
		
		// Remove categories
		CategoryStoreEditor cte = new CategoryStoreEditor(getDatabase());
		// Unlike insert, which passed the TrailsCategories wrapper, removal passes the wrapped
		// category.
		for(TrailsCategories category : trail.getTrailsCategoriesCollection()) {
			cte.removeFor(category.getCategories(), "trails_categories", trail.getId());
		}
		
		// Remove the medias of the trail
		MediaStoreEditor mse = new MediaStoreEditor(getDatabase());
		Collection<TrailsMedias> medias = trail.getTrailsMediasCollection((trail.getId() >= 0));
		for(TrailsMedias media : medias) {
			mse.removeFor(media.getMedias(), "trails_medias", trail.getId());
		}

		// Remove the links to the lists that hold it (a trail built from the database carries no lists)
		getDatabase().getWritableDatabase().delete(FolderStoreEditor.RELATION_FOLDERS_TRAILS, "id_trail = ?", new String[]{""+trail.getId()});
		
		// Remove the balise and mini maps
		if(trail.getBalise() != null) {
			// Here the check is only for null, so an empty URL, which insert skipped, is still
			// passed to removeFor.
			new DownloadStoreEditor(getDatabase()).removeFor(new DownloadObject(trail.getBalise(), 0), TABLE_TRAILS, trail.getId());
		}
		if(trail.getMinimapUrl() != null) {
			new DownloadStoreEditor(getDatabase()).removeFor(new DownloadObject(trail.getMinimapUrl(), 0), TABLE_TRAILS, trail.getId());
		}
		
		// Remove balise object to delete
		if(trail.getBalise() != null) {
			new DownloadStoreEditor(getDatabase()).removeFor(new DownloadObject(trail.getBalise(), 0), TABLE_TRAILS, trail.getId());
		}
		
		// Remove User if it was the last reference to it
		if(trail.getIdUserCreator() != null) {
			// Each user is handed to removeUserIfOrphan, which decides from its own data whether
			// the record goes.
			new STUserStoreEditor(getDatabase()).removeUserIfOrphan(trail.getIdUserCreator());
		}
		if(trail.getIdUserOwner() != null) {
			new STUserStoreEditor(getDatabase()).removeUserIfOrphan(trail.getIdUserOwner());
		}

		// Remove the trail JSON
		deleteTrailsJSON(trail.getId());
        deleteRouteJSON(trail.getId());
		getDatabase().getWritableDatabase().delete(TABLE_TRAILS, KEY_ID + " = ?", new String[]{""+trail.getId()});
	}
	
	/**
	 * Removes the single link between one trail and one place, leaving both records in place.
	 */
	public void removeForPlace(int trailId, int placeId) {
		getDatabase().getWritableDatabase().delete(RELATION_TRAILS_POIS, 
				"id_trail = " + trailId + " AND id_poi = " + placeId,
				null);
	}
	
	/**
	 * Removes the links of one place to every trail at once.
	 */
	public void removeAllForPlace(int placeId) {
		getDatabase().getWritableDatabase().delete(RELATION_TRAILS_POIS,
				"id_poi = " + placeId,
				null);
	}
	
	@Override
	public Trails build(long id) {
		Cursor cursor = getDatabase().getReadableDatabase().query(TABLE_TRAILS, 
				null, 
				KEY_ID + " = " + id, 
				null, null, null, null);
		if(cursor.getCount() != 0) {
			List<Trails> trailsList = build(cursor);
			cursor.close();
			return trailsList.get(0);
		} else {
			cursor.close();
			return null;
		}
	}
	
	/**
	 * Needs both the JSON file and the row: if the file is missing or unreadable, readTrailsJSON
	 * returns null and setDetailed throws a NullPointerException, and if the row is missing,
	 * stolen is null and the getters throw; either way the catch logs and the method returns null.
	 */
	public Trails buildComplete(long id) {
		try {
			// read the trails entity form the JSON file on disk
			Trails trails = readTrailsJSON(id);
            trails.setDetailed(true);

			// read the entity form the real database and steal some non-detailed infos
			Trails stolen = build(id);
			// These four fields are taken from the database row rather than from the file, so the
			// row's values win for them.
			trails.setTrailsCategoriesCollection(stolen.getTrailsCategoriesCollection());
			trails.setIdCommunityOwner(stolen.getIdCommunityOwner());
			trails.setIdUserOwner(stolen.getIdUserOwner());
			trails.setMinimapUrl(stolen.getMinimapUrl());

			return trails;
		} catch(Exception e) {
			GLog.w("TrailStoreEditor", "Unable to read the JSON file of the trail "+id, e);
			return null;
		}
	}
	
	@Override
	public List<Trails> build(Cursor cursor) {
		ArrayList<Trails> trails = new ArrayList<Trails>();
		
		while(cursor.moveToNext()) {
			Trails trail = new Trails();
            trail.setDetailed(false);

			trail.setId(cursor.getInt(DBUtils.getFirstColumnIndex(cursor, KEY_ID)));
			trail.setNameFr(cursor.getString(DBUtils.getFirstColumnIndex(cursor, KEY_NAME_FR)));
			trail.setNameEn(cursor.getString(DBUtils.getFirstColumnIndex(cursor, KEY_NAME_EN)));
			trail.setNameNl(cursor.getString(DBUtils.getFirstColumnIndex(cursor, KEY_NAME_NL)));
			trail.setNameDe(cursor.getString(DBUtils.getFirstColumnIndex(cursor, KEY_NAME_DE)));
			trail.setNameEs(cursor.getString(DBUtils.getFirstColumnIndex(cursor, KEY_NAME_ES)));
			trail.setNameIt(cursor.getString(DBUtils.getFirstColumnIndex(cursor, KEY_NAME_IT)));

			trail.setStatus(cursor.getString(cursor.getColumnIndex(KEY_STATUS)));
			trail.setBalise(cursor.getString(cursor.getColumnIndex(KEY_BALISE)));
			trail.setMinimapUrl(cursor.getString(cursor.getColumnIndex(KEY_MINIMAP_URL)));
			
			// Load the WKT text
			trail.setTrace_wkt(cursor.getString(cursor.getColumnIndex(KEY_TRACE)));

			trail.setLatitude(cursor.getDouble(cursor.getColumnIndex(KEY_LATITUDE)));
			trail.setLongitude(cursor.getDouble(cursor.getColumnIndex(KEY_LONGITUDE)));
			trail.setAltitude(cursor.getDouble(cursor.getColumnIndex(KEY_ALTITUDE)));
			trail.setCreationDate(new Date(cursor.getLong(cursor.getColumnIndex(KEY_CREATION_DATE))));
			// Ascent, descent and length are set only when the column is not null; otherwise the
			// value a new Trails starts with stays.
			if(!cursor.isNull(cursor.getColumnIndex(KEY_ASCENT))) trail.setAscent(cursor.getInt(cursor.getColumnIndex(KEY_ASCENT)));
			if(!cursor.isNull(cursor.getColumnIndex(KEY_DESCENT))) trail.setDescent(cursor.getInt(cursor.getColumnIndex(KEY_DESCENT)));
			if(!cursor.isNull(cursor.getColumnIndex(KEY_LENGTH))) trail.setLength(cursor.getInt(cursor.getColumnIndex(KEY_LENGTH)));
			trail.setColor1(cursor.getString(cursor.getColumnIndex(KEY_COLOR1)));
			trail.setQuality(cursor.getDouble(cursor.getColumnIndex(KEY_QUALITY)));
			// Each area is rebuilt from the single translated name insert stored, so only that one
			// string comes back.
			if(cursor.isNull(cursor.getColumnIndex(KEY_ADMIN1))) {
				trail.setAdmin1(null);
			} else {
				AdminAreas adminArea = new AdminAreas();
				adminArea.setNameAll(cursor.getString(cursor.getColumnIndex(KEY_ADMIN1)));
				trail.setAdmin1(adminArea);
			}
			if(cursor.isNull(cursor.getColumnIndex(KEY_ADMIN2))) {
				trail.setAdmin2(null);
			} else {
				AdminAreas adminArea = new AdminAreas();
				adminArea.setNameAll(cursor.getString(cursor.getColumnIndex(KEY_ADMIN2)));
				trail.setAdmin2(adminArea);
			}
			if(cursor.isNull(cursor.getColumnIndex(KEY_COMMUNE))) {
				trail.setCommune(null);
			} else {
				AdminAreas adminArea = new AdminAreas();
				adminArea.setNameAll(cursor.getString(cursor.getColumnIndex(KEY_COMMUNE)));
				trail.setCommune(adminArea);
			}
			if(cursor.isNull(cursor.getColumnIndex(KEY_COUNTRY))) {
				trail.setCountry(null);
			} else {
				AdminAreas adminArea = new AdminAreas();
				adminArea.setNameAll(cursor.getString(cursor.getColumnIndex(KEY_COUNTRY)));
				trail.setCountry(adminArea);
			}
			// A null column becomes a null Integer, so the unset state of is_pro and is_loop
			// survives the round trip through insert.
			if(cursor.isNull(cursor.getColumnIndex(KEY_IS_PRO))) {
				trail.setIsPro(null);
			} else {
				trail.setIsPro(cursor.getInt(cursor.getColumnIndex(KEY_IS_PRO)));
			}
			if(cursor.isNull(cursor.getColumnIndex(KEY_IS_LOOP))) {
				trail.setIsLoop(null);
			} else {
				trail.setIsLoop(cursor.getInt(cursor.getColumnIndex(KEY_IS_LOOP)));
			}

            CategoryStoreEditor cse = new CategoryStoreEditor(getDatabase());
            // The main category is reloaded from its id through the category editor, which is also
            // reused for the trail's categories below.
            trail.setMainCategory(cse.build(cursor.getInt(cursor.getColumnIndex(KEY_MAIN_CATEGORY))));

			// Get nested medias
			MediaStoreEditor mse = new MediaStoreEditor(getDatabase());
			// The cast requires buildForTrail to hand back an ArrayList; any other List type would
			// throw a ClassCastException here, and the same holds for the categories and places
			// below.
			trail.setTrailsMediasCollection((ArrayList<TrailsMedias>) mse.buildForTrail(trail.getId()));
			
			// Get nested categories
            trail.setTrailsCategoriesCollection((ArrayList<TrailsCategories>) cse.buildForTrail(trail.getId()));
			
			// Get the community for the trail
			CommunityStoreEditor cse2 = new CommunityStoreEditor(getDatabase());
			trail.setIdCommunityOwner(cse2.buildForTrail(trail.getId()));
			
			// Get the user data for the creator and the owner
			if(!cursor.isNull(cursor.getColumnIndex(KEY_ID_USER))) {
				// User ids are read as long and narrowed to int before the user is rebuilt; a null
				// column leaves the creator or owner unset.
				trail.setIdUserCreator(new STUserStoreEditor(getDatabase()).build((int)cursor.getLong(cursor.getColumnIndex(KEY_ID_USER))));
			}
			if(!cursor.isNull(cursor.getColumnIndex(KEY_ID_USER_OWNER))) {
				trail.setIdUserOwner(new STUserStoreEditor(getDatabase()).build((int)cursor.getLong(cursor.getColumnIndex(KEY_ID_USER_OWNER))));
			}
			
			PlaceStoreEditor pse = new PlaceStoreEditor(getDatabase());
			trail.setTrailsPoisCollection((ArrayList<TrailsPois>) pse.buildForTrail(trail.getId()));
			
			trails.add(trail);
		}
		
		return trails;
	}
	
	/**
	 * Get the DownloadObjects for all nested objects of the trail
	 */
	public List<DownloadObject> getDownloadObjects(long id) {
		DownloadStoreEditor dse = new DownloadStoreEditor(getDatabase());
		List<DownloadObject> downloadObjects = new ArrayList<DownloadObject>();

		Cursor cursor = getDatabase().getReadableDatabase().query(TABLE_TRAILS, 
				new String[] {KEY_BALISE, KEY_MINIMAP_URL}, 
				KEY_ID + " = " + id, 
				null, null, null, null);
		// The main cursor is closed on both branches, before the nested cursors are opened on the
		// found path.
		if(cursor.getCount() != 0) {
			cursor.moveToFirst();
			
			// Get the balise
			String baliseUrl = cursor.getString(cursor.getColumnIndex(KEY_BALISE));
			if(baliseUrl != null) {
				downloadObjects.add(dse.build(baliseUrl));
			}
			
			// Get the minimap
			String minimapUrl = cursor.getString(cursor.getColumnIndex(KEY_MINIMAP_URL));
			if(minimapUrl != null) {
				downloadObjects.add(dse.build(minimapUrl));
			}
			
			cursor.close();
			
			// Get the communities
			CommunityStoreEditor cse = new CommunityStoreEditor(getDatabase());
			Cursor communitiesCursor = this.getDatabase().getReadableDatabase().query(
					"communities_trails",
					new String[] {"id_community"},
					"id_trail = "+id,
					null,null,null,null);
			while(communitiesCursor.moveToNext()) {
				downloadObjects.addAll(
						cse.getDownloadObjects(
								communitiesCursor.getLong(communitiesCursor.getColumnIndex("id_community"))
								)
						);
			}
			communitiesCursor.close();
			
			// Get the medias
			MediaStoreEditor mse = new MediaStoreEditor(getDatabase());
			Cursor mediasCursor = this.getDatabase().getReadableDatabase().query(
					"trails_medias",
					new String[] {"id_media"},
					"id_trail = "+id,
					null,null,null,null);
			while(mediasCursor.moveToNext()) {
				downloadObjects.addAll(
						mse.getDownloadObjects(
								mediasCursor.getLong(mediasCursor.getColumnIndex("id_media"))
								)
						);
			}
			mediasCursor.close();
			
			// Get categories
			CategoryStoreEditor cse2 = new CategoryStoreEditor(getDatabase());
			Cursor catCursor = this.getDatabase().getReadableDatabase().query(
					"trails_categories",
					new String[] {"id_category"},
					"id_trail = "+id,
					null,null,null,null);
			while(catCursor.moveToNext()) {
				downloadObjects.addAll(
						cse2.getDownloadObjects(
								catCursor.getLong(catCursor.getColumnIndex("id_category"))
								)
						);
			}
			catCursor.close();
			
			// Get the places
			PlaceStoreEditor pse = new PlaceStoreEditor(getDatabase());
			Cursor placeCursor = this.getDatabase().getReadableDatabase().query(
					RELATION_TRAILS_POIS,
					new String[] {"id_poi"},
					"id_trail = "+id,
					null,null,null,null);
			while(placeCursor.moveToNext()) {
				downloadObjects.addAll(
						pse.getDownloadObjects(
								placeCursor.getLong(placeCursor.getColumnIndex("id_poi"))
								)
						);
			}
			placeCursor.close();
			
		} else {
			cursor.close();
		}
		return downloadObjects;
	}

	/**
	 * Serializes the whole trail with the shared object mapper, overwriting any earlier file for
	 * the same id; errors are only logged.
	 */
	private void writeTrailsJSON(Trails trail) {
		// Persist the trail base information in a JSON file on disk
		File file = getTrailJSONFile(trail.getId());
		
		// Write the JSON in the file
		try {
			JsonUtils.getObjectMapper().writeValue(file, trail);
		} catch (Exception e) {
			GLog.w("TrailStoreEditor", "Unable to save the JSON file "+file.getAbsolutePath(), e);
		}
	}
	
	/**
	 * On an InvalidFormatException the file is rewritten by fixOldJSONFormat and read once more.
	 * That catch has to come before the IOException one, since it is a subclass of IOException.
	 * Every other failure is logged and the method returns null.
	 */
	private Trails readTrailsJSON(long id) {
		// Find the trail base information JSON file
		File file = getTrailJSONFile(id);
		ObjectMapper mapper = JsonUtils.getObjectMapper();
		try {
			return mapper.readValue(file, Trails.class);
		} catch (InvalidFormatException e) {
			fixOldJSONFormat(file);
			try {
				// try a new time, we may have fixed the problem
				return mapper.readValue(file, Trails.class);
			} catch(IOException e2) {
				GLog.w("TrailStoreEditor", "Unable to read the JSON file "+file.getAbsolutePath(), e2);
			}
		} catch (IOException e) {
			GLog.w("TrailStoreEditor", "Unable to read the JSON file "+file.getAbsolutePath(), e);
		}
		return null;
	}

	/**
	 * The file name is the SHA-1 of a fixed prefix plus the id, e.g. the hash of
	 * "json.data.trail.42" for trail 42, under a trails folder of the current storage path; a
	 * change of storage path makes earlier files unreachable from here. mkdirs runs on every call
	 * and its false result when the folder exists is ignored.
	 */
	private static File getTrailJSONFile(long id) {
		String sha1 = CryptoUtils.SHA1("json.data.trail."+id);
		String storagePath = GLVStorageOptions.getCurrentStoragePath()+File.separator+"trails";
		(new File(storagePath)).mkdirs(); // Create required directory
		return new File(storagePath+File.separator+sha1);
	}
	
	private void deleteTrailsJSON(long id) {
		File file = getTrailJSONFile(id);
		file.delete();
	}
	
	/**
	 * Rewrites a country object whose id is a two-letter string so the id becomes the number 0,
	 * parses the patched text into a Trails and writes it back through the mapper. If parsing
	 * still fails, the error is logged, the file stays unchanged and the retry in readTrailsJSON
	 * fails in turn.
	 */
	private void fixOldJSONFormat(File file) {
		try {
			String fileContent = FileUtils.getContentsOfFile(file);
			fileContent = fileContent.replaceAll("\\\"country\\\"\\:\\{\\\"id\\\":\\\"[A-z]{2}\\\"\\,", "\"country\":{\"id\":0,");
			System.out.println(fileContent);
			ObjectMapper mapper = JsonUtils.getObjectMapper();
			Trails trail = mapper.readValue(fileContent, Trails.class);
			mapper.writeValue(file, trail);
			System.out.println(trail.toString());
		} catch (IOException e) {
			GLog.w(this, "Error while trying to fix a JSON invalid file", e);
		} catch (PatternSyntaxException e) {
			GLog.w(this, "Error while trying to fix a JSON invalid file", e);
		}
	}

	/**
	 * Returns null at once when there is no behavior or its accuracy is -1. Otherwise it parses
	 * the stored WKT trace as a LineString, reverses it when the behavior says so, and asks the
	 * maps client to snap it using the behavior's engine and accuracy. Any failure, including a
	 * trace that is not a LineString, is logged and gives null.
	 */
	private RoutingResult queryRouteJSON(Trails trails, TrailDownloadBehavior behavior) {
        if (behavior == null || TrailDownloadBehavior.accuracyOf(behavior) == -1) return null;

	    try {
            GLVMapsApiClient mapsClient = GLMapsApiClientFactory.getApiClient(SityAPIKey.getAppKey());
            // The client carries the app key and the account's auth token before the snap request
            // is sent.
            mapsClient.setUserSSOToken(GLVSityAccountDataManager.instance().getAuthTokenSynchronous());

            WKTReader reader = new WKTReader();
            LineString linestring = (LineString) reader.read(trails.getTrace_wkt());

            String engine = TrailDownloadBehavior.engineOf(behavior);
            int accuracy = TrailDownloadBehavior.accuracyOf(behavior);
            // With the preference unset the default "10" gives a simplification of 10; a
            // non-numeric value throws a NumberFormatException, which the catch below turns into
            // null.
            int simplification = Integer.parseInt(App.getPreferences().getString("app.debug.snappingEngine.uniform", "10"));
            boolean inversed = TrailDownloadBehavior.inverseOf(behavior);
            LocationPath path = new LocationPath(linestring);
            if (inversed) {
                path = path.reversedLocationPath();
            }
            // The language code from the app resources is sent with the snap request.
            String language = App.getGlobalResources().getString(R.string.current_language_code);

            return mapsClient.snap(path, engine, accuracy, simplification, true, true, language);
        } catch(Exception e) {
            GLog.w("TrailStoreEditor", "Unable to query the routing JSON", e);
            return null;
        }
    }

	/**
	 * Writes a file only when the query produced a result; a failed write is logged and otherwise
	 * ignored.
	 */
	private void writeRouteJSON(Trails trail, TrailDownloadBehavior behavior) {
        RoutingResult result = queryRouteJSON(trail, behavior);
        if (result != null) {
            try {
                File file = getRouteJSONFile(trail.getId());
                JsonUtils.getObjectMapper().writeValue(file, result);
            } catch(Exception e) {
                GLog.w("TrailStoreEditor", "Unable to write the routing JSON", e);
            }
        }
	}

	/**
	 * Same folder as the trail JSON, but the different hash prefix gives the routing file its own
	 * name for the same id.
	 */
	private static File getRouteJSONFile(long id) {
		String sha1 = CryptoUtils.SHA1("json.routing.trail."+id);
		String storagePath = GLVStorageOptions.getCurrentStoragePath()+File.separator+"trails";
		(new File(storagePath)).mkdirs(); // Create required directory
		return new File(storagePath+File.separator+sha1);
	}

	/**
	 * Gives null when the file is missing or cannot be parsed, after logging the error.
	 */
	private RoutingResult readOptimizedRouteJSON(long id) {
        File file = getRouteJSONFile(id);
        ObjectMapper mapper = JsonUtils.getObjectMapper();
	    try {
            return mapper.readValue(file, RoutingResult.class);
        }catch(Exception e) {
            GLog.w("TrailStoreEditor", "Unable to read the routing JSON", e);
            return null;
        }
    }

    private void deleteRouteJSON(long id) {
        File file = getRouteJSONFile(id);
        file.delete();
    }

    /**
     * Public read of the stored routing result; null when none was ever written or it was deleted
     * by replace or remove.
     */
    public RoutingResult getRoute(long id) {
	    return readOptimizedRouteJSON(id);
    }
}
