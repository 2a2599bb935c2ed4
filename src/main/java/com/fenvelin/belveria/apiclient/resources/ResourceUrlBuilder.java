/*
 * Builds thumbnail URLs for the media resizing service, from either a stored file name or any
 * remote image URL. The factories pick one of the two modes, and the chainable setters only record
 * options. build() then writes width, height and source into the path, followed by parameters.
 * Those parameters end with maxdim and, for remote images, the encoded source URL.
 */
package com.fenvelin.belveria.apiclient.resources;

import com.fenvelin.libs.sityapi.GLVBelveriaApiClientFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ResourceUrlBuilder {
    public static final int AUTO = -1;
    public static final String FORMAT_PNG = "png";
    public static final String FORMAT_JPEG = "jpg";
    public static final String FORMAT_PJPEG = "pjpeg";

    public static final Integer COLOR_TRANSPARENT = null;

    public enum Position {
        TOP_LEFT,
        TOP,
        TOP_RIGHT,
        LEFT,
        CENTER,
        RIGHT,
        BOTTOM_LEFT,
        BOTTOM,
        BOTTOM_RIGHT
    }
    /**
     * True when mUrl is a file name placed in the path; false when it is an encoded remote URL
     * sent as the url parameter.
     */
    private boolean mIsFile;
    private String mUrl;
    /**
     * Default size is 128x128; AUTO (-1) on one side is written as "auto".
     */
    private int mWidth = 128;
    private int mHeight = 128;
    private String mFormat;
    private Integer mBackgroundColor;
    /**
     * Stays 0 unless extend() sets 1 or crop() sets 2; build() always emits it as maxdim.
     */
    private int mMaxDim = 0;
    private boolean mUpsize = true;
    private Float mRadius;
    private Float mSigma;
    private Position mPosition;

    public ResourceUrlBuilder(String url) {
        mUrl = url;
    }

    public static ResourceUrlBuilder forFile(String fileName) {
        ResourceUrlBuilder builder = new ResourceUrlBuilder(fileName);
        builder.mIsFile = true;
        return builder;
    }

    /**
     * URLs on the four known media-service host and prefix pairs are cut to the part after "/f/"
     * or "/t/" and treated as file names. For example, a ".../f/abc.jpg" link becomes
     * forFile("abc.jpg"): indexOf finds "/f/", and adding 3 skips past it. Other http(s) URLs are
     * UTF-8 percent-encoded so they can be passed as the url parameter. Anything else is taken to
     * be a file name already.
     */
    public static ResourceUrlBuilder forUrl(String url) {
        boolean fenvelinUrl = url.startsWith("https://media.photohost.example/f/") || url.startsWith("http://media.photohost.example/t/")
                || url.startsWith("https://media.cdnhost.example/t/") || url.startsWith("http://media.cdnhost.example/f/");
        //We must have a valid URL in parameters
        boolean valid = url.startsWith("http");
        //Media service URLs are turned into file references
        if (valid && fenvelinUrl) {
            int index = url.indexOf("/f/");
            if (index == -1) {
                index = url.indexOf("/t/");
            }
            index += 3;
            return forFile(url.substring(index));
        } else if (valid) {
            try {
                url = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                //Do nothing
            }
            ResourceUrlBuilder builder = new ResourceUrlBuilder(url);
            builder.mIsFile = false;
            return builder;
        } else {
            //We will try to represent the URL as a file
            return forFile(url);
        }
    }

    public ResourceUrlBuilder size(int width, int height) {
        if (width == AUTO && height == AUTO) {
            throw new IllegalArgumentException("Only one value can be AUTO, other must be set");
        }
        mWidth = width;
        mHeight = height;
        return this;
    }

    public ResourceUrlBuilder extend() {
        mMaxDim = 1;
        return this;
    }

    public ResourceUrlBuilder crop() {
        mMaxDim = 2;
        return this;
    }

    public ResourceUrlBuilder noUpsize() {
        mUpsize = false;
        return this;
    }

    public ResourceUrlBuilder position(Position position) {
        mPosition = position;
        return this;
    }

    public ResourceUrlBuilder pngFormat() {
        mFormat = FORMAT_PNG;
        return this;
    }

    public ResourceUrlBuilder jpegFormat() {
        mFormat = FORMAT_JPEG;
        return this;
    }

    public ResourceUrlBuilder pJpegFormat() {
        mFormat = FORMAT_PJPEG;
        return this;
    }

    public ResourceUrlBuilder format(String format) {
        mFormat = format;
        return this;
    }

    public ResourceUrlBuilder format(String format, float quality) {
        mFormat = format;
        //TODO: ADD quality parameter on call
        return this;
    }

    /**
     * Passing COLOR_TRANSPARENT (null) clears the colour, so no color parameter is written.
     */
    public ResourceUrlBuilder backgroundColor(Integer backgroundColor) {
        mBackgroundColor = backgroundColor;
        return this;
    }

    public ResourceUrlBuilder blur(float radius, float sigma) {
        mRadius = radius;
        mSigma = sigma;
        return this;
    }

    /**
     * Example: forFile("abc.jpg").size(AUTO, 200).build() gives the base URL plus
     * "t/auto/200/abc.jpg&maxdim=0". The remote-URL branch sets the png default on the builder
     * itself, so it persists across later builds.
     */
    public String build() {
        String url = GLVBelveriaApiClientFactory.getServerURL("https://media.cdnhost.example/") + "t/";
        url += (mWidth == AUTO ? "auto" : mWidth) + "/"; //Building size
        url += (mHeight == AUTO ? "auto" : mHeight) + "/"; //Building size
        if (mIsFile) {
            //Adding file
            url += mUrl + "&";
            if (mFormat != null) {
                url += "format=" + mFormat + "&";
            }
        } else {
            if (mFormat == null) {
                mFormat = FORMAT_PNG;
            }
            // Remote images get an "ext.<format>?" segment, and their source URL is appended last.
            url += "ext." + mFormat + "?";
        }
        if (mBackgroundColor != null) {
            int color = mBackgroundColor;
            // Only the RGB bytes are kept, so 0x80FF8800 is written as FF8800. %06X keeps leading
            // zeros, so 0xFF gives 0000FF.
            color = color & 0xFFFFFF; //Removing alpha
            url += "color=" + String.format("%06X", color) + "&";
        }

        if (mRadius != null) {
            // Zero is written as "0" rather than the Float text "0.0"; other values use
            // Float.toString, so 2.5 gives radius=2.5.
            if (mRadius == 0.0f) {
                url += "radius=0&";
            } else {
                url += "radius=" + mRadius + "&";
            }
        }
        if (mSigma != null) {
            if (mSigma == 0.0f) {
                url += "sigma=0&";
            } else {
                url += "sigma=" + mSigma + "&";
            }
        }
        if (mPosition != null) {
            url += "position=" + getPositionStringFromPosition(mPosition) + "&";
        }
        if (!mUpsize) {
            url += "noresize=true&";
        }
        // maxdim comes last with no trailing "&", which is why every earlier parameter ends in
        // one.
        url += "maxdim=" + mMaxDim;
        if (!mIsFile) {
            url += "&url=" + mUrl;
        }
        return url;
    }

    ///Private helper

    private String getPositionStringFromPosition(Position position) {
        // Maps the enum to the service's anchor names: side positions gain a CENTER part (LEFT
        // becomes CENTER_LEFT, TOP becomes TOP_CENTER), and CENTER shares the default branch.
        switch (position) {
            case TOP_LEFT:
                return "TOP_LEFT";
            case TOP:
                return "TOP_CENTER";
            case TOP_RIGHT:
                return "TOP_RIGHT";
            case LEFT:
                return "CENTER_LEFT";
            case RIGHT:
                return "CENTER_RIGHT";
            case BOTTOM_LEFT:
                return "BOTTOM_LEFT";
            case BOTTOM:
                return "BOTTOM_CENTER";
            case BOTTOM_RIGHT:
                return "BOTTOM_RIGHT";
            case CENTER:
                default:
                    return "CENTER";
        }
    }
}
