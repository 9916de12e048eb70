/*
 * Fills FeedbackActivity's annotated fields when ButterKnife.bind is called. Each view is looked
 * up by id under a root view and cast to the field's type, and the four progress colors are
 * resolved from the root's context. unbind clears the view fields once; a second call throws
 * IllegalStateException because the stored target is already null.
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

public class FeedbackActivity_ViewBinding implements Unbinder {
    private FeedbackActivity target;

    public FeedbackActivity_ViewBinding(FeedbackActivity target) {
        // The decor view is the root, so setContentView must run before binding, as onCreate does.
        this(target, target.getWindow().getDecorView());
    }

    public FeedbackActivity_ViewBinding(FeedbackActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType fails with an exception naming the quoted field when the id is
        // absent or the view has another type.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.feedback_input_name, "field 'name'", EditText.class);
        target.mail = Utils.findRequiredViewAsType(source, R.id.feedback_input_mail, "field 'mail'", EditText.class);
        target.comment = Utils.findRequiredViewAsType(source, R.id.feedback_input_comment, "field 'comment'", EditText.class);
        target.sendFeedback = Utils.findRequiredViewAsType(source, R.id.feedback_send_button, "field 'sendFeedback'", ActionProcessButton.class);
        target.nameInputLayout = Utils.findRequiredViewAsType(source, R.id.feedback_input_layout_name, "field 'nameInputLayout'", TextInputLayout.class);
        target.mailInputLayout = Utils.findRequiredViewAsType(source, R.id.feedback_input_layout_mail, "field 'mailInputLayout'", TextInputLayout.class);
        target.commentInputLayout = Utils.findRequiredViewAsType(source, R.id.feedback_input_layout_comment, "field 'commentInputLayout'", TextInputLayout.class);

        Context context = source.getContext();
        // Colors are resolved once at bind time from the root view's context, as plain int values.
        target.progressColor1 = ContextCompat.getColor(context, R.color.progress_1);
        target.progressColor2 = ContextCompat.getColor(context, R.color.progress_2);
        target.progressColor3 = ContextCompat.getColor(context, R.color.progress_3);
        target.progressColor4 = ContextCompat.getColor(context, R.color.progress_4);
    }

    @Override
    public void unbind() {
        FeedbackActivity target = this.target;
        // A null target means unbind has already run.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Only the views are released; the color ints stay, since they hold no references.
        target.toolbar = null;
        target.name = null;
        target.mail = null;
        target.comment = null;
        target.sendFeedback = null;
        target.nameInputLayout = null;
        target.mailInputLayout = null;
        target.commentInputLayout = null;
    }
}
