/*
 * Lists the member's tickets and reports a tapped row to the subclass through onItemClick with its
 * position, a text summary, and the ticket's refund flag, status and remaining days. Rows come
 * from setItems, and share masks come from a map that setShareMasks rebuilds by pairing mask ids
 * with service answers by index; both setters rebind all rows. onBindViewHolder fills each field
 * through showText, which hides empty ones, prefers points over count for the amount, and asks
 * currentPeriod for the active period of a time-limited mask. An item with an Icon stands for the
 * voided-ticket entry and reports an empty content.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import config.AppConfig;
import model.ShareMask;
import model.ShareMaskItem;

/**
 * The member's tickets. A row shows title, name, dates, the code (unless hidden), the current
 * usable period of a time-limited ticket (the share mask of its mask id) and the points or count.
 * An item with an icon is the entry to the voided tickets: its click content is empty.
 */
public abstract class TicketListAdapter extends RecyclerView.Adapter<TicketListAdapter.TicketHolder> {

    private ArrayList<TicketItem> items;
    /**
     * Keyed by mask id; it starts empty so getShareMask returns null before any masks arrive.
     */
    private Map<String, ShareMaskItem> shareMasks = new HashMap<>();

    public TicketListAdapter(ArrayList<TicketItem> items) {
        this.items = items != null ? items : new ArrayList<>();
    }

    /** content is empty for the voided-ticket entry, otherwise the ticket's text for its detail. */
    public abstract void onItemClick(int index, String content, boolean isRefund, int status, int remainingDays);

    public void setItems(ArrayList<TicketItem> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    /** The service answers in the order asked: entry i of shareMasks is for entry i of maskIds. */
    public void setShareMasks(List<String> maskIds, List<ShareMaskItem> shareMasks) {
        // A new map replaces the old one, so ids missing from this answer lose their mask; a null
        // answer list leaves the map empty, and a repeated id keeps its last answer.
        this.shareMasks = new HashMap<>();
        for (int i = 0; shareMasks != null && i < shareMasks.size(); i++) {
            this.shareMasks.put(maskIds.get(i), shareMasks.get(i));
        }
        notifyDataSetChanged();
    }

    /** The share mask answered for the mask id of the ticket at position, or null. */
    public ShareMaskItem getShareMask(int position) {
        // Null when the ticket's maskId has no answer, including before setShareMasks has been
        // called.
        return shareMasks.get(items.get(position).maskId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TicketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TicketHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ticket_list, parent, false));
    }

    @Override
    public void onBindViewHolder(TicketHolder holder, int position) {
        final TicketItem item = items.get(position);
        int themeColor = Color.parseColor(AppConfig.themeColor);

        if (item.icon == null) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            // An empty url shows the drawable resource as placeholder and clears the image; with a
            // url the placeholder is removed so a recycled row loses the old drawable.
            if (TextUtils.isEmpty(item.icon.url)) {
                holder.icon.getHierarchy().setPlaceholderImage(item.icon.drawableRes);
                holder.icon.setImageURI((String) null);
            } else {
                holder.icon.getHierarchy().setPlaceholderImage(null);
                holder.icon.setImageURI(item.icon.url);
            }
        }

        showText(holder.title, item.title);
        showText(holder.name, item.name);
        showText(holder.dates, dates(holder.itemView.getContext(), item.startDate, item.endDate));
        // The code line hides when the ticket hides its code or has none.
        showText(holder.code, item.codeHidden || TextUtils.isEmpty(item.code) ? null
                : holder.itemView.getContext().getString(R.string.adapter_ticket_code, item.code));
        holder.period.setTextColor(themeColor);
        showText(holder.period, currentPeriod(position));

        String amount = null;
        // Points win over count: a ticket with 3 points and a count of 5 shows only the points,
        // and with both at zero or below the amount view hides.
        if (item.points > 0) {
            amount = holder.itemView.getContext().getString(R.string.adapter_ticket_points, item.points);
        } else if (item.count > 0) {
            amount = holder.itemView.getContext().getString(R.string.adapter_ticket_count, item.count);
        }
        holder.amount.setTextColor(themeColor);
        showText(holder.amount, amount);

