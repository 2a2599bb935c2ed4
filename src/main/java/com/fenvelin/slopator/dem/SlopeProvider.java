package com.fenvelin.slopator.dem;

public interface SlopeProvider {

	/** Dimension largeur de la region */
	public int getW();

	/** Dimension hauteur de la region */
	public int getH();

	/**
	 * Renvoie les pentes d'une tuile.
	 */
	public double[][] getSlopes(int x, int y);
}
