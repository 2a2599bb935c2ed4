/*
 * Builds a new Pois persistence entity from an app-level Place, the opposite direction of the
 * converters. Names and descriptions are copied language by language from the place's localized
 * data when present; otherwise the plain name is stored under the default locale's language.
 * Owner, categories, coordinates and media become freshly created entity objects that carry only
 * IDs and values, and each media is linked back to the same Pois through its own PoisMedias row.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.CatalogObjectOwner;
import com.fenvelin.libs.data.converters.BasicEntityReverser;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.Categories;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.Medias;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.PoisMedias;
import com.fenvelin.belveria.entities.STUsers;
import com.belveria.data.Category;
import com.belveria.data.Community;
import com.belveria.data.Media;
import com.belveria.data.Place;
import com.belveria.data.User;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Creates a Pois instance from a Place instance
 *
 *
 */
public class PlaceReverser extends BasicEntityReverser<Pois, Place> {

    @Override
    public Pois reverse(Place entity) throws EntityConverterException {
        Pois pois = new Pois();
        // Each of the six languages is read by its two-letter key.
        if (entity.getLocalizedInfoTitle()!=null) {
            pois.setNameFr(entity.getLocalizedInfoTitle().get("fr"));
            pois.setNameEn(entity.getLocalizedInfoTitle().get("en"));
            pois.setNameNl(entity.getLocalizedInfoTitle().get("nl"));
            pois.setNameDe(entity.getLocalizedInfoTitle().get("de"));
            pois.setNameEs(entity.getLocalizedInfoTitle().get("es"));
            pois.setNameIt(entity.getLocalizedInfoTitle().get("it"));
        }
        else {
            pois.setName(Locale.getDefault().getLanguage(), entity.getName());
        }
        if (entity.getLocalizedInfoDescription()!=null) {
            pois.setDescFr(entity.getLocalizedInfoDescription().get("fr"));
            pois.setDescEn(entity.getLocalizedInfoDescription().get("en"));
            pois.setDescNl(entity.getLocalizedInfoDescription().get("nl"));
            pois.setDescDe(entity.getLocalizedInfoDescription().get("de"));
            pois.setDescEs(entity.getLocalizedInfoDescription().get("es"));
            pois.setDescIt(entity.getLocalizedInfoDescription().get("it"));
        }
        else {
            // With no localized description, the place's name is stored as the description under
            // the default locale's language.
            pois.setDesc(Locale.getDefault().getLanguage(), entity.getName());
        }
        CatalogObjectOwner author = entity.getAuthor();
        // Only User and Community authors become owners; any other author type, or a null author,
        // leaves both owner fields unset.
        if (author instanceof User) {
            STUsers user = new STUsers();
            // The cast narrows the author's ID to int to fit the entity field.
            user.setUserId((int) entity.getAuthor().getID());
            user.setPublishName(entity.getAuthor().getName());
            pois.setIdUserOwner(user);
        }
        else if (author instanceof Community) {
            Communities communities = new Communities();
            communities.setId((int)entity.getAuthor().getID());
            pois.setIdCommunityOwner(communities);
        }
        pois.setStatus(entity.getVisibility());
        ArrayList<Categories> categoriesList = new ArrayList<>();
        // Only category IDs are carried over.
        for (int i=0;i<entity.getCategories().size();i++) {
            Category cat = entity.getCategories().get(i);
            Categories category = new Categories();
            category.setId(cat.getID());
            categoriesList.add(category);
        }
        pois.setCategoriesCollection(categoriesList);
        // getLocation must not return null here, or a NullPointerException ends the reversal.
        pois.setLatitude(entity.getLocation().getLatitude());
        pois.setLongitude(entity.getLocation().getLongitude());
        pois.setAltitude(entity.getLocation().getAltitude());
        GeometryFactory factory = new GeometryFactory();
        // The JTS Coordinate takes x, y, z, so longitude comes before latitude; the values are
        // read back from pois so the point matches the stored fields.
        Point point = factory.createPoint(new Coordinate(pois.getLongitude(), pois.getLatitude(), pois.getAltitude()));
        pois.setLocation(point);

        if (entity.getDetails()!=null) {
            for (Media m : entity.getDetails().getMedia()) {
                Medias media = new Medias();
                media.setUrl(m.getUrl().replace("file://", ""));
                media.setType(m.getMimeType());
                // Each media gets the place's own point and coordinates rather than a position of
                // its own.
                media.setLocation(pois.getLocation());
                media.setLatitude(pois.getLatitude());
                media.setLongitude(pois.getLongitude());
                media.setAltitude(pois.getAltitude());
                PoisMedias poisMedias = new PoisMedias();
                poisMedias.setMedias(media);
                poisMedias.setPois(pois);
                // Relies on a freshly created Pois already returning a collection that can be
                // added to.
                pois.getPoisMediasCollection().add(poisMedias);
            }
        }
        // The boolean is stored as the integer flag 1 or 0.
        pois.setTrailsSpecific(entity.isTrailSpecific()?1:0);
        return pois;
    }
}
