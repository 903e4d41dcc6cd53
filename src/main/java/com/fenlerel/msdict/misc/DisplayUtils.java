/*
 * Static helpers for Android display handling. They convert between pixels and density-independent
 * units using the system display density, read the screen size, and hide the navigation bar. They
 * also classify the layout from a boolean resource plus the current orientation, and lock or
 * release an activity's orientation. No state is shared, so the methods can be called in any
 * order.
 */
package com.fenlerel.msdict.misc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.fenlerel.msdict.viewer.R;

public class DisplayUtils {

	/**
	 * Uses the system density rather than a given context's; at density 2.0, 48 px gives 24 dp.
	 */
	public static float pxToDp(float px) {
		return px / Resources.getSystem().getDisplayMetrics().density;
	}

	public static float dpToPx(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * The size follows the display's current rotation, so width and height swap when the device
	 * turns.
	 */
	public static Point getScreenSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}
	
	@SuppressLint("NewApi")
	public static void setFullScreen(Window window) {
		View v = window.getDecorView();
		// The sticky immersive flag keeps the bar hidden after a swipe shows it briefly; this
		// version check is why the NewApi lint is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
		    // On versions below KitKat the navigation bar is hidden without the immersive flag,
		    // which is not available there.
		    v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		
	
	}
	
	/**
	 * The value comes from resources, so it depends on which qualified resource folder matches the
	 * device.
	 */
	public static boolean isMultiPaneLayout(Context ctx){
		return ctx.getResources().getBoolean(R.bool.multi_pane_layout);
	}

	/** A phone held upright: one pane, portrait orientation. */
	public static boolean isPhoneLayout(Context ctx) {
		return !isMultiPaneLayout(ctx) && ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	public static void setPortraitOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public static void setUnspecifiedOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
