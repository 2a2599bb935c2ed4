/*
 * Converts a server community entity into a Community, covering identity, colors, region, caption,
 * location, pro status, counters, optional details, image URLs and an optional paid trails offer.
 * Translated texts go through GLSTLocaleHelper.translate with six language variants. Image URLs
 * switch between offline and online forms according to the offline flag, and any exception is
 * rethrown as EntityConverterException. Both setters return the converter for chaining and must be
 * called before convert to take effect.
 */
package com.belveria.data.converters;

import android.location.Location;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.util.android.ColorUtils;
import com.fenvelin.belveria.entities.AdminAreas;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.belveria.data.Community;
import com.belveria.data.CommunityDetails;
import com.belveria.data.CommunityOffer;
import com.belveria.utils.OfflineModeUtils;

public class CommunityConverter extends BasicEntityConverter<Communities, Community> {
	private boolean mOffline;
	/**
	 * Fallback id used only when the entity has no id; it stays 0 unless setCommunityID is called.
	 */
	private long mCommunityID;

	/**
	 * Use this converter as an offline converter.
	 * If offline (true) it will provide offline url instead of normal ones
	 * @param offline
	 */
	public CommunityConverter setOffline(boolean offline){
		mOffline=offline;
		return this;
	}

    /** {@inheritDoc} */
	@Override
    public Community convert(Communities serverEntity) throws EntityConverterException {
        try {
            Community ag = new Community();
            ag.setName(serverEntity.getName());

            if(serverEntity.getId() != null) {
                ag.setID(serverEntity.getId().intValue());
            } else {
				ag.setID(mCommunityID);
            }

            // A null or empty CSS color yields 0. A nonzero base color is then darkened with
            // factor 0.6, while the accent color is kept as parsed.
            ag.setBaseColor((serverEntity.getColor1() != null && !serverEntity.getColor1().equals("")) ? (ColorUtils.parseCSSColor(serverEntity.getColor1(), false)) : 0);
            ag.setAccentColor((serverEntity.getColor2() != null && !serverEntity.getColor2().equals("")) ? (ColorUtils.parseCSSColor(serverEntity.getColor2(), false)) : 0);
            if(ag.getBaseColor() != 0)
                ag.setBaseColor(ColorUtils.darkerColor(ag.getBaseColor(), 0.6f));
            //TODO choose between region & area
            ag.setRegion(regionFromAdminAreas(serverEntity.getAdmin1(), null, null));
            ag.setCaption(GLSTLocaleHelper.translate(serverEntity.getShortDescFr(), serverEntity.getShortDescEn(), serverEntity.getShortDescNl(), serverEntity.getShortDescDe(), serverEntity.getShortDescEs(), serverEntity.getShortDescIt()));
            Location loc = new Location("Fenvelin");
            // The location is attached only when latitude is present; otherwise the Community
            // keeps no location.
            if(serverEntity.getLatitude() != null) {
                loc.setLatitude(serverEntity.getLatitude());
                loc.setLongitude(serverEntity.getLongitude());
                ag.setLocation(loc);
            }
            // A null pro value means not pro and guide level 0. Otherwise only 1 counts as pro,
            // while the raw value becomes the guide level, so 2 gives not pro with level 2.
            if(serverEntity.getIsPro() == null) {
                ag.setPro(false);
                ag.setGuideLevel(0);
            } else {
                ag.setPro(serverEntity.getIsPro().intValue() == 1);
                ag.setGuideLevel(serverEntity.getIsPro());
            }
            // Only a present close date changes the closed flag; null leaves the default.
            if(serverEntity.getCloseDate() != null) {
                ag.setIsClosed(true);
            }

            // Counts are copied only when present; null leaves whatever default the Community
            // holds.
            if (serverEntity.getMembersCount()!=null) {
                ag.setMembersCount(serverEntity.getMembersCount());
            }

            if (serverEntity.getTrailsCount()!=null) {
                ag.setTrailsCount(serverEntity.getTrailsCount());
            }

            if (serverEntity.getPoisCount()!=null) {
                ag.setPlacesCount(serverEntity.getPoisCount());
            }


            // Details exist only for detailed entities. The description is read from the French
            // field alone, the web site from the "website" criterion, and each bounding box only
            // when its string is present.
            if(serverEntity.isDetailed()) {
                CommunityDetails details = new CommunityDetails();

                details.setDescription(serverEntity.getDescFr());
                details.setWebSite(serverEntity.getCriteriaValueString("website"));

                if(serverEntity.getTrailsBbox() != null)
                    details.setTrailsBBOX(BBOX.parseBBOX(serverEntity.getTrailsBbox()));
                if(serverEntity.getPoisBbox() != null)
                    details.setPlacesBBOX(BBOX.parseBBOX(serverEntity.getPoisBbox()));

                ag.setDetails(details);
            }

            // Offline, URLs go through OfflineModeUtils; online, a null background or logo becomes
            // an empty string.
            if(mOffline){
                ag.setBackgroundUrl(OfflineModeUtils.getOfflineUrl(serverEntity.getBackgroundImage()));
                ag.setIconUrl(OfflineModeUtils.getOfflineUrl(serverEntity.getLogo()));
            }else{
                ag.setBackgroundUrl(serverEntity.getBackgroundImage() == null ? "" : serverEntity.getBackgroundImage());
                ag.setIconUrl(serverEntity.getLogo() != null ? serverEntity.getLogo() : "");
            }

            //Set trails offer
            ag.setPaidTrailsSubscriptionRef(serverEntity.getPaidTrailsSubscriptionRef());
            // The subscription reference is copied even without an offer. The offer object is
            // built only when the entity carries one, and it takes the community name set above.
            if(serverEntity.getPaidTrailsOffer()!=null){
                CommunityOffer offer=new CommunityOffer();
                offer.setCommunityName(ag.getName());
                offer.setName(GLSTLocaleHelper.translate(
                        serverEntity.getPaidTrailsOffer().getNameFr(),
                        serverEntity.getPaidTrailsOffer().getNameEn(),
                        serverEntity.getPaidTrailsOffer().getNameNl(),
                        serverEntity.getPaidTrailsOffer().getNameDe(),
                        serverEntity.getPaidTrailsOffer().getNameEs(),
                        serverEntity.getPaidTrailsOffer().getNameIt()
                ));

                offer.setCatchphrase(GLSTLocaleHelper.translate(
                        serverEntity.getPaidTrailsOffer().getCatchphraseFr(),
                        serverEntity.getPaidTrailsOffer().getCatchphraseEn(),
                        serverEntity.getPaidTrailsOffer().getCatchphraseNl(),
                        serverEntity.getPaidTrailsOffer().getCatchphraseDe(),
                        serverEntity.getPaidTrailsOffer().getCatchphraseEs(),
                        serverEntity.getPaidTrailsOffer().getCatchphraseIt()
                ));
                offer.setShopCategory(serverEntity.getPaidTrailsOffer().getShopCategory());
                offer.setShopTags(serverEntity.getPaidTrailsOffer().getShopTags());
                offer.setLogo(serverEntity.getPaidTrailsOffer().getLogo());

                ag.setPaidTrailsOffer(offer);
            }

            return ag;
        } catch(Exception e) {
            throw new EntityConverterException(e);
        }
    }

	/**
	 * Sets the id used when the converted entity has no id of its own.
	 */
	public CommunityConverter setCommunityID(long id){
		mCommunityID=id;
		return this;
	}

    /**
     * Returns the translated name of the first admin area, falling back to its native name when
     * the translation is null or empty. Returns "" when the area is null or both names are
     * missing.
     */
    private static String regionFromAdminAreas(AdminAreas admin1, AdminAreas admin2, AdminAreas admin3) {
        String name = null;
        if(admin1 != null) {
            name = GLSTLocaleHelper.translate(admin1.getNameFr(), admin1.getNameEn(), admin1.getNameNl(), admin1.getNameDe(), admin1.getNameEs(), admin1.getNameIt());
            if(name == null || name.equals("")) name = admin1.getNameNative();
        }

        if(name != null)
            return name;

        return "";
    }
}
