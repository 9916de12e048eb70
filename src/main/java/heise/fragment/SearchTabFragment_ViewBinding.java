/*
 * Binds a SearchTabFragment to its inflated view tree and later releases the view references. The
 * constructor looks up four required views by id, checks their types and stores them on the
 * fragment. It then reads two pixel sizes from the source view's resources. unbind clears only the
 * views, and a second call to it throws.
 */
package heise.fragment;

import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import de.heise.ct.magazin.R;

public class SearchTabFragment_ViewBinding implements Unbinder {
    private SearchTabFragment target;

    public SearchTabFragment_ViewBinding(SearchTabFragment target, View source) {
        this.target = target;

        target.relativeLayout = Utils.findRequiredViewAsType(source, R.id.search_layout, "field 'relativeLayout'", RelativeLayout.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.search_list, "field 'list'", RecyclerView.class);
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.search_empty, "field 'emptyView'", TextView.class);
        target.progress = Utils.findRequiredViewAsType(source, R.id.search_progress, "field 'progress'", CircularProgressView.class);

        // The dimensions are resolved from the source view's context once, at bind time. unbind
        // leaves these plain int fields as they are.
        Resources res = source.getContext().getResources();
        target.searchSpacing = res.getDimensionPixelSize(R.dimen.search_spacing);
        target.searchContentPadding = res.getDimensionPixelSize(R.dimen.search_content_padding);
    }

    @Override
    public void unbind() {
        SearchTabFragment target = this.target;
        // A null target means unbind already ran, so a repeated call fails here instead of
        // silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.relativeLayout = null;
        target.list = null;
        target.emptyView = null;
        target.progress = null;
    }
}
