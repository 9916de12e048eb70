/*
 * Binds PaneViewActivity's toolbar, pane view and info box fields to the views with those ids.
 * Binding fails at once if a view is missing or has another type, and unbind clears the fields
 * again.
 */
package heise.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.PaneView;
import heise.view.PaneViewInfoBox;

public class PaneViewActivity_ViewBinding implements Unbinder {
    private PaneViewActivity target;

    @UiThread
    public PaneViewActivity_ViewBinding(PaneViewActivity target) {
        // Without an explicit root view, the window's whole decor view is searched.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PaneViewActivity_ViewBinding(PaneViewActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.paneView = Utils.findRequiredViewAsType(source, R.id.pane_view, "field 'paneView'", PaneView.class);
        target.infoBox = Utils.findRequiredViewAsType(source, R.id.pane_view_info_box, "field 'infoBox'", PaneViewInfoBox.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PaneViewActivity target = this.target;
        // A second unbind throws, because target was cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.paneView = null;
        target.infoBox = null;
    }
}
