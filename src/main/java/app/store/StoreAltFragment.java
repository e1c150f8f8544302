/*
 * Requests the brand's stores, then fills a vertical stack of text rows for the first store in the
 * reply, with its image above them. bindStore sets the image, then adds the name, description,
 * today's status, the labelled contact rows and the weekly hours in that order. addRow drops any
 * row whose text is empty. todayStatus and formatTime are static and need no fragment state.
 */
package app.store;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bookfastpos.actionfitness.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.huafu.doraemon.command.API_command;

import java.util.ArrayList;

import api.ApiClient;
import api.ApiRequest;
import base.BaseFragment;
import config.AppConfig;
import storeinfo.StoreInfo;
import util.Logger;
import util.TimeUtil;

/**
 * About > store when the store list is off: the brand's store (the first of getStoreInfo) as
 * rows of text, today's hours in bold.
 */
public class StoreAltFragment extends BaseFragment {

    private static final String TAG = "FragmentAboutStore";

    private SimpleDraweeView imageView;
    private LinearLayout rowsLayout;
    /**
     * Kept from onCreateView so addRow can inflate rows after the request returns.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_about_store_alt, container, false);
        imageView = view.findViewById(R.id.store_alt_image);
        rowsLayout = view.findViewById(R.id.store_alt_rows);
        // Adds AppConfig.tabSpaceHeight to the layout's own bottom padding rather than replacing
        // it.
        rowsLayout.setPadding(rowsLayout.getPaddingLeft(), rowsLayout.getPaddingTop(),
                rowsLayout.getPaddingRight(), rowsLayout.getPaddingBottom() + AppConfig.tabSpaceHeight);
        loadStore();
        return view;
    }

    private void loadStore() {
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "getStoreInfoAPI");
        // Only success fills the rows; failure and error are just logged, leaving the rows as they
        // were inflated.
        ApiRequest.execute("getStoreInfoAPI", api.getStoreInfo(AppConfig.brandId, ""),
                this::bindStore,
                (code, errorBody, isSuccessful) -> Logger.warn(TAG, "getStoreInfoAPI " + code + " " + errorBody),
                e -> Logger.warn(TAG, "getStoreInfoAPI " + e),
                () -> Logger.debug(TAG, "getStoreInfoAPI done"));
    }

    private void bindStore(ArrayList<StoreInfo> stores) {
        // The reply can arrive after the fragment is detached, when getContext is null and
        // getString would throw.
        if (rowsLayout == null || getContext() == null) {
            return;
        }
        // Clearing first keeps a second bind from stacking its rows under the first.
        rowsLayout.removeAllViews();
        if (stores == null || stores.isEmpty()) {
            addRow(getString(R.string.infra_list_empty), false);
            return;
        }
        StoreInfo store = stores.get(0);
        // A store without an image URL has the image view hidden.
        imageView.setVisibility(TextUtils.isEmpty(store.getStoreImage()) ? View.GONE : View.VISIBLE);
        imageView.setImageURI(store.getStoreImage());

        addRow(store.getName(), true);
        addRow(store.getDescription(), false);
        addRow(todayStatus(getContext(), store), false);
        addLabeledRow(R.string.store_alt_address, store.getAddress());
        addLabeledRow(R.string.store_alt_phone, store.getPhone());
        addLabeledRow(R.string.store_alt_email, store.getEmail());
        addLabeledRow(R.string.store_alt_website, store.getWebsite());
        addLabeledRow(R.string.store_alt_facebook, store.getFacebook());
        addLabeledRow(R.string.store_alt_instagram, store.getInstagram());
        addLabeledRow(R.string.store_alt_line, store.getLine());

        // The header and day rows appear only when both the weekly hours and their day list are
        // present; a day that TimeUtil.isToday accepts is bold.
        if (store.getWeeklyHours() != null && store.getWeeklyHours().getDays() != null) {
            addRow(getString(R.string.store_alt_weekly_hours), true);
            for (StoreInfo.WeeklyHours.DayHours day : store.getWeeklyHours().getDays()) {
                addRow(TimeUtil.getDayOfWeekLabel(day.getDayOfWeek()) + "  "
                        + formatTime(day.getOpenTime()) + " - " + formatTime(day.getCloseTime()),
                        TimeUtil.isToday(day.getDayOfWeek()));
            }
        }
    }

    /** Today's status as the store list shows it: open or closed with today's hours, or no hours set. */
    public static String todayStatus(Context context, StoreInfo store) {
        StoreInfo.BusinessHours hours = store.getBusinessHours();
        // The status needs hasOpenTime and both times, or the no-hours text is returned. Otherwise
        // the label chosen by isOpenNow goes into store_status with "open - close", such as "09:00
        // - 18:00" for those formatted times.
        if (hours != null && hours.hasOpenTime() && hours.getOpenTime() != null && hours.getCloseTime() != null) {
            String open = formatTime(hours.getOpenTime());
            String close = formatTime(hours.getCloseTime());
            String label = context.getString(TimeUtil.isOpenNow(context, open, close) ? R.string.store_open : R.string.store_close);
            return context.getString(R.string.store_status, label, open + " - " + close);
        }
        return context.getString(R.string.store_noopen_long);
    }

    private void addLabeledRow(int labelId, String value) {
        // A missing or empty value adds no row at all, not even its label.
        if (!TextUtils.isEmpty(value)) {
            addRow(getString(R.string.store_alt_row, getString(labelId), value), false);
        }
    }

    private void addRow(String text, boolean bold) {
        // Empty text is skipped here as well, so a store without a name or description just lacks
        // those rows.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TextView row = (TextView) inflater.inflate(R.layout.item_store_alt_row, rowsLayout, false);
        row.setText(text);
        row.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        rowsLayout.addView(row);
    }

    public static String formatTime(StoreInfo.HourMinute time) {
        // A null time formats as "", so a day with no open time shows " - " followed by the close
        // time.
        return time == null ? "" : TimeUtil.formatTwoDigits(time.getHour()) + ":" + TimeUtil.formatTwoDigits(time.getMinute());
    }
}
