/*
 * Connects a StageCoverView to its inflated children: finds the cover and title views by id, casts
 * them into the target's fields, attaches debouncing click listeners that forward to onClick and
 * onIssueTitleClick, and reads the corner radius and elevation dimensions. unbind clears these
 * fields and listeners once; a second call throws IllegalStateException.
 */
package heise.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class StageCoverView_ViewBinding implements Unbinder {
    private StageCoverView target;

    /**
     * Kept only so unbind can remove the click listeners.
     */
    private View view2131427817;
    private View view2131427819;

    public StageCoverView_ViewBinding(StageCoverView target) {
        // Uses the view itself as the source of child lookups.
        this(target, target);
    }

    public StageCoverView_ViewBinding(final StageCoverView target, View source) {
        this.target = target;

        View view;
        // The description text appears in the error raised if the id is missing from the source.
        view = Utils.findRequiredView(source, R.id.issue_cover, "field 'cover' and method 'onClick'");
        target.cover = Utils.castView(view, R.id.issue_cover, "field 'cover'", FixedAspectImageView.class);
        view2131427817 = view;
        // Debouncing collapses rapid repeated clicks into one call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.issue_title, "field 'title' and method 'onIssueTitleClick'");
        target.title = Utils.castView(view, R.id.issue_title, "field 'title'", TextView.class);
        view2131427819 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onIssueTitleClick();
            }
        });

        // Fills the dimension fields that StageCoverView.init applies after binding.
        Resources res = source.getContext().getResources();
        target.cornerRadius = res.getDimension(R.dimen.default_card_view_corner_radius);
        target.elevation = res.getDimension(R.dimen.default_card_view_elevation);
    }

    @Override
    public void unbind() {
        StageCoverView target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target first makes any later unbind fail with the exception above.
        this.target = null;

        target.cover = null;
        target.title = null;

        view2131427817.setOnClickListener(null);
        view2131427817 = null;
        view2131427819.setOnClickListener(null);
        view2131427819 = null;

    }
}
