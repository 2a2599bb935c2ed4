/*
 * Maps a stored trail entity onto the app's Trail model, copying identity, visibility, location,
 * translated title, author, activities, statistics and, when requested, a TrailDetails block.
 * Callers configure the converter through chained setters, then call convert. The three fields are
 * read throughout convert and passed on to the nested User, Community, Category, Media, Criteria,
 * Place and Folder converters it creates. Two private static helpers pick the icon image and build
 * the region label. Any exception raised while converting is wrapped in EntityConverterException,
 * so one bad field rejects the whole trail.
 */
package com.belveria.data.converters;

import android.location.Location;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.auth.GLVSityAccountUtils;
import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.AdminAreas;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.belveria.entities.TrailsCategories;
import com.fenvelin.belveria.entities.TrailsCriteria;
import com.fenvelin.belveria.entities.TrailsMedias;
import com.fenvelin.belveria.entities.TrailsPois;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.belveria.data.Category;
import com.belveria.data.Folder;
import com.belveria.data.Trace;
import com.belveria.data.Trail;
import com.belveria.data.TrailDetails;
import com.belveria.data.TrailRouteMode;
import com.belveria.data.User;
import com.belveria.data.db.DatabaseHelper;
import com.belveria.utils.OfflineModeUtils;

import java.util.ArrayList;

public class TrailConverter extends BasicEntityConverter<Trails, Trail> {

    /**
     * When true, image and minimap URLs go through OfflineModeUtils.getOfflineUrl, and folders are
     * not converted.
     */
    private boolean mOffline = false;
    /**
     * Only controls the lightweight details path near the end of convert. It does not affect
     * entities that are already detailed.
     */
    private boolean mDetailed = true;
    /**
     * Passed unchanged to CommunityConverter and to the PlaceConverter on the lightweight details
     * path; it is not read here.
     */
    private int mCommunityID;

    /**
     * Setters return this so calls can be chained, for example new
     * TrailConverter().setOffline(true).setDetailed(false).convert(t).
     */
    public TrailConverter setOffline(boolean offline) {
        mOffline = offline;
        return this;
    }

    public TrailConverter setCommunityID(int communityID) {
        mCommunityID = communityID;
        return this;
    }

    public TrailConverter setDetailed(boolean detailed) {
        mDetailed = detailed;
        return this;
    }

