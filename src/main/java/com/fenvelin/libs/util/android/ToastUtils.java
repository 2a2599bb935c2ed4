/*
 * Places a toast horizontally centered just below an anchor view, shifted by xOffset and yOffset.
 * It takes the anchor's position relative to the window's visible frame, measures the toast view
 * without size limits to learn its width, then sets TOP|LEFT gravity with the computed offsets.
 * Any exception is only logged, leaving the toast where it was.
 */
package com.fenvelin.libs.util.android;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenvelin.libs.util.GLog;

public class ToastUtils {

	public static void positionToast(Toast toast, View anchorView, Window window, int xOffset, int yOffset) {
		
		try {
			Rect rect = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			
			int[] anchorPosition = new int[2];
			anchorView.getLocationInWindow(anchorPosition);
			anchorPosition[0] -= rect.left;
			anchorPosition[1] -= rect.top;
			
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = window.getWindowManager();
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);

			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.UNSPECIFIED);
			int heightMeasureSpec = MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.UNSPECIFIED);
		
			toast.getView().measure(widthMeasureSpec, heightMeasureSpec);
			int w = toast.getView().getMeasuredWidth();
		
			// An anchor at x 100 with width 200 and a toast 120 wide gives x 100 + (200 - 120) / 2
			// = 140 plus xOffset; y is the anchor's bottom edge plus yOffset.
			toast.setGravity(Gravity.TOP | Gravity.LEFT , (anchorPosition[0] + (anchorView.getWidth() - w)/ 2) + xOffset , anchorPosition[1] + anchorView.getHeight() + yOffset);
		
		}
		catch(Exception e) {
			GLog.v("ToastUtils", "Could not position toast");
		}
		
	}
	
}
