/*
 * Maps a Folders entity to a Folder by copying its id, visibility and trail and place counts. The
 * two reserved aliases get a localised name and the owner is converted by UserConverter. Any
 * exception on the way is wrapped in an EntityConverterException.
 */
package com.belveria.data.converters;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.Folders;
import com.belveria.data.Folder;

public class FolderConverter  extends BasicEntityConverter<Folders, Folder>{
	
	private boolean mOffline;
	
	public FolderConverter setOffline(boolean offline) {
		mOffline = offline;
		return this;
	}
	
	@Override
	public Folder convert(Folders source) throws EntityConverterException {
		try{
			Folder folder = new Folder();
			
			/*
			 *  ID
			 */
			folder.setID(source.getId().intValue());
			
			/*
			 * Name
			 */
			if (source.getAlias() != null) {
				// The reserved aliases favorites and public_favorites take their display name from
				// the app's global string resources rather than from the entity. Any other alias
				// keeps both the entity name and the alias.
				if (source.getAlias().equals("favorites")) {
					folder.setName(App.getGlobalResources().getString(R.string.word_private_favorites));
					folder.setAlias("favorites");
				} 
				
				else if (source.getAlias().equals("public_favorites")) {
					folder.setName(App.getGlobalResources().getString(R.string.word_public_favorites));
					folder.setAlias("public_favorites");
				} 
				else {
					folder.setName(source.getName());
					folder.setAlias(source.getAlias());
				}
			} else {
				folder.setName(source.getName());
				// With no alias the Folder's alias is left null, which keeps custom folders apart
				// from the two reserved ones.
				folder.setAlias(null);
			}
	
			/*
			 * Visibility
			 */
			folder.setVisibility(source.getStatus());
	
			/*
			 * Trail Count
			 */
			folder.setTrailCount(source.getTrailsCount());
	
			
			folder.setPlaceCount(source.getPoisCount());
			
			// A folder without a user id has no owner set.
			if (source.getUserId() != null)
				folder.setOwner(new UserConverter().convert(source.getUserId()));
			
			return folder;
			
		}catch (Exception e) {
			throw new EntityConverterException(e);
		}
	}


}