    @Override
    public Trail convert(Trails trails) throws EntityConverterException {
        try {
            Trail r = new Trail();
            // A null id throws here, and the exception is wrapped at the end of convert.
            r.setID(trails.getId().intValue());
            r.setCreationDate(trails.getCreationDate());
            r.setEditionDate(trails.getModifDate());
            // Only three statuses are kept as they are; any other non-null status becomes
            // "private". A null status throws NullPointerException, which is wrapped into
            // EntityConverterException.
            if(trails.getStatus().equals("public")) {
                r.setVisibility("public");
            } else if(trails.getStatus().equals("paid_subscription")) {
                r.setVisibility("paid_subscription");
            } else if(trails.getStatus().equals("community")) {
                r.setVisibility("community");
            } else r.setVisibility("private");

            // A location is attached only when a latitude exists; otherwise the Trail keeps
            // whatever location it starts with.
            if(trails.getLatitude()!=null) {
                Location location = new Location("fenvelin");
                location.setLatitude(trails.getLatitude());
                location.setLongitude(trails.getLongitude());
                r.setLocation(location);
            }
            r.setRegion(regionFromAdminAreas(trails.getAdmin1(), trails.getAdmin2(), trails.getCommune()));
            r.setTitle(GLSTLocaleHelper.translate(trails.getNameFr(), trails.getNameEn(), trails.getNameNl(), trails.getNameDe(), trails.getNameEs(), trails.getNameIt()));

            String iconURL = null;
            // A negative id sets fromJson, and the media getter is then called with false instead
            // of true.
            boolean fromJson = trails.getId().intValue() < 0;
            if (mOffline) {
                // The first photo URL is passed to OfflineModeUtils.getOfflineUrl even when it is
                // null, because no photo was found.
                iconURL = OfflineModeUtils.getOfflineUrl(findFirstImageURL((ArrayList<TrailsMedias>) trails.getTrailsMediasCollection(!fromJson)));
            } else {
                iconURL = findFirstImageURL((ArrayList<TrailsMedias>) trails.getTrailsMediasCollection(!fromJson));
            }
            // If no photo URL was found, the main category's banner becomes the icon, mapped the
            // same way when offline.
            if(iconURL == null && trails.getMainCategory() != null) {
                if (mOffline) {
                    iconURL = OfflineModeUtils.getOfflineUrl(trails.getMainCategory().getUrlBanner());
                } else {
                    iconURL = trails.getMainCategory().getUrlBanner();
                }
            }
            r.setIconUrl(iconURL);
            // A null favorite flag counts as not favorite.
            r.setFavorite(trails.isFavorite()!=null && trails.isFavorite());
            // Only an isPro value of exactly 1 marks the trail as pro; null, 0 or 2 all give
            // false.
            if(trails.getIsPro() == null) r.setPro(false);
            else {
                if(trails.getIsPro() == 1) r.setPro(true);
                else r.setPro(false);
            }
            if(trails.getIdUserOwner()!=null) {
                STUsers user = trails.getIdUserOwner();
                r.setAuthor(new UserConverter().setOffline(mOffline).convert(user));
            } else if(trails.getIdCommunityOwner()!=null) {
                Communities community = trails.getIdCommunityOwner();
                r.setAuthor(new CommunityConverter().setOffline(mOffline).setCommunityID(mCommunityID).convert(community));
            } else {
                User u = new User();
                u.setID(-2);
                u.setName(App.getGlobalResources().getString(R.string.anonymous));
                u.setIconUrl("");
                if(trails.getIsPro()!=null) {
                    u.setGuideLevel(trails.getIsPro());
                } else {
                    u.setGuideLevel(0);
                }
                r.setAuthor(u);
            }

            // Each category link that has a category is converted and also recorded as an
            // activity. A null difficulty or duration is passed as -1.
            ArrayList<TrailsCategories> categories = (ArrayList<TrailsCategories>) trails.getTrailsCategoriesCollection();
            if(categories!=null) {
                for (int i = 0; i < categories.size(); i++) {
                    TrailsCategories c = categories.get(i);
                    if (c.getCategories()!=null) {
                        Category category = new CategoryConverter().setOffline(mOffline).convert(c.getCategories());
                        r.getCategories().add(category);
                        r.addActivity(category,
                                (categories.get(i).getDifficulty()==null)?-1:categories.get(i).getDifficulty(),
                                (categories.get(i).getDuration()==null)?-1:categories.get(i).getDuration());
                    }
                }
            }
            // A full main category is preferred. Otherwise a bare Category carrying only the
            // symbol URL stands in, and with neither the main category is left unset.
            if(trails.getMainCategory() != null) {
                r.setMainCategory(new CategoryConverter().convert(trails.getMainCategory()));
            } else if(trails.getMainCategoryUrlSymbol() != null) {
                Category category = new Category();
                category.setIconUrl(trails.getMainCategoryUrlSymbol());
                r.setMainCategory(category);
            }

            Integer distance = trails.getLength();
            if (distance != null) {
                r.setDistance((long) trails.getLength().intValue());
            } else r.setDistance(null);

            // A missing rating or review count is stored as -1, so -1 means "no data" here rather
            // than zero reviews.
            if (trails.getRating() == null) {
                r.setRating(-1.0f);
            } else {
                r.setRating((float) trails.getRating().doubleValue());
            }
            if (trails.getReviewsCount() == null) {
                r.setReviewCount(-1);
            } else {
                r.setReviewCount(trails.getReviewsCount());
            }
            if(trails.getAscent()!=null) {
                r.setAscent(trails.getAscent());
            }
            if(trails.getDescent()!=null) {
                // The descent is stored as a positive magnitude, so a stored -250 becomes 250.
                r.setDescent(StrictMath.abs(trails.getDescent().intValue()));
            }

            // A loop value of 1 gives Loop and any other non-null value gives OneWay. Null leaves
            // the route mode untouched.
            if(trails.getIsLoop()!=null) r.setRouteMode((trails.getIsLoop()==1)?TrailRouteMode.Loop:TrailRouteMode.OneWay);

            ArrayList<TrailsCategories> trailsCategories = (ArrayList<TrailsCategories>) trails.getTrailsCategoriesCollection();
            TrailsCategories mainCategory = null;
            // Main difficulty and duration are copied from the category link whose category id
            // equals the main category's id. When no link matches, neither setter is called. They
            // are explicitly nulled only when there is no main category or the link list is null
            // or empty.
            if(trails.getMainCategory() != null && trailsCategories!=null && trailsCategories.isEmpty() == false) {
                if (trails.getMainCategory() != null) {
                    for (TrailsCategories category : trailsCategories) {
                        if (category.getCategories() != null) {
                            if (trails.getMainCategory().getId().equals(category.getCategories().getId())) {
                                mainCategory = category;
                                break;
                            }
                        }
                    }
                }
                if (mainCategory != null) {
                    if (mainCategory.getDifficulty() != null) r.setMainDifficulty(mainCategory.getDifficulty());
                    if (mainCategory.getDuration() != null) r.setMainDuration((long) mainCategory.getDuration().intValue());
                }
            } else {
                r.setMainDifficulty(null);
                r.setMainDuration(null);
            }

            if(trails.getMEffort()!=null) r.setMEffort(trails.getMEffort());

            // Full details are built only when the entity itself reports being detailed.
            if(trails.isDetailed()) {
                TrailDetails d = new TrailDetails();

                if(trails.getMinAlt()!=null) d.setMinAltitude(trails.getMinAlt());
                d.setMaxAltitude(trails.getMaxAlt());
                // Elevation adds the stored ascent and descent as they are. For example, ascent
                // 300 and descent 250 give 550.
                if(trails.getAscent()!=null && trails.getDescent()!=null) d.setElevation(trails.getAscent() + trails.getDescent());

                d.setDescription(GLSTLocaleHelper.translate(trails.getDescFr(), trails.getDescEn(), trails.getDescNl(), trails.getDescDe(), trails.getDescEs(), trails.getDescIt()));
                d.setDescriptionHTML(GLSTLocaleHelper.translate(trails.getDescHtmlFr(), trails.getDescHtmlEn(), trails.getDescHtmlNl(), trails.getDescHtmlDe(), trails.getDescHtmlEs(), trails.getDescHtmlIt()));
                // The locale is found from the plain descriptions only, not from the HTML ones.
                d.setDescriptionLocale(GLSTLocaleHelper.findLocale(trails.getDescFr(), trails.getDescEn(), trails.getDescNl(), trails.getDescDe(), trails.getDescEs(), trails.getDescIt()));
                d.setAbout(GLSTLocaleHelper.translate(trails.getAboutFr(), trails.getAboutEn(), trails.getAboutNl(), trails.getAboutDe(), trails.getAboutEs(), trails.getAboutIt()));

                // Unlike the icon lookup, this calls the no-argument media getter and converts
                // every media entry, not just photos.
                ArrayList<TrailsMedias> medias = (ArrayList<TrailsMedias>) trails.getTrailsMediasCollection();
                MediaConverter mc = new MediaConverter().setOffline(mOffline);
                for(int i=0;i<medias.size();i++) d.getMedia().add(mc.convert(medias.get(i).getMedias()));

                ArrayList<TrailsCriteria> criterias = (ArrayList<TrailsCriteria>) trails.getTrailsCriteriaCollection();
                // The criteria converter is first fed the other fields of the trail, so the result
                // can hold criteria beyond the linked rows.
                d.getCriteria().addAll(new TrailCriteriaConverter().setOffline(mOffline)
                        .feedOtherFieldsAsCriterias(trails)
                        .convert(criterias));

                // Offline, the minimap points to its local copy. Online, it goes through
                // GLVSityAccountUtils.injectFreshUserTokenToUrlIfNeeded.
                if (trails.getMinimapUrl() != null) {
                    if (mOffline) {
                        d.setMinimapUrl(OfflineModeUtils.getOfflineUrl(trails.getMinimapUrl()));
                    } else {
                        d.setMinimapUrl(GLVSityAccountUtils.injectFreshUserTokenToUrlIfNeeded(trails.getMinimapUrl()));
                    }
                }
                if(trails.getTrace_wkt()!=null) {
                    d.setTrace(Trace.fromWKT(trails.getTrace_wkt()));
                }
                // Each POI link is unwrapped to its Pois entity, keeping list order, before the
                // whole list is converted in one call.
                final ArrayList<TrailsPois> trailsPois = (ArrayList<TrailsPois>) trails.getTrailsPoisCollection();
                final ArrayList<Pois> pois = new ArrayList<Pois>();
                for (int i = 0; i < trailsPois.size(); i++)
                    pois.add(trailsPois.get(i).getPois());
                d.setPlaces((ArrayList) new PlaceConverter()
                        .setOffline(mOffline)
                        .convert(pois));

                // Folders are converted only online and only when the collection exists. In every
                // other case the trail gets an empty list and folder access is marked false.
                if (!mOffline && trails.getFoldersCollection() != null) {
                    d.setFolders((ArrayList) new FolderConverter().setOffline(mOffline).convert(trails.getFoldersCollection()));
                    d.setHasFolderAccess(true);
                } else {
                    d.setFolders(new ArrayList<Folder>());
                    d.setHasFolderAccess(false);
                }

                // The local data database is queried for this trail's state using the id already
                // set on r.
                int offlineState = DatabaseHelper.getDataDatabase().getObjectState("trail", (int) r.getID(), false, false);
                // A state of -1 or higher adds a synthetic folder with id -1 and alias "offline".
                // It is added after the folder list above is set, so it sits alongside the real
                // folders.
                if (offlineState >= -1) {
                    Folder visFolder = new Folder();
                    visFolder.setName("Hors ligne");
                    visFolder.setID(-1L);
                    visFolder.setAlias("offline");
                    visFolder.setSynced(false);
                    d.addFolder(visFolder);
                }
                r.setDetails(d);
            }
            // This lightweight path runs for non-detailed entities that have a trace, unless
            // setDetailed(false) was called. It attaches only the trace and the converted POIs,
            // and the POIs come from getPois instead of the POI links.
            if (trails.getTrace_wkt()!=null && !trails.isDetailed() && mDetailed) {
                TrailDetails d = new TrailDetails();
                d.setTrace(Trace.fromWKT(trails.getTrace_wkt()));
                PlaceConverter converter = new PlaceConverter().setOffline(mOffline).setCommunityID(mCommunityID);
                for(Pois poi : trails.getPois()) {
                    d.getPlaces().add(converter.convert(poi));
                }
                r.setDetails(d);
            }
            return r;

        } catch(Exception e) {
            throw new EntityConverterException(e);
        }
    }

