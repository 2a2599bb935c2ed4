package com.belveria.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.fenvelin.libs.db.DatabaseCreator;
import com.fenvelin.libs.db.SQLBuilder;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.reporting.CrashReporter;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryParams;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryResult;
import com.fenvelin.libs.sityapi.sorting.SortParams;
import com.fenvelin.libs.sorting.MultiLanguageNameableComparator;
import com.fenvelin.libs.sorting.ProximityComparator;
import com.fenvelin.libs.util.CryptoUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.maps.entities.RoutingResult;
import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.CommunitiesUsers;
import com.fenvelin.belveria.entities.Folders;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.PoisCriteria;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.belveria.entities.TrailsCriteria;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.fenvelin.universal.R;
import com.belveria.data.UserAuth;
import com.belveria.data.db.editors.CategoryStoreEditor;
import com.belveria.data.db.editors.CommunityStoreEditor;
import com.belveria.data.db.editors.DownloadStoreEditor;
import com.belveria.data.db.editors.FolderStoreEditor;
import com.belveria.data.db.editors.PlaceStoreEditor;
import com.belveria.data.db.editors.TrailStoreEditor;
import com.belveria.data.entities.DownloadObject;
import com.belveria.data.entities.Filters;
import com.belveria.data.entities.FutureAPITask;
import com.belveria.data.entities.MapDownloadBehavior;
import com.belveria.data.entities.ObjectDownloadBehavior;
import com.belveria.data.entities.ObjectIndex;
import com.belveria.data.entities.TrailDownloadBehavior;
import com.belveria.storage.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DataDatabase extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "datadb";

    public static final int DATABASE_VERSION = 19;
    public static final int MAX_UPLOAD_SEQUENTIAL_RETRIES = 3;
    public static final int MAX_UPLOAD_DIFFERED_RETRIES = 10;

    private static final String TABLE_COMMUNITIES = "communities";
    private static final String TABLE_TRAILS = "trails";
    private static final String TABLE_POIS = "pois";
    private static final String TABLE_CATEGORIES = "categories";
    private static final String TABLE_FOLDERS = "folders";
    private static final String TABLE_MEDIAS = "medias";
    private static final String TABLE_DOWNLOADS = "downloads";
    private static final String TABLE_DOWNLOADS_OBJECTS = "downloads_objects";
    private static final String TABLE_FUTURETASKS = "futuretasks";

    public DataDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DatabaseCreator creator = new DatabaseCreator(db);
        creator.executeScript(R.raw.sql_install_datadb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseCreator creator = new DatabaseCreator(db);
        // Each upgrade script runs only when the target is version 19 and takes the database
        // straight from its old version. Bumping DATABASE_VERSION means revising every branch, or
        // no script runs.
        if(oldVersion == 1 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_001);
        else if(oldVersion == 2 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_002);
        else if(oldVersion == 3 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_003);
        else if(oldVersion == 4 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_004);
        else if(oldVersion == 5 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_005);
        else if(oldVersion == 6 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_006);
        else if(oldVersion == 7 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_007);
        else if(oldVersion == 8 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_008);
        else if(oldVersion == 9 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_009);
        else if(oldVersion == 10 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_010);
        else if(oldVersion == 11 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_011);
        else if(oldVersion == 12 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_012);
        else if(oldVersion == 13 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_013);
        else if(oldVersion == 14 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_014);
        else if(oldVersion == 15 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_015);
        else if(oldVersion == 16 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_016);
        else if(oldVersion == 17 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_017);
        else if(oldVersion == 18 && newVersion == 19)
            creator.executeScript(R.raw.sql_upgrade_datadb_018);
    }

    @Override
    public void onConfigure (SQLiteDatabase db) {
    }

    /**
     * Fetch all the available current communities, sorted by proximity if a geolocation is provided, or by name if we don't have geolocation
     *
     * @param currentGeoLocation The current user geolocation
     * @return Communities sorted by proximity if a geolocation is provided, or by name if we don't have geolocation
     */
    public ArrayList<Communities> getCommunitiesPerDistance(Location currentGeoLocation) {
        SQLBuilder builder = new SQLBuilder(32);
        String strSql = builder.select("*").from(TABLE_COMMUNITIES).toSQL();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(strSql, null);
        CommunityStoreEditor editor = new CommunityStoreEditor(this);
        List<Communities> communities = editor.build(c);
        c.close();
        //Classement
        if(currentGeoLocation == null)
            Collections.sort(communities, new MultiLanguageNameableComparator(Locale.getDefault().getLanguage(), false));
        else
            Collections.sort(communities, new ProximityComparator(currentGeoLocation.getLatitude(),currentGeoLocation.getLongitude(), false));
        return (ArrayList<Communities>) communities;
    }

    /**
     * Fetch the communities details
     *
     * @param id The community id to fetch
     * @return The community requested
     */
    public Communities getCommunityDetails(long id) {
        CommunityStoreEditor editor = new CommunityStoreEditor(this);
        Communities community = editor.build(id);
        if (community == null)
            return null;
        community = editor.buildComplete(id);
        return community;
    }

    /**
     * Return the paginated results of the trails for the community passed as parameter
     *
     * @param communityId The community id
     * @param pagination The pagination
     * @param filterCriterias The filter criterias
     * @param sortParams The sort parameters
     * @return The paginated trails for this community id
     */
    public PaginatedQueryResult getTrailsForCommunity(long communityId, PaginatedQueryParams pagination,List<FilterCriteria> filterCriterias, SortParams sortParams) {
        //Copy the filtercriterias to be safer
        ArrayList<FilterCriteria> filterCriteriasCopy = new ArrayList<FilterCriteria>();
        if(filterCriterias != null)
            filterCriteriasCopy.addAll(filterCriterias);

        //Add the community related condition in the filters
        FilterCriteria communityFilter = new FilterCriteria();
        communityFilter.setFilterType("rel");
        communityFilter.setComparator("eq");
        communityFilter.setFieldType("numeric");
        communityFilter.setFieldName("community");
        communityFilter.setValue(communityId);
        filterCriteriasCopy.add(communityFilter);

        //Return the getTrails corresponding query
        return getTrails(pagination, filterCriteriasCopy, sortParams);
    }

    /**
     * Return the paginated results of the pois for the community passed as parameter
     *
     * @param communityId The community id
     * @param pagination The pagination
     * @param filterCriterias The filter criterias
     * @param sortParams The sort parameters
     * @return The paginated pois
     */
    public PaginatedQueryResult getPoisForCommunity(long communityId, PaginatedQueryParams pagination, List<FilterCriteria> filterCriterias, SortParams sortParams) {
        //Copy the filtercriterias to be safer
        ArrayList<FilterCriteria> filterCriteriasCopy = new ArrayList<FilterCriteria>();
        if(filterCriterias != null)
            filterCriteriasCopy.addAll(filterCriterias);

        //Add the community related condition in the filters
        FilterCriteria communityFilter = new FilterCriteria();
        communityFilter.setFilterType("rel");
        communityFilter.setComparator("eq");
        communityFilter.setFieldType("numeric");
        communityFilter.setFieldName("community");
        communityFilter.setValue(communityId);
        filterCriteriasCopy.add(communityFilter);

        //Return the getPois corresponding query
        return getPois(pagination, filterCriteriasCopy, sortParams);
    }

    /**
     * Return the paginated results of the trails for the user passed as parameter
     *
     * @param userId The user id
     * @param pagination The pagination
     * @param filterCriterias The filter criterias
     * @param sortParams The sort parameters
     * @return The paginated trails for this user id
     */
    public PaginatedQueryResult getTrailsForUser(long userId, PaginatedQueryParams pagination,List<FilterCriteria> filterCriterias, SortParams sortParams) {
        //Copy the filtercriterias to be safer
        ArrayList<FilterCriteria> filterCriteriasCopy = new ArrayList<FilterCriteria>();
        if(filterCriterias != null)
            filterCriteriasCopy.addAll(filterCriterias);

        //Add the user related condition in the filters
        FilterCriteria userFilter = new FilterCriteria();
        userFilter.setFilterType("rel");
        userFilter.setComparator("eq");
        userFilter.setFieldType("numeric");
        userFilter.setFieldName("user");
        userFilter.setValue(userId);
        filterCriteriasCopy.add(userFilter);

        //Return the getTrails corresponding query
        return getTrails(pagination, filterCriteriasCopy, sortParams);
    }

    /**
     * Return the paginated results of the pois for the user passed as parameter
     *
     * @param userId The user id
     * @param pagination The pagination
     * @param filterCriterias The filter criterias
     * @param sortParams The sort parameters
     * @return The paginated pois
     */
    public PaginatedQueryResult getPoisForUser(long userId, PaginatedQueryParams pagination,List<FilterCriteria> filterCriterias, SortParams sortParams) {
        //Copy the filtercriterias to be safer
        ArrayList<FilterCriteria> filterCriteriasCopy = new ArrayList<FilterCriteria>();
        if(filterCriterias != null)
            filterCriteriasCopy.addAll(filterCriterias);

        //Add the user related condition in the filters
        FilterCriteria userFilter = new FilterCriteria();
        userFilter.setFilterType("rel");
        userFilter.setComparator("eq");
        userFilter.setFieldType("numeric");
        userFilter.setFieldName("user");
        userFilter.setValue(userId);
        filterCriteriasCopy.add(userFilter);

        //Return the getPois corresponding query
        return getPois(pagination, filterCriteriasCopy, sortParams);
    }

    /**
     * Return the folders of a user
     *
     * @param userId The user id
     * @param pagination The pagination
     * @param filterCriterias The filter criterias
     * @param sortParams The sort parameters
     * @return The paginated folders
     */
    public PaginatedQueryResult getFoldersForUser(long userId, PaginatedQueryParams pagination,List<FilterCriteria> filterCriterias, SortParams sortParams) {
        //Copy the filtercriterias to be safer
        ArrayList<FilterCriteria> filterCriteriasCopy = new ArrayList<FilterCriteria>();
        if(filterCriterias != null)
            filterCriteriasCopy.addAll(filterCriterias);

        //Add the user related condition in the filters
        FilterCriteria userFilter = new FilterCriteria();
        userFilter.setFilterType("rel");
        userFilter.setComparator("eq");
        userFilter.setFieldType("numeric");
        userFilter.setFieldName("user");
        userFilter.setValue(userId);
        filterCriteriasCopy.add(userFilter);

        //Return the getFolders corresponding query
        return getFolders(pagination, filterCriteriasCopy, sortParams);
    }

    /**
     * Return the paginated results of the trails for the folder passed as parameter
     *
     * @param folderId The folder id
     * @param pagination The pagination
     * @param filterCriterias The filter criterias
     * @param sortParams The sort parameters
     * @return The paginated trails
     */
    public PaginatedQueryResult getTrailsForFolder(long folderId, PaginatedQueryParams pagination, List<FilterCriteria> filterCriterias, SortParams sortParams) {
        //Copy the filtercriterias to be safer
        ArrayList<FilterCriteria> filterCriteriasCopy = new ArrayList<FilterCriteria>();
        if(filterCriterias != null)
            filterCriteriasCopy.addAll(filterCriterias);

        //Add the folder related condition in the filters
        FilterCriteria communityFilter = new FilterCriteria();
        communityFilter.setFilterType("rel");
        communityFilter.setComparator("eq");
        communityFilter.setFieldType("numeric");
        communityFilter.setFieldName("folder");
        communityFilter.setValue(folderId);
        filterCriteriasCopy.add(communityFilter);

        //Return the getTrails corresponding query
        return getTrails(pagination, filterCriteriasCopy, sortParams);
    }

    /**
     * Return the paginated results of the pois for the folder passed as parameter
     *
     * @param folderId The folder id
     * @param pagination The pagination
     * @param filterCriterias The filter criterias
     * @param sortParams The sort parameters
     * @return The paginated pois
     */
    public PaginatedQueryResult getPoisForFolder(long folderId, PaginatedQueryParams pagination, List<FilterCriteria> filterCriterias, SortParams sortParams) {
        //Copy the filtercriterias to be safer
        ArrayList<FilterCriteria> filterCriteriasCopy = new ArrayList<FilterCriteria>();
        if(filterCriterias != null)
            filterCriteriasCopy.addAll(filterCriterias);

        //Add the folder related condition in the filters
        FilterCriteria communityFilter = new FilterCriteria();
        communityFilter.setFilterType("rel");
        communityFilter.setComparator("eq");
        communityFilter.setFieldType("numeric");
        communityFilter.setFieldName("folder");
        communityFilter.setValue(folderId);
        filterCriteriasCopy.add(communityFilter);

        //Return the getPois corresponding query
        return getPois(pagination, filterCriteriasCopy, sortParams);
    }

    /**
     * Return the paginated results of the pois for the current user in the database
     *
     * @param pagination The pagination
     * @param filters The filters
     * @return The paginated place results
     */
    public PaginatedQueryResult getMyPois(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) {
        long currentUserId = UserAuth.authenticatedUser().getID();
        ArrayList<FilterCriteria> criteriaClone = new ArrayList<>();

        //Create filter criteria for user
        FilterCriteria userCriteria = new FilterCriteria();
        userCriteria.setFilterType("rel");
        userCriteria.setComparator("eq");
        userCriteria.setFieldType("numeric");
        userCriteria.setFieldName("user");
        userCriteria.setValue(currentUserId);
        criteriaClone.add(userCriteria);

        // Filters are copied behind the user criterion into criteriaClone, which is passed on.
        if(filters!=null)
            criteriaClone.addAll(filters);

        //Return the calculated result
        return getPois(pagination, criteriaClone, sort);
    }

    /**
     * Return the paginated results of the trails for the current user in the database
     *
     * @param pagination The pagination
     * @param filters The filters
     * @return The paginated trail results
     */
    public PaginatedQueryResult getMyTrails(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) {
        long currentUserId = UserAuth.authenticatedUser().getID();
        ArrayList<FilterCriteria> criteriaClone = new ArrayList<>();

        //Create filter criteria for user
        FilterCriteria userCriteria = new FilterCriteria();
        userCriteria.setFilterType("rel");
        userCriteria.setComparator("eq");
        userCriteria.setFieldType("numeric");
        userCriteria.setFieldName("user");
        userCriteria.setValue(currentUserId);
        criteriaClone.add(userCriteria);

        if(filters!=null)
            criteriaClone.addAll(filters);

        //Return the calculated result
        return getTrails(pagination, criteriaClone, sort);
    }

    /**
     * Return the paginated results of the folders for the current user in the database
     *
     * @param pagination The pagination
     * @param filters The filters
     * @return The paginated folder results
     */
    public PaginatedQueryResult getMyFolders(PaginatedQueryParams pagination, ArrayList<FilterCriteria> filters, SortParams sort) {
        ArrayList<FilterCriteria> criteriaClone = new ArrayList<>();
        if(filters!=null)
            criteriaClone.addAll(filters);

        //Return the calculated result
        return getFolders(pagination, filters, sort);
    }

    /**
     * Return the paginated results of the trails for the parameters passed
     *
     * @param pagination The pagination
     * @param filters The filters
     * @return The paginated trail results
     */
    public PaginatedQueryResult getTrails(PaginatedQueryParams pagination, List<FilterCriteria> filters, SortParams sort) {
        //Filters and limits
        FilterScriptBuilder filterBuilder = new FilterScriptBuilder("trails",filters);
        String filterScript = filterBuilder.toSQLFilter();
        OrderScriptBuilder orderBuilder = new OrderScriptBuilder(sort);
        String orderScript = orderBuilder.toSQLFilter();

        boolean mustPaginate = true;

        //Check if we need to do that in memory. We know we'll need to do it in memory if we sort on something else than the sql db fields
        if(sort!=null && (sort.getFieldName().equals("depart") || sort.getFieldName().equals("location"))) {
            mustPaginate = false;
        }
        // A proximity filter is tested against a bounding box in Java after loading, so SQL LIMIT
        // would page over rows that are later dropped.
        if(filterBuilder.getProximityFilter() != null) {
            mustPaginate = false;
        }

        //Create the sql db queries
        SQLBuilder trailsQueryBuilder = new SQLBuilder().select("*").from(TABLE_TRAILS).append(filterScript);
        int totalResults = 0;
        int totalPages = 0;
        // The SQL order is kept even on the in-memory path, so ties left by the proximity sort
        // keep the database order.
        if(orderScript != null && !orderScript.equals(""))//Even if we need to order in memory we use this order
            trailsQueryBuilder.orderBy(orderScript);
        //pagination sql db limit
        if(mustPaginate) {
            // Page numbers are 1-based. Page 3 with size 20 gives OFFSET 40 and LIMIT 20.
            trailsQueryBuilder.limit((pagination.getPageNumber() - 1) * pagination.getPageSize(), pagination.getPageSize());
            SQLBuilder countBuilder = new SQLBuilder().select("count(*)").from(TABLE_TRAILS).append(filterScript);
            String htmlString = countBuilder.toSQL();
            Cursor cTotal = getReadableDatabase().rawQuery(htmlString, null);
            cTotal.moveToFirst();
            totalResults =  cTotal.getInt(0);
            // Integer division plus one: 40 results at size 20 give 3 pages, and 0 results give 1,
            // so an exact multiple reports one extra empty page.
            totalPages = totalResults/pagination.getPageSize()+1;
            cTotal.close();
        }
        String htmlString = trailsQueryBuilder.toSQL();

        //Get results from data
        Cursor c = getReadableDatabase().rawQuery(htmlString, null);
        TrailStoreEditor storeEditor = new TrailStoreEditor(this);
        List<Trails> trailsList = storeEditor.build(c);
        c.close();

        //If we need to perform in memory operations, do it !
        if(!mustPaginate) {
            //Remove the entries that do not comply with proximity filter
            if(filterBuilder.getProximityFilter() != null) {
                BBOX filterBBOX = (BBOX) filterBuilder.getProximityFilter().getValue();
                for(int i = 0; i< trailsList.size(); i++) {
                    com.fenvelin.libs.maps.Location locationTest = new com.fenvelin.libs.maps.Location(trailsList.get(i).getLatitude(), trailsList.get(i).getLongitude());
                    if(!filterBBOX.contains(locationTest)) {
                        //No more than the searched distance result
                        trailsList.remove(i);
                        // Stepping i back after a remove keeps the element that shifted into slot
                        // i from being skipped.
                        i--;
                    }
                }
            }

            // On the in-memory path the totals are taken after the proximity filter drops rows,
            // so they count only kept matches.
            totalResults = trailsList.size();
            totalPages = totalResults/pagination.getPageSize()+1;

            //Sort the list appropriately
            if(orderBuilder.getOrderBaseLocation() !=null) {
                com.fenvelin.libs.maps.Location locationTest = orderBuilder.getOrderBaseLocation();
                // For trails the descending flag is true when sort order is "desc".
                Collections.sort(trailsList, new ProximityComparator(locationTest.getLatitude(),locationTest.getLongitude(),sort.getSortOrder().equals("desc")));
            }

            //Generate the paginated results for that in memory operation
            ArrayList<Trails> trailsListPaginated = new ArrayList<Trails>();
            for(int i = 0; i< trailsList.size(); i++) {
                // Keeps indices from (page-1)*size to page*size-1. Page 2, size 10 keeps 10 to 19.
                if(i >= (pagination.getPageNumber()-1)*pagination.getPageSize() && i<=pagination.getPageNumber()*pagination.getPageSize()-1)
                    trailsListPaginated.add(trailsList.get(i));
            }
            trailsList = trailsListPaginated;
        }

        //Creates the paginated object
        PaginatedQueryResult pager = new PaginatedQueryResult();
        pager.setResults(trailsList);
        pager.setPageNumber(pagination.getPageNumber());
        pager.setPageSize(pagination.getPageSize());
        pager.setMaxPages(totalPages);
        pager.setTotalResults(totalResults);

        return pager;
    }

    /**
     * Return the paginated results of the places for the parameters passed
     *
     * @param pagination The pagination
     * @param filters The filters
     * @return The paginated place results
     */
    public PaginatedQueryResult getPois(PaginatedQueryParams pagination, List<FilterCriteria> filters, SortParams sort) {
        //Filters and limits
        FilterScriptBuilder filterBuilder = new FilterScriptBuilder("pois",filters);
        String filterScript = filterBuilder.toSQLFilter();
        OrderScriptBuilder orderBuilder = new OrderScriptBuilder(sort);
        String orderScript = orderBuilder.toSQLFilter();

        boolean mustPaginate = true;

        //Check if we need to do that in memory. We know we'll need to do it in memory if we sort on something else than the sql db fields
        if(sort!=null && (sort.getFieldName().equals("depart") || sort.getFieldName().equals("location"))) {
            mustPaginate = false;
        }
        if(filterBuilder.getProximityFilter() != null) {
            mustPaginate = false;
        }

        //Create query
        SQLBuilder placesQueryBuilder = new SQLBuilder().select("*").from(TABLE_POIS).append(filterScript);
        if(orderScript != null && !orderScript.equals(""))//Even if we need to order in memory we use this order
            placesQueryBuilder.orderBy(orderScript);
        int totalResults = 0;
        int totalPages = 0;
        //pagination limit
        if(mustPaginate) {
            placesQueryBuilder.limit((pagination.getPageNumber() - 1) * pagination.getPageSize(), pagination.getPageSize());
            SQLBuilder countBuilder = new SQLBuilder().select("count(*)").from(TABLE_POIS).append(filterScript);
            String htmlString = countBuilder.toSQL();
            Cursor cTotal = getReadableDatabase().rawQuery(htmlString, null);
            cTotal.moveToFirst();
            totalResults =  cTotal.getInt(0);
            totalPages = totalResults/pagination.getPageSize()+1;
            cTotal.close();
        }
        String htmlString = placesQueryBuilder.toSQL();

        Cursor c = getReadableDatabase().rawQuery(htmlString, null);
        PlaceStoreEditor storeEditor = new PlaceStoreEditor(this);
        List<Pois> poisList = storeEditor.build(c);
        c.close();

        //If we need to perform in memory operations, do it !
        if(!mustPaginate) {
            //Remove the entries that do not comply with proximity filter
            if(filterBuilder.getProximityFilter() != null) {
                BBOX filterBBOX = (BBOX) filterBuilder.getProximityFilter().getValue();
                for(int i = 0; i< poisList.size(); i++) {
                    com.fenvelin.libs.maps.Location locationTest = new com.fenvelin.libs.maps.Location(poisList.get(i).getLatitude(), poisList.get(i).getLongitude());
                    if(!filterBBOX.contains(locationTest)) {
                        //No more than the searched distance result
                        poisList.remove(i);
                        i--;
                    }
                }
            }

            totalResults = poisList.size();
            totalPages = totalResults/pagination.getPageSize()+1;

            //Sort the list appropriately
            if(orderBuilder.getOrderBaseLocation() !=null) {
                com.fenvelin.libs.maps.Location locationTest = orderBuilder.getOrderBaseLocation();
                // For pois the flag passed is sort order equal to "desc", the same test
                // used in getTrails.
                Collections.sort(poisList, new ProximityComparator(locationTest.getLatitude(),locationTest.getLongitude(),sort.getSortOrder().equals("desc")));
            }

            //Generate the paginated results for that in memory operation
            ArrayList<Pois> poisListPaginated = new ArrayList<Pois>();
            for(int i = 0; i< poisList.size(); i++) {
                if(i >= (pagination.getPageNumber()-1)*pagination.getPageSize() && i<=pagination.getPageNumber()*pagination.getPageSize()-1)
                    poisListPaginated.add(poisList.get(i));
            }
            poisList = poisListPaginated;
        }

        //Creates the paginated object
        PaginatedQueryResult pager = new PaginatedQueryResult();
        pager.setResults(poisList);
        pager.setPageNumber(pagination.getPageNumber());
        pager.setPageSize(pagination.getPageSize());
        pager.setMaxPages(totalPages);
        pager.setTotalResults(totalResults);

        return pager;
    }

    /**
     * Return the paginated results of the folders for the parameters passed
     *
     * @param pagination The pagination
     * @param filters The filters
     * @return The paginated folder results
     */
    public PaginatedQueryResult getFolders(PaginatedQueryParams pagination, List<FilterCriteria> filters, SortParams sort) {
        //Filters and limits
        FilterScriptBuilder filterBuilder = new FilterScriptBuilder("folders",filters);
        String filterScript = filterBuilder.toSQLFilter();
        OrderScriptBuilder orderBuilder = new OrderScriptBuilder(sort);
        String orderScript = orderBuilder.toSQLFilter();

        //Create query
        SQLBuilder foldersQueryBuilder = new SQLBuilder().select("*").from(TABLE_FOLDERS).append(filterScript);
        if(orderScript != null && !orderScript.equals(""))
            foldersQueryBuilder.orderBy(orderScript);
        // Folders are always paged in SQL, with the same 1-based offset and page count as
        // getTrails.
        foldersQueryBuilder.limit((pagination.getPageNumber()-1)*pagination.getPageSize(),pagination.getPageSize());
        SQLBuilder countBuilder = new SQLBuilder().select("count(*)").from(TABLE_FOLDERS).append(filterScript);
        String htmlString = countBuilder.toSQL();
        Cursor cTotal = getReadableDatabase().rawQuery(htmlString, filterBuilder.getArgs());
        cTotal.moveToFirst();
        int totalResults =  cTotal.getInt(0);
        int totalPages = totalResults/pagination.getPageSize()+1;
        cTotal.close();

        htmlString = foldersQueryBuilder.toSQL();

        Cursor c = getReadableDatabase().rawQuery(htmlString, filterBuilder.getArgs());
        FolderStoreEditor storeEditor = new FolderStoreEditor(this);
        List<Folders> foldersList = storeEditor.build(c);
        c.close();

        //Creates the paginated object
        PaginatedQueryResult pager = new PaginatedQueryResult();
        pager.setResults(foldersList);
        pager.setPageNumber(pagination.getPageNumber());
        pager.setPageSize(pagination.getPageSize());
        pager.setMaxPages(totalPages);
        pager.setTotalResults(totalResults);

        return pager;
    }

    /**
     * Return an array list with all the stops of a trail
     *
     * @param idTrail The trail id to get stops for
     * @return The list of this trail stops
     */
    public ArrayList<Pois> getPoisOfTrail(long idTrail) {
        SQLBuilder poisQueryBuilder = new SQLBuilder(128)
                .select("*")
                .from(TABLE_POIS)
                .innerJoin("trails_pois", "trails_pois.id_poi = pois.id")
                .where("id_trail = " + idTrail);
        String htmlString = poisQueryBuilder.toSQL();

        Cursor c = getReadableDatabase().rawQuery(htmlString, null);
        PlaceStoreEditor storeEditor = new PlaceStoreEditor(this);
        List<Pois> poisList = storeEditor.build(c);
        c.close();

        return (ArrayList<Pois>) poisList;
    }

    /**
     * Return an array list with all the associated trails of a poi
     *
     * @param idPoi The poi id to get trails for
     * @return The list of the trails using this poi
     */
    public ArrayList<Trails> getAssociatedTrailsOfPoi(long idPoi) {
        SQLBuilder trailsQueryBuilder = new SQLBuilder(128)
                .select("*")
                .from(TABLE_TRAILS)
                .innerJoin("trails_pois", "trails_pois.id_trail = trails.id")
                .where("id_poi = " + idPoi);
        String htmlString = trailsQueryBuilder.toSQL();

        Cursor c = getReadableDatabase().rawQuery(htmlString, null);
        TrailStoreEditor storeEditor = new TrailStoreEditor(this);
        List<Trails> trailsList = storeEditor.build(c);
        c.close();

        return (ArrayList<Trails>) trailsList;
    }

    public synchronized Trails getTrail(long id) {
        Trails trail = new TrailStoreEditor(this).build(id);
        return trail;
    }

    public synchronized Pois getPoi(long id) {
        Pois poi = new PlaceStoreEditor(this).build(id);
        return poi;
    }

    /**
     * Return a trail details from the database
     * @param id The trail id to search
     * @return The corresponding trail, or null if not found
     */
    public synchronized Trails getTrailDetails(long id) {
        Trails trail = new TrailStoreEditor(this).buildComplete(id);
        return trail;
    }

    /**
     * Return a poi details from the database
     * @param id The poi id to search
     * @return The corresponding poi, or null if not found
     */
    public synchronized Pois getPoiDetails(long id) {
        Pois poi = new PlaceStoreEditor(this).buildComplete(id);
        return poi;
    }

    /**
     * Return the route object for the trail id into the database
     * @param id The trail id to search for
     * @return The route of this trail, or null if not found
     */
    public synchronized RoutingResult getRouteForTrail(long id) {
        TrailStoreEditor editor = new TrailStoreEditor(this);
        RoutingResult route = editor.getRoute(id);
        if(route == null) {
            //May be redirected
            ObjectIndex index = getIndexForObject(id, "trail", false);
            if(index != null && index.getId() != id) {
                return editor.getRoute(index.getId());
            }
            else
                return null;
        }
        else
            return route;
    }

    /**
     * Return the filters for trails list
     * @return The filters for the trails list
     */
    public ArrayList<Filters> getFiltersForTrails() {
        ArrayList<Filters> filters = new ArrayList<Filters>();

        Filters allFilter = new Filters();
        allFilter.setType("trail");
        allFilter.setName("Tout");
        allFilter.setIsCustomFilter(false);
        filters.add(allFilter);

        ArrayList<Categories> categories = this.getCategories("trails");
        for(int i=0;i< categories.size();i++) {
            Categories category = categories.get(i);
            // getCategories includes parents ahead of their children; only those parent entries
            // make a filter, one per top-level category with children.
            if(category.getParentCategory() == null) {
                //Create the new filter
                Filters filter = new Filters();
                filter.setType("trail");
                filter.setName(GLSTLocaleHelper.translate(category.getNameFr(),category.getNameEn(),category.getNameNl(),category.getNameDe(),category.getNameEs(),category.getNameIt()));
                // Trail filters match on the activity relation, while place filters match on
                // category.
                filter.addCriteria(new FilterCriteria("rel", "activity", "numeric", "eq", category.getId()));
                filter.setIsCustomFilter(false);
                filters.add(filter);
            }
        }

        return filters;
    }

    /**
     * Return the filters for places list
     * @return The filters for the places list
     */
    public ArrayList<Filters> getFiltersForPlaces() {
        ArrayList<Filters> filters = new ArrayList<Filters>();

        Filters allFilter = new Filters();
        allFilter.setType("place");
        allFilter.setName("Tout");
        allFilter.setIsCustomFilter(false);
        filters.add(allFilter);

        ArrayList<Categories> categories = this.getCategories("pois");
        for(int i=0;i< categories.size();i++) {
            Categories category = categories.get(i);
            if(category.getParentCategory() == null) {
                //Create the new filter
                Filters filter = new Filters();
                filter.setType("trail");
                filter.setName(GLSTLocaleHelper.translate(category.getNameFr(),category.getNameEn(),category.getNameNl(),category.getNameDe(),category.getNameEs(),category.getNameIt()));
                filter.addCriteria(new FilterCriteria("rel", "category", "numeric", "eq", category.getId()));
                filter.setIsCustomFilter(false);
                filters.add(filter);
            }
        }

        return filters;
    }

    public Categories getCategory(int id) {
        return new CategoryStoreEditor(this).build(id);
    }

    /**
     * Return the categories of the type passed as parameter, each group of sub categories preceded by its parent category
     * @param type The type of the category, may be null to get all types
     * @return The found available categories
     */
    public ArrayList<Categories> getCategories(String type) {
        ArrayList<Categories> categories = new ArrayList<Categories>();
        CategoryStoreEditor editor = new CategoryStoreEditor(this);
        //We only fetch sub categories (ie parent_category IS NOT NULL)
        SQLBuilder categoriesQueryBuilder = type == null ?
                new SQLBuilder(128).select("*").from(TABLE_CATEGORIES).where("parent_category IS NOT NULL").orderBy("parent_category") :
                new SQLBuilder(128).select("*").from(TABLE_CATEGORIES).where("parent_category IS NOT NULL AND type_category = ?").orderBy("parent_category");
        String htmlString = categoriesQueryBuilder.toSQL();

        Cursor c = getReadableDatabase().rawQuery(htmlString, type == null ? null : new String[]{type});
        ArrayList<Categories> parentAndSubCategories = (ArrayList<Categories>) editor.build(c);
        c.close();
        Categories masterCategoryBuffer = null;
        for(Categories category:parentAndSubCategories) {
            Categories tempParentCategory = category.getParentCategory();
            if(tempParentCategory == null)
                continue;
            // The parent is compared by id, not reference, because each row builds its own parent
            // object.
            if(masterCategoryBuffer == null || !masterCategoryBuffer.getId().equals(category.getParentCategory().getId())) {
                //New master category to add on the list
                masterCategoryBuffer = category.getParentCategory();
                categories.add(masterCategoryBuffer);
            }
            categories.add(category);
        }
        return categories;
    }

    /**
     * Return the available criteria level for trails
     * @return The available criteria level for trails
     */
    public ArrayList<TrailsCriteria> getCriteriasForTrails() {
        //TODO Implement method

        ArrayList<TrailsCriteria> criterias = new ArrayList<TrailsCriteria>();

        return criterias;
    }

    /**
     * Return the available criteria level for pois
     * @return The available criteria level for pois
     */
    public ArrayList<PoisCriteria> getCriteriasForPlaces() {
        //TODO Implement method

        ArrayList<PoisCriteria> criterias = new ArrayList<PoisCriteria>();

        return criterias;
    }

    public void addFilter(String filterName, int idCommunity) {
        //TODO Implement method
    }

    public void removeFilter(String filterName) {
        //TODO Implement method
    }

    public void renameFilter(String filterName, String newFilterName) {
        //TODO Implement method
    }

    public void updateFilterPriority(String filterName, int newPriority) {
        //TODO Implement method
    }

    /**
     * begin and commit must be paired on the same thread; commit always marks the transaction
     * successful before ending it.
     */
    public void begin() {
        getWritableDatabase().beginTransaction();
    }

    public void commit() {
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    /**
     * Rollback actual transaction
     */
    public void rollback() {
        // rollback ends a transaction without setTransactionSuccessful, so SQLite discards its
        // changes; with no open transaction it does nothing.
        if(getWritableDatabase().inTransaction()) {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Insert the trail object into the database
     * @param trail The trail to insert
     */
    public void storeTrail(Trails trail, TrailDownloadBehavior trailDownloadBehavior) {
        new TrailStoreEditor(this).insert(trail, trailDownloadBehavior);
    }

    /**
     * Insert the poi object into the database
     * @param poi The poi to insert (if already existing in the database, the entry is kept)
     */
    public void storePoi(Pois poi) {
        PlaceStoreEditor editor = new PlaceStoreEditor(this);
        // An existing poi with the same id is left unchanged; this is not an update.
        if(editor.build(poi.getId().intValue()) == null) {
            //If the stop does not yet exist, add it
            editor.insert(poi);
        }
    }

    /**
     * Store the categories passed as a parameter to the database.
     * @param categories The categories list to store
     */
    public synchronized void storeCategories(ArrayList<Categories> categories) {
        ArrayList<Categories> allCategories = new ArrayList<Categories>();

        //Create an array with both parent and children categories
        for(int i = 0; i< categories.size(); i++) {
            Categories parentCategory = categories.get(i);
            allCategories.add(parentCategory);

            //Link and add children Categories
            if(parentCategory.getCategoriesCollection() != null
                    && !parentCategory.getCategoriesCollection().isEmpty()) {
                for (int j = 0; j < parentCategory.getCategoriesCollection().size(); j++) {
                    Categories childCategory = ((ArrayList<Categories>) parentCategory.getCategoriesCollection()).get(j);
                    childCategory.setParentCategory(parentCategory);
                    allCategories.add(childCategory);
                }
            }
        }

        for(Categories category: allCategories) {
            storeCategory(category);
        }

    }

    /**
     * Store the category passed as parameter if it does not exist yet
     * @param category The category to store
     */
    public void storeCategory(Categories category) {
        //Record the category
        CategoryStoreEditor editor = new CategoryStoreEditor(this);
        // Existing ids are skipped, so stored rows are never refreshed unless clearCategories runs
        // first.
        if(editor.build(category.getId().intValue()) == null) {
            //If the category does not yet exist into the databse, add it
            editor.insert(category);
        }
    }

    /**
     * Remove all the categories in the categories database table
     */
    public synchronized void clearCategories() {
        getWritableDatabase().delete(TABLE_CATEGORIES, null, null);
    }

    /**
     * Clear current categories and record the array list passed as parameter
     * @param categories The categories to record
     */
    public synchronized void clearAndStoreNewCategories(ArrayList<Categories> categories) {
        clearCategories();
        storeCategories(categories);
    }

    /**
     * Return the places that are orphans (not linked to any others trail) that has to be deleted for a trail deletion
     * @param id The trail id to delete
     * @return Orphelan places
     */
    public ArrayList<Pois> checkOrphansPlacesForTrailDeletion(long id) {
        ArrayList<Pois> orphanPlaces = new ArrayList<Pois>();

        //Get all the stops
        ArrayList<Pois> stops = getPoisOfTrail(id);

        //Identify the orphans
        for(Pois poi: stops) {
            ArrayList<Trails> parents = getAssociatedTrailsOfPoi(poi.getId().intValue());
            // A poi with one associated trail is linked only to the trail being deleted and counts
            // as orphaned.
            if(parents.size() <= 1) {
                //If only one (relation with the current trail), is orphan
                orphanPlaces.add(poi);
            }
        }

        return orphanPlaces;
    }

    /**
     * Check if the poi passed as parameter is used by other trails, if yes returns the list of these trails.
     * @param id The poi id to check
     * @return The other trails where the poi passed as parameter is used
     */
    public ArrayList<Trails> checkConflictedTrailsForPlaceDeletion(long id) {
        return getAssociatedTrailsOfPoi(id);
    }

    /**
     * Remove a trail from its id
     *
     * @param idTrail The trail id to delete
     */
    public void removeTrail(long idTrail) {
        TrailStoreEditor editor = new TrailStoreEditor(this);
        Trails trail = editor.build(idTrail);
        if(trail != null)
            editor.remove(trail);
    }

    /**
     * Remove a poi from its id
     *
     * @param idPoi The poi id to delete
     */
    public void removePoi(long idPoi) {
        PlaceStoreEditor editor = new PlaceStoreEditor(this);
        Pois place = editor.build(idPoi);
        if(place != null)
            editor.remove(place);
    }

    /**
     * Record a new download in the downloads table
     * @param url The url indexed
     * @param size The number of unzipped bytes
     * @param randomId The random id that goes with this download
     * @param type The type of download
     */
    private void addDownload(String url, long size, int randomId, String type) {
        DownloadObject downloadObject = new DownloadObject();
        downloadObject.setUrl(url);
        downloadObject.setSize(size);
        new DownloadStoreEditor(this).insertFor(downloadObject, type, randomId);
    }

    /**
     * Remove a download of the list for the download id
     * @param url The url the remove
     * @param randomId The random id of the downloaded url
     * @param type The type of download
     */
    private void removeDownload(String url, int randomId, String type) {
        DownloadObject downloadObject = new DownloadObject();
        downloadObject.setUrl(url);
        downloadObject.setSize(0);

        new DownloadStoreEditor(this).removeFor(downloadObject,type,randomId);
    }

    /**
     * Remove all downloads for this url
     * @param type The url the remove
     */
    private void clearDownload(String type) {
        DownloadObject downloadObject = new DownloadObject();
        downloadObject.setUrl(type);
        downloadObject.setSize(0);

        new DownloadStoreEditor(this).clearAndRemove(downloadObject);
    }

    /**
     * Add an index to generate
     *
     * @param id the id of the object
     * @param type the type of the object (trail, place, community, media)
     * @param percent the index entry percent
     * @param data some eventual data to store alongside the index
     */
    public void addIndex(long id, String type, int percent, String data) {
        this.addIndex(id, type, percent, data, null, null, null);
    }

    /**
     * Add an index to generate
     *
     * @param id the id of the object
     * @param type the type of the object (trail, place, community, media)
     * @param percent the index entry percent
     * @param data some eventual data to store alongside the index
     * @param data2 More data
     * @param data3 More data
     * @param data4 More data
     */
    public void addIndex(long id, String type, int percent, String data, String data2, String data3, String data4) {
        this.addIndex(id, type, percent, data, data2, data3, data4, null, null, null);
    }

    /**
     * Add an index to generate
     *
     * @param id the id of the object
     * @param type the type of the object (trail, place, community, media)
     * @param percent the index entry percent
     * @param data Some eventual data
     * @param data2 Some eventual data
     * @param data3 Some eventual data
     * @param data4 Some eventual data
     * @param objectBehavior Some eventual trail download behavior
     * @param mapBehavior THe eventual map behavior for a trail object
     * @param retries The retries count to store
     */
    public void addIndex(long id, String type, int percent, String data, String data2, String data3, String data4, TrailDownloadBehavior objectBehavior, MapDownloadBehavior mapBehavior, Integer retries) {
        //If already exists into the indexer table, do not add !
        if(getIndexForObject(id, type) != null)
            return;

        ContentValues cv = new ContentValues();
        cv.put("id",id);
        cv.put("type",type);
        cv.put("percent",percent);
        cv.put("data",data);
        cv.put("data2",data2);
        cv.put("data3",data3);
        cv.put("data4",data4);
        if(objectBehavior != null)
            cv.put("object_behavior", objectBehavior.toString());
        else
            cv.putNull("object_behavior");

        if(mapBehavior != null)
            cv.put("map_behavior", mapBehavior.toString());
        else
            cv.putNull("map_behavior");

        // retries is put even when null, which writes SQL NULL into retries_count.
        cv.put("retries_count", retries);

        // The empty null-column hack is harmless because cv always has columns, and insertOrThrow
        // raises SQLException instead of returning -1 on a constraint failure.
        getWritableDatabase().insertOrThrow("indexer", "", cv);
    }

    /**
     * Remove an index
     *
     * @param id The indexed entry
     * @param type The type of object
     */
    public void removeIndex(long id, String type) {
        getWritableDatabase().delete("indexer", "id = " + id + " AND type = ?", new String[]{type});
    }

    /**
     * Update an existing index
     *
     * @param id The indexed entry to update
     * @param type The type of object (o)
     * @param percent The percent value
     */
    public void updateIndex(long id, String type, int percent) {
        // A percent of -9 is never stored: it is reported to the crash reporter and rewritten to
        // -8, so the row falls into the retry pass of updateObjectsForUploadToRetry.
        if(percent == -9) {
            //Indicate that there is an error for this index processing
            CrashReporter.instance().logException(new Exception("Index percent is wrong (-9)"));
            percent = -8;
        }

        ContentValues cv = new ContentValues();
        cv.put("percent", percent);
        getWritableDatabase().update("indexer", cv, "id = " + id + " AND type = ?", new String[]{type});
    }

    /**
     * Update the object details and download behavior corresponding to the ID
     *
     * @param id The object id to update
     * @param type The object type (trail / place)
     * @param percent The percent to store in the database
     * @param objectBehavior The trail download behavior to store
     * @param mapBehavior The map behavior to store for the object
     */
    public void updateIndex(long id, String type, int percent, ObjectDownloadBehavior objectBehavior, MapDownloadBehavior mapBehavior) {
        ContentValues cv = new ContentValues();
        cv.put("type",type);
        cv.put("percent",percent);
        if(objectBehavior != null)
            cv.put("object_behavior", objectBehavior.toString());
        else
            cv.putNull("object_behavior");

        if(mapBehavior != null)
            cv.put("map_behavior", mapBehavior.toString());
        else
            cv.putNull("map_behavior");

        getWritableDatabase().update("indexer", cv, "id = " + id + " AND type = ?", new String[]{type});
    }

    /**
     * Update an existing index
     *
     * @param id The indexed entry to update
     * @param type The type of object (o)
     * @param percent The percent value
     * @param data Some eventually data to store with the index
     */
    public void updateIndex(long id, String type, int percent, String data) {
        if(percent == -9) {
            //Indicate that there is an error for this index processing
            CrashReporter.instance().logException(new Exception("Index percent is wrong (-9)"));
            percent = -8;
        }

        ContentValues cv = new ContentValues();
        cv.put("percent", percent);
        cv.put("data",data);
        getWritableDatabase().update("indexer", cv, "id = " + id + " AND type = ?", new String[]{type});
    }

    /**
     * Update an existing index
     *
     * @param id The indexed entry to update
     * @param type The type of object (o)
     * @param percent THe percent value
     * @param data Some eventually data to store with the index
     * @param data2 More data
     * @param data3 More data
     * @param data4 More data
     */
    public void updateIndex(long id, String type, int percent, String data, String data2, String data3, String data4) {
        if(percent == -9) {
            //Indicate that there is an error for this index processing
            CrashReporter.instance().logException(new Exception("Index percent is wrong (-9)"));
            percent = -8;
        }

        ContentValues cv = new ContentValues();
        cv.put("percent", percent);
        cv.put("data",data);
        cv.put("data2",data2);
        cv.put("data3",data3);
        cv.put("data4",data4);
        getWritableDatabase().update("indexer", cv, "id = " + id + " AND type = ?", new String[]{type});
    }

    /**
     * Update the index database or create if doesn't exist
     *
     * @param id The indexed entry to update
     * @param type The type of object (o)
     * @param percent THe percent value
     * @param data Some eventually data to store with the index
     */
    public void addOrUpdateIndex(long id, String type, int percent, String data) {
        //Get the current value
        int retrievedValue = getObjectState(type, (int) id, false, false);

        // -3 is getObjectState's value for "no indexer row", so only then is a row inserted. The
        // id is cast to int for the lookup but stays long for the insert.
        if(retrievedValue == -3)
            addIndex(id, type, percent, data);
        else
            updateIndex(id, type, percent, data);
    }

    /**
     * Fetch the index for the object type and id passed as parameter
     *
     * @param id The object id
     * @param type The object type
     * @return The index to the object
     */
    public ObjectIndex getIndexForObject(long id, String type) {
        return getIndexForObject(id, type, true);
    }

    /**
     * Fetch the index for the object type and id passed as parameter
     *
     * @param id The object id to process
     * @param type The object type (trail, place, community)
     * @param allowRedirect If set to yes, then we will allow to return the redirection instead of recurrently walk through the redirections
     * @return The index to this object
     */
    public ObjectIndex getIndexForObject(long id, String type, boolean allowRedirect) {
        Cursor c = getReadableDatabase().query("indexer",null,"id = " + id + " AND type = ?", new String[]{type}, null, null, null);
        if(c.getCount() == 0) {
            //If it's not already into the indexer database, return no entry
            c.close();
            return null;
        }
        else {
            c.moveToFirst();
            ObjectIndex index = getIndexFromCursor(c);
            c.close();
            //If an index redirect, we try to find the destination index
            if(index.getProgress() == -10 && !allowRedirect) {
                //The destination id is recorded into the data field
                long idDest = Long.parseLong(index.getData());
                return getIndexForObject(idDest, type);
            }
            else {
                return index;
            }
        }
    }

    /**
     * Transform a cursor into an index object
     *
     * @param c The cursor with current position located on the data to process
     * @return The correct index from the cursor data
     */
    public ObjectIndex getIndexFromCursor(Cursor c) {
        ObjectIndex index = new ObjectIndex();
        index.setData(c.getString(c.getColumnIndex("data")));
        index.setData2(c.getString(c.getColumnIndex("data2")));
        index.setData3(c.getString(c.getColumnIndex("data3")));
        index.setData4(c.getString(c.getColumnIndex("data4")));
        index.setId(c.getLong(c.getColumnIndex("id")));
        index.setType(c.getString(c.getColumnIndex("type")));
        index.setProgress(c.getInt(c.getColumnIndex("percent")));

        if(!c.isNull(c.getColumnIndex("object_behavior")))
            index.setObjectBehavior(c.getString(c.getColumnIndex("object_behavior")));
        if(!c.isNull(c.getColumnIndex("map_behavior")))
            index.setMapBehavior(c.getString(c.getColumnIndex("map_behavior")));
        if(!c.isNull(c.getColumnIndex("retries_count")))
            index.setRetriesCount(c.getInt(c.getColumnIndex("retries_count")));

        return index;
    }

    /**
     * Check in the indexer table if the object has still media/pois to upload ready for upload
     * @param type The type of object to check (trail/place)
     * @param id The id of the object
     * @return The flag to know if the object has any dependencies to upload
     */
    public boolean hasObjectStillDependenciesToUpload(String type, Long id) {
        GLog.i("uploadTrail","checking if " + type + " " + id + " still has dependencies waiting for upload");
        Cursor c = null;
        // A pending dependency is a media or place indexer row whose data holds the parent type
        // and data2 its id as text, e.g. data "trail", data2 "-3" for local trail -3.
        c = getReadableDatabase().query("indexer", null, "(type = ? or type = ?) AND data = ? AND data2 = ?", new String[]{"media", "place", type, "" + id}, null, null, null, null);
        boolean response = c.getCount() != 0;
        c.close();

        GLog.i("uploadTrail", "result = " + response);
        return response;
    }

    /**
     * Mark the index entries in state -8 that have not reached the retries limit as to retry (-4)
     * @param increaseRetriesCount To know if we must increase the retries
     */
    public void updateObjectsForUploadToRetry(boolean increaseRetriesCount) {
        GLog.i("uploadTrail","updating objects for upload to retry - increment_retries_count=" + increaseRetriesCount);

        //Mark as to retry request for object that are marked as can retry
        String request = increaseRetriesCount ?
                "update indexer set percent = -4, retries_count=IFNULL(retries_count,0)+1" :
                "update indexer set percent = -4";
        // Only rows in state -8 whose retries_count (NULL taken as 0) is below
        // MAX_UPLOAD_DIFFERED_RETRIES (10) go back to -4; with increaseRetriesCount the counter
        // grows by one each pass, so after 10 passes a row stays at -8.
        request += " WHERE IFNULL(retries_count,0)<" + MAX_UPLOAD_DIFFERED_RETRIES + " AND percent = -8";
        getWritableDatabase().execSQL(request);
    }

    /**
     * Return the list of object indexs that has reach the limit retries limit in the database
     * @return The object indexs that has reach the database limit
     */
    public ArrayList<ObjectIndex> getMediasToRemoveRetryLimitReached() {
        Cursor c = null;
        // Selects every indexer row, whatever its type or state, once retries_count reaches 10;
        // rows with a NULL retries_count never match.
        c = getWritableDatabase().query("indexer", null, "retries_count>=" + MAX_UPLOAD_DIFFERED_RETRIES, null, null, null, null);

        //Extract the data
        ArrayList<ObjectIndex> indexer = new ArrayList<ObjectIndex>();
        while (c.moveToNext())
            indexer.add(getIndexFromCursor(c));
        c.close();
        return indexer;
    }

    /**
     * Return the next index to process
     *
     * @param exceptRetrying If set, media indexes waiting for a retry are processed as well
     * @return The next index to process, null if no index at all
     */
    public ObjectIndex nextIndexToProcess(boolean exceptRetrying) {
        GLog.i(this, "nextIndexToProcess");
        // With exceptRetrying, any row at -1, -4, -15 or -5 to -7 matches. Without it, rows at -4
        // and -5 to -7 match only when their type is not media; AND binds tighter than OR, so the
        // type test never limits -1 or -15.
        String query = exceptRetrying ?
                "percent = -1 OR percent = -4 OR percent = -15 OR (percent <= -5 AND percent > -8)" :
                "percent = -1 OR percent = -15 OR type<>'media' AND (percent = -4 OR (percent <= -5 AND percent > -8))";
        // No ORDER BY is given, so the row returned first is whichever SQLite yields first, not a
        // guaranteed oldest entry.
        Cursor c = getReadableDatabase().query("indexer", null, query, null, null, null, null);

        //Indexer count
        int count = c.getCount();
        GLog.i(this, "still " + count + " index(es) to process");

        if(count != 0) {
            c.moveToFirst();
            ObjectIndex index = getIndexFromCursor(c);
            c.close();
            return index;
        }
        else {
            c.close();
            return null;
        }
    }

    /**
     * Return the state of an object
     *
     * @param type The type of the object
     * @param id The id of the object
     * @return The state of the object
     */
    public int getObjectState(String type, int id) {
        return getObjectState(type, id, false);
    }

    /**
     * Return the state of an object
     *
     * @param type The type of the object
     * @param id The id of the object
     * @param resolveRedirection If set, the state of the redirection index itself is returned instead of the destination state
     *
     * @return The state of the object
     */
    public int getObjectState(String type, int id, boolean resolveRedirection) {
        return getObjectState(type, id, true, resolveRedirection);
    }

    /**
     * Return the state of an object
     *
     * @param type The type of the object
     * @param id The id of the object
     * @param insertSpecialTrail If set and the id is not positive, a missing entry is inserted into the indexer as a trail
     * @param resolveRedirection If set, the state of the redirection index itself is returned instead of the destination state
     *
     * @return The state of the object
     */
    public int getObjectState(String type, int id, boolean insertSpecialTrail, boolean resolveRedirection) {
        Cursor c = getReadableDatabase().query("indexer",null,"id = " + id + " AND type = ?", new String[]{type}, null, null, null, null);
        if(c.getCount() == 0) {
            //If it's not already into the indexer database, return no entry
            c.close();
            //If insertSpecialTrail set to true and id <=0 -> It's a special trail. We must insert it to the trail indexer
            if(id > 0 || !insertSpecialTrail)
                return -3;
            else {
                //Add an indexer entry
                addIndex(id, "trail", -4, "", null, null, null, null, null, 0);
                return -4;
            }
        }
        else {
            c.moveToFirst();
            int index = c.getInt(c.getColumnIndex("percent"));
            //If an index redirect, we try to find the destination index
            if(index == -10 && !resolveRedirection) {
                //The destination id is recorded into the data field
                long idDest = Long.parseLong(c.getString(c.getColumnIndex("data")));
                c.close();
                // The target id is cast to int, so a target above Integer.MAX_VALUE wraps around
                // before the lookup.
                return getObjectState(type,(int)idDest,insertSpecialTrail,resolveRedirection);
            }
            else {
                c.close();
                return index;
            }
        }
    }

    /**
     * Return the destination id of an object through a redirection from its id and type from another object. Returns the original id if no redirection
     *
     * @param type The type of object
     * @param id The id of the object
     * @return The destination id
     */
    @Deprecated
    public long redirectsFrom(String type, int id) {
        Cursor c = getReadableDatabase().query("indexer",null,"id = " + id + " AND type = ?", new String[]{type}, null, null, null, null);
        if(c.getCount() == 0) {
            //No destinations: we return the original id
            c.close();
            return id;
        }
        else {
            c.moveToFirst();
            int index = c.getInt(c.getColumnIndex("percent"));
            //If an index redirect, we try to find the destination index
            if(index == -10) {
                //The destination id is recorded into the data field
                long idDest = Long.parseLong(c.getString(c.getColumnIndex("data")));
                c.close();
                return redirectsFrom(type,(int)idDest);
            }
            else {
                c.close();
                return id;
            }
        }
    }

    /**
     * Recompute the percent of the place and trail indexes whose percent is between 0 and 100 from their download objects
     */
    public void checkAndResolveIncorrectIndexerValues() {
        Cursor c = getWritableDatabase().query("indexer", null, "percent >= 0 AND percent <= 100", null, null, null, null);

        //Check all the object and correct their percent
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("id"));
            String type = c.getString(c.getColumnIndex("type"));
            int percent  = c.getInt(c.getColumnIndex("percent"));
            if(type.equals("place")) {
                // Percents from 0 to 100 are rebuilt from download progress. Rows of other types
                // keep their value.
                int newPercent = DownloadStoreEditor.percentFromDownloadObjects(new PlaceStoreEditor(this).getDownloadObjects(id));
                updateIndex(id, type, newPercent);
            }
            else if(type.equals("trail")) {
                int newPercent = DownloadStoreEditor.percentFromDownloadObjects(new TrailStoreEditor(this).getDownloadObjects(id));
                updateIndex(id, type, newPercent);
            }
        }
        c.close();
    }

    /**
     * Check the existence of a trail in the database
     * @param id The trail id to check
     * @return Yes if the trail exists
     */
    public boolean isTrailExists(long id) {
        SQLBuilder countBuilder = new SQLBuilder(64).select("*").from(TABLE_TRAILS).where("id = " + id);
        String htmlString = countBuilder.toSQL();
        Cursor cTotal = getReadableDatabase().rawQuery(htmlString, null);
        boolean response = cTotal.getCount()!=0;
        cTotal.close();
        return response;
    }

    /**
     * Check the existence of a place in the database
     * @param id The place id to check
     * @return Yes if the place exists
     */
    public boolean isPoiExists(long id) {
        SQLBuilder countBuilder = new SQLBuilder(64).select("*").from(TABLE_POIS).where("id = " + id);
        String htmlString = countBuilder.toSQL();
        Cursor cTotal = getReadableDatabase().rawQuery(htmlString, null);
        boolean response = cTotal.getCount()!=0;
        cTotal.close();
        return response;
    }

    /**
     * Remove all the local data records but the categories
     */
    public void clear() {
        //Data
        getWritableDatabase().delete(TABLE_TRAILS, null, null);
        getWritableDatabase().delete(TABLE_POIS, null, null);
        getWritableDatabase().delete("trails_pois", null, null);

        //Medias
        getWritableDatabase().delete(TABLE_MEDIAS, null, null);
        getWritableDatabase().delete("trails_medias", null, null);
        getWritableDatabase().delete("pois_medias", null, null);

        //Categories
        getWritableDatabase().delete("pois_categories", null, null);
        getWritableDatabase().delete("trails_categories", null, null);

        //Communities
        getWritableDatabase().delete("communities", null, null);
        getWritableDatabase().delete("communities_pois", null, null);
        getWritableDatabase().delete("communities_trails", null, null);

        //Folders
        getWritableDatabase().delete("folders", null, null);
        getWritableDatabase().delete("folders_trails", null, null);
        getWritableDatabase().delete("folders_pois", null, null);

        //Users
        getWritableDatabase().delete("users", null, null);

        getWritableDatabase().delete(TABLE_DOWNLOADS, null, null);
        getWritableDatabase().delete(TABLE_DOWNLOADS_OBJECTS, null, null);

        //Remove the indexer and futuretasks tables
        getWritableDatabase().delete("indexer", null, null);
        getWritableDatabase().delete("futuretasks", null, null);

        getWritableDatabase().delete("user_communities_roles", null, null);
    }

    public boolean isCleaned() {
        // The database counts as cleaned once the indexer is empty; other tables are not checked.
        SQLBuilder countBuilder = new SQLBuilder(64).select("*").from("indexer");
        String htmlString = countBuilder.toSQL();
        Cursor cTotal = getReadableDatabase().rawQuery(htmlString, null);
        boolean response = cTotal.getCount()==0;
        cTotal.close();
        return response;
    }

    /**
     * Try to find a media src path in the current media table
     *
     * @param idMedia The media to search for
     * @return The src path of the media
     */
    public String searchMediaSrc(long idMedia) {
        SQLBuilder countBuilder = new SQLBuilder(64).select("*").from(TABLE_MEDIAS).where("id = " + idMedia);
        String htmlString = countBuilder.toSQL();
        Cursor cTotal = getReadableDatabase().rawQuery(htmlString, null);
        String response = null;
        if(cTotal.moveToFirst())
            response = cTotal.getString(cTotal.getColumnIndex("url"));
        cTotal.close();

        //Get the file hashed name
        if(response == null)
            return  null;
        else {
            // Media files are stored under the SHA-1 of their url in the resources directory, so
            // the path is computed, not read; the file may not exist.
            String srcHash = CryptoUtils.SHA1(response);
            String resPath = StoragePaths.getResourcesStoragePath() + File.separator + srcHash;
            return resPath;
        }
    }

    /**
     * Return the first available id for a new content
     *
     * @param type The type of object (place, trail)
     * @return The first available id
     */
    public long getFirstAvailableNotSyncID(String type) {
        SQLBuilder firstIndexerIdSQLBuilder = new SQLBuilder().select("id").from("indexer").orderBy("id ASC").limit(1);
        String firstIndexerIdSQL = firstIndexerIdSQLBuilder.toSQL();

        Cursor c = getReadableDatabase().rawQuery(firstIndexerIdSQL, null);
        long firstIndexerId = -1;
        if(c.moveToNext()) {
            // Local, not yet synced ids are zero or negative and grow downward. If the smallest
            // indexer id is -5, the next free one is -6. If every id is positive, or the table is
            // empty, -1 is used.
            long id = c.getLong(0);
            if(id <=0)
                firstIndexerId = id -1;
        }
        c.close();

        // "place" maps to the pois table; any other type is pluralised with "s", so the type must
        // be one whose plural is a table name, such as "trail".
        String table = type.equals("place") ? "pois" : type + "s";
        SQLBuilder firstExistingBuilder = new SQLBuilder().select("id").from(table).orderBy("id ASC").limit(1);
        String firstExistingSQL = firstExistingBuilder.toSQL();

        c = getReadableDatabase().rawQuery(firstExistingSQL, null);
        long firstLocalId = -1;
        if(c.moveToNext()) {
            long id = c.getLong(0);
            if(id <=0)
                firstLocalId = id -1;
        }
        c.close();

        // Taking the smaller of the two candidates keeps the new id below both the indexer and the
        // object table. Indexer -5 and trails -8 give -9.
        return StrictMath.min(firstIndexerId, firstLocalId);
    }

    /**
     * Return the first available local media id
     *
     * @return The first available local media id
     */
    public long getFirstAvailableNotSyncMediaID() {
        // Same downward scheme as getFirstAvailableNotSyncID, but only the medias table is read;
        // the indexer is not checked.
        SQLBuilder firstIndexerIdSQLBuilder = new SQLBuilder().select("id").from("medias").orderBy("id ASC").limit(1);
        String firstIndexerIdSQL = firstIndexerIdSQLBuilder.toSQL();

        Cursor c = getReadableDatabase().rawQuery(firstIndexerIdSQL, null);
        long firstIndexerId;
        if(c.moveToNext()) {
            long id = c.getLong(0);
            if(id <=0)
                firstIndexerId = id -1;
            else
                firstIndexerId = -1;
        }
        else {
            firstIndexerId = -1;
        }
        c.close();
        return firstIndexerId;
    }

    /**
     * Add a futuretask to the database
     *
     * @param task The task to add to the database
     */
    public void addFutureAPITask(FutureAPITask task) {
        //If a record corresponding to futuretask id exists, we get its id to update it instead of inserting a new one
        FutureAPITask dbTask = getFutureAPITask(task.getCommand(), task.getTargetType(), task.getTargetId());

        if(dbTask == null) {
            //Add an entry for futuretask
            ContentValues taskCV = new ContentValues();
            taskCV.put("command",task.getCommand());
            taskCV.put("target_type",task.getTargetType());
            taskCV.put("target_id",task.getTargetId());
            taskCV.put("data",task.getData());
            taskCV.put("data2",task.getData2());
            taskCV.put("data3",task.getData3());
            taskCV.put("data4",task.getData4());
            taskCV.put("retries_count",task.getRetryCount());
            taskCV.put("state",task.getState());
            getWritableDatabase().insert(TABLE_FUTURETASKS, null, taskCV);
        }
        else {
            ContentValues taskCV = new ContentValues();
            taskCV.put("data",task.getData());
            taskCV.put("data2",task.getData2());
            taskCV.put("data3",task.getData3());
            taskCV.put("data4",task.getData4());
            taskCV.put("retries_count",task.getRetryCount());
            taskCV.put("state",task.getState());
            getWritableDatabase().update(TABLE_FUTURETASKS, taskCV, "id = " + dbTask.getId(), null);
        }
    }

    /**
     * Flag the future task as a failure. The retries counter will be increased by one, and the state will be set appropriately
     *
     * @param task The task to flag as failed
     */
    public void flagFutureAPITaskOnFail(FutureAPITask task) {
        task.setRetryCount(task.getRetryCount()+1);
        // State 2 marks a failed task. nextFutureAPITask only picks state 1, so a failed task
        // waits until restoreFutureAPITaskStates sets it back to 1.
        task.setState(2);
        addFutureAPITask(task);
    }

    /**
     * Remove a futuretask queue from its id
     *
     * @param taskID The futuretask queue id to remove
     */
    public void removeFutureAPITask(int taskID) {
        getWritableDatabase().delete(TABLE_FUTURETASKS, "id = " + taskID, null);
    }

    /**
     * Next futuretask queue to process
     *
     * @return The next available futuretask
     */
    public FutureAPITask nextFutureAPITask() {
        // Pending tasks come out oldest first, one per call, by ascending row id.
        SQLBuilder futureTasksBuilder = new SQLBuilder().select("*").from(TABLE_FUTURETASKS).where("state = 1").orderBy("id").limit(1);
        String futureTasksSQL = futureTasksBuilder.toSQL();

        Cursor c = getReadableDatabase().rawQuery(futureTasksSQL, null);
        FutureAPITask task = null;
        if(c.moveToNext()) {
            task = new FutureAPITask();
            task.setId(c.getInt(c.getColumnIndex("id")));
            task.setCommand(c.getString(c.getColumnIndex("command")));
            task.setTargetType(c.getString(c.getColumnIndex("target_type")));
            task.setTargetId(c.getString(c.getColumnIndex("target_id")));
            task.setData(c.getString(c.getColumnIndex("data")));
            task.setData2(c.getString(c.getColumnIndex("data2")));
            task.setData3(c.getString(c.getColumnIndex("data3")));
            task.setData4(c.getString(c.getColumnIndex("data4")));
            task.setRetryCount(c.getInt(c.getColumnIndex("retries_count")));
            task.setState(c.getInt(c.getColumnIndex("state")));
        }
        c.close();
        return task;
    }

    /**
     * Return the task having for specificities the one passed as parameter
     *
     * @param command The api command
     * @param targetType The object type
     * @param targetID The object sity id
     * @return The record in the database corresponding to these entries. Null if no matches
     */
    public FutureAPITask getFutureAPITask(String command, String targetType, String targetID) {
        // command is compared with LIKE, so % or _ in it act as wildcards and the match is
        // case-insensitive for ASCII.
        SQLBuilder futureTasksBuilder = new SQLBuilder().select("*").from("futuretasks").where("command LIKE ? AND target_Type = ? AND target_id = ?");
        String futureTasksSQL = futureTasksBuilder.toSQL();

        Cursor c = getReadableDatabase().rawQuery(futureTasksSQL, new String[]{command,targetType,targetID});
        FutureAPITask task = null;
        if(c.moveToNext()) {
            task = new FutureAPITask();
            task.setId(c.getInt(c.getColumnIndex("id")));
            task.setCommand(c.getString(c.getColumnIndex("command")));
            task.setTargetType(c.getString(c.getColumnIndex("target_type")));
            task.setTargetId(c.getString(c.getColumnIndex("target_id")));
            task.setData(c.getString(c.getColumnIndex("data")));
            task.setData2(c.getString(c.getColumnIndex("data2")));
            task.setData3(c.getString(c.getColumnIndex("data3")));
            task.setData4(c.getString(c.getColumnIndex("data4")));
            task.setRetryCount(c.getInt(c.getColumnIndex("retries_count")));
            task.setState(c.getInt(c.getColumnIndex("state")));
        }
        c.close();
        return task;
    }

    /**
     * Set all the futuretasks flagged as failed back to the pending state so they are processed again
     */
    public void restoreFutureAPITaskStates() {
        //Update all the state 2 to pendings (1)
        ContentValues taskCV = new ContentValues();
        taskCV.put("state",1);
        getWritableDatabase().update("futuretasks", taskCV, "state = 2", null);
    }

    /**
     * Clear records existing into the user_communities_roles table
     */
    public synchronized void clearUserCommunityRoles() {
        getWritableDatabase().delete("user_communities_roles", null, null);
    }

    /**
     * Store the user roles in the app database
     *
     * @param communities The user roles passed to store in database
     */
    public synchronized void clearAndStoreUserCommunityRoles(ArrayList<CommunitiesUsers> communities) {
        //Clear current values
        clearUserCommunityRoles();

        //Records new values
        for(CommunitiesUsers cu:communities) {
            //Creates the user entry
            ContentValues cv = new ContentValues();
            cv.put("community_id", cu.getCommunities().getId());
            cv.put("roles",cu.getRoles());
            getWritableDatabase().insert("user_communities_roles", null, cv);

            //Creates the community
            CommunityStoreEditor editor = new CommunityStoreEditor(this);
            // The community row is inserted with each role, even if it is already stored.
            editor.insert(cu.getCommunities());
        }
    }

    /**
     * Return the user community roles stored in the database
     *
     * @return The user community roles
     */
    public ArrayList<CommunitiesUsers> getUserCommunityRoles() {
       return getUserCommunityRoles(false);
    }

    /**
     * Return the user community roles stored in the database
     *
     * @param strict If set, the community with id 1 is skipped
     *
     * @return The user community roles
     */
    public ArrayList<CommunitiesUsers> getUserCommunityRoles(boolean strict) {
        SQLBuilder cuBuilder = new SQLBuilder().select("*").from("user_communities_roles");
        String cuSQL = cuBuilder.toSQL();
        ArrayList<CommunitiesUsers> cus = new ArrayList<>();

        Cursor c = getReadableDatabase().rawQuery(cuSQL, null);
        while(c.moveToNext()) {
            CommunitiesUsers cu = new CommunitiesUsers();
            cu.setRoles(c.getString(c.getColumnIndex("roles")));
            Communities community = new CommunityStoreEditor(this).build(c.getInt(c.getColumnIndex("community_id")));
            // With strict set, community 1 is left out. Role rows whose community is missing are
            // always dropped.
            if(community != null && (community.getId()!=1 || !strict)) {
                cu.setCommunities(community);
                cus.add(cu);
            }
        }
        c.close();
        return cus;
    }

    /**
     * Return the trails indices in the database containing media in error
     *
     * @return The trails in error
     */
    public ArrayList<ObjectIndex> getTrailsIndicesWithMediaInError() {
        //Get all the indices to check of media in error
        SQLBuilder mediaBuilder = new SQLBuilder().select("DISTINCT data2").from("indexer").where("type = 'media' AND data = 'trail'");
        String mediaSQL = mediaBuilder.toSQL();
        ArrayList<ObjectIndex> errorMediasIndexer = new ArrayList<>();

        Cursor c = getReadableDatabase().rawQuery(mediaSQL, null);
        while(c.moveToNext()) {
            // data2 holds the owning trail's server id as text; parseInt throws on null or
            // non-numeric values. localId is always non-null here, since it is boxed from an int.
            int serverId = Integer.parseInt(c.getString(0));
            Integer localId = serverId;

            if(localId != null) {
                // The trail id is null when no trail indexer row has this server id in data, and
                // that media group is skipped.
                Integer trailId = getLocalRelationIdFromServerId("trail", localId);

                if(trailId != null) {
                    //Get the corresponding indexer
                    ObjectIndex index = getIndexForObject(trailId, "trail");
                    // getIndexForObject can return null if the trail row was removed in between,
                    // so the list can hold null entries.
                    errorMediasIndexer.add(index);
                }
            }
        }
        c.close();

        return errorMediasIndexer;
    }

    /**
     * Return the relation id that is the local id corresponding to the object relation server id
     *
     * @param type The relation type
     * @param serverId The server id of the relation we are searching
     * @return The local id corresponding to this relation, or null if no correspondance
     */
    private Integer getLocalRelationIdFromServerId(String type, int serverId) {
        // This resolves a server id to the local indexer id by matching data against the server id
        // within the given type; the first matching row wins.
        SQLBuilder relationBuilder = new SQLBuilder().select("id").from("indexer").where("type = '" + type + "' AND data = '" + serverId +"'");
        String relationSQL = relationBuilder.toSQL();

        Cursor c = getReadableDatabase().rawQuery(relationSQL, null);
        if(c.getCount() == 0) {
            c.close();
            return null;
        }
        else {
            c.moveToNext();
            int foundLocaldId = c.getInt(0);
            c.close();
            return foundLocaldId;
        }
    }

    /**
     * Return the number of things to process
     *
     * @return The number of things to process
     */
    public int getCountOfThingsToProcess() {
        return getCountOfThingsToProcess(false);
    }

    /**
     * Return the number of things to process
     *
     * @return The number of things to process
     */
    public int getCountOfThingsToProcess(boolean exceptRetrying) {
        //TODO Improve performance by not using implementation returning the complete records but instead implement using count
        String query = exceptRetrying ?
                "percent = -1 OR percent = -4 OR (percent <= -5 AND percent >= -8)" :
                "percent = -1 OR percent = -4 OR (percent <= -5 AND percent > -8)";
        Cursor c = getReadableDatabase().query("indexer", null, query, null, null, null, null);
        int count = 0;
        while (c.moveToNext())
            count++;
        c.close();
        return count;
    }

    /**
     * Return the default place category
     *
     * @return The default category
     */
    public Categories getDefaultPlaceCategory() {
        // The default place category is the one stored with id 11000.
        return new CategoryStoreEditor(this).build(11000L);
    }

    /**
     * Update the trails in the database
     *
     * @param trail The trail to store
     */
    public void updateTrails(Trails trail) {
        new TrailStoreEditor(this).update(trail);
    }

    /**
     * Update the pois in the database
     *
     * @param poi The poi to update
     */
    public void updatePois(Pois poi) {
        new PlaceStoreEditor(this).update(poi);
    }

    /**
     * Update the communities in the database
     *
     * @param community The community to update
     */
    public void updateCommunities(Communities community) {
        new CommunityStoreEditor(this).update(community);
    }

    /**
     * Returns points of the local trail which has not been terminated yet
     */
    public ArrayList<Pois> getPoisOfRecordedTrail() {
        SQLBuilder recBuilder = new SQLBuilder(128).select("*")
                .from(TABLE_POIS)
                .where("id < 0 and trails_specific = 1 and id not in (select id_poi from trails_pois)");
        String recSQL = recBuilder.toSQL();

        Cursor c = getReadableDatabase().rawQuery(recSQL, null);
        PlaceStoreEditor storeEditor = new PlaceStoreEditor(this);
        List<Pois> poisList = storeEditor.build(c);

        c.close();

        return (ArrayList<Pois>) poisList;
    }

    /** Remove from the database the pois of the trail in recording process, if any **/
    public void clearPoisOfRecordedTrail() {
        ArrayList<Pois> poisList = getPoisOfRecordedTrail();
        for(Pois p:poisList) {
            removePoi(p.getId().intValue());
        }
    }
}
