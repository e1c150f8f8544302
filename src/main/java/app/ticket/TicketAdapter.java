/*
 * Shows a flat list of Item rows in a RecyclerView, each drawn either as a group header holding a
 * name or as a ticket row with a title and up to five optional text fields. A row's view type is
 * the layout resource it inflates, so onCreateViewHolder inflates that id directly and picks the
 * holder class by comparing it with the header layout. onBindViewHolder fills the holder. For a
 * ticket row with a ticket url, it also sets a tap handler that opens a full-screen
 * WebDialogFragment on the FragmentManager given to the constructor. setItems replaces the whole
 * list and redraws every row.
 */
package app.ticket;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;

import java.util.ArrayList;

import web.WebDialogFragment;

/**
 * Voided tickets: a HEADER row per group name followed by its CHILD rows. A child with an
 * e-commerce ticket url opens that page when tapped.
 */
public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held for the click listeners, which show the web dialog on it when a row is tapped.
     */
    private final FragmentManager fragmentManager;
    private ArrayList<Item> items;

    public TicketAdapter(FragmentManager fragmentManager, ArrayList<Item> items) {
        this.fragmentManager = fragmentManager;
        // A null list becomes an empty one, so getItemCount and items.get never meet null.
        this.items = items != null ? items : new ArrayList<>();
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any viewType other than exactly "HEADER", null included, draws a ticket row; calling
        // equals on the literal keeps a null viewType from throwing.
        return "HEADER".equals(items.get(position).viewType)
                ? R.layout.item_ticket_header : R.layout.item_ticket_child;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return viewType == R.layout.item_ticket_header ? new HeaderHolder(view) : new ChildHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Item item = items.get(position);
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).groupName.setText(item.groupName);
            return;
        }
        ChildHolder child = (ChildHolder) holder;
        child.title.setText(item.title);
        showText(child.subtitle, item.subtitle);
        showText(child.tag, item.tag);
        showText(child.line1, item.line1);
        showText(child.line2, item.line2);
        showText(child.line3, item.line3);
        if (TextUtils.isEmpty(item.ecTicketUrl)) {
            // Holders are recycled, so a row without a url must drop any listener a previous item
            // left behind; setClickable(false) is needed as well, because setting a listener made
            // the view clickable and a null listener does not undo that.
            child.itemView.setOnClickListener(null);
            child.itemView.setClickable(false);
        } else {
            // The lambda captures this item, so a tap opens the title and url of the item last
            // bound to the holder.
            child.itemView.setOnClickListener(v -> {
                WebDialogFragment dialog = new WebDialogFragment();
                dialog.setTitle(item.title);
                dialog.setUrl(item.ecTicketUrl);
                dialog.setFullScreen(true);
                dialog.show(fragmentManager, "TicketAdapter");
            });
        }
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        // Empty or null text hides the field with GONE, so the row closes up instead of keeping a
        // blank line.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView groupName;

        HeaderHolder(View view) {
            super(view);
            groupName = view.findViewById(R.id.ticket_group_name);
        }
    }

    static class ChildHolder extends RecyclerView.ViewHolder {
        final TextView title, subtitle, tag, line1, line2, line3;

        ChildHolder(View view) {
            super(view);
            title = view.findViewById(R.id.ticket_title);
            subtitle = view.findViewById(R.id.ticket_subtitle);
            tag = view.findViewById(R.id.ticket_tag);
            line1 = view.findViewById(R.id.ticket_line1);
            line2 = view.findViewById(R.id.ticket_line2);
            line3 = view.findViewById(R.id.ticket_line3);
        }
    }

    /**
     * The fields are private, yet the adapter reads them directly, which Java allows between
     * nested classes; only the three line fields have getters.
     */
    public static class Item {
        private final String viewType;
        private String groupName;
        private String title;
        private String subtitle;
        private String tag;
        private String ecTicketUrl;
        private String line1;
        private String line2;
        private String line3;

        /** viewType is "HEADER" or "CHILD". */
        public Item(String viewType) {
            this.viewType = viewType;
        }

        public void setGroupName(String groupName) { this.groupName = groupName; }
        public void setTitle(String title) { this.title = title; }
        public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
        public void setTag(String tag) { this.tag = tag; }
        public void setEcTicketUrl(String ecTicketUrl) { this.ecTicketUrl = ecTicketUrl; }
        public String getLine1() { return line1; }
        public void setLine1(String line1) { this.line1 = line1; }
        public String getLine2() { return line2; }
        public void setLine2(String line2) { this.line2 = line2; }
        public String getLine3() { return line3; }
        public void setLine3(String line3) { this.line3 = line3; }
    }
}
