// Stand-in for Endless-RecyclerView's Endless (not served by any registry): a loading row at the end of the list and a load-more callback.
package com.github.ybq.endless;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Wraps the list's adapter so that, while more is available, the loading view is the last row.
 * When the user scrolls to that row, the listener is asked for the next page once; the next
 * request waits for loadMoreComplete().
 */
public class Endless {
    private static final int TYPE_LOADING = Integer.MIN_VALUE + 0x454e44;

    private final RecyclerView recyclerView;
    private final View loadingView;
    private WrapperAdapter wrapper;
    private LoadMoreListener loadMoreListener;
    private boolean loadMoreAvailable = true;
    private boolean loading;
    private int page;

    private Endless(RecyclerView recyclerView, View loadingView) {
        this.recyclerView = recyclerView;
        this.loadingView = loadingView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                checkEnd();
            }
        });
    }

    public static Endless applyTo(RecyclerView recyclerView, View loadingView) {
        return new Endless(recyclerView, loadingView);
    }

    public void setAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        wrapper = new WrapperAdapter(adapter);
        recyclerView.setAdapter(wrapper);
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setLoadMoreAvailable(boolean available) {
        if (available == loadMoreAvailable) {
            return;
        }
        loadMoreAvailable = available;
        if (wrapper != null) {
            int position = wrapper.inner.getItemCount();
            if (available) {
                wrapper.notifyItemInserted(position);
            } else {
                wrapper.notifyItemRemoved(position);
            }
        }
    }

    /** Ends the running request, so scrolling to the end asks for the next page again. */
    public void loadMoreComplete() {
        loading = false;
    }

    private void checkEnd() {
        if (!loadMoreAvailable || loading || loadMoreListener == null || wrapper == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        boolean atEnd = layoutManager instanceof LinearLayoutManager
                ? ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() == wrapper.getItemCount() - 1
                : !recyclerView.canScrollVertically(1);
        if (atEnd) {
            loading = true;
            loadMoreListener.onLoadMore(++page);
        }
    }

    public interface LoadMoreListener {
        /** page counts the requests, starting at 1. */
        void onLoadMore(int page);
    }

    private class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @SuppressWarnings("rawtypes")
        private final RecyclerView.Adapter inner;

        WrapperAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> inner) {
            this.inner = inner;
            // The loading row comes after the wrapped rows, so their positions are the same here.
            inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart, itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    for (int i = 0; i < itemCount; i++) {
                        notifyItemMoved(fromPosition + i, toPosition + i);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount() + (loadMoreAvailable ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return position == inner.getItemCount() ? TYPE_LOADING : inner.getItemViewType(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_LOADING) {
                // A holder of its own per row; the single loading view moves into whichever is bound.
                FrameLayout frame = new FrameLayout(parent.getContext());
                frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(frame) { };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            onBindViewHolder(holder, position, Collections.emptyList());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (holder.getItemViewType() != TYPE_LOADING) {
                inner.onBindViewHolder(holder, position, payloads);
                return;
            }
            ViewGroup frame = (ViewGroup) holder.itemView;
            if (loadingView.getParent() != frame) {
                if (loadingView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) loadingView.getParent()).removeView(loadingView);
                }
                frame.addView(loadingView);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            if (holder.getItemViewType() != TYPE_LOADING) {
                inner.onViewRecycled(holder);
            }
        }
    }
}
