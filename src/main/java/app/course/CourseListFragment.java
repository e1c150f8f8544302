/*
 * Fetches the brand's search filter and shows each course in it once, as a two-column grid of
 * titled cells. A tap asks MainActivity to run a course search for that course in the store chosen
 * in AppConfig and to show the results. Failed or unreachable requests are only logged, so the
 * grid keeps whatever it held.
 */
package app.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;
import com.huafu.doraemon.MainActivity;
import com.huafu.doraemon.command.API_command;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import api.ApiClient;
import api.ApiRequest;
import app.imagegrid.ImageGridAdapter;
import app.imagegrid.ImageItem;
import app.search.SearchCriteria;
import base.BaseFragment;
import config.AppConfig;
import entity.SearchFilterResponse;
import util.Logger;

/**
 * About > courses: the brand's courses (the course groups of getSearchFilter) as an image grid.
 */
public class CourseListFragment extends BaseFragment {

    private static final String TAG = "FragmentAboutCourse";

    private ImageGridAdapter<CourseCell> adapter;

    /** A course cell: the course's name over its image. */
    public static class CourseCell extends ImageItem {
        /**
         * The whole filter course is kept, because a tap needs its id for the search as well as
         * its name.
         */
        private final SearchFilterResponse.Course course;

        public CourseCell(SearchFilterResponse.Course course) {
            this.course = course;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public String getTitle() {
            return course.getName();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_course, container, false);
        adapter = new ImageGridAdapter<CourseCell>(new ArrayList<>()) {
            @Override
            public int getSpanCount() {
                return 2;
            }

            @Override
            public void onItemClick(CourseCell item) {
                Logger.info(TAG, "course " + item.getTitle());
                // that course's classes in the remembered store, through the course search
                MainActivity activity = (MainActivity) getActivity();
                // The search uses the course id with the store saved in AppConfig.chooseStoreId
                // and chooseStoreName, and the items of its result go straight to
                // showSearchResult.
                activity.searchCourse(SearchCriteria.Type.COURSE, item.course.getId(), item.course.getName(),
                        AppConfig.chooseStoreName, AppConfig.chooseStoreId, null, null,
                        result -> activity.showSearchResult(result.getData().getItems()));
            }
        };
        RecyclerView list = view.findViewById(R.id.about_course_list);
        list.setPadding(0, 0, 0, AppConfig.tabSpaceHeight);
        list.setAdapter(adapter);
        loadCourses();
        return view;
    }

    private void loadCourses() {
        // init runs before every load: it builds Retrofit when none exists or AppConfig.baseUrl
        // has changed, and throws IllegalStateException when baseUrl is empty.
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "GetSearchFilterAPI");
        // Only success changes the grid; the failure and error paths log a warning, and the
        // completion log runs after either.
        ApiRequest.execute("GetSearchFilterAPI", api.getSearchFilter(AppConfig.brandId),
                this::bindCourses,
                (code, errorBody, isSuccessful) -> Logger.warn(TAG, "GetSearchFilterAPI " + code + " " + errorBody),
                e -> Logger.warn(TAG, "GetSearchFilterAPI " + e),
                () -> Logger.debug(TAG, "GetSearchFilterAPI done"));
    }

    /** Each course once, in group order (a course may be in several groups). */
    private void bindCourses(SearchFilterResponse response) {
        List<CourseCell> cells = new ArrayList<>();
        // Course ids seen so far; Set.add returns false for a repeat, which skips that course.
        // Example: groups [A, B] and [B, C] give cells A, B, C.
        Set<String> ids = new HashSet<>();
        // A null response or group list, and any null group or group without courses, add nothing,
        // so the grid may be set to an empty list.
        if (response != null && response.getCourseGroups() != null) {
            for (SearchFilterResponse.CourseGroup group : response.getCourseGroups()) {
                if (group == null || group.getCourses() == null) {
                    continue;
                }
                for (SearchFilterResponse.Course course : group.getCourses()) {
                    if (ids.add(course.getId())) {
                        cells.add(new CourseCell(course));
                    }
                }
            }
        }
        adapter.setItems(cells);
    }
}
