// Stand-in for PhotoView's OnViewTapListener (not served by any registry).
package com.github.chrisbanes.photoview;

import android.view.View;

public interface OnViewTapListener {
    /** x and y are the tap position in the view. */
    void onViewTap(View view, float x, float y);
}
