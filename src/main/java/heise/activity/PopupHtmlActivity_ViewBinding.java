/*
 * Assigns the activity's toolbar field from the view found by id and clears it on unbind; the
 * one-argument constructor searches the window's decor view.
 */
package heise.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class PopupHtmlActivity_ViewBinding implements Unbinder
{
    private PopupHtmlActivity target;

    @UiThread
    public PopupHtmlActivity_ViewBinding(PopupHtmlActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PopupHtmlActivity_ViewBinding(PopupHtmlActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PopupHtmlActivity target = this.target;
        // A second unbind throws because the target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
    }
}
