/*
 * Keeps an empty view's visibility in step with the adapter's item count. It checks again whenever
 * the adapter is set, the empty view is set, or the adapter reports a change, insertion or removal
 * through the shared observer.
 */
package heise.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows an empty view while its adapter has no real items. An adapter with
 * extra rows (a header) tells its real count through {@link RealItemCount}.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;

    /**
     * One observer instance, moved from adapter to adapter in setAdapter; only the notifications
     * that can change the count are overridden.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // The old adapter is unhooked first, so its later changes no longer toggle this view's
        // empty view.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // Called after the swap, so the state reflects the new adapter, or no adapter.
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView == null) {
            // Without an empty view there is nothing to update. setEmptyView runs the check again,
            // so the order of setAdapter and setEmptyView calls does not matter.
            return;
        }
        Adapter adapter = getAdapter();
        int count = 0;
        // Example: one header row and no items give getItemCount 1 but a real count of 0, so the
        // empty view shows. No adapter counts as 0.
        if (adapter instanceof RealItemCount) {
            count = ((RealItemCount) adapter).getRealItemCount();
        } else if (adapter != null) {
            count = adapter.getItemCount();
        }
        emptyView.setVisibility(count == 0 ? VISIBLE : GONE);
    }

    /**
     * Implemented by adapters whose item count includes rows that are not content.
     */
    public interface RealItemCount {
        int getRealItemCount();
    }
}
