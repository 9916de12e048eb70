/*
 * Fills GalleryActivity's four view fields when ButterKnife.bind is called, looking each up by id
 * under a root view that defaults to the window's decor view. unbind clears them once, and a
 * second call throws IllegalStateException.
 */
package heise.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class GalleryActivity_ViewBinding implements Unbinder {
    private GalleryActivity target;

    public GalleryActivity_ViewBinding(GalleryActivity target) {
        // Using the decor view requires setContentView to have run first, as
        // GalleryActivity.onCreate does.
        this(target, target.getWindow().getDecorView());
    }

    public GalleryActivity_ViewBinding(GalleryActivity target, View source) {
        this.target = target;

        // A missing id or a view of another type fails here with an exception naming the quoted
        // field.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.caption = Utils.findRequiredViewAsType(source, R.id.gallery_caption, "field 'caption'", TextView.class);
        target.galleryPager = Utils.findRequiredViewAsType(source, R.id.gallery_pager, "field 'galleryPager'", ViewPager.class);
        target.pictureIndicator = Utils.findRequiredViewAsType(source, R.id.gallery_picture_indicator, "field 'pictureIndicator'", TextView.class);
    }

    @Override
    public void unbind() {
        GalleryActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.caption = null;
        target.galleryPager = null;
        target.pictureIndicator = null;
    }
}
