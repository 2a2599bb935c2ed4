/*
 * Maps a server user entity to the app's User, filling defaults where the server leaves fields
 * null.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.STUsers;
import com.belveria.data.User;

public class UserConverter extends BasicEntityConverter<STUsers, User> {

    private boolean mOffline = false;

    public UserConverter setOffline(boolean offline) {
        this.mOffline = offline;
        return this;
    }

    @Override
    public User convert(STUsers src) throws EntityConverterException {
        try {
            User dst = new User();
            dst.setID(src.getUserId());
            dst.setName(src.getPublishName());

            dst.setBackgroundUrl(null);

            // The user counts as logged on unless the online flag is 0 or -1.
            dst.setLoggedOn(src.getIsOnline() != 0 && src.getIsOnline() != -1);
            if (src.getShouldAskAppReview() == null) dst.setShouldAskAppReview(true);
            else dst.setShouldAskAppReview(src.getShouldAskAppReview() == 1);


            if (src.getLegalDocumentsAgreementStatus() == null) dst.setLegalConditionsState(0);
            else dst.setLegalConditionsState(src.getLegalDocumentsAgreementStatus());


            // Pro status requires exactly 1, but the guide level keeps the raw value: 2 gives not
            // pro with guide level 2.
            if (src.getIsPro() == null) {
                dst.setPro(false);
                dst.setGuideLevel(0);
            } else {
                dst.setPro(src.getIsPro() == 1);
                dst.setGuideLevel(src.getIsPro());
            }

            // The icon URL is derived from the user id by appending the id and ".png" to a fixed
            // base.
            dst.setIconUrl("https://media.cdn.example/people/" + dst.getID() + ".png");

            return dst;
        } catch (Exception e) {
            throw new EntityConverterException(e);
        }
    }
}
