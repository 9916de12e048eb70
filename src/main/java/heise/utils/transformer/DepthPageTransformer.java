/*
 * A ViewPager page animation that sets each page's alpha, offset and scale from its position: 0 is
 * centred, -1 is one page to the left and 1 is one page to the right.
 */
package heise.utils.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages to the left slide out as usual; the page to the right fades in and grows from 75% size
 * behind it.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position < -1 || position > 1) {
            // off-screen
            page.setAlpha(0f);
        } else if (position <= 0) {
            // moving to the left: default slide
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // moving in from the right: fade, counteract the slide and scale down
            page.setAlpha(1 - position);
            // The negative shift cancels the pager's own scroll, so the page stays in place while
            // it grows.
            page.setTranslationX(pageWidth * -position);
            // Example at position 0.5: alpha 0.5, shifted back by half the width, scale 0.75 +
            // 0.25 × 0.5 = 0.875.
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }
    }
}
