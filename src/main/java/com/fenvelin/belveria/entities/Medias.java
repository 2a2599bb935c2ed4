/*
 * JPA entity for one photo, sound or video record in the medias table, serialised to JSON and XML.
 * It keeps its position as a geometry point with SRID 4326. Latitude, longitude, altitude and WKT
 * are read from that point unless a transient override value has been set. getFullUrl turns a
 * relative url into an absolute one using a host read from the server config. getResizedUrl,
 * getMediaSubtype and getMediaPreview build on the stored url and type. Four link collections to
 * points of interest and trails cascade every persistence operation from this entity.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.libs.sityapi.Identifiable;
import com.fenvelin.libs.util.Geolocalizable;
import com.fenvelin.libs.util.OnlineVideoUtils;
import com.fenvelin.belveria.apiclient.resources.ResourceUrlBuilder;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTWriter;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Unknown JSON properties are dropped on input instead of failing deserialisation.
 */
@JsonIgnoreProperties(ignoreUnknown =  true)
@Entity
@Table(name = "medias")
@XmlRootElement
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
@NamedQueries({
    @NamedQuery(name = "Medias.findAll", query = "SELECT m FROM Medias m"),
    @NamedQuery(name = "Medias.findById", query = "SELECT m FROM Medias m WHERE m.id = :id"),
    @NamedQuery(name = "Medias.findByAlias", query = "SELECT m FROM Medias m WHERE m.alias = :alias"),
    @NamedQuery(name = "Medias.findByType", query = "SELECT m FROM Medias m WHERE m.type = :type"),
    @NamedQuery(name = "Medias.findByUrl", query = "SELECT m FROM Medias m WHERE m.url = :url"),
    @NamedQuery(name = "Medias.findByOriginUrlAndNoUser", query = "SELECT m FROM Medias m WHERE m.originUrl = :originUrl AND m.userId IS NULL"),
    @NamedQuery(name = "Medias.findByOriginUrlAndUser", query = "SELECT m FROM Medias m WHERE m.originUrl = :originUrl AND m.userId.userId = :userId"),
    @NamedQuery(name = "Medias.findByDeletionDate", query = "SELECT m FROM Medias m WHERE m.deletionDate = :deletionDate")})
public class Medias implements Serializable, Geolocalizable, Identifiable, Deletable{
    private static final long serialVersionUID = 1L;
    
    // getResizedUrl compares against TYPE_PHOTO, while getMediaSubtype and getMediaPreview compare
    // against the literal "video", which has the same value as TYPE_VIDEO.
    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_SOUND = "sound";
    public static final String TYPE_VIDEO = "video";
    
