/*
 * Converts a Pois entity into a Place. It covers identity, dates, visibility, location, region,
 * localized title, icon, flags, author, categories, rating and map symbol. When the entity is
 * detailed it also builds PlaceDetails with media, criteria, folders and an offline pseudo-folder
 * taken from the local database state. The offline flag is passed to every nested converter and
 * makes image URLs go through OfflineModeUtils. The chained setters must be called before convert,
 * and any exception inside convert is rethrown wrapped in EntityConverterException.
 */
package com.belveria.data.converters;

import android.location.Location;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.AdminAreas;
import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.PoisCriteria;
import com.fenvelin.belveria.entities.PoisMedias;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.belveria.data.Category;
import com.belveria.data.Folder;
import com.belveria.data.Place;
import com.belveria.data.PlaceDetails;
import com.belveria.data.User;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.utils.OfflineModeUtils;

import java.util.ArrayList;

public class PlaceConverter extends BasicEntityConverter<Pois, Place> {
    /**
     * When true, nested converters run in offline mode and icon and symbol URLs are rewritten to
     * their offline form.
     */
    private boolean mOffline = false;

    public PlaceConverter setOffline(boolean offline) {
        mOffline = offline;
        return this;
    }


    @Override
    public Place convert(Pois entity) throws EntityConverterException {
        try {
            Place poi = new Place();
            // The Long ID is narrowed with intValue; values above Integer.MAX_VALUE would wrap.
            poi.setID(entity.getId().intValue());
            poi.setCreationDate(entity.getCreationDate());
            poi.setEditionDate(entity.getModifDate());
            //Visibility
            if (entity.getStatus().equals("public")) {
                poi.setVisibility("public");
            } else if(entity.getStatus().equals("paid_subscription")) {
                poi.setVisibility("paid_subscription");
            } else if(entity.getStatus().equals("community")) {
                poi.setVisibility("community");
            } else {
                poi.setVisibility("private");
            }

            // Only latitude is tested, so a present latitude with a null longitude fails on
            // unboxing inside this try.
            if (entity.getLatitude() != null) {
                Location loc = new Location("appmaps");
                loc.setLatitude(entity.getLatitude());
                loc.setLongitude(entity.getLongitude());
                poi.setLocation(loc);
            }
            poi.setRegion(regionFromAdminAreas(entity.getAdmin1(), entity.getAdmin2(), entity.getCommune()));
            poi.setTitle((GLSTLocaleHelper.translate(entity.getNameFr(true), entity.getNameEn(true), entity.getNameNl(true), entity.getNameDe(true), entity.getNameEs(true), entity.getNameIt(true))));
            // The cast requires the collection to actually be an ArrayList. The icon is the full
            // URL of the first "photo" medium, or "" when there is none.
            String mediaUrl = findFirstImageURL((ArrayList<PoisMedias>)entity.getPoisMediasCollection());
            if(mOffline) {
                poi.setIconUrl(OfflineModeUtils.getOfflineUrl(mediaUrl));
            } else {
                poi.setIconUrl(mediaUrl);
            }
            // A null favorite flag counts as not favorite.
            if(entity.isFavorite()==null) {
                poi.setFavorite(false);
            } else {
                poi.setFavorite(entity.isFavorite());
            }
            //isPro
            if(entity.getIsPro()==null) {
                // A null or 0 isPro counts as false; any other value, for example 2, counts as
                // true.
                poi.setPro(false);
            } else if(entity.getIsPro()==0) {
                poi.setPro(false);
            } else {
                poi.setPro(true);
            }
            //Owner
            if(entity.getIdUserOwner()!=null) {
                // The author is the owning user if set, else the owning community, else an
                // anonymous placeholder user.
                STUsers user = entity.getIdUserOwner();
                poi.setAuthor(new UserConverter().setOffline(mOffline).convert(user));
            } else if(entity.getIdCommunityOwner()!=null) {
                Communities community = entity.getIdCommunityOwner();
                // Passes through the community ID set with setCommunityID, which stays 0 if that
                // setter was never called.
                poi.setAuthor(new CommunityConverter().setOffline(mOffline).setCommunityID(mCommunityID).convert(community));
            } else {
                //Create a default user.
                User defUser = new User();
                // -2 is the ID given to the anonymous placeholder author.
                defUser.setID(-2);
                defUser.setName(App.getGlobalResources().getString(R.string.anonymous));
                defUser.setIconUrl("");
                poi.setAuthor(defUser);
            }

            //Categories (Note we load those no matter what).
            ArrayList<Categories> poisCategories = (ArrayList<Categories>) entity.getCategoriesCollection();
            // A null collection or null entries are skipped. Categories load whether or not the
            // entity is detailed.
            if(poisCategories!=null) {
                for (int i = 0; i < poisCategories.size(); i++) {
                    Categories category = poisCategories.get(i);
                    if (category != null) {
                        poi.getCategories().add(new CategoryConverter().setOffline(mOffline).convert(category));
                    }
                }
            }

            //Main category
            if(entity.getMainCategory()!=null) {
                // With no main category entity, a category holding only the symbol icon URL is
                // used. If that URL is also null, no main category is set.
                poi.setMainCategory(new CategoryConverter().setOffline(mOffline).convert(entity.getMainCategory()));
            } else {
                //Fall back on the main category symbol URL, if present:
                if(entity.getMainCategoryUrlSymbol()!=null) {
                    Category cat = new Category();
                    cat.setIconUrl(entity.getMainCategoryUrlSymbol());
                    poi.setMainCategory(cat);
                }
            }

            // -1 marks a missing rating or review count.
            if(entity.getRating()==null) poi.setRating(-1); else poi.setRating((float) entity.getRating().doubleValue());
            if(entity.getReviewsCount()==null) poi.setReviewCount(-1); else poi.setReviewCount(entity.getReviewsCount());
            // Must run after the categories and main category are set, because the symbol falls
            // back on their icons.
            String symbolUrl = PlaceConverter.findSymbolImageURL(entity.getUrlSymbol(), poi.getMainCategory(), poi.getCategories());
            if(mOffline) {
                poi.setSymbolUrl(OfflineModeUtils.getOfflineUrl(symbolUrl));
            } else {
                poi.setSymbolUrl(symbolUrl);
            }

            if(entity.getTrailsSpecific() == null) {
                poi.setTrailSpecific(false);
            } else {
                // Any nonzero value means the place is trail-specific.
                poi.setTrailSpecific(entity.getTrailsSpecific()!=0);
            }

            if (entity.isDetailed()) {
                PlaceDetails details = new PlaceDetails();
                if (entity.getAltitude() != null) {
                    // The altitude is truncated toward zero, for example 1234.9 becomes 1234.
                    details.setElevation((int) entity.getAltitude().doubleValue());
                }
                details.setDescription((GLSTLocaleHelper.translate(entity.getDescFr(), entity.getDescEn(), entity.getDescNl(), entity.getDescDe(), entity.getDescEs(), entity.getDescIt())));
                details.setDescriptionHTML((GLSTLocaleHelper.translate(entity.getDescHtmlFr(), entity.getDescHtmlEn(), entity.getDescHtmlNl(), entity.getDescHtmlDe(), entity.getDescHtmlEs(), entity.getDescHtmlIt())));
                // The locale is found from the plain descriptions, not the HTML ones.
                details.setDescriptionLocale(GLSTLocaleHelper.findLocale(entity.getDescFr(), entity.getDescEn(), entity.getDescNl(), entity.getDescDe(), entity.getDescEs(), entity.getDescIt()));

                ArrayList<PoisMedias> poisMediasCollection = (ArrayList<PoisMedias>) entity.getPoisMediasCollection();
                MediaConverter mediaConverter = new MediaConverter().setOffline(mOffline);
                // Unlike the category list, the media collection must be non-null here; each
                // item's Medias is converted with one shared MediaConverter.
                for (int i = 0; i < poisMediasCollection.size(); i++) {
                    details.getMedia().add(mediaConverter.convert(poisMediasCollection.get(i).getMedias()));
                }

                ArrayList<PoisCriteria> poisCriteriaCollection = (ArrayList<PoisCriteria>) entity.getPoisCriteriaCollection();
                details.getCriteria().addAll(new PlaceCriteriaConverter().setOffline(mOffline).convert(poisCriteriaCollection));

                //Only do this if we are online and have datas
                if(!mOffline && entity.getFoldersCollection() != null) {
                    details.setFolders((ArrayList<Folder>) new FolderConverter().setOffline(mOffline).convert(entity.getFoldersCollection()));
                    details.setHasFolderAccess(true);
                } else {
                    details.setFolders(new ArrayList<Folder>());
                    details.setHasFolderAccess(false);
                }
                //Check if there is an entry in offline db
                int state = DatabaseHelper.getDataDatabase().getObjectState("place", (int) poi.getID());
                if (state >= -1) {
                    Folder offlineFolder = new Folder();
                    offlineFolder.setName("Hors ligne");
                    offlineFolder.setID(-1l); //ID used for the offline list
                    offlineFolder.setAlias("offline");
                    offlineFolder.setSynced(false);
                    details.addFolder(offlineFolder);
                }
                poi.setDetails(details);
            }

            return poi;
        } catch(Exception e) {
            throw new EntityConverterException(e);
        }
    }

