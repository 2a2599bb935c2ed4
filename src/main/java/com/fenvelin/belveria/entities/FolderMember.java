/*
 * Contract for types that expose a collection of Folders entities.
 */
package com.fenvelin.belveria.entities;

import java.util.Collection;

public interface FolderMember {
    public Collection<Folders> getFoldersCollection();
}
