package com.belveria.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.abo.GLVAboUrls;
import com.fenvelin.libs.abo.ui.screens.dialogs.StoreDialogFragment;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.stylejson.Style;
import com.fenvelin.libs.util.android.CompileInfo;
import com.fenvelin.platform.PlatformSpecificUtils;
import com.belveria.data.support.StyleStore;
import com.belveria.ui.screens.dialogs.BelveriaStoreDialogFragment;

import java.util.Date;

public class MapType extends MapComponent implements Parcelable  {
	private String maptypeId;
	private String url;
	private String type;
	private String status;
	private Integer minzoom;
	private Integer maxzoom;
	private String thumbnailUrl;
	private String name;
	private String mMobileShopUrl;
	private boolean subscribed = false;
	/**
	 * Picks the tile size: 512 when true, 256 otherwise.
	 */
	private boolean mHD;
	private boolean mAllowDeepDownload;
	private boolean mDownloadable;
	private Date subscriptionExpiration = null;
	private String copyright;
	private String copyrightUrl;
	private MapComponentGroup mGroup;
	/**
	 * Not written to or read from the parcel, so a parceled copy comes back with a null routing
	 * engine.
	 */
	private String mRoutingEngine;

	/**
	 * Key under which mStyle was last stored in StyleStore, or -1 when there is no style. It is
	 * set by both writeToParcel and the Parcel constructor.
	 */
	private int mStyleKey;
	private Style mStyle;


	/**
	 * Field order mirrors writeToParcel exactly. The style key must stay last, because it is
	 * written after the group.
	 */
	protected MapType(Parcel in) {
		maptypeId = in.readString();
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
		mHD = in.readByte() != 0;
		mDownloadable = in.readByte() != 0;
		mAllowDeepDownload = in.readByte() != 0;
		mGroup = in.readParcelable(MapComponentGroup.class.getClassLoader());
		// Reads the key written by writeToParcel and keeps it in mStyleKey. -1 gives no style; any
		// other value is resolved through StyleStore.
		mStyle = (mStyleKey = in.readInt()) == -1 ? null : StyleStore.instance().retrieveStyle(mStyleKey);

	}

	public MapType() {
	}

	public MapType(String maptypeId) {
		this.maptypeId = maptypeId;
	}

	public String getMaptypeId() {
		return maptypeId;
	}

	public void setMaptypeId(String maptypeId) {
		this.maptypeId = maptypeId;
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

	public void setHD(boolean HD) {
		mHD = HD;
	}

	public boolean isHD() {
		return mHD;
	}

	public void setAllowDeepDownload(boolean allowDeepDownload) {
		mAllowDeepDownload = allowDeepDownload;
	}

	public boolean isAllowDeepDownload() {
		return mAllowDeepDownload;
	}

	public void setDownloadable(boolean downloadable) {
		mDownloadable = downloadable;
	}

	@Override
	public boolean isDownloadable() {
		return mDownloadable;
	}

	/**
	 * For example, an HD map type gives 512, and a standard one gives 256.
	 */
	public int getTileSize() {
		return mHD ? 512 : 256;
	}

	@Override
	public void setGroup(MapComponentGroup group) {
		mGroup = group;
	}

	@Override
	public MapComponentGroup getGroup() {
		return mGroup;
	}


	public void setSubscriptionExpiration(Date subscriptionExpiration) {
		this.subscriptionExpiration = subscriptionExpiration;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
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

	public Style getStyle() {
		return mStyle;
	}

	public void setStyle(Style style) {
		this.mStyle = style;
	}

	public BaseMapType getCartoMapType() {
		// The object type of the result depends on PlatformSpecificUtils. getPersistentProvider
		// relies on it implementing PersistentProvider.
		return PlatformSpecificUtils.convertDynamicMapType(this);
	}

	@Override
	public PersistentProvider getPersistentProvider() {
		return (PersistentProvider) getCartoMapType();
	}

	@Deprecated
	public StoreDialogFragment buildStoreDialog(int requestCode) {
		StoreDialogFragment dialog;
		// Same debug and dev-mode URL swap as in MapLayer: the "tag" of the shop URL is reused
		// under the "TEST" category.
		if(CompileInfo.instance().isDebug() || App.getPreferences().getBoolean("app.devMode.enabled", false)) {
			dialog = BelveriaStoreDialogFragment.newInstanceWithUrl(requestCode, GLVAboUrls.getMobileURLForCategoryAndTag("TEST", Uri.parse(mMobileShopUrl).getQueryParameter("tag")));
		} else {
			dialog = BelveriaStoreDialogFragment.newInstanceWithUrl(requestCode, mMobileShopUrl);
		}
		return dialog;
	}

	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(maptypeId);
		dest.writeString(url);
		dest.writeString(type);
		dest.writeString(status);
		// Unboxes minzoom and maxzoom, so both must be non-null when parceling.
		dest.writeInt(minzoom);
		dest.writeInt(maxzoom);
		dest.writeString(name);
		dest.writeString(mMobileShopUrl);
		dest.writeInt(subscribed ? 1 : 0);
		if(subscriptionExpiration == null) {
			dest.writeLong(-1);
		} else {
			dest.writeLong(subscriptionExpiration.getTime());
		}
		dest.writeString(thumbnailUrl);
		dest.writeString(copyright);
		dest.writeString(copyrightUrl);
		dest.writeByte((byte) (mHD ? 1 : 0));
		dest.writeByte((byte) (mDownloadable ? 1 : 0));
		dest.writeByte((byte) (mAllowDeepDownload ? 1 : 0));
		dest.writeParcelable(mGroup, 0);
		// Each write stores the style in StyleStore again and records the returned key in
		// mStyleKey, with -1 when there is no style. This is the value the Parcel constructor
		// reads last.
		dest.writeInt(mStyleKey = (mStyle == null ? -1 : StyleStore.instance().storeStyle(mStyle)));
	}

	public static final Creator<MapType> CREATOR = new Creator<MapType>() {
		@Override
		public MapType createFromParcel(Parcel in) {
			return new MapType(in);
		}

		@Override
		public MapType[] newArray(int size) {
			return new MapType[size];
		}
	};

	public String getRoutingEngine() {
		return mRoutingEngine;
	}

	public void setRoutingEngine(String routingEngine) {
		mRoutingEngine = routingEngine;
	}
}
