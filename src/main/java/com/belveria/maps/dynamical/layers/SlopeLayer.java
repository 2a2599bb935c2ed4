/*
 * Renders terrain slope tiles on demand from elevation data rather than reading stored files. The
 * constructor builds one slope factory over the shared HGT reader. tileLoad refuses zooms under 14
 * and otherwise goes through tileOpen, which asks the factory for a bitmap and returns it as PNG
 * bytes. Nothing is written back, and clearCache empties both the factory's cache and the layer's
 * tile cache.
 */
package com.belveria.maps.dynamical.layers;

import android.graphics.Bitmap;

import com.fenvelin.slopator.BitmapSlopatorFactory;
import com.belveria.location.DtmUtils;

import java.io.ByteArrayOutputStream;

public class SlopeLayer extends DtmLayer {

	// Constantes:
	private static final double MULTIPLIER = 1.0;
	private static final double CELL_SIZE = 90.0 * MULTIPLIER * 1.0;
	private static final int H = 1201;
	private static final int W = 1201;

	// Processeur:
	private BitmapSlopatorFactory mFactory = null;

	/**
	 * Constructeur par défaut.
	 */
	public SlopeLayer() {
		super();
		this.setName("slopes");
		mFactory = BitmapSlopatorFactory.slopeFactory(DtmUtils.getHgtReader());
		setAlpha(0.4f);
	}

	@Override
	public boolean tileExists(int x_id, int y_id, int zoom_id) {
		// Every tile is reported as present, so the check in tileLoad always passes and only the
		// zoom decides.
		return true;
	}

	@Override
	public byte[] tileLoad(int x_id, int y_id, int zoom_id) {

		if (zoom_id < 14) return null;
		// Si la dalle existe, on la génère:
		if (tileExists(x_id, y_id, zoom_id)) return tileOpen(x_id, y_id, zoom_id);
		return null;
	}

	@Override
	public byte[] tileOpen(int x_id, int y_id, int zoom_id) {

		// Création de la dalle:
		Bitmap slope = mFactory.getTile(x_id, y_id, zoom_id);
		// Transformation de la dalle en byte array (PNG):
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		slope.compress(Bitmap.CompressFormat.PNG, 100, blob);
		byte[] blob_data = blob.toByteArray();
		return blob_data;
	}

	@Override
	public boolean tileSave(byte[] blob, int x_id, int y_id, int zoom_id, boolean overwrite) {
		return false;
	}

	@Override
	public String name() {
		return "Slopes";
	}

	@Override
	public void clearCache() {
		mFactory.clearCache();
		clearTileCache();
	}
}
