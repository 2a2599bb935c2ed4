/*
 * Maps a stored review to the app Review, delegating the author to a fresh UserConverter and
 * copying the comment, note and vote date.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.Reviews;
import com.belveria.data.Review;

public class ReviewConverter extends BasicEntityConverter<Reviews, Review> {

    @Override
    public Review convert(Reviews entity) throws EntityConverterException {
        Review review = new Review();
        // Any EntityConverterException from the user conversion propagates unchanged.
        review.setAuthor(new UserConverter().convert(entity.getIdUser()));
        review.setComment(entity.getComment());
        review.setNote(entity.getNote());
        review.setEditionDate(entity.getDateVote());
        return review;
    }
}
