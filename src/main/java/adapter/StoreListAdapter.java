package adapter;

import java.util.List;

import app.imagegrid.ImageGridAdapter;

/**
 * The About store list: one store per row. Callers implement onItemClick(StoreItem).
 */
public abstract class StoreListAdapter extends ImageGridAdapter<StoreItem> {

    public StoreListAdapter(List<StoreItem> items) {
        super(items);
    }
}
