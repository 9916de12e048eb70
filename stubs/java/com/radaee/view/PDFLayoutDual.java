// Stand-in for the Radaee PDF SDK's PDFLayoutDual (not served by any registry): a plain layout that draws pages as numbered white sheets.
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.widget.Scroller;

import com.radaee.pdf.Document;

/**
 * Lays the pages out in a row (or a column), one page per cell. A cell is the largest page at the
 * current scale, but at least the view size; each page sits centred in its cell. Zoom 1 fits the
 * largest page into the view. Positions (vGetX/vGetY) are the view's offset in the whole layout,
 * in pixels. The current page is the one whose cell holds the view centre; its changes reach
 * OnPageChanged through the main looper, after the call that moved the view has returned.
 */
public class PDFLayoutDual extends PDFLayout {
    private final Scroller scroller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint sheetPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Document doc;
    private LayoutListener listener;
    private int pageCount;
    private float maxW = 1;
    private float maxH = 1;

    private boolean horizontal = true;
    private boolean rtol;

    private int width;
    private int height;
    private float zoom = 1;
    private float fitScale = 1;
    private int cellW;
    private int cellH;
    private int x;
    private int y;

    private boolean zooming;
    private int reportedPage = 0;
    private boolean pageCheckPosted;

    private final Runnable pageCheck = () -> {
        pageCheckPosted = false;
        int page = getCurrentPage();
        if (listener != null && page != reportedPage) {
            reportedPage = page;
            listener.OnPageChanged(page);
        }
    };

