package app.account;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.bookfastpos.actionfitness.R;
import com.google.android.material.tabs.TabLayout;

import app.base.BaseFragment;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;

import app.config.AppConfig;

import app.adapter.TabPagerAdapter;

/**
 * The account screen has two tabs: account info and appointment records.
 */
public class MyFragment extends BaseFragment {

    /**
     * Tabs are matched by comparing tab.i() with title strings, and clicked selects the _NoChange
     * events. An unmatched tab tracks nothing.
     */
    private TabLayout.d_2 tabChangeListener = new TabLayout.d_2() {
        private void trackTab(final TabLayout.Tab tab, final boolean clicked) {
            if (tab.i().equals(MyFragment.this.N(R.string.fragment_my_tab_account_info_title))) {
                Analytics.getInstance().getTracker().track(clicked ? AnalyticsEvent.My_Tab_AccountDetail_NoChange : AnalyticsEvent.My_Tab_AccountDetail);
            } else if (tab.i().equals(MyFragment.this.N(R.string.fragment_my_tab_appointment_record_title))) {
                Analytics.getInstance().getTracker().track(clicked ? AnalyticsEvent.My_Tab_MyBooking_NoChange : AnalyticsEvent.My_Tab_MyBooking);
            }
        }

        @Override
        public void a(final TabLayout.Tab tab) {
            trackTab(tab, true);
        }

        @Override
        public void b(final TabLayout.Tab tab) {
            trackTab(tab, false);
        }

        @Override
        public void c(final TabLayout.Tab tab) {

        }
    };

    //---------- View ----------

    public TabLayout tabLayout;

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);

        TabPagerAdapter tabAdapter = new TabPagerAdapter(s()) {
            @Override
            public CharSequence getPageTitle(int position) {
                // Titles come by position from fragment_my_tabs, which must list account info
                // first and appointment records second.
                return MyFragment.this.t().getResources().getStringArray(R.array.fragment_my_tabs)[position];
            }
        };

        tabAdapter.addFragment(new MyAccountInfoFragment());
        tabAdapter.addFragment(new MyAppointmentRecordFragment());

        ViewPager viewPager = view.findViewById(R.id.layout_pager);
        // A limit of 2 exceeds the two pages, so both stay alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(tabAdapter);

        tabLayout = view.findViewById(R.id.layout_tab);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(AppConfig.themeColor));
        tabLayout.K(t().getResources().getColor(R.color.color_tab_textView_content),
                Color.parseColor(AppConfig.themeColor));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.d(tabChangeListener);

        return view;
    }
}
