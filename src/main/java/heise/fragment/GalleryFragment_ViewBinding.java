/*
 * Looks up the gallery_image view in an inflated layout, assigns it to the fragment's imageView,
 * and clears that field when unbound.
 */
package heise.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.chrisbanes.photoview.PhotoView;

import de.heise.ct.magazin.R;

public class GalleryFragment_ViewBinding implements Unbinder {
    private GalleryFragment target;

    public GalleryFragment_ViewBinding(GalleryFragment target, View source) {
        this.target = target;

        target.imageView = Utils.findRequiredViewAsType(source, R.id.gallery_image, "field 'imageView'", PhotoView.class);
    }

    @Override
    public void unbind() {
        GalleryFragment target = this.target;
        // A second unbind fails because the target is already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageView = null;
    }
}
