package com.fenvelin.libs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.fenvelin.libs.app.App;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * StatisticView est un composant permettant de tracer des courbes simples (un
 * graphique) basées sur l'intervalle automatique des chiffres donnés. Toutes
 * les courbes tracées partagent la même unité à l'axe X, et à l'axe Y.
 *
 * Par convention, à l'axe X commence au niveau 0 (et peut donc le dépasser si le
 * premier chiffre est négatif ; l'échelle est donc de 0 à MaXX). L'axe Y
 * commence quant à lui au plus petit chiffre des courbes réunis (et va donc
 * jusqu'à MaxY ; l'échelle est donc de MiX à MaxY)
 */
@Deprecated
public class StatisticView extends View {
	public static final int MARKER_NONE = 0;
	public static final int MARKER_X = 1;
	public static final int MARKER_Y = 2;
	
	/**
	 * Keyed by color, so a line added with a color already in use replaces the earlier one. The
	 * key is also the paint color used when drawing that line.
	 */
	private Hashtable<Integer,LineStatInfo> mLines = new Hashtable<Integer,LineStatInfo>();
	private ArrayList<ColorimetricArea> mAreas = new ArrayList<ColorimetricArea>();


	private PointF topLeft = new PointF();
	private PointF bottomLeft = new PointF();
	private PointF bottomRight = new PointF();

	private double graphicHeight, graphicWidth;

	private String labelY = "Measure Y";
	private String labelX = "Measure X";
	private double statXMin=Double.MAX_VALUE, statXMax;
	private double statYMin=Double.MAX_VALUE, statYMax;
	private double ecartY, ecartX;
	private int markerType = MARKER_NONE;
	
	private double markerPos;
	private boolean drawPoints;


	public StatisticView(Context context) {
		super(context);
		init();
	}
	
	public StatisticView(Context context, AttributeSet attrs) {
		super(context, attrs);	
		init();
	}
	
