/*
 * Stores places (Pois) in the pois table plus link tables and one JSON file per place, and
 * rebuilds them from that storage. insert writes the pois row first, then the community, user,
 * category, media, folder and symbol-download links through the sibling editors, and finally
 * serialises the whole object to JSON. remove drops those links, the JSON file and then the row.
 * build gives a non-detailed place from the row and its joins, while buildComplete reads the JSON
 * for the detailed form and copies a few fields from build. insert, remove and buildComplete
 * derive the same JSON file name from the place id.
 */
package com.belveria.data.db.editors;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelin.libs.storage.GLVStorageOptions;
import com.fenvelin.libs.util.CryptoUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.belveria.entities.AdminAreas;
import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.Folders;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.PoisMedias;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.TrailsPois;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.belveria.data.db.DataDatabase;
import com.belveria.data.entities.DownloadObject;
import com.belveria.utils.DBUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaceStoreEditor extends StoreEditor<Pois>
{
    /**
     * Public because STUserStoreEditor queries this table when deciding whether a user is still
     * referenced.
     */
    public static final String TABLE_POIS = "pois";
    /**
     * Link table between trails and places, holding id_trail, id_poi and order_poi; read by
     * buildForTrail and getBindingsForRelation.
     */
    private static final String RELATION_TRAILS_POIS = "trails_pois";

    //-----------------------------------------------------

    public PlaceStoreEditor(DataDatabase db){
        super(db);
    }

    //-----------------------------------------------------

    @Override
    public void insert(Pois p) {

        // The six language names are stored as separate columns, while the admin areas, commune
        // and country further down are each reduced to one string before storing.
        ContentValues v = new ContentValues();
        v.put("id", p.getId());
        v.put("latitude",p.getLatitude());
        v.put("longitude",p.getLongitude());
        v.put("altitude",p.getAltitude());
        v.put("name_fr",p.getNameFr());
        v.put("name_en",p.getNameEn());
        v.put("name_nl",p.getNameNl());
        v.put("name_de",p.getNameDe());
        v.put("name_es",p.getNameEs());
        v.put("name_it",p.getNameIt());
        v.put("status",p.getStatus());

        // The date is stored as epoch milliseconds, which build turns back into a Date, so a null
        // date must be written as SQL NULL rather than dereferenced.
        if(p.getCreationDate() == null)
            v.putNull("creation_date");
        else
            v.put("creation_date",p.getCreationDate().getTime());

        v.put("trails_specific",p.getTrailsSpecific());

        // A user object whose id is null is stored as no user, the same test the user-link block
        // below uses before inserting the user row.
        if(p.getIdUserCreator() == null || p.getIdUserCreator().getUserId() == null)
            v.putNull("id_user");
        else
            v.put("id_user",p.getIdUserCreator().getUserId());


        if(p.getIdUserOwner() == null || p.getIdUserOwner().getUserId() == null)
            v.putNull("id_user_owner");
        else
            v.put("id_user_owner",p.getIdUserOwner().getUserId());

        if(p.getAdmin1() == null)
            v.putNull("admin1");
        else{
            // GLSTLocaleHelper.translate receives the six language names and its single result is
            // what is stored, so build can only restore that one string for the area.
            v.put("admin1", GLSTLocaleHelper.translate(
                    p.getAdmin1().getNameFr(),
                    p.getAdmin1().getNameEn(),
                    p.getAdmin1().getNameNl(),
                    p.getAdmin1().getNameDe(),
                    p.getAdmin1().getNameEs(),
                    p.getAdmin1().getNameIt()));
        }
        if(p.getAdmin2() == null)
            v.putNull("admin2");
        else{
            v.put("admin2", GLSTLocaleHelper.translate(
                    p.getAdmin2().getNameFr(),
                    p.getAdmin2().getNameEn(),
                    p.getAdmin2().getNameNl(),
                    p.getAdmin2().getNameDe(),
                    p.getAdmin2().getNameEs(),
                    p.getAdmin2().getNameIt()));
        }
        if(p.getCommune() == null)
            v.putNull("commune");
        else{
            v.put("commune",GLSTLocaleHelper.translate(
                    p.getCommune().getNameFr(),
                    p.getCommune().getNameEn(),
                    p.getCommune().getNameNl(),
                    p.getCommune().getNameDe(),
                    p.getCommune().getNameEs(),
                    p.getCommune().getNameIt()));
        }
        if(p.getCountry() == null)
            v.putNull("country");
        else{
            v.put("country",GLSTLocaleHelper.translate(
                    p.getCountry().getNameFr(),
                    p.getCountry().getNameEn(),
                    p.getCountry().getNameNl(),
                    p.getCountry().getNameDe(),
                    p.getCountry().getNameEs(),
                    p.getCountry().getNameIt()));
        }

        // Only the category id is kept here; build looks the category up again through
        // CategoryStoreEditor.
        if(p.getMainCategory() == null)
            v.putNull("main_category");
        else{
            v.put("main_category",p.getMainCategory().getId());
        }

        v.put("is_pro",p.getIsPro());
        v.put("icon_symbol",p.getUrlSymbol());


        // insertOrThrow throws if the row cannot be written, so none of the link rows or the JSON
        // file below are created in that case.
        getDatabase().getWritableDatabase().insertOrThrow(TABLE_POIS,"",v);

        {
            CommunityStoreEditor communityEditor = new CommunityStoreEditor(getDatabase());
            Communities community = p.getIdCommunityOwner();
            // The community link is written only when the community has an id, because the link
            // row needs it.
            if (community != null && community.getId() != null)
                communityEditor.insertFor(community, "communities_pois", p.getId().intValue());
        }
        {
            // Creator and owner rows go into the users table only when they carry a user id, since
            // STUserStoreEditor.insert calls intValue on that id.
            STUserStoreEditor userEditor = new STUserStoreEditor(getDatabase());
            STUsers creatorUser = p.getIdUserCreator();
            STUsers ownerUser = p.getIdUserOwner();
            if( creatorUser != null && creatorUser.getUserId() !=null ){
                userEditor.insert(creatorUser);
            }
            if( ownerUser != null && ownerUser.getUserId() !=null ){
                userEditor.insert(ownerUser);
            }
        }
        {
            CategoryStoreEditor catEditor = new CategoryStoreEditor(getDatabase());
            for(Categories cat : p.getCategoriesCollection())
                catEditor.insertFor(cat, "pois_categories",p.getId().intValue());

        }
        {
            MediaStoreEditor mediaEditor = new MediaStoreEditor(getDatabase());
            for (PoisMedias m : p.getPoisMediasCollection()){
                // The media order from each PoisMedias entry is passed along so the link row keeps
                // the display order.
                mediaEditor.insertFor(m.getMedias(),"pois_medias",p.getId().intValue(),m.getOrderMedia());
            }

        }
        {
            FolderStoreEditor folderEditor = new FolderStoreEditor(getDatabase());
            for (Folders f : p.getFoldersCollection())
                folderEditor.insertFor(f, "folders_pois", p.getId().intValue(), null);
        }
        {
            // A download entry is queued only for a non-empty symbol URL, registered against the
            // pois owner type and this place id.
            if(p.getUrlSymbol()!=null && !p.getUrlSymbol().equals("")) {
                DownloadStoreEditor downloadEditor = new DownloadStoreEditor(getDatabase());
                downloadEditor.insertFor(new DownloadObject(p.getUrlSymbol(), 0L), "pois", p.getId().intValue());
            }
        }



        //write JSON value
        try{
            // The file name is the SHA-1 of "json.data.place." plus the id, so place 42 hashes
            // "json.data.place.42" and is stored under the current storage path in a places
            // folder.
            String locName = CryptoUtils.SHA1("json.data.place."+p.getId());
            String folderPath = GLVStorageOptions.getCurrentStoragePath() + File.separator + "places";
            File folder = new File(folderPath);
            folder.mkdirs();
            String tmpPath = folderPath + File.separator + locName;
            File tmpFile = new File(tmpPath);
            // The whole Pois object is serialised, including the collections, which is what
            // buildComplete later reads back in full.
            JsonUtils.getObjectMapper().writeValue(tmpFile,p);
        }
        catch (Exception ex){
            // At this point the table rows and links are already written, so a failure here leaves
            // them in place while the caller gets a RuntimeException.
            throw new RuntimeException("Unable to save the JSON file of the place "+p.getId());
        }

    }

    @Override
    public void update(Pois p) {

    }

    @Override
    public void remove(Pois p) {

        {
            // The community link is removed with the owner community the caller's object carries,
            // so the object must match what was inserted.
            if(p.getIdCommunityOwner()!=null){
                CommunityStoreEditor communityEditor = new CommunityStoreEditor(getDatabase());
                communityEditor.removeFor(p.getIdCommunityOwner(), "communities_pois", p.getId().intValue());
            }
        }
        {
            CategoryStoreEditor catEditor = new CategoryStoreEditor(getDatabase());
            for(Categories cat : p.getCategoriesCollection())
                catEditor.removeFor(cat, "pois_categories", p.getId().intValue());

        }
        {
            MediaStoreEditor mediaEditor = new MediaStoreEditor(getDatabase());
            for (PoisMedias m : p.getPoisMediasCollection()){
                mediaEditor.removeFor(m.getMedias(),"pois_medias",p.getId().intValue());
            }

        }
        {
            // The list links that insert wrote through FolderStoreEditor.insertFor; a place built
            // from the database carries no lists, so every link of the place goes.
            getDatabase().getWritableDatabase().delete(FolderStoreEditor.RELATION_FOLDERS_POIS,"id_poi = ?",new String[]{p.getId()+""});
        }
        {

            // Every trail link of this place is removed by place id, whatever trails the object
            // itself lists.
            new TrailStoreEditor(getDatabase()).removeAllForPlace(p.getId());

        }
        {
            DownloadStoreEditor downloadEditor = new DownloadStoreEditor(getDatabase());
            downloadEditor.removeFor(new DownloadObject(p.getUrlSymbol(), 0L), "pois", p.getId().intValue());
        }
        {
            if(p.getIdUserCreator()!=null) {
                STUserStoreEditor userEditor = new STUserStoreEditor(getDatabase());
                // A user row is deleted only if no trail, place or folder still refers to it.
                userEditor.removeUserIfOrphan(p.getIdUserCreator());
            }
        }
        {
            if(p.getIdUserOwner()!=null) {
                STUserStoreEditor userEditor = new STUserStoreEditor(getDatabase());
                userEditor.removeUserIfOrphan(p.getIdUserOwner());
            }
        }

        //delete JSON value
        {
            // Same name derivation as in insert; File.delete reports a missing file through its
            // return value, which is ignored here.
            String locName = CryptoUtils.SHA1("json.data.place."+p.getId());
            String folderPath = GLVStorageOptions.getCurrentStoragePath() + File.separator + "places";
            String tmpPath = folderPath + File.separator + locName;
            File tmpFile = new File(tmpPath);
            tmpFile.delete();
        }

        //delete in tables
        getDatabase().getWritableDatabase().delete(TABLE_POIS,"id = ?",new String[]{p.getId()+""});
    }


    @Override
    public Pois build(long id) {

        Cursor c = getDatabase().getReadableDatabase()
                .query(TABLE_POIS, null, "id = " + id, null, null, null, null);
        Pois result;
        // No matching row gives null; otherwise only the first place built from the cursor is
        // returned.
        if(c.getCount()==0) {
            result = null;
        }
        else{

            List<Pois> places = build(c);
            result = places.get(0);
        }
        c.close();

        return result;

    }

    /**
     * Returns the detailed place from the JSON file written by insert, or null when the file
     * cannot be read or parsed, or when any later step throws, since every exception is caught and
     * only logged.
     */
    public Pois buildComplete(long id) {

        //read JSON file
        try{
            String locName = CryptoUtils.SHA1("json.data.place."+id);
            String folderPath = GLVStorageOptions.getCurrentStoragePath() + File.separator + "places";
            File folder = new File(folderPath);
            folder.mkdirs();
            String tmpPath = folderPath + File.separator + locName;
            File tmpFile = new File(tmpPath);
            Pois result = JsonUtils.getObjectMapper().readValue(tmpFile,Pois.class);
            // The JSON copy holds every field, so the place is marked detailed, unlike the places
            // made by build(Cursor).
            result.setDetailed(true);

            WKTReader wktReader = new WKTReader();
            // The location is rebuilt from the stored WKT text; a geometry that is not a point
            // makes the cast throw, and null is returned.
            Point g =  (Point)wktReader.read(result.getLocation_wkt());
            result.setLocation(g);

            //complete for category, owner and minimap
            Pois r = build(id);
            result.setCategoriesCollection(r.getCategoriesCollection());
            result.setIdCommunityOwner(r.getIdCommunityOwner());
            result.setIdUserOwner(r.getIdUserOwner());
            result.setMinimapUrl(r.getMinimapUrl());
            return result;
        }
        catch (Exception ex){
            GLog.w("PlaceStoreEditor","Unable to read the JSON file of the place "+id);
            return null;
        }
    }


    /**
     * Maps every remaining cursor row to a non-detailed place and leaves closing the cursor to the
     * caller. Each row triggers further queries for categories, media, community and users.
     */
    @Override
    public List<Pois> build(Cursor c) {

        List<Pois> result = new ArrayList<>();
        while(c.moveToNext()){
            Pois p = new Pois();
            p.setDetailed(false);
            p.setId(c.getInt(DBUtils.getFirstColumnIndex(c,"id")));
            p.setNameFr(c.getString(DBUtils.getFirstColumnIndex(c,"name_fr")));
            p.setNameEn(c.getString(DBUtils.getFirstColumnIndex(c,"name_en")));
            p.setNameNl(c.getString(DBUtils.getFirstColumnIndex(c,"name_nl")));
            p.setNameDe(c.getString(DBUtils.getFirstColumnIndex(c,"name_de")));
            p.setNameEs(c.getString(DBUtils.getFirstColumnIndex(c,"name_es")));
            p.setNameIt(c.getString(DBUtils.getFirstColumnIndex(c,"name_it")));

            p.setStatus(c.getString(c.getColumnIndex("status")));
            p.setTrailsSpecific(c.getInt(c.getColumnIndex("trails_specific")));
            if(c.isNull(c.getColumnIndex("creation_date"))){
                p.setCreationDate(null);
            }
            else {
                Date creationDate = new Date(c.getLong(c.getColumnIndex("creation_date")));
                p.setCreationDate(creationDate);
            }

            p.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
            p.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
            p.setAltitude(c.getDouble(c.getColumnIndex("altitude")));

            GeometryFactory geometryFactory = new GeometryFactory();
            // JTS coordinates are x, y, z, so longitude goes first, then latitude, then altitude.
            Point location = geometryFactory.createPoint(new Coordinate(p.getLongitude(),p.getLatitude(),p.getAltitude()));
            p.setLocation(location);

            if(c.isNull(c.getColumnIndex("admin1"))){
                p.setAdmin1(null);
            }
            else {
                AdminAreas area = new AdminAreas();
                // The area is rebuilt from the single name insert stored, given to setNameAll.
                area.setNameAll(c.getString(c.getColumnIndex("admin1")));
                p.setAdmin1(area);
            }

            if(c.isNull(c.getColumnIndex("admin2"))){
                p.setAdmin2(null);
            }
            else {
                AdminAreas area = new AdminAreas();
                area.setNameAll(c.getString(c.getColumnIndex("admin2")));
                p.setAdmin2(area);
            }

            if(c.isNull(c.getColumnIndex("commune"))){
                p.setCommune(null);
            }
            else {
                AdminAreas area = new AdminAreas();
                area.setNameAll(c.getString(c.getColumnIndex("commune")));
                p.setCommune(area);
            }

            // A null is_pro stays null instead of reading as a number.
            if(c.isNull(c.getColumnIndex("is_pro"))){
                p.setIsPro(null);
            }
            else
                p.setIsPro(c.getInt(c.getColumnIndex("is_pro")));

            {
                //get categories
                CategoryStoreEditor editor = new CategoryStoreEditor(getDatabase());
                // The main category is rebuilt by id through CategoryStoreEditor, and the full
                // category list comes from the pois_categories link table.
                Categories mainCategory = editor.build(c.getInt(c.getColumnIndex("main_category")));
                p.setMainCategory(mainCategory);
                List<Categories> categories = editor.buildForPlace(p.getId());
                // The setters take an ArrayList, hence the raw casts of the lists returned by the
                // sibling editors.
                p.setCategoriesCollection((ArrayList) categories);
            }
            {
                //get medias
                MediaStoreEditor editor = new MediaStoreEditor(getDatabase());
                List<PoisMedias> medias = editor.buildForPlace(p.getId());
                p.setPoisMediasCollection((ArrayList) medias);

            }
            {
                //get community owner
                CommunityStoreEditor editor = new CommunityStoreEditor(getDatabase());
                Communities community = editor.buildForPlace(p.getId());
                p.setIdCommunityOwner(community);

            }

            {
                // The creator and owner are looked up only for non-null ids; otherwise those
                // fields keep the value set by the Pois constructor.
                if (!(c.isNull(c.getColumnIndex("id_user")))){
                    STUserStoreEditor userEditor = new STUserStoreEditor(getDatabase());
                    p.setIdUserCreator(userEditor.build((int)c.getLong(c.getColumnIndex("id_user"))));
                }
                if (!(c.isNull(c.getColumnIndex("id_user_owner")))){
                    STUserStoreEditor userEditor = new STUserStoreEditor(getDatabase());
                    p.setIdUserOwner(userEditor.build((int)c.getLong(c.getColumnIndex("id_user_owner"))));
                }

            }

            {
                //get symbol url
                p.setUrlSymbol(c.getString(c.getColumnIndex("icon_symbol")));

            }


            result.add(p);
        }

        return result;
    }



    /**
     * Returns the trail's places in order_poi order, each paired with its position. A link whose
     * place row is missing yields an entry holding a null place.
     */
    public List<TrailsPois> buildForTrail(int idTrail){
        Cursor c = getDatabase().getReadableDatabase().query(RELATION_TRAILS_POIS,null,"id_trail = "+idTrail,null,null,null,"order_poi");
        List<TrailsPois> places = new ArrayList<>();
        while(c.moveToNext()){
            TrailsPois r = new TrailsPois();
            r.setOrderPoi(c.getInt(c.getColumnIndex("order_poi")));
            Pois p = build(c.getInt(c.getColumnIndex("id_poi")));
            r.setPois(p);
            places.add(r);
        }

        c.close();
        return places;
    }



    /**
     * Only the trails_pois table is accepted, and for it the ids of the trails linked to the given
     * place are returned; any other name throws IllegalArgumentException.
     */
    public List<Long> getBindingsForRelation(String TABLE_NAME, long value) {
        List<Long> result = new ArrayList<>();
        if(TABLE_NAME.equals(RELATION_TRAILS_POIS)){
            Cursor c = getDatabase().getReadableDatabase()
                    .query(RELATION_TRAILS_POIS,new String[]{"id_trail"},"id_poi = "+value,null,null,null,null);
            while(c.moveToNext()) {
                long idTrail = c.getLong(c.getColumnIndex("id_trail"));
                result.add(idTrail);
            }
            c.close();
        }
        else{
            throw new IllegalArgumentException("Not a relation table");
        }
        return result;
    }

    /**
     * Collects what must be downloaded for a place: its symbol, then whatever the linked
     * communities, media and categories report. Entries shared by several of them are not merged.
     */
    public List<DownloadObject> getDownloadObjects(long idPoi){
        DownloadStoreEditor downloadEditor = new DownloadStoreEditor(getDatabase());
        List<DownloadObject> result = new ArrayList<>();

        //symbol file
        Cursor c = getDatabase().getReadableDatabase()
                .query(TABLE_POIS,new String[]{"icon_symbol"},"id = "+idPoi,null,null,null,null);
        // A pois row with this id must exist, because the column is read right after moveToFirst
        // without checking its result.
        c.moveToFirst();
        String symbolUrl = c.getString(c.getColumnIndex("icon_symbol"));
        // A null symbol URL adds nothing to the list.
        if(symbolUrl!=null){
            result.add(downloadEditor.build(symbolUrl));
        }

        c.close();


        //communities
        CommunityStoreEditor communityEditor = new CommunityStoreEditor(getDatabase());
        // The link tables are read directly by place id, and each linked id is passed on to that
        // editor's own getDownloadObjects.
        c = getDatabase().getReadableDatabase()
                .query("communities_pois",new String[]{"id_community"},"id_poi = "+idPoi,null,null,null,null);
        while(c.moveToNext()){
            result.addAll(communityEditor.getDownloadObjects(c.getLong(c.getColumnIndex("id_community"))));
        }

        c.close();

        //media
        MediaStoreEditor mediaEditor = new MediaStoreEditor(getDatabase());
        c = getDatabase().getReadableDatabase()
                .query("pois_medias",new String[]{"id_media"},"id_poi = "+idPoi,null,null,null,null);
        while(c.moveToNext()){
            result.addAll(mediaEditor.getDownloadObjects(c.getLong(c.getColumnIndex("id_media"))));
        }
        c.close();

        //categories
        CategoryStoreEditor categoryEditor = new CategoryStoreEditor(getDatabase());
        c = getDatabase().getReadableDatabase()
                .query("pois_categories",new String[]{"id_category"},"id_poi = "+idPoi,null,null,null,null);
        while(c.moveToNext()){
            result.addAll(categoryEditor.getDownloadObjects(c.getLong(c.getColumnIndex("id_category"))));
        }
        c.close();

        return result;
    }

}
