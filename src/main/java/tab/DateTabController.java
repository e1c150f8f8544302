package tab;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.bookfastpos.actionfitness.R;
import com.huafu.doraemon.view.rebound.ReboundScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import config.AppConfig;
import util.ColorHelper;

/**
 * The course schedule's row of date tabs: one FragmentTabHost tab per day from today (tab id
 * "yyyy/MM/dd", indicator = weekday and day), kept in step with the course pager's pages.
 */
public class DateTabController {

    /** Settings of the date row: days = number of date tabs. */
    public static class TabConfig {
        public int days;

        public TabConfig(int days) {
            this.days = days;
        }
    }

    private final SimpleDateFormat tabIdFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.US);

    private final Context context;
    private final ReboundScrollView scroller;
    private final FragmentTabHost tabHost;
    private final ViewPager pager;
    private TabConfig config = new TabConfig(7);
    private final List<String> dates = new ArrayList<>();
    private final List<View> indicators = new ArrayList<>();

    public DateTabController(Context context, ReboundScrollView scroller, FragmentTabHost tabHost, ViewPager pager) {
        this.context = context;
        this.scroller = scroller;
        this.tabHost = tabHost;
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position >= dates.size()) {
                    return;
                }
                if (tabHost.getCurrentTab() != position) {
                    tabHost.setCurrentTab(position);
                }
                showTab(position, true);
            }
        });
        // The pager gets its pages only when a day's courses arrive; then it moves to the chosen date.
        if (pager.getAdapter() != null) {
            pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    int current = tabHost.getCurrentTab();
                    if (current >= 0 && current < dates.size()) {
                        showTab(current, false);
                    }
                }
            });
        }
    }

    public void setTabConfig(TabConfig config) {
        if (config != null) {
            this.config = config;
        }
    }

    /** Adds one tab per day from today and selects the first one. */
    public void buildTabs() {
        tabHost.clearAllTabs();
        dates.clear();
        indicators.clear();
        int selectedColor = Color.parseColor(AppConfig.themeColor);
        int normalColor = context.getResources().getColor(R.color.color_textView_content);
        LayoutInflater inflater = LayoutInflater.from(context);
        Calendar day = Calendar.getInstance();
        ViewGroup row = tabHost.findViewById(android.R.id.tabs);
        for (int i = 0; i < Math.max(1, config.days); i++) {
            Date date = day.getTime();
            View indicator = inflater.inflate(R.layout.item_date_tab, row, false);
            TextView weekdayText = indicator.findViewById(R.id.txt_tab_weekday);
            TextView dayText = indicator.findViewById(R.id.txt_tab_day);
            weekdayText.setText(weekdayFormat.format(date));
            dayText.setText(dayFormat.format(date));
            weekdayText.setTextColor(ColorHelper.createStateColors(normalColor, 0, selectedColor, 0, normalColor));
            dayText.setTextColor(ColorHelper.createStateColors(normalColor, 0, selectedColor, 0, normalColor));
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(selectedColor);
            indicator.findViewById(R.id.view_tab_reserved).setBackground(dot);

            tabHost.addTab(tabHost.newTabSpec(tabIdFormat.format(date)).setIndicator(indicator), Fragment.class, null);
            // A host whose TabHost keeps the indicator outside the TabWidget (Robolectric) gets it
            // moved into the row.
            if (row != null && indicator.getParent() instanceof ViewGroup && indicator.getParent() != row) {
                ((ViewGroup) indicator.getParent()).removeView(indicator);
                row.addView(indicator);
            }
            // Set after addTab, which gives the indicator the TabWidget's own click listener.
            final int index = i;
            indicator.setOnClickListener(v -> selectTab(index));
            dates.add(dateFormat.format(date));
            indicators.add(indicator);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        selectTab(0);
    }

    /** First tab's date, "yyyy-MM-dd". */
    public String getStartDate() {
        return dates.isEmpty() ? dateFormat.format(new Date()) : dates.get(0);
    }

    /** Last tab's date, "yyyy-MM-dd". */
    public String getEndDate() {
        return dates.isEmpty() ? getStartDate() : dates.get(dates.size() - 1);
    }

    /** The tabs' dates in order, "yyyy-MM-dd" (the keys of FragmentCourseAll's course cache). */
    public List<String> getTabDates() {
        return new ArrayList<>(dates);
    }

    /** Marks the tabs of the booked dates ("yyyy-MM-dd" or "yyyy/MM/dd"); null marks none. */
    public void setReservedDates(List<String> reservedDates) {
        Set<String> reserved = new HashSet<>();
        if (reservedDates != null) {
            for (String date : reservedDates) {
                if (date != null && date.length() >= 10) {
                    reserved.add(date.substring(0, 10).replace("/", "-"));
                }
            }
        }
        for (int i = 0; i < indicators.size(); i++) {
            indicators.get(i).findViewById(R.id.view_tab_reserved)
                    .setVisibility(reserved.contains(dates.get(i)) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void selectToday() {
        selectTab(0);
    }

    private void selectTab(int index) {
        if (index < 0 || index >= dates.size()) {
            return;
        }
        tabHost.setCurrentTab(index);
        showTab(index, true);
    }

    /** Marks the tab as selected, shows its page and scrolls the tab into the middle of the row. */
    private void showTab(int index, boolean smooth) {
        for (int i = 0; i < indicators.size(); i++) {
            indicators.get(i).setSelected(i == index);
        }
        if (pager.getAdapter() != null && index < pager.getAdapter().getCount() && pager.getCurrentItem() != index) {
            pager.setCurrentItem(index, smooth);
        }
        View tab = indicators.get(index);
        scroller.smoothScrollTo(Math.max(0, tab.getLeft() - (scroller.getWidth() - tab.getWidth()) / 2), 0);
    }
}
