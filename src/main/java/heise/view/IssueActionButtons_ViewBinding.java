/*
 * Links the two Button fields of an IssueActionButtons to the views with ids action_primary_button
 * and action_secondary_button inside a source view, and sets them to null again in unbind. The
 * one-argument constructor uses the target itself as the source. unbind works once; a second call
 * throws IllegalStateException.
 */
package heise.view;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class IssueActionButtons_ViewBinding implements Unbinder {
  private IssueActionButtons target;

  public IssueActionButtons_ViewBinding(IssueActionButtons target) {
    this(target, target);
  }

  public IssueActionButtons_ViewBinding(IssueActionButtons target, View source) {
    this.target = target;

    // The quoted text names the field in the error thrown when a view is missing or has the wrong
    // type.
    target.primaryButton = Utils.findRequiredViewAsType(source, R.id.action_primary_button, "field 'primaryButton'", Button.class);
    target.secondaryButton = Utils.findRequiredViewAsType(source, R.id.action_secondary_button, "field 'secondaryButton'", Button.class);
  }

  @Override
  public void unbind() {
    IssueActionButtons target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.primaryButton = null;
    target.secondaryButton = null;
  }
}
