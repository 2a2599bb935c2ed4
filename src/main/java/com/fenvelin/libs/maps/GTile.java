package com.fenvelin.libs.maps;

import com.fenvelin.libs.maps.libs.PersistentRasterProvider;

/**
 * Cette classe représente une tuile de fond de carte.
 * On utilise cette classe lors de la téléchargement des fichiers de fonds de carte.
 * Cela permet de gérer le cache d'utilisation des cartes.
 */
public class GTile {
    /**
     * Tile column, row and zoom level as passed in; no range check is made.
     */
    public int x;
    public int y;
    public int z;
    /**
     * Left null by the constructor; filled once the tile bytes are available.
     */
    public byte[] contents;
    /**
     * Provider used to fetch and persist this tile.
     */
    public PersistentRasterProvider tileProvider;

    /**
     * Instanciation de la classe
     * @param x Coordonnée x de la tuile (système ProjectionMercator )
     * @param y Coordonnée y de la tuile (système ProjectionMercator )
     * @param z Coordonnée z de la tuile (système ProjectionMercator )
     * @param tileProvider Instance du provider chargée du téléchargement de la tuile.
     */
    public GTile(int x, int y, int z, PersistentRasterProvider tileProvider) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.tileProvider = tileProvider;
    }
}
