/*
 * Builds a server-side Trails entity from an app-side Trail, the reverse direction of the
 * converters. Names and descriptions are copied per language when a localized map exists,
 * otherwise under the device language. The author becomes either a user owner or a community
 * owner, and each activity becomes a category link. Media from the trail details are attached in
 * both directions between each media link and the trail.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.CatalogObjectOwner;
import com.fenvelin.libs.data.converters.BasicEntityReverser;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.Medias;
import com.fenvelin.belveria.entities.STUsers;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.belveria.entities.TrailsCategories;
import com.fenvelin.belveria.entities.TrailsMedias;
import com.belveria.data.Community;
import com.belveria.data.Media;
import com.belveria.data.Trail;
import com.belveria.data.TrailActivity;
import com.belveria.data.User;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.Locale;

public class TrailReverser extends BasicEntityReverser<Trails, Trail> {

    @Override
    public Trails reverse(Trail src) throws EntityConverterException {
        Trails trail = new Trails();

        // The localized map is read by two-letter language code; a language missing from the map
        // leaves that field null.
        if (src.getLocalizedInfoTitle() != null) {
            trail.setNameFr(src.getLocalizedInfoTitle().get("fr"));
            trail.setNameEn(src.getLocalizedInfoTitle().get("en"));
            trail.setNameNl(src.getLocalizedInfoTitle().get("nl"));
            trail.setNameDe(src.getLocalizedInfoTitle().get("de"));
            trail.setNameEs(src.getLocalizedInfoTitle().get("es"));
            trail.setNameIt(src.getLocalizedInfoTitle().get("it"));
        } else {
            trail.setName(Locale.getDefault().getLanguage(), src.getName());
        }

        if (src.getLocalizedInfoDescription() != null) {
            trail.setDescFr(src.getLocalizedInfoDescription().get("fr"));
            trail.setDescEn(src.getLocalizedInfoDescription().get("en"));
            trail.setDescNl(src.getLocalizedInfoDescription().get("nl"));
            trail.setDescDe(src.getLocalizedInfoDescription().get("de"));
            trail.setDescEs(src.getLocalizedInfoDescription().get("es"));
            trail.setDescIt(src.getLocalizedInfoDescription().get("it"));
        } else {
            trail.setDesc(Locale.getDefault().getLanguage(), src.getName());
        }

        CatalogObjectOwner author = src.getAuthor();
        // Only the id is set on the owner entity. An author that is neither a User nor a Community
        // leaves both owner fields unset.
        if (author instanceof User) {
            STUsers user = new STUsers();
            user.setUserId((int) src.getAuthor().getID());
            trail.setIdUserOwner(user);
        } else if (author instanceof Community) {
            Communities community = new Communities();
            community.setId((int) src.getAuthor().getID());
            trail.setIdCommunityOwner(community);
        }


        trail.setStatus(src.getVisibility());

        //Fill the essentials of the trail
        ArrayList<TrailsCategories> trailsCategories = new ArrayList<>();
        for (int i = 0; i < src.getActivities().size(); i++) {
            TrailActivity activity = src.getActivities().get(i);
            TrailsCategories trailsCategory = new TrailsCategories();
            Categories category = new Categories();
            category.setId(activity.getCategory().getID());
            trailsCategory.setCategories(category);
            // A difficulty of -1 is stored as null; any other byte value is copied.
            if (activity.getDifficulty() == ((byte) -1))
                trailsCategory.setDifficulty(null);
            else trailsCategory.setDifficulty(activity.getDifficulty());
            trailsCategory.setDuration((int) activity.getDuration());
            // This flag is stored as 1 when the activity's values must never be recomputed, and 0
            // otherwise.
            trailsCategory.setModified(activity.isNeverRecomputeValues() ? 1 : 0);
            trailsCategories.add(trailsCategory);
        }
        trail.setTrailsCategoriesCollection(trailsCategories);
        // The cast to int truncates, so a distance of 1234.9 is stored as 1234.
        trail.setLength(src.getDistance().intValue());

        //Fill the details of the trail

        if (src.getDetails() != null) {
			for (Media media : src.getDetails().getMedia()) {
				Medias m = new Medias();
				m.setUrl(media.getUrl().replace("file://", ""));
				m.setType(media.getMimeType());
				if (media.getLocation() != null) {
					// The point is built with longitude as x, latitude as y and altitude as z, and
					// the same three values are also stored as separate fields.
					m.setLocation(new GeometryFactory().createPoint(new Coordinate(media.getLocation().getLongitude(), media.getLocation().getLatitude(), media.getLocation().getAltitude())));
					m.setLatitude(media.getLocation().getLatitude());
					m.setLongitude(media.getLocation().getLongitude());
					m.setAltitude(media.getLocation().getAltitude());
				}
				TrailsMedias tm = new TrailsMedias();
				tm.setMedias(m);
				// The link points back to the trail and is added to the trail's media collection,
				// so both sides see it.
				tm.setTrails(trail);
				trail.getTrailsMediasCollection().add(tm);
			}
        }

        return trail;
    }
}
