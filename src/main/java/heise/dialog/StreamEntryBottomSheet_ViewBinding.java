/*
 * Fills the bottom sheet's annotated view fields and pixel dimensions from its inflated content
 * view, and clears the view references again on unbind.
 */
package heise.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class StreamEntryBottomSheet_ViewBinding implements Unbinder {
  private StreamEntryBottomSheet target;

  @UiThread
  public StreamEntryBottomSheet_ViewBinding(StreamEntryBottomSheet target, View source) {
    this.target = target;

    // Required lookups fail with an error naming the field when a view is missing or of another
    // type.
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.shareButton = Utils.findRequiredViewAsType(source, R.id.share_button, "field 'shareButton'", TextView.class);
    Context context = source.getContext();
    Resources res = context.getResources();
    // Dimensions are converted to whole pixels.
    target.contentPadding = res.getDimensionPixelSize(R.dimen.kiosk_content_padding);
    target.contentPaddingThreshold = res.getDimensionPixelSize(R.dimen.kiosk_content_padding_relevance_threshold);
    target.imageWidth = res.getDimensionPixelSize(R.dimen.bottom_sheet_image_width);
  }

  @Override
  @CallSuper
  public void unbind() {
    StreamEntryBottomSheet target = this.target;
    // Clearing target first makes a second unbind throw instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the views are nulled; the int dimensions keep their values.
    target.image = null;
    target.title = null;
    target.shareButton = null;
  }
}
