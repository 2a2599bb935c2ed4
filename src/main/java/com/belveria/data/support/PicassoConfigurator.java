/*
 * Registers with Picasso a request handler that turns SVG images into bitmaps. configure installs
 * the Picasso singleton and ignores the IllegalStateException thrown when one is already set.
 * canHandleRequest picks SVG requests by path suffix or, for file URIs, by checking the file's
 * first bytes. load then fetches the bytes from disk or network, parses them as UTF-8 SVG text and
 * draws them onto a bitmap.
 */
package com.belveria.data.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.util.android.FileUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class PicassoConfigurator {
	
	public static void configure(Context c) {
		Picasso.Builder picassoBuilder = new Picasso.Builder(c);
		picassoBuilder.addRequestHandler(new CustomRequestHandler());
		try {
			Picasso.setSingletonInstance(picassoBuilder.build());
		} catch(IllegalStateException e) {
			//Picasso singleton is already set.
		}
	}
	
	/**
	 * Handlers for picasso requests with svg files
	 */
	public final static class CustomRequestHandler extends RequestHandler 
	{
		@Override
		public boolean canHandleRequest(Request request) {
			boolean ret;
			if (request.uri.getPath().endsWith(".svg")) {
	            ret= true;
	        }
	        else 
	        {
	        	// Without a .svg suffix, only file-scheme URIs are checked by content; other
	        	// schemes are declined.
	        	if(request.uri.getScheme()!=null && request.uri.getScheme().equals("file"))
	        		ret = this.isSVGFormatForFile(new File(request.uri.getPath()));
	        	else
	        		ret = false;
	        }
			return ret;
		}

		@Override
		public Result load(Request request, int networkPolicy) throws IOException {
			byte[] fileBytes = getBytesForRequest(request, -1);
			String textSVG = new String(fileBytes, StandardCharsets.UTF_8);
			try {
				SVG svg = SVG.getFromString(textSVG);
				Bitmap bitmap = renderToBitmap(svg);
				return new Result(bitmap, Picasso.LoadedFrom.NETWORK);
			} catch (SVGParseException e) {
				e.printStackTrace();
				// A parse failure returns null instead of throwing.
				return null;
			}		
		}
		
		private byte[] getBytesForRequest(Request request, int readlength) throws IOException
		{
			if(request.uri.toString().startsWith("file://"))
			{
				return FileUtils.getBytesOfFile(new File(request.uri.getPath()), readlength);
			}
			else
			{
				return HttpUtils.download(request.uri.toString());
			}
		}
		
		private boolean isSVGFormatForFile(File file)
		{
			// Only the first 1000 bytes are read for the check, and a null read counts as not SVG.
			byte[] testValue = FileUtils.getBytesOfFile(file, 1000);
			String stringTestValue;
			if(testValue==null) return false;
			try {
				// Only this exact prolog directly followed by <svg matches; other declarations,
				// whitespace or a byte order mark fail the check.
				stringTestValue = new String(testValue, "UTF-8");
				if(stringTestValue.startsWith("<?xml version=\"1.0\" ?><svg"))
					return true;
			} catch (UnsupportedEncodingException e) {
			}
			return false;
		}	
		
		private Bitmap renderToBitmap(SVG svg)
		{
			svg.setRenderDPI(App.getGlobalResources().getDisplayMetrics().densityDpi);
			// An unknown width (-1) or a size of 1000 or more in either dimension gives a null
			// bitmap; e.g. 250.4 by 100 becomes a 251 by 100 bitmap.
			if(svg.getDocumentWidth()!=-1 && svg.getDocumentWidth()<1000 && svg.getDocumentHeight()<1000)
			{
				Bitmap bm = Bitmap.createBitmap((int)Math.ceil(svg.getDocumentWidth()), (int)Math.ceil(svg.getDocumentHeight()), Bitmap.Config.ARGB_8888);
				Canvas bmcanvas = new Canvas(bm);
				// The bitmap is filled white first so transparent SVG areas show on white.
				bmcanvas.drawRGB(255, 255, 255);
				svg.renderToCanvas(bmcanvas);
				return bm;
			}
			else
			{
				return null;
			}			
		}
	}
}
