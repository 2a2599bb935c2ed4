/*
 * Turns a Folder back into a new Folders entity, storing the visibility in the entity's status
 * field, which mirrors the mapping FolderConverter uses in the other direction.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityReverser;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.Folders;
import com.belveria.data.Folder;

public class FolderReverser extends BasicEntityReverser<Folders, Folder> {
	
	@Override
	public Folders reverse(Folder source) throws EntityConverterException {
		// Only the name and visibility go back to the entity.
		Folders normalEntity = new Folders();
		normalEntity.setName(source.getName());
		normalEntity.setStatus(source.getVisibility());
		return normalEntity;
	}

}
