/*
 * Keeps exactly one of two views visible, the list or its empty view. An observer registered on
 * the current adapter calls updateEmptyView() after each full change, insertion or removal.
 * setAdapter() and setEmptyView() also call it, so the swap is right whichever of the two is set
 * first.
 */
package it.gp.radiosound.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows an empty view instead of itself while its adapter is missing or has
 * no items, and follows the adapter's changes.
 */
public class RecyclerViewWithEmptyViewSupport extends RecyclerView {

    private View emptyView;

    /**
     * Only the events that can change the item count are followed; range changes and moves keep
     * the count.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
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

    public RecyclerViewWithEmptyViewSupport(Context context) {
        super(context);
    }

    public RecyclerViewWithEmptyViewSupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewWithEmptyViewSupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is moved from the old adapter to the new one, so a replaced adapter can no
        // longer toggle the views.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Without an empty view, the list's own visibility is left untouched.
        if (emptyView == null) {
            return;
        }
        // A null adapter counts as empty, so clearing the adapter shows the empty view.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
