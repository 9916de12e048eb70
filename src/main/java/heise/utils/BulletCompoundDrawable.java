/*
 * Wraps a bullet drawable and draws it shifted up or down inside its own bounds. The TextView sets
 * the bounds and calls draw, and setTextView gives access to the text layout; until a TextView
 * with a layout is set, the bullet is drawn unshifted. Size, alpha, colour filter and opacity pass
 * straight to the wrapped bullet.
 */
package heise.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * Bullet icon for a left compound drawable. A TextView centres its compound drawables on its whole
 * height; once the TextView is set, the bullet is moved up to the middle of the first text line,
 * so it stays beside that line when the text wraps.
 */
public class BulletCompoundDrawable extends Drawable {

    private final Drawable bullet;
    private TextView textView;

    public BulletCompoundDrawable(Context context, @DrawableRes int drawableRes) {
        bullet = ContextCompat.getDrawable(context, drawableRes);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        int offset = 0;
        Layout layout = textView != null ? textView.getLayout() : null;
        if (layout != null) {
            // Centre of the first line minus the centre of the space the drawable is centred in.
            int lineCenter = (layout.getLineTop(0) + layout.getLineBottom(0)) / 2;
            // This is the height left for the drawable after the compound paddings. Example: a
            // first line from 0 to 40 gives lineCenter 20, and a height of 200 with paddings 10
            // and 10 gives space 180. So offset is 20 - 90 = -70, and the bullet moves up 70
            // pixels.
            int space = textView.getHeight() - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom();
            offset = lineCenter - space / 2;
        }

        // Save and restore keep the translation out of the rest of the TextView's drawing.
        canvas.save();
        canvas.translate(0, offset);
        bullet.setBounds(getBounds());
        bullet.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return bullet.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bullet.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        bullet.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bullet.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return bullet.getOpacity();
    }
}
