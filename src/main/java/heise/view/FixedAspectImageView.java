/*
 * An image view that derives its measured height from its width and a width-to-height ratio, set
 * by default to a cover's ratio.
 */
package heise.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView whose height follows its width: height = width / ratio, where ratio is width divided
 * by height (as Image.getAspectRatio). The default ratio is that of an issue cover.
 */
public class FixedAspectImageView extends AppCompatImageView {
    private static final float COVER_RATIO = 0.75f;

    private float ratio = COVER_RATIO;

    public FixedAspectImageView(Context context) {
        super(context);
    }

    public FixedAspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedAspectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        if (this.ratio != ratio) {
            this.ratio = ratio;
            // Only a changed ratio triggers a new layout pass.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a usable ratio or a width to start from, measure as a plain ImageView.
        if (ratio <= 0 || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 300 at ratio 0.75 gives height 400; in this case the height spec is
        // ignored.
        setMeasuredDimension(width, Math.round(width / ratio));
    }
}
