/*
 * Renders a QR code image into a servlet response. The content is encoded with ZXing at level Q.
 * Each dark module is stamped as a chosen vector shape into one Area. The Area is shifted by a
 * quiet-zone margin and scaled to the image size. It is then filled with a radial gradient over a
 * solid background and written in the requested ImageIO format. The output stream is closed
 * afterwards.
 */
package com.fenvelin.libs.util;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

public class QrCodeGenerator {
	
	public static ByteMatrix generateMatrix(String content, ErrorCorrectionLevel errorLevel) throws WriterException {
		
		QRCode qr = new QRCode();
		ByteMatrix matrix = null;
		
		// Encoder.encode picks the QR version for the content length and error level and throws
		// WriterException if the content cannot be encoded.
		qr = Encoder.encode(content, errorLevel);
		matrix = qr.getMatrix();
		
		return matrix;
	}
	
	/**
	 * moduleSize is used as the side length of the square output image in pixels. The three colors
	 * must be "#RRGGBB" strings, as parsed by hex2Rgb.
	 */
	public static void generateImage(HttpServletResponse response, String content, String format, int moduleSize, String shape, String colorStartStopHex, String colorGradientHex, String colorBackgroundHex)
	throws FileNotFoundException, IOException, WriterException {
		
		ByteMatrix matrix = generateMatrix(content, ErrorCorrectionLevel.Q);
		
		Area qrCodeStruct = new Area();
		
		/* add here more modulsShape */
		Area modulShape;
		// Shapes are in module units (1 unit = 1 cell). "round" is a 0.9 rounded square, "matrix"
		// is a 0.9 square inset by 0.05 so neighbours show a gap, and anything else fills the
		// whole cell.
		if (shape.equals("round")) {
			modulShape = new Area(new RoundRectangle2D.Float(0f, 0f, 0.9f, 0.9f, 1f, 1f));
		} else if (shape.equals("matrix")) {
			modulShape = new Area(new Rectangle2D.Float(0.05f, 0.05f, 0.90f, 0.90f));
		} else {
			modulShape = new Area(new Rectangle2D.Float(0f, 0f, 1f, 1f)); //default is square
		}
		
		//create and arrange the zXing matrix
		AffineTransform tranform = new AffineTransform();
		int matrixWidth = matrix.getWidth();
		// After each cell the shape moves one unit right, and after each row it moves back
		// matrixWidth units and one down, so its position always equals (x, y). It is added to the
		// Area only where the matrix cell is 1.
		for (int y=0; y<matrixWidth; y++) {
			for (int x=0; x<matrixWidth; x++) {
				if (matrix.get(x,y) == 1) {
					qrCodeStruct.add(modulShape);
				}
				tranform.setToTranslation(1d,0d);
				modulShape.transform(tranform);
			}
			tranform.setToTranslation(-matrixWidth,1d);
			modulShape.transform(tranform);
		}
		
		//correct size
		int whiteBorderModuleCount=8; //4 modulsSize on each side
		// This simplifies to moduleSize/(matrixWidth+8). Example: a 25-module code in a 300 px
		// image gives 300/33 ≈ 9.09 px per module, so the 33 units span the image.
		double scale = ((double)moduleSize/(double)matrixWidth) * ((double)matrixWidth/(double)(matrixWidth+whiteBorderModuleCount));
		// The 4-unit shift must come before scaling so the margin is scaled with the code and sits
		// equally on all sides.
		tranform.setToTranslation(whiteBorderModuleCount/2, whiteBorderModuleCount/2);
		qrCodeStruct.transform(tranform);
		
		tranform.setToScale(scale, scale);
		qrCodeStruct.transform(tranform);
		
		//setup image and graphics
		BufferedImage image = new BufferedImage(moduleSize, moduleSize, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) image.getGraphics();
		
		//prepare Gradient
		Color outset = hex2Rgb(colorStartStopHex);
		Color centerOut = hex2Rgb(colorGradientHex);
		// The gradient is centered on the image with radius half the side. colorStartStopHex is at
		// the center, blending to colorGradientHex at the radius.
		float[] dist = {0.0f, 1.0f};
		Color[] colors = {outset, centerOut};
		//draw Image
		RadialGradientPaint p = new RadialGradientPaint(moduleSize/2, moduleSize/2, moduleSize/2, dist, colors);
		g.setPaint(p);
		g.setPaint(new RadialGradientPaint(moduleSize/2, moduleSize/2, moduleSize/2, dist, colors));
		//set background
		g.setBackground(hex2Rgb(colorBackgroundHex));
		// clearRect fills with the background color, so the light modules and the margin take that
		// color while only the Area gets the gradient.
		g.clearRect(0, 0, moduleSize, moduleSize);
		g.fill(qrCodeStruct);
		
		//write the image to response and flush and close the OutputStream
		OutputStream outputStream = response.getOutputStream();
		try {
			// An exception from the write is logged and swallowed, and the finally block still
			// flushes and closes the response stream.
			ImageIO.write(image, format, outputStream);
		} catch (Exception e) {
			GLog.v("ERROR");
		} finally {
			outputStream.flush();
			outputStream.close();
		}
	}
	
	/**
	 * Skips the first character and reads three hex pairs. For example, "#FF8000" gives (255, 128,
	 * 0). Shorter strings throw StringIndexOutOfBoundsException, and non-hex pairs throw
	 * NumberFormatException.
	 */
	public static Color hex2Rgb(String colorStr) {
		return new Color(
				Integer.valueOf( colorStr.substring( 1, 3 ), 16 ),
				Integer.valueOf( colorStr.substring( 3, 5 ), 16 ),
				Integer.valueOf( colorStr.substring( 5, 7 ), 16 ) );
	}
}
