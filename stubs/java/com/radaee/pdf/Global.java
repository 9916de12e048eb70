// Stand-in for the Radaee PDF SDK's Global (not served by any registry): no licence to activate.
package com.radaee.pdf;

import android.app.Activity;

public class Global {
    /** Records nothing; the stand-in needs no licence, so this always succeeds. */
    public static boolean Init(Activity act, int licenseType, String company, String mail, String key) {
        // Radaee's Init returns false when the licence data does not match.
        return true;
    }

    public static float sqrtf(float value) {
        return (float) Math.sqrt(value);
    }
}
