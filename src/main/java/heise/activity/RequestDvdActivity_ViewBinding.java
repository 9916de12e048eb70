/*
 * Binds RequestDvdActivity's views and colours through ButterKnife's Unbinder contract. It fills
 * the four view fields by id and resolves the four progress colours from the source view's
 * context, and unbind clears the views once.
 */
package heise.activity;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.android.material.textfield.TextInputLayout;

import de.heise.ct.magazin.R;

public class RequestDvdActivity_ViewBinding implements Unbinder {
  private RequestDvdActivity target;

  public RequestDvdActivity_ViewBinding(RequestDvdActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RequestDvdActivity_ViewBinding(RequestDvdActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mail = Utils.findRequiredViewAsType(source, R.id.dvd_input_mail, "field 'mail'", EditText.class);
    target.mailInputLayout = Utils.findRequiredViewAsType(source, R.id.dvd_input_layout_mail, "field 'mailInputLayout'", TextInputLayout.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.dvd_request_link, "field 'button'", ActionProcessButton.class);
    // Colours come from the context of the source view, so they follow that context's theme and
    // configuration.
    Context context = source.getContext();
    target.progressColor1 = ContextCompat.getColor(context, R.color.progress_1);
    target.progressColor2 = ContextCompat.getColor(context, R.color.progress_2);
    target.progressColor3 = ContextCompat.getColor(context, R.color.progress_3);
    target.progressColor4 = ContextCompat.getColor(context, R.color.progress_4);
  }

  @Override
  public void unbind() {
    RequestDvdActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the view fields are cleared; the colour fields are plain ints and keep their values.
    target.toolbar = null;
    target.mail = null;
    target.mailInputLayout = null;
    target.button = null;
  }
}