    // Ids come from the custom UseIdOrGenerateGenerator class, which is configured with the
    // seq_medias sequence.
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "UseIdOrGenerateGenerator")
    @GenericGenerator(name = "UseIdOrGenerateGenerator", strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator", parameters = {
        @Parameter(name = "sequence", value = "seq_medias")
    })
    @Basic(optional = false)
    @Column(name = "id")
    private Long id;
    
    @Column(name = "alias")
    	private String alias;
    
    // When non-null, this value is returned by getAltitude instead of the z value of location.
    @Transient
    	private Double altitude;
    
    private String copyright;
    
    // This field is serialised only when the Extended JSON view is active.
    @JsonView(Extended.class)
    @Column(name = "deletion_date")
    @Temporal(TemporalType.TIMESTAMP)
    	private Date deletionDate;
 
    @JsonIgnore
    @Column(name = "height")
    	private Integer height;
    
    @JoinColumn(name = "id_community", referencedColumnName = "id")
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnore
    	private Communities idCommunity;
    
    @Transient
    	private Double latitude;
    
    // The point uses SRID 4326, so X is longitude and Y is latitude. JSON sees it only through the
    // latitude, longitude, altitude and WKT getters.
    @JsonIgnore
    @Column(name = "location", columnDefinition = "geometry(Point,4326)")
    	private Point location;
    
    @Transient
    	private Double longitude;
    
    @JsonIgnore
    @Column(name = "origin_date")
    @Temporal(TemporalType.TIMESTAMP)
    	private Date originDate;
    
    // A non-null value makes isExternal true. Together with the owner, it is the key of the two
    // origin-URL named queries.
    @JsonIgnore
    @Column(name = "origin_url")
    	private String originUrl;
    
    // Each link collection is owned by the medias side of the link entity, and CascadeType.ALL
    // propagates persist, merge and remove to the link rows.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "medias")
    @JsonIgnore
    	private Collection<PoisContribMedias> poisContribMediasCollection;
    
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "medias")
    @JsonIgnore
    	private Collection<PoisMedias> poisMediasCollection;
    
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "medias")
    @JsonIgnore
    	private Collection<TrailsContribMedias> trailsContribMediasCollection;
    
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "medias")
    @JsonIgnore
    	private Collection<TrailsMedias> trailsMediasCollection;
    
    @Column(name = "type")
    	private String type;
    
    @Column(name = "url")
    	private String url;
    
    @JsonIgnore
    @Column(name = "width")
    	private Integer width;
    
    // This field holds the owning STUsers entity, not a numeric id, and is shown only in the
    // Extended view.
    @JsonView(Extended.class)
    @JoinColumn(name = "user_id", referencedColumnName = "user_id")
    @ManyToOne
    	private STUsers userId;
    
    // When non-null, getLocation_wkt returns this value as it stands, even if location later
    // changes.
    @Transient
    	private String location_wkt = null;
    
    // An explicit value set through setFullUrl takes precedence over the url resolution done in
    // getFullUrl.
    @Transient
    	private String fullUrl = null;
    
    public Medias() {
    }

    public Medias(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }
    
    public void setFullUrl(String fullUrl){
        this.fullUrl = fullUrl;
    }
    
    // Relative URLs are prefixed with the image host read reflectively from the server config
    public String getFullUrl() {
        // Resolution order: a preset fullUrl first, then null for a missing url, then an absolute
        // http or https url unchanged. Otherwise the configured host is prepended, so host H and
        // url "/p/1.jpg" give H + "/p/1.jpg".
        if (this.fullUrl != null) return fullUrl;
        if (this.url == null) return null;
        if (this.url.startsWith("http://") || this.url.startsWith("https://")) return this.url;
        try{
            // Config is looked up by reflection, so this entity has no compile-time dependency on
            // it. Any failure in the lookup or the invocation falls back to the raw url.
            Class c = Class.forName("com.fenvelin.belveria.configutils.Config");
            Method m = c.getMethod("getProperty", new Class[]{String.class});
            Object host = m.invoke(null, "com.fenvelin.belveria.imagehost");
            return host+this.url;
        } 
        catch (Exception ex) {
            return this.url;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    @JsonIgnore
    public String getResizedUrl(int width, int height){
    	return getResizedUrl(width, height, false);
    }
    
    @JsonIgnore
    public String getResizedUrl(int width, int height, boolean crop){
        // Only photos get a resized URL; every other type returns null.
        if(getType().equals(TYPE_PHOTO)){
            // The builder starts from the resolved full URL, so a relative url has already been
            // given the image host.
            ResourceUrlBuilder b = ResourceUrlBuilder.forUrl(getFullUrl()).size(width, height).jpegFormat().noUpsize();
            if (crop) b.crop();
            return b.build();
        }else{
            return null;
        }
    }

    @Override
    public Date getDeletionDate() {
        return deletionDate;
    }

    public void setDeletionDate(Date deletionDate) {
        this.deletionDate = deletionDate;
    }

    @JsonIgnore
    public Date getOriginDate() {
        return originDate;
    }

    public void setOriginDate(Date originDate) {
        this.originDate = originDate;
    }

    @JsonIgnore
    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    @JsonIgnore
    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    @JsonIgnore
    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    @JsonIgnore
    public Point getLocation() {
        return location;
    }

    public void setLocation(Point location) {
        this.location = location;
    }

    @XmlTransient
    public Collection<TrailsContribMedias> getTrailsContribMediasCollection() {
        return trailsContribMediasCollection;
    }

    public void setTrailsContribMediasCollection(Collection<TrailsContribMedias> trailsContribMediasCollection) {
        this.trailsContribMediasCollection = trailsContribMediasCollection;
    }

    @XmlTransient
    public Collection<PoisMedias> getPoisMediasCollection() {
        return poisMediasCollection;
    }

    public void setPoisMediasCollection(Collection<PoisMedias> poisMediasCollection) {
        this.poisMediasCollection = poisMediasCollection;
    }

    @XmlTransient
    public Collection<PoisContribMedias> getPoisContribMediasCollection() {
        return poisContribMediasCollection;
    }

    public void setPoisContribMediasCollection(Collection<PoisContribMedias> poisContribMediasCollection) {
        this.poisContribMediasCollection = poisContribMediasCollection;
    }

    @XmlTransient
    public Collection<TrailsMedias> getTrailsMediasCollection() {
        return trailsMediasCollection;
    }

    public void setTrailsMediasCollection(Collection<TrailsMedias> trailsMediasCollection) {
        this.trailsMediasCollection = trailsMediasCollection;
    }

	public STUsers getUserId() {
		return userId;
	}

	public void setUserId(STUsers userId) {
		this.userId = userId;
	}

	public Communities getIdCommunity() {
		return idCommunity;
	}

	public void setIdCommunity(Communities idCommunity) {
		this.idCommunity = idCommunity;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}
	
	// For videos this returns the video domain worked out by OnlineVideoUtils from the url. For
	// any other non-null type it returns the url itself, and for a null type it returns null.
	public  String getMediaSubtype(){
		if(getType() == null) 
			return null;
		if( getType().equals("video")){
			OnlineVideoUtils utilsVideo = new OnlineVideoUtils();
			return utilsVideo.getVideoDomain(getUrl());
		}
		
		return getUrl();
	}

	// A preview image is produced only for videos; every other type, and a null type, give null.
	public String getMediaPreview(){
		if( getType() == null || !getType().equals("video"))
			return null;
		
		OnlineVideoUtils utilsVideo = new OnlineVideoUtils();
		String preview = utilsVideo.getVideoPreviewImage(getUrl());
		return preview;
	}
	
	@Override
	public int hashCode() {
		// The hash is computed from the id alone, just as equals looks only at the id. Any
		// change to either method has to keep equal objects producing equal hashes.
		return (id != null ? id.hashCode() : 0);
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Medias)) return false;
		Medias other = (Medias) object;
		// Two objects whose ids are both null are equal, so two unsaved new Medias() compare
		// equal. A null id never equals a non-null one, and two non-null ids are compared with
		// Long.equals.
		return (this.id != null || other.id == null) && (this.id == null || this.id.equals(other.id));
	}
	
	public String getLocation_wkt() {
		if(this.location_wkt != null)
			return this.location_wkt;
		
		if(this.location == null)
			return null;
		
		// An output dimension of 3 lets the WKT include a z coordinate when the point has one.
		WKTWriter writer=new WKTWriter(3);
		return writer.write(this.location);
	}
	
	@Override
    public Double getLatitude() {
		// A value set through setLatitude wins. Otherwise the value is the Y of location, and a
		// null location ends up in the catch and returns null.
		if(this.latitude != null)
			return this.latitude;
		 
		try{
			return location.getY();
		}
		catch(Exception ex){
			return null;
		}
        
    }

    @Override
    public Double getLongitude() {
    	if(this.longitude != null)
			return this.longitude;
		 
		try{
			// The longitude is the X coordinate of the SRID 4326 point.
			return location.getX();
		}
		catch(Exception ex){
			return null;
		}
    }

    @JsonIgnore
	public Float getImageRatio(){
		// A missing or zero side returns null instead of a float Infinity or NaN. For example,
		// 1600 by 900 gives about 1.778.
		if(width == null || height == null || width == 0 || height == 0)return null;
		return (getWidth() * 1.0f / (getHeight() * 1.0f));
	}
	
	@JsonIgnore
	public boolean isExternal(){
		// Media counts as external exactly when an origin URL is recorded.
		return originUrl != null;
	}

    
    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Medias[ id=" + id + " ]";
    }
    
    //JSON views
    public static interface Limited {}
    public static interface Extended {}
    
    @JsonView(Limited.class)
    public Double getAltitude(){
    	if(altitude != null)
    		return this.altitude;
    	
    	try {
			// In JTS, a point stored without z has a z of Double.NaN, so the result is NaN rather
			// than null; a null location is caught and returns null.
			return location.getCoordinate().z;
		} catch (Exception e) {
			return null;
		}
    }
    
    // These setters only fill the transient overrides and never change location.
    public void setLatitude(Double latitude) {
        this.latitude=latitude;
    }
    
    public void setLongitude(Double longitude) {
        this.longitude=longitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude=altitude;
    }
}
