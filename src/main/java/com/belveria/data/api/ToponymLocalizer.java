/*
 * Searches place names across up to three geocoding sources, chosen by a bit mask at construction:
 * the Android Geocoder, a Geoportail XML geocode service that needs a subscription key, and the
 * OpenStreetMap Nominatim search. findToponyms queries every enabled source in turn, merges the
 * lists and sorts them by importance. A disabled source yields an empty list and a failed one
 * yields null, which the merge skips. Bounds and reverse lookup use only the Android Geocoder. The
 * setters return the instance for chaining and must be called before searching.
 */
package com.belveria.data.api;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.belveria.data.Toponym;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class is a utility class which returns useful results for a search engine.
 * How to use it : 
 * <ul>
 *   <li>Create a ToponymLocalizer with all required provider</li>
 *   <li>Set filters with {@link #setFilter(String filters)}</li>
 *   <li>Get results with {@link #findToponyms(String)}</li>
 * </ul>
 */
@Deprecated
public class ToponymLocalizer
{
	/**
	 * One flag per provider, set only by the constructor; each find method returns an empty list
	 * at once when its flag is false.
	 */
	private boolean mEnableOSM=false;
	private boolean mEnableGoogle=false;
	private boolean mEnableGeoportail=false;
	
	/**
	 * Key spliced into the Geoportail request path. findGeoportailToponyms overwrites it from the
	 * subscription result on every call, so a key set here survives only when that lookup throws.
	 */
	private String mGeoportailKey=null;
	/**
	 * findToponyms appends this after a space to the Google and OSM queries, but not to the
	 * Geoportail query.
	 */
	private String mFilter=null;
	
	private BBOX mBounds=null;
	
	/**
	 * Distinct bits, so providers can be combined: PROVIDER_OSM | PROVIDER_GOOGLE = 1 | 4 = 5
	 * enables those two and leaves Geoportail off.
	 */
	public final static int PROVIDER_OSM=1;
	public final static int PROVIDER_GEOPORTAIL=1<<1;
	public final static int PROVIDER_GOOGLE=1<<2;
	
	public ToponymLocalizer(int services)
	{
		// A zero mask is rejected. The other bits are tested one at a time below, and bits beyond
		// the three defined ones are ignored.
		if(services==0)
		{
			throw(new IllegalArgumentException("At least one provider must be set"));
		}
		if((services & PROVIDER_OSM)==PROVIDER_OSM)
		{
			mEnableOSM=true;
		}
		if((services & PROVIDER_GEOPORTAIL)==PROVIDER_GEOPORTAIL)
		{
			mEnableGeoportail=true;
		}
		if((services & PROVIDER_GOOGLE)==PROVIDER_GOOGLE)
		{
			mEnableGoogle=true;
		}
	}
	
	/**
	 * Set the geoportail key to use to perform queries.
	 * @param key
	 * @return
	 */
	public ToponymLocalizer setGeoportailKey(String key)
	{
		mGeoportailKey=key;
		return this;
	}
	
	/**
	 * Sets filters which are applied to any requests
	 * @param filter
	 * @return
	 */
	public ToponymLocalizer setFilter(String filter)
	{
		mFilter=filter;
		return this;
	}
	
	/**
	 * Sets searches bounds. Please not that Google will be the only one to use it.
	 * @param bounds
	 * @return
	 */
	public ToponymLocalizer setBounds(BBOX bounds)
	{
		if(mEnableOSM || mEnableGeoportail)
		{
			GLog.w("ToponymLocalizer", "Geoportail and OSM are not working with bounds." +
					"The bounds will be ignored when requesting on these providers");
		}
		mBounds=bounds;
		return this;
	}
	
	/**
	 * Finds the corresponding toponym at the given location. This is reverse-geocoding.
	 * @param loc A location.
	 * @param limit Not used.
	 * @return The toponym named after the locality at the location, or null
	 */
	public Toponym findLocation(Location loc,int limit)
	{
		return findGoogleLocation(loc, limit);
	}
	
	/**
	 * Finds any corresponding toponyms
	 * @param name
	 * @return The list of matching toponyms
	 */
	public ArrayList<Toponym> findToponyms(String name)
	{
		// The filter is joined with a single space, so name "Lyon" and filter "France" give "Lyon
		// France"; an empty filter still adds a trailing space.
		String toSearch=name;
		if(mFilter!=null)
		{
			toSearch+=" "+mFilter;
		}
		
		ArrayList<Toponym> names=new ArrayList<Toponym>();
		
		// Each provider returns an empty list when disabled and null when its request fails, so
		// these null checks drop failed providers and keep the others' results.
		ArrayList<Toponym> googleNames=findGoogleToponyms(toSearch);
		if(googleNames!=null)
		{
			names.addAll(googleNames);
		}
		
		// Geoportail receives the raw name, without the filter.
		ArrayList<Toponym> geoportailNames=findGeoportailToponyms(name);
		if(geoportailNames!=null)
		{
			names.addAll(geoportailNames);
		}
		
		ArrayList<Toponym> osmNames=findOSMToponyms(toSearch);
		if(osmNames!=null)
		{
			names.addAll(osmNames);
		}
		
		if(names.size()>0)
		{
			//Sort toponyms by importance
			Collections.sort(names, new Comparator<Toponym>() {
				@Override
				public int compare(Toponym lhs, Toponym rhs) {
					// Sorts in ascending order, so lower importance comes first. Google and OSM
					// entries all carry -1, so with Geoportail values -1, 3 and 7 the list becomes
					// every -1 entry, then 3, then 7. Collections.sort is stable, so equal entries
					// keep the Google, Geoportail, OSM order.
					if(lhs.getImportance()==rhs.getImportance()) return 0;
					return lhs.getImportance()<rhs.getImportance()?-1:1;
				}
			});
			
			return names;
		}else
		{
			return new ArrayList<Toponym>();
		}
	}
	
	/**
	 * One-shot search that builds a new instance for each call. No bounds or Geoportail key can be
	 * set this way, so Geoportail depends only on the subscription lookup.
	 */
	public static ArrayList<Toponym> findToponyms(String name,int providers)
	{
		return findToponyms(name, "", providers);
	}
	
	/**
	 * @param name
	 * @param filters
	 * @param providers
	 * @return
	 */
	public static ArrayList<Toponym> findToponyms(String name,String filters,int providers)
	{
		ToponymLocalizer loc=new ToponymLocalizer(providers);
		loc.setFilter(filters);
		
		return loc.findToponyms(name);
	}
	
	/**
	 * Finds the corresponding toponym at given location. This is reverse-geocoding.
	 * @param loc A location.
	 * @return The toponym named after the locality at the location, or null
	 */
	public Toponym findGoogleLocation(Location loc,int limit)
	{
		if(!mEnableGoogle) return null;
		
		List<Address> addresses;
		try {
			Geocoder geocoder = new Geocoder(App.getApplication());
			// Asks for one address at the location. An empty list makes get(0) throw inside the
			// try, so that case returns null, just like any geocoder failure.
			addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			String city=addresses.get(0).getLocality();
			if(city==null) return null;
			Toponym t=new Toponym();
			t.setName(city);
			return t;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ArrayList<Toponym> findGoogleToponyms(String name)
	{
		// A disabled provider gives an empty list, while an exception below gives null;
		// findToponyms treats both as no results.
		if(!mEnableGoogle) return new ArrayList<Toponym>();
		
		List<Address> addresses;
		try {
			Geocoder geocoder = new Geocoder(App.getApplication());
			
			// With bounds, the search is limited to the rectangle given as lower-left latitude and
			// longitude, then upper-right latitude and longitude. Either branch asks for at most
			// 100 addresses.
			if(mBounds!=null)
			{
				addresses=geocoder.getFromLocationName(name,100,mBounds.getLowerLeftCorner().getLatitude(),mBounds.getLowerLeftCorner().getLongitude(),
						   mBounds.getUpperRightCorner().getLatitude(),mBounds.getUpperRightCorner().getLongitude());
			}else
			{
				addresses=geocoder.getFromLocationName(name, 100);
			}
			
			ArrayList<Toponym> result=new ArrayList<Toponym>();
			
			if(addresses!=null)
			{
				for(int i=0;i<addresses.size();i++)
				{
					Toponym to=new Toponym();
					
					// The label joins feature name, locality and sub-admin area, putting " - "
					// only between parts that are present, then appends the country in
					// parentheses. For example, "Tower", "Paris", no sub-admin area and "France"
					// give "Tower - Paris (France)"; a country alone gives " (France)".
					String displayName="";
					
					if(addresses.get(i).getFeatureName()!=null)
					{
						displayName+=addresses.get(i).getFeatureName();
						if(addresses.get(i).getLocality()!=null || addresses.get(i).getSubAdminArea()!=null) displayName+=" - ";
					}
					if(addresses.get(i).getLocality()!=null)
					{
						displayName+=addresses.get(i).getLocality();
						if(addresses.get(i).getSubAdminArea()!=null) displayName+=" - ";
					}
					if(addresses.get(i).getSubAdminArea()!=null)
					{
						displayName+=addresses.get(i).getSubAdminArea();
					}
					if(addresses.get(i).getCountryName()!=null)
					{
						displayName+=" ("+addresses.get(i).getCountryName()+")";
					}
					
					to.setName(displayName);
					to.setLatitude(addresses.get(i).getLatitude());
					to.setLongitude(addresses.get(i).getLongitude());
					// Google results have no ranking of their own, so they all get -1 and sort
					// ahead of Geoportail results with a higher importance.
					to.setImportance(-1);
					
					result.add(to);
				}
			}
			
			return result;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ArrayList<Toponym> findGeoportailToponyms(String name)
	{
		if(!mEnableGeoportail) return new ArrayList<Toponym>();
		
		try{
			// The key is re-read from the last subscription result on every call. If any step of
			// this chain throws, the error is printed and the key already held stays.
			mGeoportailKey=GLVAboDataManager.instance().getLastSubscriptionResult("ignfr").getActivation().getData2();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(mGeoportailKey==null)
		{
			return null;
		}
		
		try{
			ArrayList<Toponym> result=new ArrayList<Toponym>();
			
			// The escaped name goes into the freeFormAddress element of a geocode request, which
			// is posted as application/xml with the key as part of the path.
			String response=HttpUtils.getStringFromURLPOST("http://gpp3-wxs.ign.fr/"+mGeoportailKey+"/geoportail/ols?",
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<XLS xmlns:xls=\"http://www.opengis.net/xls\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns=\"http://www.opengis.net/xls\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" version=\"1.2\" xsi:schemaLocation=\"http://www.opengis.net/xls http://schemas.opengis.net/ols/1.2/olsAll.xsd\">" +
					"<RequestHeader/>" +
					"<Request requestID=\"1\" version=\"1.2\" methodName=\"LocationUtilityService\">" +
					"<GeocodeRequest returnFreeForm=\"false\">" +
					"<Address countryCode=\"PositionOfInterest\">" +
					"<freeFormAddress>"+escapeXml(name)+"</freeFormAddress>" +
					"</Address>" +
					"</GeocodeRequest>" +
					"</Request>" +
					"</XLS>", "application/xml", "SITYTRAIL",false);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(response));

	        Document doc = db.parse(is);
	        
	        NodeList entries = doc.getElementsByTagName("GeocodedAddress");
	        for(int i=0;i<entries.getLength();i++)
	        {
	        	Toponym to=new Toponym();
	        	Element geocodedAddress=(Element)entries.item(i);
	        	
	        	//Get lat & lon
	        	Element coords=(Element)geocodedAddress.getElementsByTagName("gml:pos").item(0);
	        	String coordsString=getCharacterDataFromElement(coords);
	        	
	        	// The position text holds two space-separated numbers, stored as latitude then
	        	// longitude, so "48.85 2.35" gives 48.85 and 2.35. A missing position or fewer
	        	// than two numbers throws and fails the whole search.
	        	String[] coordsSplt=coordsString.split(" ");
	        	
	        	to.setLatitude(Double.parseDouble(coordsSplt[0]));
	        	to.setLongitude(Double.parseDouble(coordsSplt[1]));
	        	
	        	NodeList places=geocodedAddress.getElementsByTagName("Place");
	        	
	        	String destination="";
	        	String department="";
	        	String city="";
	        	String nature="";
	        	
	        	for(int j=0;j<places.getLength();j++)
	        	{
	        		Element place=(Element)places.item(j);
	        		// Each Place element is routed by its type attribute. Unrecognized types are
	        		// ignored, and a repeated type keeps its last value.
	        		String type=place.getAttribute("type");
	        		
	        		if(type.equals("Municipality"))
	        		{
	        			destination=getCharacterDataFromElement(place);
	        		}else if(type.equals("Departement"))
	        		{
	        			department=getCharacterDataFromElement(place);
	        		}else if(type.equals("Commune"))
	        		{
	        			city=getCharacterDataFromElement(place);
	        		}else if(type.equals("Nature"))
	        		{
	        			nature=getCharacterDataFromElement(place);
	        		}else if(type.equals("Importance"))
	        		{
	        			String imp=getCharacterDataFromElement(place);
	        			// A non-numeric importance text, including the "?" returned for an element
	        			// with no text, leaves -1.
	        			int importance=-1;
	        			
	        			try{
	        				importance=Integer.parseInt(imp);
	        			}catch(Exception e){}
	        			to.setImportance(importance);
	        		}
	        	}
	        	
	        	// Missing parts stay as empty strings, so an address with only the municipality
	        	// "Annecy" is named "Annecy ( -  - )".
	        	to.setName(destination+" ("+department+" - "+city+" - "+nature+")");
	        	result.add(to);
	        }
	        
	        return result;
	        
		}catch(Exception e)//What to do with timeouts?
		{
			// Any network, parse or number failure discards the entries parsed so far and returns
			// null.
			return null;
		}
	}
	
	public ArrayList<Toponym> findOSMToponyms(String name)
	{
		if(!mEnableOSM) return new ArrayList<Toponym>();
		
		try{
			ArrayList<Toponym> result=new ArrayList<Toponym>();
			
			// The name is URL-encoded as UTF-8, and the search asks for XML output with at most 20
			// places.
			String url="http://nominatim.openstreetmap.org/search?" +
					"q="+URLEncoder.encode(name,"UTF-8") +
					"&format=xml&limit=20";
			URL address=new URL(url);
			HttpURLConnection conn=(HttpURLConnection)address.openConnection();
			conn.connect();
			byte[] data=HttpUtils.download(conn);
			
			String response=new String(data,"UTF-8");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(response));

	        Document doc = db.parse(is);
	        
	        NodeList entries = doc.getElementsByTagName("place");
	        for(int i=0;i<entries.getLength();i++)
	        {
	        	Toponym to=new Toponym();
	        	Element place=(Element)entries.item(i);
	        	to.setName(place.getAttribute("display_name"));
	        	to.setLatitude(Double.parseDouble(place.getAttribute("lat")));
	        	to.setLongitude(Double.parseDouble(place.getAttribute("lon")));
	        	
	        	// boundingbox holds four comma-separated numbers, and the third and fourth are
	        	// passed ahead of the first and second: "45.1,45.2,5.7,5.8" becomes new BBOX(5.7,
	        	// 5.8, 45.1, 45.2). Fewer than four values throws and fails the whole search.
	        	String[] bbox=place.getAttribute("boundingbox").split(",");
	        	to.setBbox(new BBOX(Double.parseDouble(bbox[2]),Double.parseDouble(bbox[3]),
	        			Double.parseDouble(bbox[0]),Double.parseDouble(bbox[1])));
	        	
	        	to.setImportance(-1);
	        	
	        	result.add(to);
	        }
	        
	        return result;
	        
		}catch(Exception e)//What to do with timeouts?
		{
			return null;
		}
	}
	
	/**
	 * Reads only the first child node, returning its data when it is text or CDATA. Otherwise it
	 * returns "?", including for an element with no children.
	 */
	public static String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "?";
	}
	
	// Escapes markup characters so the text can be embedded in an XML element
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// Ampersands are replaced first so that the & of the later &lt; and &gt; is not escaped
		// again: "A&B<C" becomes "A&amp;B&lt;C".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
