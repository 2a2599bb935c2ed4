/*
 * Client for a maps REST service built on AbstractSityAPIClient. Most methods build a query string
 * or a form body and call the inherited getDataREST or postDataREST. They then pull one named
 * entry out of the response map and convert it with the shared Jackson mapper from JsonUtils. Map
 * type listing, style fetching and image generation wrap unexpected errors in SityAPIException,
 * while the elevation, geocoding, routing and snapping calls let runtime errors such as failed
 * casts propagate. locationsToPathString serializes coordinate lists into nested arrays, which are
 * sent as the locations or path field.
 */
package com.fenvelin.maps.apiclient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.format.CoordinateFormatterWithoutScientistNotation;
import com.fenvelin.libs.geocoding.GeocodingResult;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.DenivInfo;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.sityapi.AbstractSityAPIClient;
import com.fenvelin.libs.sityapi.SityAPIException;
import com.fenvelin.libs.stylejson.Style;
import com.fenvelin.libs.util.HttpResponse;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.libs.util.UrlUtils;
import com.fenvelin.maps.entities.ElevationProfile;
import com.fenvelin.maps.entities.Maptypes;
import com.fenvelin.maps.entities.MaptypesGroupsList;
import com.fenvelin.maps.entities.MaptypesList;
import com.fenvelin.maps.entities.RoutingResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GLVMapsApiClient extends AbstractSityAPIClient {

    public GLVMapsApiClient(String accessToken) {
        super(accessToken);
    }

    @Override
    protected String getService() {
        return "maps";
    }

    @Override
    protected String getCloudInternalURL() {
        // Host, port and trailing slash are given here without a scheme.
        return "maps-api-fenvelin-service.default.svc.cluster.local:8080/";
    }


    public MaptypesList getMapTypes() throws SityAPIException {
        // -1 is forwarded as the ttl to getDataREST; the base client decides what it means.
        return getMapTypes(-1);
    }

    public MaptypesList getMapTypes(int ttl) throws SityAPIException {
        try {
            // include_layers=1 is sent on every call of this method.
            Map<String, Object> r = this.getDataREST("maptypes", "include_layers=1", ttl);
            // The cast needs maptypes to be a JSON object. A missing entry gives null, and
            // Jackson's convertValue returns null for it.
            LinkedHashMap<String,Object> maptypeslist =  (LinkedHashMap<String, Object>) r.get("maptypes");
            return JsonUtils.getObjectMapper().convertValue(maptypeslist, MaptypesList.class);
        } catch (SityAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SityAPIException("Error obtaining activation");
        }
    }

    public MaptypesList getMapTypes(String platform, int ttl) throws SityAPIException {
        try {
            // platform is concatenated as given, without URL encoding, so it must already be
            // query-safe.
            Map<String, Object> r = this.getDataREST("maptypes", "platform="+platform+"&include_layers=1", ttl);
            LinkedHashMap<String,Object> maptypeslist =  (LinkedHashMap<String, Object>) r.get("maptypes");
            return JsonUtils.getObjectMapper().convertValue(maptypeslist, MaptypesList.class);
        } catch (SityAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SityAPIException("Error obtaining activation");
        }
    }

    public MaptypesGroupsList getMapTypesGroups() throws SityAPIException {
        return getMapTypesGroups(-1);
    }

    public MaptypesGroupsList getMapTypesGroups(int ttl) throws SityAPIException {
        try {
            Map<String, Object> r = this.getDataREST("maptypes/groups", "include_layers=1", ttl);
            // Groups are read from the maptypesgroups entry instead of maptypes.
            LinkedHashMap<String,Object> maptypeslist =  (LinkedHashMap<String, Object>) r.get("maptypesgroups");
            return JsonUtils.getObjectMapper().convertValue(maptypeslist, MaptypesGroupsList.class);
        } catch (SityAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SityAPIException("Error obtaining maptypes groups");
        }
    }

    public MaptypesGroupsList getMapTypesGroups(String platform, int ttl) throws SityAPIException {
        try {
            Map<String, Object> r = this.getDataREST("maptypes/groups", "platform="+platform+"&include_layers=1", ttl);
            LinkedHashMap<String,Object> maptypeslist =  (LinkedHashMap<String, Object>) r.get("maptypesgroups");
            return JsonUtils.getObjectMapper().convertValue(maptypeslist, MaptypesGroupsList.class);
        } catch (SityAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SityAPIException("Error obtaining maptypes groups");
        }
    }

    public Style getStyleForMaptype(Maptypes maptype, int ttl) throws SityAPIException {
        try {
            // Only URLs ending in .json are fetched; a null or other URL returns null instead of
            // throwing.
            if(maptype.getUrl() != null && maptype.getUrl().endsWith(".json")) {
                // The style is downloaded straight from the map type's own URL through HttpUtils,
                // not through the REST base path.
                HttpResponse response = HttpUtils.get(maptype.getUrl());
                String dataAsString = response.asString();
                Style s = JsonUtils.getObjectMapper().readValue(dataAsString, Style.class);
                return s;
            } else {
                return null;
            }
        }  catch (Exception ex) {
            // Network and JSON errors alike surface as SityAPIException with no cause attached.
            ex.printStackTrace();
            throw new SityAPIException("Error obtaining style maptype");
        }
    }

    // Method for generating image map
    public ByteArrayOutputStream generateImage(BBOX bbox, int width, int height, String baseLayerId, float alpha, List<String> overlays, List<Float> overlaysAlpha) throws SityAPIException {
        // The layers value pairs each id with its alpha, base first. For example, base "osm" at
        // 1.0 with overlay "hike" at 0.5 gives layers=osm:1.0,hike:0.5&size=800x600 for an 800 by
        // 600 image.
        try {
            String parameters = "bbox="+bbox.toString();
            StringBuilder layerStringBuilder = new StringBuilder();
            layerStringBuilder.append(baseLayerId).append(":").append(alpha);
            // overlaysAlpha must hold at least as many entries as overlays, matched by index, or
            // get(i) throws and the call fails with SityAPIException.
            for (int i = 0; i < overlays.size(); i++) {
                layerStringBuilder.append(",").append(overlays.get(i)).append(":").append(overlaysAlpha.get(i));
            }
            parameters += "&layers=" + layerStringBuilder.toString();
            parameters += "&size="+width+"x"+height;

            // bbox.toString() and the layer ids are appended without encoding.
            HttpResponse response = HttpUtils.get(this.getAPIURLREST("maps","maptypes/imaging", parameters));

            return response.asByteArrayOuputStream();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other wrappers, this one keeps the original exception as the cause.
            throw new SityAPIException("Error generating image", e);
        }
    }

    public Location getHeight(Location loc) throws SityAPIException {
        // The "[lat,lon]" pair is URL-encoded as a single value before being sent.
        Map<String, Object> r = this.getDataREST("elevation/heights", "location=" + UrlUtils.encode("[" + loc.getLatitude() + "," + loc.getLongitude() + "]"));
        return JsonUtils.getObjectMapper().convertValue((LinkedHashMap<String, Object>) r.get("location"), Location.class);
    }

    public ArrayList<Location> getHeights(ArrayList<Location> p) throws SityAPIException {
        // Points travel in the POST body under locations rather than in the query, e.g. two points
        // give [[45.0,5.0],[45.1,5.1]].
        String path = locationsToPathString(p);
        HashMap<String, String> body = new HashMap<>();
        body.put("locations", path);
        Map<String, Object> r = this.postDataREST("elevation/heights", "",body);
        ArrayList<Location> points = new ArrayList<>();
        Object loc = r.get("elevation");

        // The elevation entry becomes an ElevationProfile, and only its location list is returned.
        // A missing entry makes convertValue return null, so getLocations throws
        // NullPointerException.
        ElevationProfile profile =JsonUtils.getObjectMapper().convertValue(loc, ElevationProfile.class);
        return profile.getLocations();
    }

    public ArrayList<Location> getHeights(int step, int max, ArrayList<Location> p) throws SityAPIException {
        String path = locationsToPathString(p);
        HashMap<String, String> body = new HashMap<>();
        body.put("locations", path);
        // minStep and max are sent as query parameters alongside the body.
        Map<String, Object> r = this.postDataREST("elevation/heights", "minStep="+step+"&max="+max,body);
        ArrayList<Location> points = new ArrayList<>();
        Object loc = r.get("elevation");

        ElevationProfile profile =JsonUtils.getObjectMapper().convertValue(loc, ElevationProfile.class);
        return profile.getLocations();
    }

    public ArrayList<Location> getHeights(float smooth, int step, int max, ArrayList<Location> p) throws SityAPIException {
        String path = locationsToPathString(p);
        HashMap<String, String> body = new HashMap<>();
        body.put("locations", path);
        // smooth uses Java float formatting, e.g. 0.5f gives smooth=0.5.
        Map<String, Object> r = this.postDataREST("elevation/heights", "smooth="+smooth+"&minStep="+step+"&max="+max,body);
        ArrayList<Location> points = new ArrayList<>();
        Object loc = r.get("elevation");

        ElevationProfile profile =JsonUtils.getObjectMapper().convertValue(loc, ElevationProfile.class);
        return profile.getLocations();
    }

    public ElevationProfile getElevationProfile(float smooth, int step, int max, ArrayList<Location> p) throws SityAPIException {
        String path = locationsToPathString(p);
        HashMap<String, String> body = new HashMap<>();
        body.put("locations", path);
        // Same request as the getHeights overloads plus slopes=true, and the whole profile is
        // returned instead of just its location list.
        Map<String, Object> r = this.postDataREST("elevation/heights", "smooth="+smooth+"&minStep="+step+"&max="+max+"&&slopes=true",body);
        Object loc = r.get("elevation");

        ElevationProfile profile =JsonUtils.getObjectMapper().convertValue(loc, ElevationProfile.class);
        return profile;
    }

    public DenivInfo getDenivInfoForPath(LocationPath p) throws SityAPIException {
        ArrayList<Location> list = new ArrayList<>();
        // The LocationPath is copied point by point because locationsToPathString takes an
        // ArrayList.
        for(int i=0; i<p.getCountOfPoints(); i++){
            list.add(p.getLocationAtIndex(i));
        }
        String path = locationsToPathString(list);
        HashMap<String, String> body = new HashMap<>();
        // Here the points go under the path key, not locations.
        body.put("path", path);

        Map<String, Object> r = this.postDataREST("elevation/denivinfo", "", body,120);
        return JsonUtils.getObjectMapper().convertValue((LinkedHashMap<String, Object>) r.get("denivinfo"), DenivInfo.class);
    }

    public ArrayList<GeocodingResult> geocode(String term) throws SityAPIException {
        // term is URL-encoded, so reserved characters in it do not change the query.
        Map<String, Object> r = this.getDataREST("geocoding/geocode", "term="+UrlUtils.encode(term));

        // toponyms must be a JSON array here. Each element is converted by Jackson, keeping the
        // server's order.
        ArrayList<Object> maps = (ArrayList<Object>) r.get("toponyms");
        ObjectMapper mapper = JsonUtils.getObjectMapper();
        ArrayList<GeocodingResult> results = new ArrayList<>();
        for(int i=0; i<maps.size(); i++) {
            results.add(mapper.convertValue((Map) maps.get(i), GeocodingResult.class));
        }
        return results;
    }

    public HashMap<String, GeocodingResult> reverseGeocode(Location p) throws SityAPIException {
        // Both coordinates are written through CoordinateFormatterWithoutScientistNotation and the
        // bracketed pair is URL-encoded.
        Map<String, Object> r = this.getDataREST("geocoding/reverse", "location=" + UrlUtils.encode("[" +  CoordinateFormatterWithoutScientistNotation.writeNumber(p.getLatitude())  + "," +  CoordinateFormatterWithoutScientistNotation.writeNumber(p.getLongitude())  + "]"));
        // Here toponyms is a keyed object rather than an array. Each value is mapped by
        // buildGeocodingResult and stored under its key, and the HashMap keeps no key order.
        LinkedHashMap<String,Object> toponyms = (LinkedHashMap<String, Object>) r.get("toponyms");
        HashMap<String, GeocodingResult> results = new HashMap<>();
        for (String key : toponyms.keySet()) {
            Map<String,Object> toponym = (Map<String, Object>) toponyms.get(key);
            results.put(key, buildGeocodingResult(toponym));
        }
        return results;
    }


    public LocationPath route(Location fromLoc, Location toLoc, ArrayList<Location> waypointsLocs, String mode, String submode, boolean optionWKT) throws SityAPIException {
        // Coordinates use default double-to-string conversion.
        String params = "from=[" + fromLoc.getLatitude() + "," + fromLoc.getLongitude() + "]";
        params += "&to=[" + toLoc.getLatitude() + "," + toLoc.getLongitude() + "]";
        if (waypointsLocs != null && !waypointsLocs.isEmpty()) {
            String waypoints = locationsToPathString(waypointsLocs);
            // Waypoints use the nested-array form of locationsToPathString and are left out when
            // null or empty.
            params += "&waypoints=" + waypoints;
        }
        // mode is sent as source, and submode is sent as mode.
        params += "&source=" + mode;
        params += "&mode=" + submode;
        params += "&inWKT=" + (optionWKT ? "true" : "false");

        // Envoyer et convertir la réponse en map
        params = params.replace("[", "%5B").replace("]", "%5D").replace(",", "%2C");
        // Brackets and commas were percent-encoded just above, e.g. from=[45.1,5.7] is sent as
        // from=%5B45.1%2C5.7%5D. Other characters in mode or submode are not encoded.
        Map<String, Object> r = this.getDataREST("routing/route", params);
        ObjectMapper mapper = JsonUtils.getObjectMapper();
        // The WKT check runs after the request, so optionWKT=true still makes a round trip before
        // throwing IllegalArgumentException.
        if (optionWKT) {
            throw new IllegalArgumentException("inWKT parameter not managed in Java lib");
        }  else {
            // Each element of route becomes one Location, kept in response order.
            ArrayList<Object> steps = (ArrayList<Object>) r.get("route");

            ArrayList<Location> route = new ArrayList<>();
            for (Object step : steps) {
                route.add(mapper.convertValue(step, Location.class));
            }
            return new LocationPath(route);
        }
    }

    public RoutingResult snap(LocationPath toSnap) throws SityAPIException {
        // Through the next overload, the final query is
        // source=auto&instructions=true&reverseInstructions=true with no lang.
        return snap(toSnap, "auto", false, false, null);
    }

    public RoutingResult snap(LocationPath toSnap, String mode, boolean includeInstructions, boolean includeReverseIntructions, String lang) throws SityAPIException {
        // Forwards null accuracy and uniform distance and true for both instruction flags,
        // whatever flags were passed in.
        return snap(toSnap, mode, null, null, true, true, lang);
    }

    public RoutingResult snap(LocationPath toSnap, String mode, Integer maxDistBetweenPoints, Integer uniqueDistance, boolean includeInstructions, boolean includeReverseIntructions, String lang) throws SityAPIException {
        ArrayList<Location> list = new ArrayList<>();
        for(int i=0; i<toSnap.getCountOfPoints(); i++){
            list.add(toSnap.getLocationAtIndex(i));
        }
        String path = locationsToPathString(list);
        HashMap<String, String> body = new HashMap<>();
        body.put("path", path);

        // Optional parameters are added only when non-null. For example, mode walk, accuracy 20
        // and instructions on with lang fr give source=walk&accuracy=20&instructions=true&lang=fr.
        String params = "source=" + mode;
        if (maxDistBetweenPoints != null) params += "&accuracy=" + maxDistBetweenPoints;
        if (uniqueDistance != null) params += "&uniformDistance=" + uniqueDistance;
        if (includeInstructions) {
            params += "&instructions=true";
            // reverseInstructions and lang are sent only when instructions are requested.
            if (includeReverseIntructions) {
                params += "&reverseInstructions=true";
            }
            if (lang != null) {
                params += "&lang=" + lang;
            }
        }

        Map<String, Object> rawResponse = this.postDataREST("operations/snap", params, body,120);
        // The routing entry becomes a RoutingResult; an entry that is not a JSON object fails the
        // cast with ClassCastException.
        return JsonUtils.getObjectMapper().convertValue((LinkedHashMap<String, Object>) rawResponse.get("routing"), RoutingResult.class);
    }



    /**
     * Builds [[lat,lon],...] with commas only between pairs, e.g. (1.0,2.0) and (3.0,4.0) give
     * [[1.0,2.0],[3.0,4.0]]. An empty list gives [].
     */
    private static String locationsToPathString(ArrayList<Location> p) {
        String path = "[";
        for (int i = 0; i < p.size(); i++) {
            path = path + "[" + p.get(i).getLatitude() + "," + p.get(i).getLongitude() + "]";
            if (i < p.size() -1) path = path + ",";
        }
        path = path + "]";
        return path;
    }

    /**
     * Fields are copied by hand with casts, so latitude and longitude must arrive as Double and
     * importance as Integer, or a ClassCastException is thrown. Absent keys pass null to the
     * setters.
     */
    private GeocodingResult buildGeocodingResult(Map<String,Object> rawToponym) {
        GeocodingResult p = new GeocodingResult();
        p.setName((String) rawToponym.get("name"));
        p.setLatitude((Double) rawToponym.get("latitude"));
        p.setLongitude((Double) rawToponym.get("longitude"));
        p.setImportance((Integer) rawToponym.get("importance"));
        // The BBOX is parsed only when bboxstring is present and is otherwise left unset.
        if (rawToponym.get("bboxstring") != null) {
            p.setBBOX(BBOX.parseBBOX((String) rawToponym.get("bboxstring")));
        }
        p.setCountry((String) rawToponym.get("country"));
        p.setCommune((String) rawToponym.get("commune"));
        p.setLocalite((String) rawToponym.get("localite"));
        p.setPostalcode((String) rawToponym.get("postalcode"));
        p.setAdmin_area1((String) rawToponym.get("admin_area1"));
        p.setAdmin_area2((String) rawToponym.get("admin_area2"));

        return p;
    }

}
