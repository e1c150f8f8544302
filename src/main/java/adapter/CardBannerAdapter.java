/*
 * Shows the member's cards in a horizontally paging RecyclerView, one card per page, from a list
 * of CardItem plus a list of course entries whose size is shown on course-type cards.
 * onAttachedToRecyclerView adds a horizontal LinearLayoutManager and a PagerSnapHelper only when
 * the RecyclerView has none. onBindViewHolder paints each card from its own colours or, for the
 * COURSE style, white with the app theme colour. Dimming depends on two static flags shared by
 * every instance and on hasValidCard. setHasValidCard and setCards rebind every row, while the
 * static setters take effect only at the next bind. CardItem also works out days to expiry from
 * its date strings.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.huafu.doraemon.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.fee.TimeCardChecker;
import card.CourseItem;
import config.AppConfig;

/**
 * Horizontal banner of the member's cards, one card per page. Passcards use their theme colours;
 * the course card (style COURSE) uses the app theme colour. On the account page a tap opens the
 * card list.
 */
public class CardBannerAdapter extends RecyclerView.Adapter<CardBannerAdapter.CardHolder> {

    /**
     * Static, so one call applies to every banner instance; either flag being true turns off
     * dimming in isDimmed.
     */
    private static boolean rememberPwd;
    private static boolean suspend;

    private final Context context;
    private ArrayList<CardItem> cards;
    private ArrayList<CourseItem> courses;
    /**
     * Whether the member has any valid card; while false, isDimmed dims every non-course card
     * unless rememberPwd or suspend is set.
     */
    private boolean hasValidCard;

    public CardBannerAdapter(Context context, FragmentManager fragmentManager, ArrayList<CardItem> cards,
                             ArrayList<CourseItem> courses) {
        this.context = context;
        // Null lists become empty ones, so getItemCount and the courses.isEmpty check in
        // onBindViewHolder never see null.
        this.cards = cards != null ? cards : new ArrayList<>();
        this.courses = courses != null ? courses : new ArrayList<>();
    }

    /**
     * Neither static setter calls notifyDataSetChanged, so cards already on screen keep their old
     * dimming until they are bound again.
     */
    public static void setRememberPwd(boolean rememberPwd) {
        CardBannerAdapter.rememberPwd = rememberPwd;
    }

    public static void setSuspend(boolean suspend) {
        CardBannerAdapter.suspend = suspend;
    }

    /**
     * Returns false here, so each bind clears the row's click listener; a subclass that returns
     * true makes a tap call openMyCards when the context is a MainActivity.
     */
    public boolean isAccountPage() {
        return false;
    }

    /**
     * Rebinds all rows because the dimming of every card reads this flag.
     */
    public void setHasValidCard(boolean hasValidCard) {
        this.hasValidCard = hasValidCard;
        notifyDataSetChanged();
    }