    /**
     * Returns the full URL of the first medium typed "photo", or "" if none; the list must be
     * non-null.
     */
    private static String findFirstImageURL(ArrayList<PoisMedias> medias) {
        for(int i=0; i<medias.size(); i++) {
            if(medias.get(i).getMedias().getType().equals("photo")) {
                return medias.get(i).getMedias().getFullUrl();
            }
        }
        return "";
    }

    /**
     * Chooses the first available symbol: the explicit symbol, then the main category icon, then
     * the first category with an icon, else "". For example, with no symbol and a main category
     * without an icon, the first category that has an icon wins.
     */
    private static String findSymbolImageURL(String mainSymbol, Category mainCategory, ArrayList<Category> categories) {
        //Check if we have a valid symbol already:
        if(mainSymbol!=null) return mainSymbol;
        if(mainCategory!=null && mainCategory.getIconUrl() != null) return mainCategory.getIconUrl();
        for(Category category : categories) {
            if(category.getIconUrl()!=null) return category.getIconUrl();
        }
        return "";
    }

    /**
     * Passed to CommunityConverter when the author is a community; it defaults to 0.
     */
    private int mCommunityID;

    public PlaceConverter setCommunityID(int communityID) {
        mCommunityID = communityID;
        return this;
    }

    /**
     * Each area uses its localized name, falling back to the native name when that is null or "".
     * With admin1 "A" and commune "B" the result is "A, B". With only one of them it is just that
     * name, and with neither it is "".
     */
    private static String regionFromAdminAreas(AdminAreas admin1, AdminAreas admin2, AdminAreas commune) {
        String admin1Str = null;
        String communeStr = null;
        if(admin1!=null) {
            admin1Str = GLSTLocaleHelper.translate(admin1.getNameFr(), admin1.getNameEn(), admin1.getNameNl(), admin1.getNameDe(), admin1.getNameEs(), admin1.getNameIt());
            if(admin1Str!=null && admin1Str.equals("")) admin1Str=null;
            if(admin1Str==null) admin1Str=admin1.getNameNative();
        }
        if(commune!=null) {
            communeStr = GLSTLocaleHelper.translate(commune.getNameFr(), commune.getNameEn(), commune.getNameNl(), commune.getNameDe(), commune.getNameEs(), commune.getNameIt());
            if(communeStr!=null && communeStr.equals("")) communeStr=null;
            if(communeStr==null) communeStr=commune.getNameNative();
        }
        if(admin1Str!=null) {
            if(communeStr!=null) return admin1Str+", "+communeStr; else return admin1Str;
        } else {
            if(communeStr!=null) return communeStr;
        }
        return "";
    }
}
