package com.belveria.data.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.fenvelin.belveria.apiclient.resources.ResourceUrlBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

/**
 * This is a picasso helper class which can modify the request to Picasso
 * by changing the size requested or using the image server.
 */
public class SmartPicasso {
	/**
	 * These values are not ordered by meaning; compare them only by name.
	 */
	public final static int MODE_CROP = 1;
	public final static int MODE_EXTEND_WHITE = 3;
	public final static int MODE_EXTEND_BLACK = 2;
	
	private Context mContext;
	private int mWidth;
	private int mHeight;
	private int mMode;
	private Uri mUri;
	private int mPlaceholderRes = -1;
	private Drawable mPlaceholderDrawable = null;
	private boolean mIsLocal;
	private Transformation mTransformation;
	
	private RequestCreator mRC;
	private boolean mNoBlur = false;
	private ImageView mImageViewResize;
	
	private SmartPicasso(Context c) {
		mContext = c;
	}
	
	public static SmartPicasso withContext(Context c) {
		return new SmartPicasso(c);
	}
	
	public SmartPicasso load(Uri uri) {
		mUri = uri;
		return this;
	}
	
	public SmartPicasso size(int width, int height) {
		mWidth = width;
		mHeight = height;
		return this;
	}
	
	public SmartPicasso mode(int mode) {
		mMode = mode;
		return this;
	}
	
	public SmartPicasso placeholder(int placeholderResId) {
		mPlaceholderRes = placeholderResId;
		mPlaceholderDrawable = null;
		return this;
	}
	
	public SmartPicasso placeholder(Drawable placeholderDrawable) {
		mPlaceholderDrawable = placeholderDrawable;
		mPlaceholderRes = -1;
		return this;
	}
	
	public SmartPicasso noBlur() {
		mNoBlur = true;
		return this;
	}
	
	public SmartPicasso transform(Transformation t) {
		mTransformation = t;
		return this;
	}
	
	/**
	 * This runs on each into call and rewrites mUri. A second into on the same instance would wrap
	 * the already rewritten image-server URL again.
	 */
	private void setupInternal() {
		//Detect if the URL is remote or local
		if(mUri.getScheme()!=null && (mUri.getScheme().equals("http")||mUri.getScheme().equals("https"))) {
			//Remote image: request it through the image server resource URL.
			mIsLocal = false;
			
			//Create the resource URL
			ResourceUrlBuilder limageResource = ResourceUrlBuilder.forUrl(mUri.toString()).jpegFormat()
					.size(mWidth, mHeight)
					.position(ResourceUrlBuilder.Position.CENTER);
			if(mNoBlur) {
				limageResource.blur(0.f, 0.f);
			}
			if(mMode==SmartPicasso.MODE_CROP) {
				limageResource.crop();
			} else if(mMode==SmartPicasso.MODE_EXTEND_BLACK) {
				// 0 is black. The white value below sets the low 24 bits, giving 0xFFFFFF.
				limageResource.backgroundColor(0).extend();
			} else if(mMode==SmartPicasso.MODE_EXTEND_WHITE) {
				limageResource.backgroundColor(255 | 255 << 8 | 255 << 16).extend();
			}
			
			
			// For remote images, sizing and crop or extend are done by the image server, so
			// Picasso does not resize them.
			mUri = Uri.parse(limageResource.build());
		} else {
			//Local URL.
			mIsLocal = true;
		}
		
		//Initialize Picasso
		mRC = Picasso.with(mContext).load(mUri);
		
		//* Setup the placeholder
		if(mPlaceholderRes != -1) {
			// At most one placeholder is set, because the two setters clear each other.
			mRC.placeholder(mPlaceholderRes);
		}
		
		//* Setup the placeholder drawable 
		if(mPlaceholderDrawable != null) {
			mRC.placeholder(mPlaceholderDrawable);
		}
		
		//If the URL is local, resize the picture according to the size given.
		if(mIsLocal) {
			// Local images are resized on the device. Since the width and height default to 0,
			// size should be set first.
			mRC.resize(mWidth, mHeight);
			// Local images skip the memory cache.
			mRC.skipMemoryCache();
			if(mMode==SmartPicasso.MODE_CROP) {
				mRC.centerCrop();
			} else if(mMode==SmartPicasso.MODE_EXTEND_WHITE || mMode==SmartPicasso.MODE_EXTEND_BLACK) {
				mRC.centerInside();
			}
		}
		
		if(mTransformation!=null) {
			mRC.transform(mTransformation);
		}
	}
	
	public void into(Target t) {
		setupInternal();
		mRC.into(t);
	}
	
	public void into(ImageView iv) {
		setupInternal();
		mRC.into(iv);
	}
}
