/*
 * Reports the screen orientation as "landscape" or "portrait"; any value other than landscape,
 * including undefined, counts as portrait.
 */
package heise.utils;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtils {

	public static String getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? "landscape"
				: "portrait";
	}
}
