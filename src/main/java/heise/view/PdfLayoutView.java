/*
 * Displays an opened PDF document through a dual-page layout and turns touch input into dragging,
 * flinging, pinch zoom, double-tap zoom steps and border taps that scroll or turn pages. openPdf
 * builds the layout and sizes it through onSizeChanged, which derives minZoom from the view and
 * page aspect ratios, maxZoom from MAX_SCALE and the double-tap zoom steps. Touches go to
 * onTouchNone while status is idle, where a second finger switches status to zoom; onTouchZoom
 * then scales around the pinch midpoint until a pointer lifts. Layout callbacks update the current
 * page, apply any pending correction from a tap page turn and notify the listener. getCurrentZoom,
 * getXInPage and getPageWidth dereference the layout, so they need an open document.
 */
package heise.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.view.PDFLayout;
import com.radaee.view.PDFLayoutDual;
import com.radaee.view.VPage;

import de.heise.ct.magazin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfLayoutView extends View implements PDFLayout.LayoutListener {
    private static final float MAX_SCALE = 8.0F;
    /**
     * Multiplier of minZoom for the second double-tap step, capped at maxZoom; with minZoom 1.0 it
     * gives about 1.4286.
     */
    private static final float ZOOM_STAGE_1 = 10.0F / 7.0F;
    private static final float ZOOM_STAGE_2 = 2.0F;
    /**
     * A zoom up to 0.1 below a step counts as already at that step, so a double tap moves past it
     * instead of making a tiny change.
     */
    private static final float MERGE_SCALE_THRESHOLD = 0.1F;

    private static final int STATUS_IDLE = 0;
    private static final int STATUS_ZOOM = 1;

    private static final int AREA_CENTER = 0;
    private static final int AREA_LEFT = 1;
    private static final int AREA_RIGHT = 2;
    private static final int AREA_TOP = 3;
    private static final int AREA_BOTTOM = 4;

    /**
     * Fraction of the page width within which the view counts as at a page edge; movePdf also
     * scrolls by the remaining 95% of the view size.
     */
    private static final float EDGE_TOLERANCE = 0.05f;

    private PDFLayoutDual layout;

    private OnPdfLayoutListener listener;

    private GestureDetector gestureDetector = null;

    /**
     * status is STATUS_ZOOM only while two fingers pinch; isZooming stays true after the pinch
     * until OnTimer sees vZoomEnd succeed, so drawing stays in zoom mode while the zoom settles.
     */
    private int status = STATUS_IDLE;
    private boolean isZooming = false;
    private boolean isDown = false;
    /**
     * Document position under the pinch midpoint, which zoomLayout keeps anchored at that screen
     * point.
     */
    private PDFLayout.PDFPos zoomPosition;

    private float zoomDistanceStart;
    private float startingZoomValue;
    private int page = 0;

    private static final int CORRECTION_NONE = 0;
    private static final int CORRECTION_LEFT = 1;
    private static final int CORRECTION_RIGHT = 2;

    /**
     * Set by a border tap that turned the page and consumed once by the next OnPageChanged.
     */
    private int pageCorrection = CORRECTION_NONE;

    private List<Float> zoomLevels;

    /**
     * Width divided by height of the largest page, set in openPdf and used for minZoom.
     */
    private float pageAspect;

    private float minZoom = 1.0f;
    private float maxZoom = 1.0f;

    private Document document = null;

    /**
     * Finger position and layout scroll offsets at touch-down; a drag applies the finger's
     * displacement to these starting offsets.
     */
    private float eventDownX;
    private float eventDownY;
    private int eventDownLayoutX;
    private int eventDownLayoutY;

    public PdfLayoutView(Context context) {
        this(context, null);
    }

    public PdfLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new PdfGestureListener());

        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (layout != null) {
            // Skipped while either size is zero, which also keeps viewAspect from dividing by
            // zero.
            if (w > 0 && h > 0) {
                layout.vResize(w, h);
                float viewAspect = (float) w / h;
                // When the view is wider than the page shape, minZoom grows so the page fills the
                // width: a 1200x800 view with pageAspect 0.75 gives viewAspect 1.5, so minZoom =
                // 1200 / (800 * 0.75) = 2.0; otherwise it stays 1.0.
                minZoom = viewAspect > pageAspect ? w / (h * pageAspect) : 1.00f;
                // Scales MAX_SCALE by the layout's current zoom-to-scale ratio.
                maxZoom = (MAX_SCALE * layout.vGetZoom()) / layout.vGetScale();
                calculateZoomLevels();
                invalidate();
                // Only a width change, including the call from openPdf with oldw 0, resets the
                // zoom to minZoom and scrolls back to the stored page; a height-only change keeps
                // the zoom.
                if (w != oldw) {
                    layout.vZoomSet(0, 0, layout.vGetPos(0, 0), minZoom);
                    gotoPage(page);
                }
            }
        }
    }

    /**
     * Builds the double-tap steps: minZoom, then minZoom * 10/7 capped at maxZoom, then minZoom *
     * 2 only when the second step stayed below the cap. minZoom 1 and maxZoom 8 give [1, 1.4286,
     * 2]; maxZoom 1.2 gives [1, 1.2].
     */
    private void calculateZoomLevels() {
        zoomLevels = new ArrayList<>();
        zoomLevels.add(minZoom);
        float stage1Zoom = Math.min(minZoom * ZOOM_STAGE_1, maxZoom);
        zoomLevels.add(stage1Zoom);
        if (stage1Zoom < maxZoom) {
            zoomLevels.add(minZoom * ZOOM_STAGE_2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layout != null) {
            // The second argument is true while pinching and while a finished pinch is still
            // settling.
            layout.vDraw(canvas, isZooming || status == STATUS_ZOOM);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the layout if the view is collected while a document is still open.
        closePdf();
        super.finalize();
    }

    @Override
    public void computeScroll() {
        // Keeps redrawing each frame while the layout reports a fling scroll still running.
        if (layout != null && layout.vScrollCompute()) {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (layout == null) {
            return false;
        }
        // onTouchNone returns false only outside idle status, so the event then goes to the pinch
        // handling; every event is consumed once a document is open.
        if (onTouchNone(event)) {
            return true;
        }
        onTouchZoom(event);
        return true;
    }

    /**
     * Handles touches while no pinch is active; returns true in all idle cases.
     */
    private boolean onTouchNone(MotionEvent event) {
        if (status != STATUS_IDLE) {
            return false;
        }
        // The gesture detector sees each idle event first; when it reports the event handled, the
        // manual drag handling below is skipped for it.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isDown = true;
                eventDownX = event.getX();
                eventDownY = event.getY();
                eventDownLayoutX = layout.vGetX();
                eventDownLayoutY = layout.vGetY();
                // Stops any running fling so the drag starts from where the content currently
                // stands.
                layout.vScrollAbort();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                moveLayout(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // isDown guards against an UP without a matching idle DOWN, for example after a
                // pinch, which clears isDown.
                if (isDown) {
                    moveLayout(event);
                    layout.vMoveEnd();
                    isDown = false;
                }
                break;
            // A second finger starts a pinch: records the midpoint, the document position under
            // it, the starting finger spread and the starting zoom.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    status = STATUS_ZOOM;
                    eventDownX = (event.getX(0) + event.getX(1)) / 2.f;
                    eventDownY = (event.getY(0) + event.getY(1)) / 2.f;
                    zoomPosition = layout.vGetPos((int) eventDownX, (int) eventDownY);
                    zoomDistanceStart = calculatePointerDistance(event);
                    startingZoomValue = layout.vGetZoom();
                    layout.vZoomStart();
                }
                break;
        }
        return true;
    }

    /**
     * Content follows the finger: with a down scroll x of 500, dragging 30 px to the right sets x
     * to 470.
     */
    private void moveLayout(MotionEvent event) {
        if (isDown) {
            layout.vSetX((int) (eventDownLayoutX + eventDownX - event.getX()));
            layout.vSetY((int) (eventDownLayoutY + eventDownY - event.getY()));
            invalidate();
        }
    }

    private boolean onTouchZoom(MotionEvent event) {
        if (status != STATUS_ZOOM) {
            return false;
        }
        // While fewer than two pointers remain, events are swallowed without changing anything.
        if (event.getPointerCount() < 2) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                zoomLayout(event, false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Lifting any pointer ends the pinch with a final confirmed zoom and returns to idle.
            case MotionEvent.ACTION_POINTER_UP:
                zoomLayout(event, true);
                status = STATUS_IDLE;
                // Keeps zoom-mode drawing until OnTimer sees the layout finish; the drag origin is
                // moved far off-screen.
                isZooming = true;
                isDown = false;
                eventDownX = -10000.f;
                eventDownY = -10000.f;
                break;
        }
        return true;
    }

    private void zoomLayout(MotionEvent event, boolean isEnd) {
        float distance = calculatePointerDistance(event);
        // Zoom follows the ratio of finger spreads, clamped to the zoom range: starting at 2.0
        // with the spread growing from 200 to 300 px gives 3.0.
        float newZoom = Math.min(Math.max(startingZoomValue * distance / zoomDistanceStart, minZoom), maxZoom);
        // Anchors at the midpoint recorded at pinch start, not the current one, so moving both
        // fingers together does not pan.
        layout.vZoomSet((int) eventDownX, (int) eventDownY, zoomPosition, newZoom);
        if (isEnd) {
            layout.vZoomConfirmed();
        }
        invalidate();
    }

    private float calculatePointerDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        // Straight-line distance between the first two pointers.
        return Global.sqrtf(dx * dx + dy * dy);
    }

    /**
     * Creates a new dual-page layout for the document, configures it and sizes it to the view; the
     * document is kept for page counts.
     */
    public void openPdf(Document document) {
        this.document = document;

        layout = new PDFLayoutDual(getContext());

        float[] maxSizePages = document.GetPagesMaxSize();
        // For a largest page of 600x800 this gives 0.75.
        pageAspect = maxSizePages[0] / maxSizePages[1];

        // One flag per page, all false, passed to the layout parameters.
        final boolean[] flagsList = new boolean[document.GetPageCount()];
        Arrays.fill(flagsList, false);
        layout.vSetLayoutPara(null, flagsList, false, true);
        layout.vOpen(document, this);
        layout.vSetBmpFormat(Bitmap.Config.ARGB_8888);
        // A view that already has its size gets no onSizeChanged, so the new layout is sized here.
        onSizeChanged(getWidth(), getHeight(), 0, 0);

        invalidate();
    }

    /**
     * Does nothing when no layout is open; the document reference is kept.
     */
    public void closePdf() {
        if (layout == null) {
            return;
        }
        layout.vClose();
        layout = null;
        status = STATUS_IDLE;
        isZooming = false;
        // -1 marks that no page is current until the layout reports one.
        page = -1;
    }

    public void setOnPdfLayoutListener(OnPdfLayoutListener listener) {
        this.listener = listener;
    }

    public final Document getDocument() {
        return document;
    }

    public boolean isPdfOpen() {
        return layout != null;
    }

    public float getCurrentZoom() {
        return layout.vGetZoom();
    }

    /**
     * Ignored until the layout has a non-zero size; onSizeChanged calls it again after a width
     * change, so the stored page is applied then.
     */
    public void gotoPage(int page) {
        if (layout != null && layout.vGetHeight() > 0 && layout.vGetWidth() > 0) {
            layout.vGotoPage(page);
            invalidate();
        }
    }

    @Override
    public void OnPageChanged(int newPage) {
        page = newPage;
        if (pageCorrection == CORRECTION_RIGHT) {
            layout.vSetX(layout.vGetX() - getXInPage());
        } else if (pageCorrection == CORRECTION_LEFT) {
            layout.vSetX(layout.vGetX() - getXInPage() + getPageWidth() - layout.vGetWidth());
        }
        pageCorrection = CORRECTION_NONE;

        if (listener != null) {
            listener.onPdfPageChanged(newPage);
        }
    }

    @Override
    public void OnPageDisplayed(Canvas canvas, VPage vPage) {
        // can be used to alter page rendering
    }

    @Override
    public void OnPageRendered(int pageIdx) {
        // Redraws so a finished page render becomes visible.
        invalidate();
    }

    @Override
    public void OnCacheRendered(int pageIdx) {
        // not needed
    }

    @Override
    public void OnTimer() {
        if (layout == null) {
            return;
        }
        if (isZooming && layout.vZoomEnd()) {
            isZooming = false;
            invalidate();
        } else if (!layout.vRenderFinished()) {
            invalidate();
        }
    }

    @Override
    public void OnFound(boolean find) {
        // we do not search through the pdf feature
    }

    /**
     * -1 after closePdf until the layout reports a page.
     */
    public final int getCurrentPage() {
        return page;
    }

    /**
     * Horizontal offset within the current page slot: x 2350 with page width 1000 gives 350.
     */
    public int getXInPage() {
        return layout.vGetX() % getPageWidth();
    }

    /**
     * Splits the total layout width evenly across pages with integer division, treating every page
     * slot as equally wide.
     */
    public int getPageWidth() {
        return layout.vGetTWidth() / document.GetPageCount();
    }

    /**
     * Gesture callbacks for idle touches: fling, border and centre taps, and double-tap zoom
     * steps.
     */
    class PdfGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (layout == null) {
                return false;
            }
            // Flings only from an idle drag that is under way.
            if (status == STATUS_IDLE && isDown) {
                return layout.vFling(0, 0, 0, 0, velocityX, velocityY);
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (layout == null || status != STATUS_IDLE) {
                return false;
            }

            int tappedArea = getTappedArea(e);

            if (tappedArea == AREA_CENTER) {
                if (listener != null) {
                    listener.onPdfBlankClick();
                }
            }
            if (tappedArea == AREA_RIGHT && isViewOnRightEdge() && page + 1 < document.GetPageCount()) {
                gotoPage(page + 1);
                pageCorrection = CORRECTION_RIGHT;
                return true;
            }

            if (tappedArea == AREA_LEFT && isViewOnLeftEdge() && page - 1 >= 0) {
                gotoPage(page - 1);
                pageCorrection = CORRECTION_LEFT;
                return true;
            }

            movePdf(tappedArea);

            return true;
        }

        /**
         * Side strips are checked before top and bottom, so corner taps count as left or right.
         */
        private int getTappedArea(MotionEvent e) {
            float borderWidth = getResources().getDimensionPixelSize(R.dimen.pdf_page_control_width);

            if (e.getX() >= layout.vGetWidth() - borderWidth) {
                return AREA_RIGHT;
            }
            if (e.getX() <= borderWidth) {
                return AREA_LEFT;
            }
            if (e.getY() <= borderWidth) {
                return AREA_TOP;
            }
            if (e.getY() >= layout.vGetHeight() - borderWidth) {
                return AREA_BOTTOM;
            }
            return AREA_CENTER;
        }

        private boolean isViewOnRightEdge() {
            // With page width 1000 and view width 400, the view is at the right edge once xInPage
            // is at least 550.
            return getXInPage() + layout.vGetWidth() >= getPageWidth() * (1f - EDGE_TOLERANCE);
        }

        private boolean isViewOnLeftEdge() {
            // With page width 1000, the view is at the left edge while xInPage is at most 50.
            return getXInPage() <= getPageWidth() * EDGE_TOLERANCE;
        }

        /**
         * Scrolls by up to 95% of the view size toward the tapped border, clamped so horizontal
         * moves stay inside the current page and vertical moves inside the total height.
         */
        private void movePdf(int tappedArea) {
            if (tappedArea == AREA_CENTER) {
                return;
            }

            int scrollMarginHorizontal = (int) (layout.vGetWidth() * (1f - EDGE_TOLERANCE));
            int scrollMarginVertical = (int) (layout.vGetHeight() * (1f - EDGE_TOLERANCE));

            switch (tappedArea) {
                case AREA_LEFT:
                    layout.vSetX(layout.vGetX() - Math.min(scrollMarginHorizontal, getXInPage()));
                    break;
                case AREA_RIGHT:
                    // Room left to the page's right edge: page width 1000, xInPage 300 and view
                    // width 400 allow 300 px, less than the 380 px margin.
                    int maxRightMove = getPageWidth() - getXInPage() - layout.vGetWidth();
                    layout.vSetX(layout.vGetX() + Math.min(scrollMarginHorizontal, maxRightMove));
                    break;
                case AREA_TOP:
                    layout.vSetY(layout.vGetY() - Math.min(scrollMarginVertical, layout.vGetY()));
                    break;
                case AREA_BOTTOM:
                    int bottomScroll = layout.vGetTHeight() - layout.vGetY() - layout.vGetHeight();
                    layout.vSetY(layout.vGetY() + Math.min(scrollMarginVertical, bottomScroll));
                    break;
            }
            invalidate();
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            if (layout == null) {
                return false;
            }
            if (status == STATUS_IDLE && e.getActionMasked() == MotionEvent.ACTION_UP) {
                float nextZoomLevel = getNextZoomLevel(layout.vGetZoom());
                layout.vZoomSet((int) e.getX(), (int) e.getY(), layout.vGetPos((int) e.getX(), (int) e.getY()),
                        nextZoomLevel);
                layout.vZoomConfirmed();
                invalidate();
                return true;
            }
            return false;
        }

        /**
         * Returns the first step at least 0.1 above the current zoom, wrapping to the first step
         * past the last. With [1, 1.4286, 2]: 1.0 gives 1.4286, 1.35 gives 2, and 1.95 wraps to 1.
         * An empty list returns the current zoom.
         */
        private float getNextZoomLevel(float currentZoom) {
            for (int i = 0; i < zoomLevels.size(); i++) {
                float nextLevel = zoomLevels.get(i);
                if (currentZoom + MERGE_SCALE_THRESHOLD <= nextLevel) {
                    return nextLevel;
                }
                if (i >= zoomLevels.size() - 1) {
                    return zoomLevels.get(0);
                }
            }
            return currentZoom;
        }
    }

    /**
     * Receives page changes reported by the layout and taps in the centre area.
     */
    public interface OnPdfLayoutListener {
        void onPdfPageChanged(int page);

        void onPdfBlankClick();
    }
}
