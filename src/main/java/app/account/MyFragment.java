/*
 * Builds a two-page tab screen for the member's account details and appointment records, binding a
 * theme-tinted TabLayout to a ViewPager. A listener logs an analytics event when either recognized
 * tab is selected or reselected.
 */
package app.account;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.bookfastpos.actionfitness.R;
import com.google.android.material.tabs.TabLayout;

import base.BaseFragment;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import config.AppConfig;

import app.adapter.TabPagerAdapter;

public class MyFragment extends BaseFragment {

    /**
     * Tabs are matched by comparing tab.getText() with title strings, and clicked selects the _NoChange
     * events. An unmatched tab tracks nothing.
     */
    private TabLayout.OnTabSelectedListener tabChangeListener = new TabLayout.OnTabSelectedListener() {
        private void trackTab(final TabLayout.Tab tab, final boolean clicked) {
            // Matching relies on the displayed titles from R.array.fragment_my_tabs being equal to
            // these string resources.
            if (tab.getText().equals(MyFragment.this.getString(R.string.fragment_my_tab_account_info_title))) {
                Analytics.getInstance().getTracker().logEvent(clicked ? AnalyticsEvent.My_Tab_AccountDetail_NoChange : AnalyticsEvent.My_Tab_AccountDetail);
            } else if (tab.getText().equals(MyFragment.this.getString(R.string.fragment_my_tab_appointment_record_title))) {
                Analytics.getInstance().getTracker().logEvent(clicked ? AnalyticsEvent.My_Tab_MyBooking_NoChange : AnalyticsEvent.My_Tab_MyBooking);
            }
        }

        @Override
        public void onTabReselected(final TabLayout.Tab tab) {
            trackTab(tab, true);
        }

        @Override
        public void onTabSelected(final TabLayout.Tab tab) {
            trackTab(tab, false);
        }

        @Override
        public void onTabUnselected(final TabLayout.Tab tab) {

        }
    };

    //---------- View ----------

    public TabLayout tabLayout;

    /**
     * Returns the same value as the public tabLayout field, which is null until onCreateView runs.
     */
    public TabLayout getTabLayout() {
        return tabLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);

        TabPagerAdapter tabAdapter = new TabPagerAdapter(getChildFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                // The array is indexed by page position and must hold an entry for each of the two
                // pages added below.
                return MyFragment.this.getContext().getResources().getStringArray(R.array.fragment_my_tabs)[position];
            }
        };

        // The order of these calls sets the tab order: account info first, appointment records
        // second.
        tabAdapter.addFragment(new MyAccountInfoFragment());
        tabAdapter.addFragment(new MyAppointmentRecordFragment());

        ViewPager viewPager = view.findViewById(R.id.layout_pager);
        // A limit of two covers more than the single neighbouring page here, so both pages stay
        // created.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(tabAdapter);

        tabLayout = view.findViewById(R.id.layout_tab);
        // Throws IllegalArgumentException if AppConfig.themeColor cannot be parsed as a color.
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(AppConfig.themeColor));
        tabLayout.setTabTextColors(getContext().getResources().getColor(R.color.color_tab_textView_content),
                Color.parseColor(AppConfig.themeColor));
        tabLayout.setupWithViewPager(viewPager);
        // Registered alongside the pager-sync listener that setupWithViewPager installs, so a tab
        // tap both switches the page and reaches the analytics listener.
        tabLayout.addOnTabSelectedListener(tabChangeListener);

        return view;
    }
}
