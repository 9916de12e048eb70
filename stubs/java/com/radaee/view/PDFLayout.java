// Stand-in for the Radaee PDF SDK's PDFLayout (not served by any registry): the listener and position types of a layout.
package com.radaee.view;

import android.graphics.Canvas;

public abstract class PDFLayout {
    /** A point on a page: page index and offset from the page's top left corner in PDF points. */
    public static class PDFPos {
        public int pageno;
        public float x;
        public float y;
    }

    /** Callbacks of a layout; all arrive on the main thread. */
    public interface LayoutListener {
        void OnPageChanged(int pageno);

        void OnPageDisplayed(Canvas canvas, VPage vpage);

        void OnPageRendered(int pageno);

        void OnCacheRendered(int pageno);

        void OnTimer();

        void OnFound(boolean found);
    }
}