    public PDFLayoutDual(Context context) {
        scroller = new Scroller(context);
        sheetPaint.setColor(Color.WHITE);
        borderPaint.setColor(Color.LTGRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        numberPaint.setColor(Color.GRAY);
        numberPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * verticalDual/horizontalDual ask for page pairs per cell (this stand-in shows every page on its
     * own), rtol puts the first page last, horizontal lays the pages side by side instead of one
     * below the other.
     */
    public void vSetLayoutPara(boolean[] verticalDual, boolean[] horizontalDual, boolean rtol, boolean horizontal) {
        this.rtol = rtol;
        this.horizontal = horizontal;
        relayout();
    }

    public void vOpen(Document doc, LayoutListener listener) {
        this.doc = doc;
        this.listener = listener;
        pageCount = doc.GetPageCount();
        float[] max = doc.GetPagesMaxSize();
        maxW = Math.max(max[0], 1);
        maxH = Math.max(max[1], 1);
        reportedPage = 0;
        relayout();
    }

    /** Pages are drawn directly, not through bitmaps, so the format is not needed. */
    public void vSetBmpFormat(Bitmap.Config format) {
    }

    public void vClose() {
        scroller.forceFinished(true);
        handler.removeCallbacksAndMessages(null);
        pageCheckPosted = false;
        listener = null;
        doc = null;
        pageCount = 0;
    }

    public void vResize(int width, int height) {
        this.width = width;
        this.height = height;
        relayout();
    }

    public int vGetWidth() {
        return width;
    }

    public int vGetHeight() {
        return height;
    }

    public int vGetTWidth() {
        return horizontal ? cellW * pageCount : cellW;
    }

    public int vGetTHeight() {
        return horizontal ? cellH : cellH * pageCount;
    }

    public int vGetX() {
        return x;
    }

    public int vGetY() {
        return y;
    }

    public void vSetX(int x) {
        this.x = clamp(x, vGetTWidth() - width);
        onMoved();
    }

    public void vSetY(int y) {
        this.y = clamp(y, vGetTHeight() - height);
        onMoved();
    }

    public float vGetZoom() {
        return zoom;
    }

    /** Pixels per PDF point. */
    public float vGetScale() {
        return fitScale * zoom;
    }

    /** The page under the view point (vx, vy) and the point's place on it. */
    public PDFPos vGetPos(int vx, int vy) {
        PDFPos pos = new PDFPos();
        if (pageCount == 0) {
            return pos;
        }
        int lx = x + vx;
        int ly = y + vy;
        pos.pageno = pageOfCell(horizontal ? lx / cellW : ly / cellH);
        pos.x = (lx - pageLeft(pos.pageno)) / vGetScale();
        pos.y = (ly - pageTop(pos.pageno)) / vGetScale();
        return pos;
    }

    public void vGotoPage(int page) {
        if (pageCount == 0) {
            return;
        }
        scroller.forceFinished(true);
        int cell = cellOfPage(Math.max(0, Math.min(page, pageCount - 1)));
        if (horizontal) {
            vSetX(cell * cellW);
        } else {
            vSetY(cell * cellH);
        }
    }

    public void vZoomStart() {
        scroller.forceFinished(true);
        zooming = true;
    }

    /** Sets the zoom and keeps the page point pos under the view point (vx, vy). */
    public void vZoomSet(int vx, int vy, PDFPos pos, float zoom) {
        this.zoom = zoom;
        relayout();
        if (pos != null && pageCount > 0) {
            x = clamp(Math.round(pageLeft(pos.pageno) + pos.x * vGetScale()) - vx, vGetTWidth() - width);
            y = clamp(Math.round(pageTop(pos.pageno) + pos.y * vGetScale()) - vy, vGetTHeight() - height);
            onMoved();
        }
    }

    /** Ends a zoom; the listener's OnTimer follows once, when vZoomEnd already reports the end. */
    public void vZoomConfirmed() {
        zooming = false;
        handler.post(() -> {
            if (listener != null) {
                listener.OnTimer();
            }
        });
    }

    public boolean vZoomEnd() {
        return !zooming;
    }

    public boolean vRenderFinished() {
        // This is always true, as nothing is rendered in the background. In Radaee it reports
        // whether the visible pages have finished rendering.
        return true;
    }

    public boolean vScrollCompute() {
        if (!scroller.computeScrollOffset()) {
            return false;
        }
        x = clamp(scroller.getCurrX(), vGetTWidth() - width);
        y = clamp(scroller.getCurrY(), vGetTHeight() - height);
        onMoved();
        return true;
    }

    public void vScrollAbort() {
        scroller.forceFinished(true);
    }

    /** After a drag: when a page fits the view, settles on the nearest page. */
    public void vMoveEnd() {
        if (pagesFit()) {
            settle(Math.round((float) along() / cell()));
        }
    }

    /**
     * When a page fits the view, a fling turns to the neighbouring page in its direction (or
     * settles on the nearest one if it goes mostly across); otherwise it scrolls freely.
     */
    public boolean vFling(int holdX, int holdY, int dx, int dy, float vx, float vy) {
        if (pageCount == 0) {
            return false;
        }
        scroller.forceFinished(true);
        if (pagesFit()) {
            float v = horizontal ? vx : vy;
            float across = horizontal ? vy : vx;
            int pos = along();
            int cell = cell();
            if (Math.abs(v) <= Math.abs(across)) {
                settle(Math.round((float) pos / cell));
            } else {
                settle(v < 0 ? pos / cell + 1 : (pos + cell - 1) / cell - 1);
            }
        } else {
            scroller.fling(x, y, (int) -vx, (int) -vy, 0, Math.max(0, vGetTWidth() - width),
                    0, Math.max(0, vGetTHeight() - height));
        }
        return true;
    }

    /** Draws every visible page as a white page-sized sheet with its number. */
    public void vDraw(Canvas canvas, boolean zoomMode) {
        for (int page = 0; page < pageCount; page++) {
            float left = pageLeft(page) - x;
            float top = pageTop(page) - y;
            float w = doc.GetPageWidth(page) * vGetScale();
            float h = doc.GetPageHeight(page) * vGetScale();
            if (left > width || top > height || left + w < 0 || top + h < 0) {
                continue;
            }
            canvas.drawRect(left, top, left + w, top + h, sheetPaint);
            canvas.drawRect(left, top, left + w, top + h, borderPaint);
            numberPaint.setTextSize(Math.min(w, h) / 8);
            canvas.drawText(String.valueOf(page + 1), left + w / 2, top + h / 2, numberPaint);
            if (listener != null) {
                // OnPageDisplayed is the only drawing callback this stub raises. OnPageRendered
                // and OnCacheRendered, which Radaee sends once a page's rendering is ready, never
                // arrive.
                listener.OnPageDisplayed(canvas, new VPage(page));
            }
        }
    }

    private void relayout() {
        fitScale = width > 0 && height > 0 ? Math.min(width / maxW, height / maxH) : 1;
        cellW = Math.max(Math.round(maxW * vGetScale()), width);
        cellH = Math.max(Math.round(maxH * vGetScale()), height);
        x = clamp(x, vGetTWidth() - width);
        y = clamp(y, vGetTHeight() - height);
        onMoved();
    }

    private int getCurrentPage() {
        if (pageCount == 0 || cellW == 0 || cellH == 0) {
            return reportedPage;
        }
        return pageOfCell(horizontal ? (x + width / 2) / cellW : (y + height / 2) / cellH);
    }

    private void onMoved() {
        if (listener != null && !pageCheckPosted && getCurrentPage() != reportedPage) {
            pageCheckPosted = true;
            handler.post(pageCheck);
        }
    }

    private boolean pagesFit() {
        return horizontal ? cellW == width : cellH == height;
    }

    private int along() {
        return horizontal ? x : y;
    }

    private int cell() {
        return horizontal ? cellW : cellH;
    }

    /** Scrolls along the page direction to the given cell. */
    private void settle(int cell) {
        int target = Math.max(0, Math.min(cell, pageCount - 1)) * cell();
        if (horizontal) {
            scroller.startScroll(x, y, clamp(target, vGetTWidth() - width) - x, 0);
        } else {
            scroller.startScroll(x, y, 0, clamp(target, vGetTHeight() - height) - y);
        }
    }

    private int pageOfCell(int cell) {
        cell = Math.max(0, Math.min(cell, pageCount - 1));
        return rtol ? pageCount - 1 - cell : cell;
    }

    private int cellOfPage(int page) {
        return rtol ? pageCount - 1 - page : page;
    }

    private float pageLeft(int page) {
        int cellLeft = horizontal ? cellOfPage(page) * cellW : 0;
        return cellLeft + (cellW - doc.GetPageWidth(page) * vGetScale()) / 2;
    }

    private float pageTop(int page) {
        int cellTop = horizontal ? 0 : cellOfPage(page) * cellH;
        return cellTop + (cellH - doc.GetPageHeight(page) * vGetScale()) / 2;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
