package com.fenvelin.libs.maps;

import android.content.Context;

/**
 * Interface responsable de la création des composants des fonds de cartes.
 * Permet à géolives de ne pas interagir directement avec les librairies de fonds de cartes utilisées
 * Modules à implémenter :
 *  - GMap : module de manipulation principale des fonds de cartes. Est géré par géolives pour instancier les librairies et gére les listener du fond de carte.
 *  - GMapFragment ou MapContainer
 */
public interface GMapFactory {

    /**
     * Obtient une nouvelle instance de fragment d'affichage de carte, implémentant GMapFragment.
     */
    public GMapFragment newMapFragment();

    /**
     * Obtient une nouvelle instance de vue d'affichage de carte, implémentant MapContainer.
     */
    public com.fenvelin.libs.maps.MapContainer newMapContainer(Context context);

    /**
     * Etablit le context de la fabrique.
     * @param mContext
     */
    public void setupWithContext(Context mContext);

}
