// Stand-in for androidx.percentlayout's PercentRelativeLayout (not served by any registry): hands on to com.android.support:percent's layout.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Inherits android.support's LayoutParams, not androidx's own PercentRelativeLayout.LayoutParams.
 */
public class PercentRelativeLayout extends android.support.percent.PercentRelativeLayout {
    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
