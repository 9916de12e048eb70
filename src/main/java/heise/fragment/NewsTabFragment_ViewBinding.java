/*
 * Binds the news tab's refresh layout, list and loading view from the root view into the fragment,
 * and reads its two spacing dimensions in pixels. unbind() nulls the three views, leaves the two
 * sizes in place, and throws if called a second time.
 */
package heise.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.HeiseLoadingView;

public class NewsTabFragment_ViewBinding implements Unbinder {
    private NewsTabFragment target;

    @UiThread
    public NewsTabFragment_ViewBinding(NewsTabFragment target, View source) {
        this.target = target;

        // A missing id or a wrong view type throws here, with the field named in the message.
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.news_refresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.news_list, "field 'list'", RecyclerView.class);
        target.loadingView = Utils.findRequiredViewAsType(source, R.id.news_loading, "field 'loadingView'", HeiseLoadingView.class);

        Context context = source.getContext();
        Resources resources = context.getResources();
        target.messageSpacing = resources.getDimensionPixelSize(R.dimen.notification_spacing);
        target.messageContentPadding = resources.getDimensionPixelSize(R.dimen.notification_content_padding);
    }

    @Override
    @CallSuper
    public void unbind() {
        NewsTabFragment target = this.target;
        // The target is cleared just below, so a repeated unbind() reaches this check and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.refreshLayout = null;
        target.list = null;
        target.loadingView = null;
    }
}
