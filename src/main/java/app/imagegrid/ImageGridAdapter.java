/*
 * Abstract grid adapter that shows items with an image URL and a title in a vertical
 * GridLayoutManager it installs on attach. Row height is computed once from the parent width and
 * span count and cached in itemSize, and title text size is picked from a table by span count.
 * When the item list is empty, count, view type, creation and binding fall back to the base
 * adapter; subclasses handle clicks through onItemClick and may override getSpanCount.
 */
package app.imagegrid;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import com.facebook.drawee.drawable.ScalingUtils;

import app.adapter.BaseRecyclerAdapter;
import app.adapter.ItemCallback;
import app.decoration.GridSpacingDecoration;

public abstract class ImageGridAdapter<D extends ImageItem>
        extends BaseRecyclerAdapter implements ItemCallback<D> {

    protected List<D> items;
    private RecyclerView recyclerView;
    /**
     * Cached row height in pixels; zero means not yet computed, and nothing here resets it, so
     * later width or span changes do not resize rows.
     */
    public int itemSize = 0;
    /**
     * Both tables are indexed by (getSpanCount() + 1) % 4; with the default span of 1 the index is
     * 2, giving 20sp title text and a 0.1 height scale.
     */
    protected int[] textSizes = new int[]{28, 24, 20, 16};
    protected double[] textScales = new double[]{0.1, 0.1, 0.1, 0.1};

    @Override
    protected boolean isSelectable() {
        return false;
    }

    public ImageGridAdapter(List<D> items) {
        super();
        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // The adapter configures the RecyclerView itself on attach, replacing its layout manager
        // and adding a spacing decoration.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.addItemDecoration(new GridSpacingDecoration(recyclerView.getContext()));
        this.recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(),
                getSpanCount(), GridLayoutManager.VERTICAL, false));
    }

    @Override
    public int getItemCount() {
        // An empty list defers to the base adapter's count and view type, which is why creation
        // and binding check the view type before treating a holder as an image row.
        return items.isEmpty() ? super.getItemCount() : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.isEmpty() ? super.getItemViewType(position) : R.layout.item_image_grid;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != R.layout.item_image_grid) {
            super.onBindViewHolder(holder, position);
            return;
        }
        bindItem((ImageItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != R.layout.item_image_grid) {
            return super.onCreateViewHolder(parent, viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        if (itemSize == 0) {
            // A parent not yet measured reports width 0, so the default display width is used
            // instead.
            int parentWidth = parent.getMeasuredWidth();
            if (parentWidth == 0) {
                Display display = ((WindowManager) parent.getContext()
                        .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                parentWidth = size.x;
            }
            // Integer width per span, scaled up: a 1080-pixel parent with one span gives 1080 / 1
            // * (1 + 0.1) = 1188 pixels of height.
            itemSize = (int) (parentWidth / getSpanCount() *
                    (1d + textScales[(getSpanCount() + 1) % textScales.length]));
        }
        // Only the height is fixed; the width fills the span.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, itemSize));
        return new ImageItemViewHolder(view);
    }

    private void bindItem(ImageItemViewHolder holder, int position) {
        final D item = items.get(position);
        // FIT_XY stretches the image to the cell without keeping its aspect ratio.
        holder.image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        holder.image.setImageURI(item.getImageUrl());
        holder.title.setText(item.getTitle());
        holder.title.setTextSize(textSizes[(getSpanCount() + 1) % textScales.length]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item captured at bind time is passed, not whatever sits at the holder's
                // later position.
                onItemClick(item);
            }
        });
    }

    public class ImageItemViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView image;
        public TextView title;

        public ImageItemViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_image);
            title = view.findViewById(R.id.item_name);
        }
    }

    public void addItems(List<D> items) {
        if (items == null)
            return;

        // When the held list is empty the incoming list becomes the held list itself; otherwise
        // its elements are appended, which needs the held list to support addAll.
        if (this.items.isEmpty()) {
            setItems(items);
            return;
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public List<D> getItems() {
        return items;
    }

    public int getSpanCount() {
        return 1;
    }

    public void setItems(List<D> items) {
        this.items = items;
        notifyDataSetChanged();
    }

}
