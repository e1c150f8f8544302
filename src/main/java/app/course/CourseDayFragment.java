/*
 * Shows one date's courses in a list built from data the parent FragmentCourseAll already holds,
 * with no request of its own. loadItems reads the parent's reserved schedule ids and its courses
 * for the date and turns them into BookingCourseAdapter items. refresh reruns it after the
 * parent's data changes, but only while this page's view exists.
 */
package app.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.booking.BookingCourseAdapter;
import model.CourseSchedule;
import model.UserScheduleInfo;

/**
 * One page of the course schedule: the courses of one date ("yyyy-MM-dd"), taken from the parent
 * FragmentCourseAll's cache. Courses the member has booked get a "booked" mark after their name.
 */
public class CourseDayFragment extends Fragment {

    /**
     * The date lives in the fragment arguments, so it is restored when the system recreates the
     * page.
     */
    private static final String ARG_DATE = "date";

    private BookingCourseAdapter adapter;

    public static CourseDayFragment newInstance(String date) {
        CourseDayFragment fragment = new CourseDayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    public String getDate() {
        return getArguments() != null ? getArguments().getString(ARG_DATE) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_day, container, false);
        // An anonymous subclass so this page can answer isHorizontal with false.
        adapter = new BookingCourseAdapter(getActivity(), getChildFragmentManager(), new ArrayList<>()) {
            @Override
            public boolean isHorizontal() {
                return false;
            }
        };
        adapter.setItems(loadItems());
        RecyclerView list = view.findViewById(R.id.course_day_list);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapter with the view makes refresh do nothing until onCreateView runs
        // again.
        adapter = null;
    }

    /** Shows the parent's current courses of this date. */
    public void refresh() {
        if (adapter != null) {
            adapter.updateItems(loadItems());
        }
    }

    private List<BookingCourseAdapter.CourseItem> loadItems() {
        List<BookingCourseAdapter.CourseItem> items = new ArrayList<>();
        // Outside a FragmentCourseAll the page has no data source and gets no items.
        if (!(getParentFragment() instanceof FragmentCourseAll)) {
            return items;
        }
        FragmentCourseAll parent = (FragmentCourseAll) getParentFragment();
        String date = getDate();
        // Holds the booked schedule ids; each course id is looked up in it, so a booking marks
        // only the course with that same id.
        Set<String> booked = new HashSet<>();
        List<UserScheduleInfo.ReservedInfo> reservedInfos = parent.getReservedInfos();
        if (reservedInfos != null) {
            for (UserScheduleInfo.ReservedInfo info : reservedInfos) {
                booked.add(info.getScheduleId());
            }
        }
        for (CourseSchedule.Course course : parent.getCoursesForDate(date)) {
            BookingCourseAdapter.CourseItem item = new BookingCourseAdapter.CourseItem();
            item.setCourseId(course.getId());
            // Booked courses take their name through the course_booked_name format string; the
            // others keep the bare name.
            item.setCourseName(booked.contains(course.getId())
                    ? getString(R.string.course_booked_name, course.getName()) : course.getName());
            item.setTeacherName(course.getTeacherName());
            // BookingCourseAdapter shows the part after the first space.
            item.setTime(date + " " + course.getStartTime());
            items.add(item);
        }
        return items;
    }
}