        // getAdapterPosition is read at tap time so the index follows inserts and removals since
        // binding; the content text is also built only on tap.
        holder.itemView.setOnClickListener(v -> onItemClick(holder.getAdapterPosition(), content(item),
                item.refunding, item.status, item.remaining));
    }

    /** "start ~ end" as a ticket row shows it, or null when the ticket has neither date. */
    public static String dates(Context context, String startDate, String endDate) {
        // Both dates empty give null, which hides the date view; a null side is passed as an empty
        // string into the format resource.
        return TextUtils.isEmpty(startDate) && TextUtils.isEmpty(endDate) ? null
                : context.getString(R.string.adapter_ticket_dates, startDate != null ? startDate : "", endDate != null ? endDate : "");
    }

    /** The "date time" of the current period when the ticket's share mask is time-limited. */
    private String currentPeriod(int position) {
        if (getShareMask(position) == null) {
            return null;
        }
        ShareMask mask = getShareMask(position).getShareMask();
        if (mask == null || !mask.isTimeLimited() || mask.getPeriods() == null) {
            return null;
        }
        // The first period reporting itself current wins; with none, null hides the period text.
        for (ShareMask.Period period : mask.getPeriods()) {
            if (period.isCurrent()) {
                return period.getDate() + " " + period.getTime();
            }
        }
        return null;
    }

    private static String content(TicketItem item) {
        // An icon marks the voided-ticket entry, whose content is always empty.
        if (item.icon != null) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        // Unlike dates(), the date part needs a start date and is dropped with only an end date;
        // example: title "Day pass", empty name, code "X1" shown, start "S" and null end give "Day
        // pass\nX1\nS ~ ".
        String[] parts = {item.title, item.name, item.codeHidden ? null : item.code,
                TextUtils.isEmpty(item.startDate) ? null : item.startDate + " ~ " + (item.endDate != null ? item.endDate : "")};
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                // A newline goes only between present parts, so there is no leading or trailing
                // newline.
                if (content.length() > 0) {
                    content.append('\n');
                }
                content.append(part);
            }
        }
        return content.toString();
    }

    /**
     * GONE for null or empty text so a missing field takes no space in the row.
     */
    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    static class TicketHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView icon;
        final TextView title, name, dates, code, period, amount;

        TicketHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.ticket_icon);
            title = view.findViewById(R.id.ticket_title);
            name = view.findViewById(R.id.ticket_name);
            dates = view.findViewById(R.id.ticket_dates);
            code = view.findViewById(R.id.ticket_code);
            period = view.findViewById(R.id.ticket_period);
            amount = view.findViewById(R.id.ticket_amount);
        }
    }

    public static class TicketItem {
        private String maskId;
        private String title;
        private String name;
        private String startDate;
        private String endDate;
        private String code;
        private int points;
        private boolean codeHidden;
        private int status;
        private int useState;
        private int count;
        private boolean refunding;
        private Icon icon;
        /**
         * Passed to onItemClick as remainingDays.
         */
        private int remaining;

        public void setMaskId(String maskId) { this.maskId = maskId; }
        public void setTitle(String title) { this.title = title; }
        public void setName(String name) { this.name = name; }
        public void setStartDate(String startDate) { this.startDate = startDate; }
        public void setEndDate(String endDate) { this.endDate = endDate; }
        public void setCode(String code) { this.code = code; }
        public void setPoints(int points) { this.points = points; }
        public void setCodeHidden(boolean codeHidden) { this.codeHidden = codeHidden; }
        public void setStatus(int status) { this.status = status; }
        public void setUseState(int useState) { this.useState = useState; }
        public void setCount(int count) { this.count = count; }
        public void setRefunding(boolean refunding) { this.refunding = refunding; }
        public void setIcon(Icon icon) { this.icon = icon; }
        /** Days the ticket stays usable. */
        public void setRemaining(int remaining) { this.remaining = remaining; }

        /** An image url, or when it is empty a drawable resource. */
        public static class Icon {
            private final String url;
            private final int drawableRes;

            public Icon(String url, int drawableRes) {
                this.url = url;
                this.drawableRes = drawableRes;
            }
        }
    }
}
