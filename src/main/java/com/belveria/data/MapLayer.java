package com.belveria.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.abo.GLVAboUrls;
import com.fenvelin.libs.abo.ui.screens.dialogs.StoreDialogFragment;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.WMSOptions;
import com.fenvelin.libs.maps.layers.IdentifiableOverlay;
import com.fenvelin.libs.maps.layers.StyledDownloadableVectorLayer;
import com.fenvelin.libs.maps.layers.WMSDownloadableLayer;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.stylejson.Style;
import com.fenvelin.libs.util.android.CompileInfo;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.maps.dynamical.layers.SITYLayer;
import com.belveria.ui.screens.dialogs.BelveriaStoreDialogFragment;

import java.util.Date;

public class MapLayer extends MapComponent implements Parcelable {

	private String layerId;
	private String url;
	private String type;
	private String status;
	/**
	 * Boxed, but writeToParcel unboxes both zoom limits. Both must therefore be set before the
	 * layer is parceled, or a NullPointerException is thrown.
	 */
	private Integer minzoom;
	private Integer maxzoom;
	private String thumbnailUrl;
	private String name;
	private String mMobileShopUrl;
	private boolean subscribed = false;
	/**
	 * Only the Parcel constructor assigns it. Null means no expiry, and it is written as -1.
	 */
	private Date subscriptionExpiration = null;
	private String copyright;
	private String copyrightUrl;
	private boolean mDownloadable;
	private MapComponentGroup mGroup;


	/**
	 * Reads fields in exactly the order writeToParcel writes them, so any new field must be added
	 * at the same position in both.
	 */
	protected MapLayer(Parcel in) {
		layerId = in.readString();
		url = in.readString();
		type = in.readString();
		status = in.readString();
		minzoom = in.readInt();
		maxzoom = in.readInt();
		name = in.readString();
		mMobileShopUrl = in.readString();
		subscribed = in.readInt() != 0;
		long exp = in.readLong();
		if(exp != -1) {
			subscriptionExpiration = new Date(exp);
		}
		thumbnailUrl = in.readString();
		copyright = in.readString();
		copyrightUrl = in.readString();
		mDownloadable = in.readByte() != 0;
		// The group may be null. writeParcelable accepts null and readParcelable returns null for
		// it.
		mGroup = in.readParcelable(MapComponentGroup.class.getClassLoader());
	}

	public MapLayer() {
	}

	public MapLayer(String layerId) {
		this.layerId = layerId;
	}

	public String getLayerId() {
		return layerId;
	}

	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}


	public Integer getMinzoom() {
		return minzoom;
	}

	public void setMinzoom(Integer minzoom) {
		this.minzoom = minzoom;
	}

	public Integer getMaxzoom() {
		return maxzoom;
	}

	public void setMaxzoom(Integer maxzoom) {
		this.maxzoom = maxzoom;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBuyUrl() {
		return mMobileShopUrl;
	}

	public void setMobileShopUrl(String mobileShopUrl) {
		mMobileShopUrl = mobileShopUrl;
	}

	@Override
	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	public Date getSubscriptionExpiration() {
		return subscriptionExpiration;
	}

	public void setDownloadable(boolean downloadable) {
		mDownloadable = downloadable;
	}

	public boolean isDownloadable() {
		return mDownloadable;
	}

	/**
	 * Returns layerId, so a layer and a map type are both identified through the same MapComponent
	 * method.
	 */
	public String getMaptypeId() {
		return layerId;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getCopyrightUrl() {
		return copyrightUrl;
	}

	public void setCopyrightUrl(String copyrightUrl) {
		this.copyrightUrl = copyrightUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	@Override
	public void setGroup(MapComponentGroup group) {
		mGroup = group;
	}

	@Override
	public MapComponentGroup getGroup() {
		return mGroup;
	}

	/**
	 * Builds a new overlay on every call, choosing by case-sensitive type. A null type throws
	 * NullPointerException, and an unknown type throws IllegalArgumentException.
	 */
	public IdentifiableOverlay getCartoMapLayer() {
		if(getType().equals("TMS")) {
			return new SITYLayer(getUrl(), getLayerId());
		} else if(getType().equals("WMS")) {
			// Splits the stored WMS URL into host and parameters. For example,
			// "svc?layers=roads&crs=C" gives host "svc?", layers "roads" and crs "C". A URL
			// without "?" makes indexOf return -1, and substring then throws.
			String url = this.getUrl();
			String layers = Uri.parse(url).getQueryParameter("layers");
			String crs = Uri.parse(url).getQueryParameter("crs");
			String host = url.substring(0, url.indexOf("?")) + "?";
			WMSOptions options =  new WMSOptions()
					.setHost(host)
					.setFormat("image/png")
					.setLayers(layers)
					.setTransparent(true)
					.setCrs(crs);
			return new WMSDownloadableLayer(options, this.getLayerId());
		} else if(getType().equals("STYLED")) {
			// Reads the style JSON from the map database under this layer's id on every call. The
			// style is not cached on the object.
			Style style = Style.fromJson(DatabaseHelper.getMapDatabase().getMaptype(this.getLayerId()).getStylesData());
			return new StyledDownloadableVectorLayer(this.getLayerId(), style, this.getUrl());
		} else {
			throw new IllegalArgumentException("Only tms and wms map types are managed.");
		}
	}

	@Override
	public PersistentProvider getPersistentProvider() {
		// Each overlay that getCartoMapLayer can return must implement PersistentProvider,
		// otherwise the cast fails. A fresh overlay is built on each call.
		return (PersistentProvider) getCartoMapLayer();
	}

	@Deprecated
	public StoreDialogFragment buildStoreDialog(int requestCode) {
		StoreDialogFragment dialog;
		// In debug builds, or when the "app.devMode.enabled" preference is set, the dialog gets a
		// "TEST" category URL instead. That URL keeps only the "tag" query parameter of the real
		// shop URL.
		if(CompileInfo.instance().isDebug() || App.getPreferences().getBoolean("app.devMode.enabled", false)) {
			dialog = BelveriaStoreDialogFragment.newInstanceWithUrl(requestCode, GLVAboUrls.getMobileURLForCategoryAndTag("TEST", Uri.parse(mMobileShopUrl).getQueryParameter("tag")));
		} else {
			dialog = BelveriaStoreDialogFragment.newInstanceWithUrl(requestCode, mMobileShopUrl);
		}
		return dialog;
	}

	public static final Creator<MapLayer> CREATOR = new Creator<MapLayer>() {
		@Override
		public MapLayer createFromParcel(Parcel in) {
			return new MapLayer(in);
		}

		@Override
		public MapLayer[] newArray(int size) {
			return new MapLayer[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(layerId);
		dest.writeString(url);
		dest.writeString(type);
		dest.writeString(status);
		dest.writeInt(minzoom);
		dest.writeInt(maxzoom);
		dest.writeString(name);
		dest.writeString(mMobileShopUrl);
		// Subscribed is written as an int here, while mDownloadable below is written as a byte.
		// The constructor reads them with matching widths.
		dest.writeInt(subscribed ? 1 : 0);
		// Null expiry is encoded as -1, matching the check in the Parcel constructor.
		if(subscriptionExpiration == null) {
			dest.writeLong(-1);
		} else {
			dest.writeLong(subscriptionExpiration.getTime());
		}
		dest.writeString(thumbnailUrl);
		dest.writeString(copyright);
		dest.writeString(copyrightUrl);
		dest.writeByte((byte) (mDownloadable ? 1 : 0));
		dest.writeParcelable(mGroup, 0);
	}
}
