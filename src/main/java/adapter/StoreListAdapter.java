/*
 * Lists the About page's stores through the shared image grid, replacing the grid's plain title
 * with styled text built by describe. describe stacks the store name, the open status line when
 * present, and each opening-hours entry marked "bold", those entries in bold and their own colour.
 * Subclasses supply onItemClick for a tapped StoreItem.
 */
package adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;
import com.huafu.doraemon.data.response.about.InfoStoreResponse;

import java.util.List;

import app.imagegrid.ImageGridAdapter;

/**
 * The About store list: one store per row, its name over its open or closed status and, in bold
 * and its colour, today's hours. Callers implement onItemClick(StoreItem).
 */
public abstract class StoreListAdapter extends ImageGridAdapter<StoreItem> {

    public StoreListAdapter(List<StoreItem> items) {
        super(items);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The grid binds image and title first; this then overwrites the title view with the
        // richer text.
        super.onBindViewHolder(holder, position);
        if (!items.isEmpty()) {
            TextView title = holder.itemView.findViewById(R.id.item_name);
            // Three lines fit the name, the status and one bold day; any further lines are cut
            // off.
            title.setMaxLines(3);
            title.setText(describe(items.get(position).getStoreResponse()));
        }
    }

    private static CharSequence describe(InfoStoreResponse store) {
        SpannableStringBuilder text = new SpannableStringBuilder(store.getName());
        if (store.getOpenTime() != null) {
            text.append('\n').append(store.getOpenTime().getText());
        }
        if (store.getOpenTimeDetails() != null) {
            for (InfoStoreResponse.OpenTimeDetailBean day : store.getOpenTimeDetails()) {
                // Only entries styled "bold" are shown; other days are skipped entirely.
                if ("bold".equals(day.getStyle())) {
                    // The +1 skips the newline, so the spans cover only the day and its hours:
                    // after a 16-character text the spans start at 17 and run to the new end.
                    int start = text.length() + 1;
                    text.append('\n').append(day.getDayOfWeek()).append(' ').append(day.getOpenTimeDesc());
                    text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), 0);
                    // Color.parseColor throws IllegalArgumentException for a colour string it
                    // cannot parse.
                    text.setSpan(new ForegroundColorSpan(Color.parseColor(day.getColor())), start, text.length(), 0);
                }
            }
        }
        return text;
    }
}