    /**
     * Returns the full URL of the first media item whose type is "photo", scanning in list order.
     * An empty list or a list with no photo gives null.
     */
    private static String findFirstImageURL(ArrayList<TrailsMedias> media) {
        for(int i=0;i<media.size();i++) {
            if(media.get(i).getMedias().getType().equals("photo")) {
                return media.get(i).getMedias().getFullUrl();
            }
        }
        return null;
    }

    /**
     * Builds a label such as "admin1, commune" from translated names. An empty translation falls
     * back to the native name. If only one part is known, only that part is returned, and if
     * neither is known the result is an empty string, never null.
     */
    private static String regionFromAdminAreas(AdminAreas admin1, AdminAreas admin2, AdminAreas commune) {
        String region_admin_1 = null, region_admin_2 = null;
        if(admin1!=null) {
            region_admin_1 = GLSTLocaleHelper.translate(admin1.getNameFr(), admin1.getNameEn(), admin1.getNameNl(), admin1.getNameDe(), admin1.getNameEs(), admin1.getNameIt());
            if(region_admin_1!=null && region_admin_1.equals("")) region_admin_1 = null;
            if(region_admin_1 == null) region_admin_1 = admin1.getNameNative();
        }
        if(commune!=null) {
            region_admin_2 = GLSTLocaleHelper.translate(commune.getNameFr(), commune.getNameEn(), commune.getNameNl(), commune.getNameDe(), commune.getNameEs(), commune.getNameIt());
            if(region_admin_2!=null && region_admin_2.equals("")) region_admin_2 = null;
            if(region_admin_2 == null) region_admin_2 = commune.getNameNative();
        }
        if(region_admin_1!=null) {
            if(region_admin_2!=null) return region_admin_1 + ", " + region_admin_2;
            else return region_admin_1;
        } else {
            if(region_admin_2!=null) return region_admin_2;
            else return "";
        }
    }
}