    /** A null course list means there are no course-card courses. */
    public void setCards(ArrayList<CardItem> cards, ArrayList<CourseItem> courses) {
        this.cards = cards != null ? cards : new ArrayList<>();
        this.courses = courses != null ? courses : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A layout manager already set in XML or code is kept; the horizontal one is only a
        // default.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(),
                    LinearLayoutManager.HORIZONTAL, false));
        }
        // SnapHelper.attachToRecyclerView throws IllegalStateException when the RecyclerView
        // already has an OnFlingListener, for example from a snap helper attached earlier, so the
        // check avoids attaching twice when the adapter is attached again.
        if (recyclerView.getOnFlingListener() == null) {
            new PagerSnapHelper().attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public int getItemCount() {
        // Only cards make pages; the course list only feeds the count on a course-type card.
        return cards.size();
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card_banner, parent, false));
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        CardItem card = cards.get(position);
        // Only COURSE is compared, so a card whose style is null counts as themed and uses its own
        // colours.
        boolean themed = card.cardStyle != CardItem.CardStyle.COURSE;
        int themeColor = Color.parseColor(AppConfig.themeColor);
        int contentColor = context.getResources().getColor(R.color.color_textView_content);
        // Themed cards take background, border, button and text colours from the card; the course
        // style gets a white background, the theme colour for border and pill, and the content
        // colour for all text.
        int background = themed ? card.backgroundColor : Color.WHITE;
        int button = themed ? card.buttonColor : themeColor;
        // 12 dp in pixels: at a density of 2.0 the radius is 24 px, shared by the card body, the
        // image and the pill.
        float radius = context.getResources().getDisplayMetrics().density * 12;

        GradientDrawable body = new GradientDrawable();
        body.setCornerRadius(radius);
        body.setColor(background);
        // The stroke width of 2 is in pixels, not dp, so it gets thinner relative to the card on
        // denser screens.
        body.setStroke(2, themed ? card.borderColor : themeColor);
        holder.body.setBackground(body);
        // Half opacity marks a card that isDimmed reports as unusable; full opacity is set back
        // explicitly because holders are recycled.
        holder.body.setAlpha(isDimmed(card) ? 0.5f : 1f);

        holder.image.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(radius));
        // Passing null for an empty url clears an image left by the card this holder showed
        // before.
        holder.image.setImageURI(TextUtils.isEmpty(card.imageUrl) ? null : card.imageUrl);

        holder.name.setText(card.name);
        holder.name.setTextColor(themed ? card.titleColor : contentColor);
        showText(holder.dateMain, card.dateMain, themed ? card.labelColor : contentColor);
        showText(holder.dateSub, card.dateSub, themed ? card.textColor : contentColor);
        showText(holder.store, card.storeText, themed ? card.labelColor : contentColor);

        // Stays null for unlimited cards and for a course card with no courses, and showText then
        // hides the pill.
        String remaining = null;
        if (card.cardType == CardItem.CardType.time || card.cardType == CardItem.CardType.count) {
            // Time and count cards both show their remaining amount as formatted by
            // TimeCardChecker inside the string resource.
            remaining = context.getString(R.string.adapter_card_remaining,
                    new TimeCardChecker(card.remaining).formatRemaining());
        } else if (card.cardType == CardItem.CardType.course && !courses.isEmpty()) {
            remaining = context.getString(R.string.adapter_card_courses, courses.size());
        }
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(radius);
        pill.setColor(button);
        holder.remaining.setBackground(pill);
        // The pill text uses the card background colour so it reads against the button-coloured
        // fill.
        showText(holder.remaining, remaining, background);

        if (isAccountPage()) {
            holder.itemView.setOnClickListener(v -> {
                if (context instanceof MainActivity) {
                    ((MainActivity) context).openMyCards();
                }
            });
        } else {
            // Holders are recycled, so a listener set during an earlier bind has to be removed
            // here.
            holder.itemView.setOnClickListener(null);
        }
    }

    /**
     * Same rule as the account page's valid-card count: with rememberPwd or suspend every card
     * counts; otherwise a card is dimmed when no card is valid or it is expired or unpaid.
     */
    private boolean isDimmed(CardItem card) {
        // Course-type cards are never dimmed, whatever the other flags say; payment statuses are
        // compared from the constant side, so a null status just counts as paid.
        if (rememberPwd || suspend || card.cardType == CardItem.CardType.course) {
            return false;
        }
        return !hasValidCard || card.isExpired()
                || "paymentFail".equals(card.paymentStatus) || "fail".equals(card.paymentStatus);
    }

    /**
     * Null and the empty string both hide the view with GONE, so a missing field leaves no gap in
     * the card layout.
     */
    private static void showText(TextView view, String text, int color) {
        view.setText(text);
        view.setTextColor(color);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Looks up each view once per inflated row so binds only set values.
     */
    static class CardHolder extends RecyclerView.ViewHolder {
        final View body;
        final SimpleDraweeView image;
        final TextView name, remaining, dateMain, dateSub, store;

        CardHolder(View view) {
            super(view);
            body = view.findViewById(R.id.card_body);
            image = view.findViewById(R.id.card_image);
            name = view.findViewById(R.id.card_name);
            remaining = view.findViewById(R.id.card_remaining);
            dateMain = view.findViewById(R.id.card_date_main);
            dateSub = view.findViewById(R.id.card_date_sub);
            store = view.findViewById(R.id.card_store);
        }
    }

    public static class CardItem {

        public enum CardType { course, time, count, unlimited }

        public enum CardStyle { COURSE, A, B, C, D }

        /** The card renews by itself (the server's autoRenew). */
        public boolean recurring;

        private CardType cardType;
        private CardStyle cardStyle;
        private String name;
        private String description;
        private String price;
        private String storeText;
        private String paymentStatus;
        private String countCardId;
        private Integer suspendState;
        private String timeCardId;
        private String expireTime;
        private String startDate;
        private int usedCount;
        private String expireRule;
        private String expireDate;
        /**
         * Amount left on a time or count card, handed to TimeCardChecker for the pill text.
         */
        private double remaining;
        /** Time on a time card that is not active yet. */
        private double inactiveAmt;
        private String unlimitedId;
        private int ruleCount;
        private String limitType;
        private int limitCount;
        private String limitPeriod;
        private int limitDays;
        private String courseId;
        private String dateMain;
        private String dateSub;
        private String imageUrl;
        private int titleColor;
        private int textColor;
        private int labelColor;
        private int borderColor;
        private int buttonColor;
        private int backgroundColor;

        public CardType getCardType() { return cardType; }
        public void setCardType(CardType cardType) { this.cardType = cardType; }
        public void setCardStyle(CardStyle cardStyle) { this.cardStyle = cardStyle; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public void setDescription(String description) { this.description = description; }
        public void setPrice(String price) { this.price = price; }
        public String getStoreText() { return storeText; }
        public void setStoreText(String storeText) { this.storeText = storeText; }
        public String getPaymentStatus() { return paymentStatus; }
        public void setPaymentStatus(String paymentStatus) { this.paymentStatus = paymentStatus; }
        public String getCountCardId() { return countCardId; }
        public void setCountCardId(String countCardId) { this.countCardId = countCardId; }
        public Integer getSuspendState() { return suspendState; }
        public void setSuspendState(Integer suspendState) { this.suspendState = suspendState; }
        public String getTimeCardId() { return timeCardId; }
        public void setTimeCardId(String timeCardId) { this.timeCardId = timeCardId; }
        public void setExpireTime(String expireTime) { this.expireTime = expireTime; }
        public void setStartDate(String startDate) { this.startDate = startDate; }
        public int getUsedCount() { return usedCount; }
        public void setUsedCount(int usedCount) { this.usedCount = usedCount; }
        public String getExpireRule() { return expireRule; }
        public void setExpireRule(String expireRule) { this.expireRule = expireRule; }
        public String getExpireDate() { return expireDate; }
        public void setExpireDate(String expireDate) { this.expireDate = expireDate; }
        public double getRemaining() { return remaining; }
        public void setRemaining(double remaining) { this.remaining = remaining; }
        public double getInactiveAmt() { return inactiveAmt; }
        public void setInactiveAmt(double inactiveAmt) { this.inactiveAmt = inactiveAmt; }
        public String getUnlimitedId() { return unlimitedId; }
        public void setUnlimitedId(String unlimitedId) { this.unlimitedId = unlimitedId; }
        public void setRuleCount(int ruleCount) { this.ruleCount = ruleCount; }
        public void setLimitType(String limitType) { this.limitType = limitType; }
        public void setLimitCount(int limitCount) { this.limitCount = limitCount; }
        public void setLimitPeriod(String limitPeriod) { this.limitPeriod = limitPeriod; }
        public void setLimitDays(int limitDays) { this.limitDays = limitDays; }
        /**
         * The server's autoRenew value lands in the public field recurring; there is no separate
         * autoRenew field.
         */
        public void setAutoRenew(boolean autoRenew) { this.recurring = autoRenew; }
        public void setCourseId(String courseId) { this.courseId = courseId; }
        public String getDateMain() { return dateMain; }
        public void setDateMain(String dateMain) { this.dateMain = dateMain; }
        public String getDateSub() { return dateSub; }
        public void setDateSub(String dateSub) { this.dateSub = dateSub; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public void setTitleColor(int titleColor) { this.titleColor = titleColor; }
        public void setTextColor(int textColor) { this.textColor = textColor; }
        public void setLabelColor(int labelColor) { this.labelColor = labelColor; }
        public void setBorderColor(int borderColor) { this.borderColor = borderColor; }
        public void setButtonColor(int buttonColor) { this.buttonColor = buttonColor; }
        public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }

        /**
         * A card with no expiry or an unparsable date gets Integer.MAX_VALUE and is never expired;
         * a card expiring today gives 0 and is still valid.
         */
        public boolean isExpired() {
            return getRemainingDays() < 0;
        }

        /**
         * Days from today to the expiry date (expireDate, else expireTime; "yyyy-MM-dd..."), negative
         * once it has passed. Integer.MAX_VALUE when the card has no expiry date.
         */
        public int getRemainingDays() {
            // An empty expireDate falls back to expireTime even when that one is empty or null as
            // well.
            String date = !TextUtils.isEmpty(expireDate) ? expireDate : expireTime;
            // Fewer than ten characters cannot hold yyyy-MM-dd, so such a value counts as no
            // expiry.
            if (date == null || date.length() < 10) {
                return Integer.MAX_VALUE;
            }
            try {
                // Only the first ten characters are parsed, with slashes turned into dashes, so a
                // yyyy/MM/dd form and a trailing time both work; the parse uses the default time
                // zone, giving local midnight of the expiry day.
                Date expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        .parse(date.substring(0, 10).replace('/', '-'));
                // Today is cut to local midnight so both ends are midnights and their difference
                // is whole days.
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                // Rounding instead of truncating absorbs daylight-saving shifts: a 23-hour gap is
                // 0.958 days and rounds to 1 where truncation would give 0; an expiry yesterday
                // gives -1, so isExpired is true.
                return (int) Math.round((expiry.getTime() - today.getTimeInMillis()) / 86400000d);
            } catch (ParseException e) {
                return Integer.MAX_VALUE;
            }
        }
    }
}
