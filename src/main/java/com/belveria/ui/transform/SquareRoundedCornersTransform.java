/*
 * A Picasso transformation that pads an image into a square as wide as its longer side, with the
 * original centered, then redraws that square with rounded corners through a bitmap shader. Any
 * exception during these steps is printed, and the input bitmap is returned instead.
 */
package com.belveria.ui.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class SquareRoundedCornersTransform implements Transformation {
    private float mRadius;

    public SquareRoundedCornersTransform(float val) {
        mRadius = val;
    }

    @Override
    public Bitmap transform(Bitmap source) {

        // we place the image centered in a square of the largest side (first)
        // then we round the corners.
        int sourceWidth;
        int sourceHeight;
        int targetSize;
        int xOffset;
        int yOffset;
        Bitmap adaptedSquare = null;
        Bitmap circularBitmap = null;


        try {
            sourceWidth = source.getWidth();
            sourceHeight = source.getHeight();

            // Example: a 200x100 source gives targetSize 200, xOffset 100-100=0 and yOffset
            // 100-50=50, so the image sits vertically centered with empty bands above and below.
            targetSize = StrictMath.max(sourceWidth, sourceHeight);
            xOffset = (targetSize / 2) - (sourceWidth / 2);
            yOffset = (targetSize / 2) - (sourceHeight / 2);



            Bitmap.Config config =
                    source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
            adaptedSquare = Bitmap.createBitmap(targetSize, targetSize, config);
            Canvas canvas = new Canvas(adaptedSquare);
            Paint paint = new Paint();
            canvas.drawBitmap(source, xOffset, yOffset, paint);
            // Picasso expects the input to be recycled when a different bitmap is returned; the
            // intermediate square is recycled only after the shader has drawn from it.
            source.recycle();
            circularBitmap = Bitmap.createBitmap(targetSize, targetSize, config);
            canvas = new Canvas(circularBitmap);
            paint = new Paint();
            BitmapShader shader = new BitmapShader(adaptedSquare, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);


            // mRadius divides the side length, so larger values give smaller corners: a 200 px
            // square with mRadius 10 gets a 20 px corner radius.
            float r = targetSize / mRadius;

            canvas.drawRoundRect(new RectF(0, 0, targetSize, targetSize), r, r, paint);

            adaptedSquare.recycle();
        }catch(Exception ex){
            ex.printStackTrace();
            circularBitmap = source;
        }
        return circularBitmap;
    }

    @Override
    public String key() {
        return "square_rounded_corners";
    }
}
