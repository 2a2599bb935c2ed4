/*
 * Converts a community-user link into a CommunityRelation that holds the converted community, when
 * present, and the roles.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.Communities;
import com.fenvelin.belveria.entities.CommunitiesUsers;
import com.belveria.data.CommunityRelation;

public class CommunityRelationConverter extends BasicEntityConverter<CommunitiesUsers, CommunityRelation> {
    @Override
    public CommunityRelation convert(CommunitiesUsers serverEntity) throws EntityConverterException {
        CommunityRelation outEntity = new CommunityRelation();

        Communities c = serverEntity.getCommunities();
        // A fresh CommunityConverter is used, so the community is converted in online mode with
        // fallback id 0.
        if(c != null) outEntity.setCommunity(new CommunityConverter().convert(c));
        outEntity.setRole(serverEntity.getRoles());

        return outEntity;
    }
}
