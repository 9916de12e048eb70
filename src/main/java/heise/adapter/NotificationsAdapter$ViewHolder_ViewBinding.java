/*
 * Connects a notifications view holder to the views of an inflated item row, and releases them
 * again. The constructor looks up each required view by id and assigns it, with its expected type,
 * to the matching holder field. unbind drops the holder reference first and then nulls every
 * field, so a second unbind call throws instead of doing nothing.
 */
package heise.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.MixedTextView;

public class NotificationsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private NotificationsAdapter.ViewHolder target;

  /**
   * Each lookup throws if the id is missing from the source view or has another type, and the
   * quoted field name appears in that error.
   */
  public NotificationsAdapter$ViewHolder_ViewBinding(NotificationsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.date = Utils.findRequiredViewAsType(source, R.id.notification_date, "field 'date'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.notification_title, "field 'title'", TextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.notification_content, "field 'content'", MixedTextView.class);
    target.imageFrame = Utils.findRequiredViewAsType(source, R.id.notification_image_frame, "field 'imageFrame'", FrameLayout.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.notification_image, "field 'image'", ImageView.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.feed_button, "field 'button'", Button.class);
  }

  @Override
  public void unbind() {
    NotificationsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.date = null;
    target.title = null;
    target.content = null;
    target.imageFrame = null;
    target.image = null;
    target.button = null;
  }
}
