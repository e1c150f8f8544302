/*
 * Hosts a three-page tab screen: teacher info, course list, and either a store list or an
 * alternate store page depending on AppConfig.storeListEnabled. onCreateView builds the pager
 * adapter, binds a TabLayout to the ViewPager and tints both with the configured theme color. Tab
 * selection and reselection feed a listener that logs one analytics event per recognized tab, and
 * a settings icon forwards to MainActivity.
 */
package app.about;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.bookfastpos.actionfitness.R;
import com.google.android.material.tabs.TabLayout;
import com.huafu.doraemon.MainActivity;

import base.BaseFragment;

import app.store.StoreListFragment;
import app.store.StoreAltFragment;
import app.teacher.TeacherInfoFragment;

import app.course.CourseListFragment;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import config.AppConfig;

import app.adapter.TabPagerAdapter;

public class AboutFragment extends BaseFragment {

    /**
     * Analytics are matched by comparing tab.getText() with the three tab title strings. A tab that
     * matches none of them tracks nothing.
     */
    private TabLayout.OnTabSelectedListener tabChangeListener = new TabLayout.OnTabSelectedListener() {
        // clicked is true only for reselection, so tapping the tab already shown logs the
        // _NoChange variant, while moving to another tab logs the plain event.
        private void trackTab(final TabLayout.Tab tab, final boolean clicked) {
            // Tab titles on screen come from R.array.fragment_about_tabs while this check uses
            // separate string resources, so logging happens only when those array entries equal
            // these strings; the store tab is compared with title2.
            if (tab.getText().equals(AboutFragment.this.getString(R.string.fragment_about_tab_store_title2))) {
                Analytics.getInstance().getTracker().logEvent(clicked ? AnalyticsEvent.About_Tab_Store_NoChange : AnalyticsEvent.About_Tab_Store);
            } else if (tab.getText().equals(AboutFragment.this.getString(R.string.fragment_about_tab_course_title))) {
                Analytics.getInstance().getTracker().logEvent(clicked ? AnalyticsEvent.About_Tab_Class_NoChange : AnalyticsEvent.About_Tab_Class);
            } else if (tab.getText().equals(AboutFragment.this.getString(R.string.fragment_about_tab_teacher_title))) {
                Analytics.getInstance().getTracker().logEvent(clicked ? AnalyticsEvent.About_Tab_Teacher_NoChange : AnalyticsEvent.About_Tab_Teacher);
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
    private TabLayout tabLayout;

    private ViewPager viewPager;

    /**
     * Returns null until onCreateView has run.
     */
    public TabLayout getTabLayout() {
        return tabLayout;
    }

    //---------- Override ----------

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        view.findViewById(R.id.img_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside a MainActivity the settings icon does nothing.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openSetting();
                }
            }
        });
        TabPagerAdapter tabAdapter = new TabPagerAdapter(getChildFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are read by position, so the array needs an entry for each page added
                // below or this throws ArrayIndexOutOfBoundsException.
                return AboutFragment.this.getContext().getResources().getStringArray(R.array.fragment_about_tabs)[position];
            }
        };
        // The order of addFragment calls fixes the tab order: teacher, course, then store.
        tabAdapter.addFragment(new TeacherInfoFragment());
        tabAdapter.addFragment(new CourseListFragment());
        tabAdapter.addFragment(AppConfig.storeListEnabled ? new StoreListFragment() : new StoreAltFragment());

        viewPager = view.findViewById(R.id.layout_pager);
        // With three pages, a limit of two keeps every page within reach of the current one, so
        // none of the three fragments is torn down when switching tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(tabAdapter);

        tabLayout = view.findViewById(R.id.layout_tab);
        // Color.parseColor throws IllegalArgumentException if AppConfig.themeColor is not a valid
        // color string.
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(AppConfig.themeColor));
        tabLayout.setTabTextColors(getContext().getResources().getColor(R.color.color_tab_textView_content),
                Color.parseColor(AppConfig.themeColor));
        // Binding creates the tabs from the adapter's page titles, which is the text the listener
        // later compares.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(tabChangeListener);

        return view;
    }
}
