/*
 * Feeds the course schedule pager one CourseDayFragment per date string. setDates records whether
 * the date list changed, and then getItemPosition uses that flag for each page it already holds.
 * On a changed list it discards and recreates the pages; otherwise it keeps each one and calls its
 * refresh.
 */
package util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.course.CourseDayFragment;

/**
 * Pages of the course schedule, one CourseDayFragment per date. Setting the same dates again
 * refreshes the pages in place; other dates rebuild them.
 */
public class CoursePagerAdapter extends FragmentStatePagerAdapter {

    private List<String> dates = new ArrayList<>();
    /**
     * Set by setDates before notifyDataSetChanged and read in getItemPosition during that refresh.
     */
    private boolean rebuild;

    public CoursePagerAdapter(FragmentManager fragmentManager) {
        // With this behaviour only the page on screen is moved to the resumed state; the
        // neighbouring pages stop at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setDates(List<String> dates) {
        List<String> next = dates != null ? new ArrayList<>(dates) : new ArrayList<>();
        // List equals compares the strings in order, so the same dates in a different order also
        // count as a change and force a rebuild.
        rebuild = !next.equals(this.dates);
        this.dates = next;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return CourseDayFragment.newInstance(dates.get(position));
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public int getItemPosition(Object object) {
        if (rebuild) {
            // POSITION_NONE makes the pager drop this fragment and build a new one through getItem
            // for its position.
            return POSITION_NONE;
        }
        ((CourseDayFragment) object).refresh();
        return POSITION_UNCHANGED;
    }
}
