/*
 * Turns Maptypes entities into map components, building a MapLayer when the entity is flagged as a
 * layer and a MapType otherwise. Names come from six language variants through GLSTLocaleHelper,
 * and the offline flag decides whether thumbnail URLs are rewritten to offline ones.
 * convertGroupArray flattens groups into a single list and gives each component its own group
 * object. Any failure inside convert is wrapped in an EntityConverterException.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.libs.stylejson.Style;
import com.fenvelin.maps.entities.Maptypes;
import com.fenvelin.maps.entities.MaptypesGroups;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.belveria.data.MapComponent;
import com.belveria.data.MapComponentGroup;
import com.belveria.data.MapLayer;
import com.belveria.data.MapType;
import com.belveria.utils.OfflineModeUtils;

import java.util.ArrayList;
import java.util.List;

public class MapComponentConverter extends BasicEntityConverter<Maptypes, MapComponent> {

	private boolean mOffline;

	public MapComponentConverter setOffline(boolean offline) {
		mOffline = offline;
		return this;
	}

	@Override
	public MapComponent convert(Maptypes source) throws EntityConverterException {
		try {

			MapComponent mapComponent;
			// The flag is a Boolean, so null counts as not a layer and leads to a MapType.
			if (source.isLayer() != null && source.isLayer() == true) {
				MapLayer target = new MapLayer();
				mapComponent = target;

				target.setLayerId(source.getMaptypeId());
				target.setUrl(source.getUrl());
				target.setType(source.getType());
				target.setStatus(source.getStatus());
				target.setMinzoom(source.getMinzoom());
				target.setMaxzoom(source.getMaxzoom());
				target.setName(GLSTLocaleHelper.translate(source.getNameFr(), source.getNameEn(), source.getNameNl(), source.getNameDe(), source.getNameEs(), source.getNameIt()));
				target.setSubscribed(source.isSubscribed());
				target.setMobileShopUrl(source.getMobileShopUrl());
				// A missing downloadable flag counts as true, which gives the same default as the
				// MapType branch.
				target.setDownloadable((source.isDownloadable() == null || source.isDownloadable() == true) ? true : false);

				if(source.getCopyright() == null) {
					target.setCopyright("\u00a9 " + target.getName());
				}else {
					target.setCopyright(source.getCopyright());
				}
				target.setCopyrightUrl(source.getCopyrightUrl());

				if (mOffline)
					target.setThumbnailUrl(OfflineModeUtils.getOfflineUrl(source.getThumbnailUrl()));
				else
					target.setThumbnailUrl(source.getThumbnailUrl());

			}
			else {
				MapType target = new MapType();
				mapComponent = target;

				target.setMaptypeId(source.getMaptypeId());
				target.setUrl(source.getUrl());
				target.setType(source.getType());
				target.setStatus(source.getStatus());
				target.setMinzoom(source.getMinzoom());
				target.setMaxzoom(source.getMaxzoom());
				target.setName(GLSTLocaleHelper.translate(source.getNameFr(), source.getNameEn(), source.getNameNl(), source.getNameDe(), source.getNameEs(), source.getNameIt()));
				target.setSubscribed(source.isSubscribed());
				target.setMobileShopUrl(source.getMobileShopUrl());
				target.setSubscriptionExpiration(source.getSubscriptionExpiration());

				// try to guess if it's an HD map
				if (source.getMaptypeId().contains("hd"))
					target.setHD(true);
				else
					target.setHD(false);


				if (source.getStylesData() != null) {

					// The style is parsed only when style JSON is present, otherwise none is set.
					target.setStyle(Style.fromJson(source.getStylesData()));
				}

				if(source.getCopyright() == null) {
					target.setCopyright("\u00a9 " + target.getName());
				}else {
					target.setCopyright(source.getCopyright());
				}

				target.setCopyrightUrl(source.getCopyrightUrl());

				if (mOffline)
					target.setThumbnailUrl(OfflineModeUtils.getOfflineUrl(source.getThumbnailUrl()));
				else
					target.setThumbnailUrl(source.getThumbnailUrl());

				if (source.isDownloadable() == null)
					target.setDownloadable(true); // by default, it should be downloadable
				else
					target.setDownloadable(source.isDownloadable());

				// Deep download and the routing engine are copied for map types only, not for
				// layers.
				target.setAllowDeepDownload(source.isAllowDeepDownload());
				target.setRoutingEngine(source.getRoutingEngine());
			}
			return mapComponent;

		} catch (Exception e) {
			throw new EntityConverterException(e);
		}
	}

	public List<MapComponent> convertGroupArray(List<MaptypesGroups> list) {
		ArrayList<MapComponent> result = new ArrayList<MapComponent>();

		// Each map type in each group becomes one entry in the result, and every entry gets a new
		// MapComponentGroup holding the group's data, even when it belongs to the same group as
		// another entry.
		for (MaptypesGroups group : list) {
			for (Maptypes mapType : group.getMapsMaptypesCollection()) {
				MapComponent mapComponent = convert(mapType);
				MapComponentGroup mapComponentGroup = new MapComponentGroup();
				mapComponentGroup.setName(GLSTLocaleHelper.translate(group.getNameFr(), group.getNameEn(), group.getNameNl(), group.getNameDe(), group.getNameEs(), group.getNameIt()));
				mapComponentGroup.setGroupId(group.getMaptypegroupId());
				mapComponentGroup.setMobileShopUrl(group.getMobileShopUrl());
				mapComponentGroup.setSubscribed(group.isSubscribed());
				// This runs after the group's own shop URL is set, so the component's buy URL is
				// the one that remains.
				mapComponentGroup.setMobileShopUrl(mapComponent.getBuyUrl());
				mapComponentGroup.setExpirationDate(group.getSubscriptionExpiration());

				// A component needing a subscription in a group with no expiration date is marked
				// as auto-renewing.
				if (mapComponent.getStatus().equals("needssubscription") && group.getSubscriptionExpiration() == null) {
					mapComponentGroup.setAutoRenew(true);
				}

				mapComponent.setGroup(mapComponentGroup);
				result.add(mapComponent);
			}
		}

		return result;
	}

}
