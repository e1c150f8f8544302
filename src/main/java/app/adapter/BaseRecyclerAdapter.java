package app.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;

/**
 * Base of the app's list adapters. The view type of each row is its layout id. On its own it
 * holds one empty-state row (R.layout.item_empty); subclasses route to it while their list is
 * empty.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Whether every row spans the full width of a grid; the empty row always does. */
    protected boolean isFullSpan() {
        return false;
    }

    /** Whether rows show touch feedback. */
    protected boolean isSelectable() {
        return true;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_empty;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(R.string.infra_list_empty);
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Subclasses may set their layout manager after this call, so the spans are set afterwards.
        recyclerView.post(() -> applySpans(recyclerView));
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        View view = holder.itemView;
        if (isSelectable() && holder.getItemViewType() != R.layout.item_empty && view.getForeground() == null) {
            Context context = view.getContext();
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
                view.setForeground(ContextCompat.getDrawable(context, value.resourceId));
            }
        }
    }

    private void applySpans(RecyclerView recyclerView) {
        if (!(recyclerView.getLayoutManager() instanceof GridLayoutManager)) {
            return;
        }
        final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isFullSpan() || getItemViewType(position) == R.layout.item_empty ? grid.getSpanCount() : 1;
            }
        });
        grid.requestLayout();
    }
}