	public StatisticView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		init();
	}
	
	/**
	 * Frame geometry is set by the layout listener below. Until the first layout, all three
	 * corners sit at the origin and both graphic sizes are zero.
	 */
	private void init() {
		
		//Le raport entre le pixel et la pixel density de l'ecran (=mdpi ECRAN 160dpi)
		final float SCALE = App.getGlobalResources().getDisplayMetrics().density;


		//Quand le moment correspondant est venu (pas forcément après l'initialisation)
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			// This runs on every layout pass, so the frame follows size changes. Example: density
			// 2 and height 400 give top y 30, bottom y 330 and graphicHeight 300.
			public void onGlobalLayout() {
				//On decale de 30px et du pixel density de l'ecran
				topLeft = new PointF(30*SCALE, 15*SCALE);
				bottomLeft = new PointF(30*SCALE, getHeight()-(35*SCALE));
				bottomRight = new PointF(getWidth()-(5*SCALE), getHeight()-(35*SCALE));

				graphicWidth = bottomRight.x-bottomLeft.x;
				graphicHeight = bottomLeft.y-topLeft.y;

				invalidate();	
			}
		});
	}


	public void setLabelX(String label) {
		this.labelX = label;
	}

	public void setLabelY(String label) {
		this.labelY = label;
	}

	public void addStatInfo(LineStatInfo i, int color) {
		// sort() must run first because it is the only thing that fills sortedX and sortedY.
		i.sort();
		
		// A line with no points is rejected. Drawing reads its first and last point.
		if(i.getSortedX().size() <= 0)
			throw new IllegalArgumentException("A statistic line must at least have 1 point !");
		
		if(i.getSortedX()==null || i.getSortedY() == null)
			throw new IllegalArgumentException("A statistic line cannot be clean !");
		
		mLines.put(color, i);
		invalidate();
	}

	public void removeStatInfo(int color) {
		mLines.remove(color);
		invalidate();
	}

	public void addColorimetricArea(ColorimetricArea a) {
		Double startX = new Double(a.startX);
		// NaN and infinite bounds are rejected. Equal start and end are accepted and give a
		// zero-width area.
		if(startX.isNaN() || startX.isInfinite())
			throw new IllegalArgumentException("A statistic area must have a Start X Position !");

		Double endX = new Double(a.endX);
		if(endX.isNaN() || endX.isInfinite())
			throw new IllegalArgumentException("A statistic area must have an End X Position !");
		
		if(startX > endX)
			throw new IllegalArgumentException("The Start X Position must be BEFORE the End X Position.");

		mAreas.add(a);
		invalidate();
	}

	public void removeColorimetricArea() {
		mAreas.clear();
	}

	/**
	 * Removes all previously added colrimetric areas
	 */
	@Deprecated
	/**
	 * Use rather removeColorimetricArea()
	 */
	public void clearColorimetricAreas() {
		mAreas.clear();
	}
	
	public void setMustDrawPoints(boolean b) {
		this.drawPoints = b;
	}
	
	public boolean getMustDrawPoint() {
		return drawPoints;
	}
	
	
	
	public void addMarker(StatisticMarker marker) {
		// The class must match exactly, so subclasses and StatisticLineMarker leave the marker
		// unchanged. Only the x of the point is kept.
		if(marker.getClass() == StatisticPointMarker.class) {
			markerType = MARKER_X;
			markerPos = ((StatisticPointMarker)marker).pos.x;
		}
	}
	
	
	/**
	 * Whatever marker is passed, the single current marker is cleared.
	 */
	public void removeMarker(StatisticMarker marker) {
		//ici, on retire le SEUL et unique emphasis marker existant.
		markerType = MARKER_NONE;
	}

	
	
	
	/**
	 * Recomputes the extremes over all lines, then maps each point to pixels. The result follows
	 * mLines.values() order, which onDraw pairs with mLines.keys().
	 */
	private ArrayList<ArrayList<PointF>> calcPointsPos() {
		
		//Réinitialisation des minimum et maximum avant leur recalcul
		statYMin=Double.MAX_VALUE;
		// The maximums start at 0, so with only negative values they stay 0.
		statYMax=0;
		statXMin=Double.MAX_VALUE;
		statXMax=0;
		
		//Le raport entre le pixel et la pixel density de l'ecran (=mdpi ECRAN 160dpi)
		final float SCALE = App.getGlobalResources().getDisplayMetrics().density;


		ArrayList<ArrayList<PointF>> pointsList = new ArrayList<ArrayList<PointF>>();

		// les "-15*SCALE" sont pour avoir une petite marge
		double modifiedGraphicHeight = graphicHeight-(15*SCALE);
		double modifiedGraphicWidth = graphicWidth-(15*SCALE);


		for(LineStatInfo c : mLines.values()) {
			
			for(int y = 0; y < c.getSortedY().size(); y++) {
				if(c.getSortedY().get(y) < statYMin)
					statYMin = c.getSortedY().get(y);
				
				if(c.getSortedY().get(y) > statYMax)
					statYMax = c.getSortedY().get(y);
			}
			
			//le premier est le moins au axe X :
			if(c.getSortedX().get(0) < statXMin)
				statXMin = c.getSortedX().get(0);
			
			//le dernier est le plus haut :
			if(c.getSortedX().get(c.getSortedX().size()-1) > statXMax)
				statXMax = c.getSortedX().get(c.getSortedX().size()-1);
		}
		
		//Si aucune courbe n'est présente, les minimum et maximum doivent etre à zero.
		if(mLines.size()==0) {
			statYMin=0;
			statYMax=0;
			statXMin=0;
			statXMax=0;
		}

	
		ecartY = statYMax - statYMin;
		ecartX = statXMax - statXMin;

		//On calcule les points de toutes les courbes :

		for(LineStatInfo c : mLines.values()) {

			//la liste complete de tous les points de cette droite ...
			ArrayList<PointF> pl = new ArrayList<PointF>();


			//pour tous ses points (colonnes de x et y)
			for(int i = 0; i < c.getSortedX().size(); i++) {

				//------------------------------------------------------------------
				double xPosPercentage, xPos, yPosPercentage, yPos;

				//La position du X ramenée en % de l'ecart en X
				xPosPercentage = (c.getSortedX().get(i) - statXMin) / ecartX;

				//La position du Y ramenée en % de l'ecart en Y (en partant du y minimal parmi TOUTES les courbes)
				yPosPercentage = (c.getSortedY().get(i) - statYMin) / ecartY;

				//------------------------------------------------------------------
				yPos = bottomLeft.y - yPosPercentage*modifiedGraphicHeight; //Applique notre position (démarrant à 0) selon le Y (y est descendant vers le bas [0;h]). 
				// Screen y grows downward, which is why the y position above subtracts from the
				// bottom.
				xPos = bottomLeft.x + xPosPercentage*modifiedGraphicWidth;
				
				pl.add(new PointF((float)xPos,(float)yPos));
			}

			pointsList.add(pl);
		}
		return pointsList;
	}


	@Override protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		Paint p = new Paint();
		p.setAntiAlias(true);

		// Here the margin is 30 raw pixels, not 15dp as in calcPointsPos. Areas, X ticks, Y ticks
		// and the marker use this value.
		double modifiedGraphicHeight = graphicHeight-30;
		double modifiedGraphicWidth = graphicWidth-30;

		
		
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(1);
		df.setMaximumFractionDigits(1);
		//-----------------------------------------------------------------------------------
		//On recupère le raport entre le pixel et la pixel density de l'ecran (=mdpi ECRAN 160dpi)
		final float SCALE = App.getGlobalResources().getDisplayMetrics().density;
		
		ArrayList<ArrayList<PointF>> pointsList = calcPointsPos();
		
	
		
		
		//On affiche TOUTES les élements colorimétriques :
		for(int i = 0; i < mAreas.size(); i++) {
			p.setStyle(Style.FILL);
			p.setColor(mAreas.get(i).color);

			double startX = mAreas.get(i).startX;
			double endX = mAreas.get(i).endX;

			RectF rect = new RectF();
			rect.top = topLeft.y;
			rect.bottom = bottomLeft.y;

			// Area bounds use the same X scaling as the points.
			rect.left = (float)(bottomLeft.x+(((startX-statXMin)/ecartX)*modifiedGraphicWidth));
			rect.right = (float)(bottomLeft.x+(((endX-statXMin)/ecartX)*modifiedGraphicWidth));

			canvas.drawRect(rect, p);
		}
		
		// This relies on keys() and values() of the same Hashtable enumerating in matching order,
		// with no change in between.
		Enumeration<Integer> e = mLines.keys();
		
		//On dessine toutes les courbes :
		for(int i = 0; i < pointsList.size(); i++) {
			p.setStyle(Style.FILL);
			p.setColor(e.nextElement());
			
			// The class is compared exactly, so a ShapeStatInfo is drawn by the second branch, not
			// this one.
			if(mLines.get(p.getColor()).getClass() == LineStatInfo.class) {
				p.setStrokeWidth(mLines.get(p.getColor()).mWidth);

				Path path = new Path();

				path.moveTo(pointsList.get(i).get(0).x,pointsList.get(i).get(0).y);


				for(int j = 0; j < pointsList.get(i).size(); j++) {
					if(drawPoints)
						canvas.drawCircle(pointsList.get(i).get(j).x, pointsList.get(i).get(j).y, 5, p);

					path.lineTo(pointsList.get(i).get(j).x, pointsList.get(i).get(j).y);
				}

				p.setStyle(Style.STROKE);
				canvas.drawPath(path, p);
			}
			else if(mLines.get(p.getColor()).getClass() == ShapeStatInfo.class) {
				
				p.setStrokeWidth(mLines.get(p.getColor()).mWidth);

				Path path = new Path();
				path.moveTo(pointsList.get(i).get(0).x,pointsList.get(i).get(0).y);


				for(int j = 0; j < pointsList.get(i).size(); j++) {
					if(drawPoints)
						canvas.drawCircle(pointsList.get(i).get(j).x, pointsList.get(i).get(j).y, 5, p);

					path.lineTo(pointsList.get(i).get(j).x, pointsList.get(i).get(j).y);
				}

				p.setStyle(Style.STROKE);
				canvas.drawPath(path, p);
				// The fill outline below is drawn at half the border width.
				p.setStrokeWidth(mLines.get(p.getColor()).mWidth/2);

				Path pathShape = new Path();
				pathShape.moveTo(pointsList.get(i).get(0).x,pointsList.get(i).get(0).y);


				for(int j = 0; j < pointsList.get(i).size(); j++) {
					pathShape.lineTo(pointsList.get(i).get(j).x, pointsList.get(i).get(j).y);
				}

				// Closes the fill down to the X axis under the last point, then back to the
				// bottom-left corner.
				pathShape.lineTo(pointsList.get(i).get(pointsList.get(i).size()-1).x, bottomRight.y);
				pathShape.lineTo(bottomLeft.x, bottomLeft.y);
				
				p.setStyle(Style.FILL);
				// setColor also sets alpha, so this must come after it.
				p.setAlpha(((ShapeStatInfo)mLines.get(p.getColor())).fillTransparency);
				
				canvas.drawPath(pathShape, p);
			}
		}

		p.setColor(Color.BLACK);
		p.setStrokeWidth(2*SCALE);


		//On dessine le corp du graphe (averrouillage) :
		canvas.drawLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, p);  //gauche
		canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, p); //bas


		p.setStyle(Style.FILL);
		//text pour les markers en X (le reste juste en dessous) :
		p.setTextSize(11*SCALE);

		p.setStrokeWidth(1*SCALE);
		// Four inner X ticks at 1/5 to 4/5 of the width. Each label is min+span*i/5; from 100 to
		// 150 gives 110, 120, 130, 140.
		for(int i = 1; i < 5; i++) {	
				double xPos = bottomLeft.x+((i/5.0)*modifiedGraphicWidth);

				float off = p.measureText(df.format(statXMin+(statXMax-statXMin)/5.0*i))/2.0f;


				canvas.drawText(""+df.format(statXMin+(statXMax-statXMin)/5.0*i), (float)(xPos-off), bottomLeft.y+(15*SCALE), p);
			
		}
		
		
		// Y ticks at 1/3 and 2/3 are drawn only when the height is over 200 pixels, and they show
		// no decimals.
		if(modifiedGraphicHeight > 200) {
			for(int i = 1; i < 3; i++) {	
				df.setMinimumFractionDigits(0);
				df.setMaximumFractionDigits(0);
				double pos = bottomLeft.y-(i/3.0)*modifiedGraphicHeight;
				
				float off = p.measureText(df.format(statYMin+(((statYMax-statYMin)/3.0)*i)));
				
				double value = statYMin+(((statYMax-statYMin)/3.0)*i);
			
				canvas.drawText(""+df.format(value), bottomLeft.x-5*SCALE-off, (float)(pos), p);
			}
		}
		else {
			df.setMinimumFractionDigits(1);
		}
		df.setMaximumFractionDigits(1);
		
		
		//Dessine les fleches ( au dessus de l'echelle Y et a droite de X) :
		p.setStrokeWidth(2*SCALE);

		Path path = new Path();


		//Triangle y
		p.setStyle(Style.FILL);
		path.moveTo(topLeft.x,topLeft.y-(4*SCALE));
		path.lineTo(topLeft.x+(4*SCALE),topLeft.y+(4*SCALE));
		path.lineTo(topLeft.x-(4*SCALE),topLeft.y+(4*SCALE));
		path.lineTo(topLeft.x,topLeft.y-(4*SCALE));

		canvas.drawPath(path, p);

		//Triangle X
		Path pathx = new Path();
		p.setStyle(Style.FILL);

		pathx.moveTo(bottomRight.x+(4*SCALE),bottomRight.y);
		pathx.lineTo(bottomRight.x-(4*SCALE),bottomRight.y-(4*SCALE));
		pathx.lineTo(bottomRight.x-(4*SCALE),bottomRight.y+(4*SCALE));
		pathx.lineTo(bottomRight.x+(4*SCALE),bottomRight.y);

		canvas.drawPath(pathx, p);

		//etiquete des X et Y
		p.setTextSize(13*SCALE);
		// The label offsets of 15 and the number offsets below are raw pixels, not scaled by
		// density.
		canvas.drawText(labelY,topLeft.x+15, topLeft.y, p);


		float off = p.measureText(labelX);
		canvas.drawText(labelX, bottomRight.x-15-off, bottomRight.y+(30*SCALE), p);

		p.setTextSize(11*SCALE);

		// Y extremes are shown as whole numbers; X extremes below get one decimal.
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(0);
		
		
		off = p.measureText(df.format(statYMax));
		canvas.drawText(""+df.format(statYMax), topLeft.x-5-off, topLeft.y+(15*SCALE), p); 
		
		off = p.measureText(df.format(statYMin));
		canvas.drawText(""+df.format(statYMin), bottomLeft.x-5-off, bottomLeft.y, p);

		p.setTextSize(11*SCALE);
		df.setMinimumFractionDigits(1);
		df.setMaximumFractionDigits(1);
		
		off = p.measureText(df.format(statXMax));
		canvas.drawText(""+df.format(statXMax), bottomRight.x-20-off/2, bottomRight.y+(15*SCALE), p); 
		
		off = p.measureText(df.format(statXMin));
		canvas.drawText(""+df.format(statXMin), bottomLeft.x-off/2, bottomLeft.y+(15*SCALE), p);

		// The marker is drawn last, so it sits over the curves and the frame.
		if(markerType == MARKER_NONE)
			return;
		
		
		if(markerType == MARKER_X) {
			double pos = (((markerPos-statXMin)/ecartX)*modifiedGraphicWidth)+bottomLeft.x;
			p.setStrokeWidth(5);
			p.setColor(Color.RED);
			canvas.drawLine((float)pos, topLeft.y, (float)pos, bottomLeft.y, p);
		}
	}
	
	
	public static abstract class StatisticMarker {
		
	}
	
	public static class StatisticPointMarker extends StatisticMarker {
		private PointF pos;
		private int color;
		private float width;
		
		public void setPos(PointF p) {
			pos = p;
		}
		
		public void setColor(int c) {
			color = c;
		}
		
		public void setEmphasizedWidth(float w) {
			this.width = w;
		}
	}
	
	public static class StatisticLineMarker extends StatisticMarker {
		private double coord;
		private int color;
		private int type = MARKER_X;

		public void setCoord(double coord) {
			this.coord = coord;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public void setOrientation(int type) {
			// Any value other than MARKER_X or MARKER_Y throws and keeps the previous orientation.
			if(type == MARKER_X || type == MARKER_Y)
				this.type = type;
			else
				throw new IllegalArgumentException("Le type doit tre MARKER_X ou MARKER_Y.");
		}
	}


	public static class ColorimetricArea {
		private double startX;
		private double endX;

		//couleur de la zone colorimétrique
		private int color;

		//Renseigne le debut de la zone ...
		public void setStart(double start) {
			startX = start;
		}

		//Renseigne la fin de la zone ...
		public void setEnd(double end) {
			endX = end;
		}

		//Renseigne la couleur de la zone colorimétrique ...
		public void setColor(int color) {
			this.color = color;
		}
	}


	public static class LineStatInfo {

		/**
		 * Maps x to y, so each x holds at most one point.
		 */
		private Hashtable<Double,Double> hash = new Hashtable<Double,Double>();
		private float mWidth = 2;
		
		
		private List<Double> sortedX;
		private List<Double> sortedY;
		
		/**
		 * Définie la valeur x du marqueur d'évenement + la valeur y
		 * À l'exception près d'un x que l'on ait déjà défini ...
		 */
		public void set(double x, double y) {
			// Setting an x that already exists replaces its earlier y.
			hash.put(x, y);
		}
		
		public void setWidth(float width) {
			this.mWidth = width;
		}
		
		/*
		 * Trie les X et Y dans l'ordre croissant des X.
		 */
		private void sort() {
			Double[] tempArrXSorted = new Double[hash.size()];

			Enumeration<Double> e = hash.keys();
			int j = 0;
			while(e.hasMoreElements()) {
				tempArrXSorted[j] = e.nextElement();
				j++;
			}

			Arrays.sort(tempArrXSorted);

			List<Double> xsortedAsList = Arrays.asList(tempArrXSorted);
			sortedX = xsortedAsList;


			Double[] tempArrYSorted = new Double[hash.size()];
			Enumeration<Double> ye = hash.keys();
			int yi = 0;
			while(ye.hasMoreElements()) {
				tempArrYSorted[yi] = ye.nextElement();
				yi++;
			}

			Arrays.sort(tempArrYSorted);

			List<Double> tempYSortedArr = new ArrayList<Double>();;
			for(int i = 0; i < tempArrYSorted.length; i++) {
				tempYSortedArr.add(hash.get(tempArrYSorted[i]));
			}
			
			sortedY = tempYSortedArr;
		}

		
		public List<Double> getSortedX() {
			return sortedX;
		}
		
		public List<Double> getSortedY() {
			return sortedY;
		}
		
		/**
		 * True only when no point has been set.
		 */
		public boolean isClean() {
			if(hash.size() > 0)
				return false;
			else
				return true;
		}
	}
	
	/**
	 * Une special chart dont l'interieur de la line est colorée
	 * selon une transparence donnée.
	 */
	public static class ShapeStatInfo extends LineStatInfo  {
		

		private Hashtable<Double,Double> hash = new Hashtable<Double,Double>();
		private int fillTransparency = 100;
		
		
		private List<Double> sortedX;
		private List<Double> sortedY;
		
		/**
		 * Définie la transparence de la zone du graphe
		 */
		public void setFillTransparency(int transparency) {
			// The value becomes the fill's paint alpha, so it must be within 0 to 255.
			if(transparency < 0 || transparency > 255)
				throw new IllegalArgumentException("Transparency must be set between 0 and 255.");
				
			this.fillTransparency = transparency;
		}
	}

	
}
