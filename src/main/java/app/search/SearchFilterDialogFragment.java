/*
 * Shows a full-window search dialog where the user narrows classes by course, teacher or time
 * range, optionally within one store, and passes the chosen criteria to the hosting MainActivity.
 * onViewCreated wires the views and then calls loadSearchFilter. Its asynchronous Retrofit
 * callback fills parallel id and name maps and feeds the name arrays into three FilterPicker
 * dialogs. One click listener debounces all taps, opens the matching picker, and on search reads
 * the picker indexes back through the same maps. The picked store is remembered in AppConfig and
 * preferences and exposed through static fields, and FragmentCourseAll.refreshHandler gets
 * messages after filters load and after a store change.
 */
package app.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bookfastpos.actionfitness.R;
import com.google.gson.Gson;
import com.huafu.doraemon.MainActivity;
import com.huafu.doraemon.command.API_command;

import app.course.FragmentCourseAll;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import entity.SearchFilterResponse;

import dialog.BaseDialogFragment;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import bean.SearchResponse;

import api.ApiClient;

import picker.FilterPicker;
import picker.TimePicker;

import util.ColorHelper;
import util.ErrorDialog;
import util.Logger;
import util.PrefsUtil;
import util.DialogCallback;
import util.ViewStyler;

import config.AppConfig;

import web.WebDialogFragment;

/**
 * Dialog fragment holding the filter state; the id and name maps must stay index-aligned with the
 * picker arrays, because a picker position is used directly as a map key.
 */
public class SearchFilterDialogFragment extends BaseDialogFragment {

    private TextView courseItemTextView;
    private TextView storeTextView;
    private RadioGroup filterRadioGroup;
    private Button searchButton;
    private Context context;

    /**
     * Keys are list positions 0..n-1 because every insert uses the current size as the key, so a
     * store picker index maps straight to a store id; key 0 holds null when the all-store entry
     * exists, which searches without a store restriction.
     */
    private LinkedHashMap<Integer, String> storeIds = new LinkedHashMap<Integer, String>();
    /**
     * Filled in step with storeIds; key 0 keeps the filter-store label rather than the all-store
     * label shown in the picker.
     */
    private LinkedHashMap<Integer, String> storeNames = new LinkedHashMap<Integer, String>();
    /**
     * Slot 0 holds an empty id paired with the choose-teacher placeholder in teacherNames; real
     * teachers follow in first-seen order with duplicate ids dropped.
     */
    private LinkedHashMap<Integer, String> teacherIds = new LinkedHashMap<Integer, String>();
    private LinkedHashMap<Integer, String> teacherNames = new LinkedHashMap<Integer, String>();
    /**
     * Same layout as the teacher maps: slot 0 is an empty id with the choose-course placeholder,
     * then unique courses in response order.
     */
    private LinkedHashMap<Integer, String> courseIds = new LinkedHashMap<Integer, String>();
    private LinkedHashMap<Integer, String> courseNames = new LinkedHashMap<Integer, String>();
    /**
     * Picker dialogs are created once per fragment and reused; their items are replaced each time
     * filters load, and their selected index is read back when searching.
     */
    private FilterPicker storePicker = new FilterPicker();
    private FilterPicker coursePicker = new FilterPicker();
    private FilterPicker teacherPicker = new FilterPicker();
    private TimePicker timePicker = new TimePicker();
    /**
     * Static, so the value is shared by every instance of this dialog and outlives it; written on
     * store selection and when a remembered store is restored.
     */
    private static int selectedStoreIndex = 0;
    private ViewGroup loadingLayout;
    /**
     * Static store id of the last pick or restored choice, read by other classes through
     * getSelectedStoreId; null means no store chosen or the all-store entry.
     */
    private static String selectedStoreId;
    private ImageView loadingImage;
    /**
     * Time of the last accepted click in milliseconds; starts at 0 so the first tap always passes
     * the one-second debounce.
     */
    private long lastClickTime = 0;

    /**
     * Fetches the brand's stores, course groups and teacher groups and rebuilds all pickers; it
     * needs searchButton and the loading views already bound, so it runs only after onViewCreated
     * finds them.
     */
    private void loadSearchFilter() {
        // Search stays disabled while the lists reload; after binding, updateFilterUi enables it
        // only for the time tab, and the course or teacher tabs need a non-placeholder pick.
        searchButton.setEnabled(false);
        showLoading(true);
        // 建立API 服務
        ApiClient.init();
        // A fresh API_command proxy is built from the shared Retrofit instance after
        // ApiClient.init on each load.
        API_command apiService = ApiClient.retrofit.create(API_command.class);

        ApiClient.logRequest("SearchDialogFragment", "GetSearchFilterAPI");
        // 創建 API 請求
        Call<SearchFilterResponse> call = apiService.getSearchFilter(AppConfig.brandId);

        // 發送請求（異步）給 API
        call.enqueue(new Callback<SearchFilterResponse>() {
            @Override
            public void onResponse(Call<SearchFilterResponse> call, Response<SearchFilterResponse> response) {
                // A 2xx status carrying an error body is only logged; the lists are left unchanged
                // and the spinner is still hidden below.
                if (response.isSuccessful()) {
                    // Success, but check for 200 with errors body
                    if (response.errorBody() != null) {
                        String errorBody = "";
                        try {
                            errorBody = response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ApiClient.logResponse("SearchDialogFragment", "Response", "GetSearchFilterAPI", response.raw().request().url().toString(), String.valueOf(response.code()), errorBody);
                        Logger.info("SearchDialogFragment", errorBody);
                    } else if (response.errorBody() == null) { // 200  errorBody null
                        // The body is serialized back to JSON only for the response log; a
                        // serialization failure leaves the logged text empty but does not stop
                        // binding.
                        Gson gson = new Gson();
                        String responseBody = "";
                        try {
                            if (response.body() != null)
                                responseBody = gson.toJson(response.body());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ApiClient.logResponse("SearchDialogFragment", "Response", "GetSearchFilterAPI", response.raw().request().url().toString(), String.valueOf(response.code()), responseBody);
                        // The callback can arrive after the dialog is closed; binding then would
                        // touch strings and views of a detached fragment, so it only runs while
                        // attached with the context saved in onAttach.
                        if (context != null && isAdded()) {
                            bindFilters(response.body());
                        } else {
                            Logger.info("SearchDialogFragment", "Fragment is not attached to context");
                            return;
                        }
                        // 成功獲取數據
                    }
                } else if (!response.isSuccessful()) { //code != 200 error
                    // Non-2xx path: the error body is read once, because an OkHttp response body
                    // can be consumed only one time, then reused for the log and the dialog.
                    String errorBody = "";
                    try {
                        if (response.errorBody() != null)
                            errorBody = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ApiClient.logResponse("SearchDialogFragment", "Response", "GetSearchFilterAPI", response.raw().request().url().toString(), String.valueOf(response.code()), errorBody);
                    // 400, 401 and 403 show an error dialog built from the server's error body;
                    // any other status, such as 500, gets the generic dialog with no body.
                    if (response.code() == 400 || response.code() == 401 || response.code() == 403) {
                        // Handle all error
                        new ErrorDialog(getContext(), listener, true, response.isSuccessful(), errorBody, 1);
                    } else {
                        new ErrorDialog(getContext(), listener, false, false, null, 0);
                    }
                }
                // Reached on every non-detached response path, so the spinner is hidden after
                // success, 2xx-with-error and error statuses alike.
                showLoading(false);
            }

            @Override
            public void onFailure(Call<SearchFilterResponse> call, Throwable t) {
                // API 調用失敗
                ApiClient.logResponse("SearchDialogFragment", "Response", "GetSearchFilterAPI", "", "", t.getMessage());
                Logger.info("SearchDialogFragment", "onFailure " + t.getMessage());
                // Network or conversion failure: a generic error dialog, then the spinner is
                // hidden, leaving the previous lists in place.
                new ErrorDialog(getContext(), listener, false, false, null, 0);
                showLoading(false);
            }

            // Both callbacks are empty, so closing the error dialog just returns to this filter
            // dialog.
            private DialogCallback listener = new DialogCallback() {
                @Override
                public void onDismiss() {
                }

                @Override
                public void onAction(Object item, Object value) {

                }
            };

            // Rebuilds the store, course and teacher lists from the response, in that order, then
            // resets the current filter tab and notifies the course list handler; a null response
            // still yields the placeholder entries alone.
            private void bindFilters(SearchFilterResponse searchFilterResponse) {
                // 處理 allStore 店面 資料 *************************************
                storeIds.clear();
                storeNames.clear();

                // With the store filter on, slot 0 becomes the any-store entry, so store ids start
                // at key 1; with it off, the first real store sits at key 0. Example: stores A and
                // B with the filter on give ids {0:null, 1:A's id, 2:B's id} and picker items
                // [all-store label, A, B].
                if (AppConfig.showStoreFilter) {
                    storeIds.put(0, null);
                    if (context != null) {
                        String fragment_filter_store = context.getString(R.string.fragment_filter_store);
                        storeNames.put(0, fragment_filter_store);
                    }
                }

                //  資料 *************************************
                if (searchFilterResponse != null &&
                        !searchFilterResponse.getStores().isEmpty()) {
                    for (SearchFilterResponse.Store store : searchFilterResponse.getStores()) {
                        // 將每個店面的 ID 和 Name 存入對應的 LinkedHashMap
                        storeIds.put(storeIds.size(), store.getId());
                        storeNames.put(storeNames.size(), store.getName());
                    }
                }
                // 將 allStore 的 Name 列表轉換為陣列，用於 UI的 picker 顯示
                String[] namesArray = storeNames.values()
                        .toArray(new String[storeNames.values().size()]);
                // Only the picker array gets the all-store label, and only when slot 0 is that entry.
                // storeNames.get(0) keeps the filter-store label, and the store text view uses that
                // label when position 0 is picked.
                if (AppConfig.showStoreFilter)
                    namesArray[0] = context.getString(R.string.fragment_all_store);
                // 初始化店面 picker 的值
                storePicker.setItems(namesArray);


                // Restores a remembered store: an index is chosen when its name equals
                // AppConfig.chooseStoreName and the remembered id appears anywhere among storeIds;
                // the loop has no break, so the last matching name wins if names repeat.
                for (int i = 0; i < namesArray.length; i++) {
                    if (Objects.equals(AppConfig.chooseStoreName, namesArray[i]) && storeIds.containsValue(AppConfig.chooseStoreId)) {
                        Logger.info("SearchDialogFragment", "check remember user Index: " + i + ", Value: " + namesArray[i] + " get ");

                        // Besides the picker, the text view and both static fields are updated so
                        // the search and other screens see the restored store.
                        storePicker.setSelectedIndex(i);
                        storeTextView.setText(AppConfig.chooseStoreName);
                        selectedStoreIndex = i;
                        selectedStoreId = AppConfig.chooseStoreId;
                    }
                }
                // 資料 *************************************
                courseIds.clear();
                // Reset even when the response has no courses, so key 0 always exists and the
                // course picker offers at least the placeholder.
                courseIds.put(0, "");
                // 獲取字串資源
                courseNames.clear();
                // 使用獲取的字串資源來填充 courseNames
                if (context != null) {
                    String fragment_course_choose_course = context.getString(R.string.fragment_course_choose_course);
                    courseNames.put(0, fragment_course_choose_course);
                }
                if (searchFilterResponse != null &&
                        !searchFilterResponse.getCourseGroups().isEmpty()) {
                    // 遍歷 Course 的每個 item 並提取 ID 和 Name
                    for (int i = 0; i < searchFilterResponse.getCourseGroups().size(); i++) {
                        // Null groups and groups with empty course lists are skipped; courses are
                        // flattened across groups, with each new one keyed by the current map
                        // size.
                        if (searchFilterResponse.getCourseGroups().get(i) != null &&
                                !searchFilterResponse.getCourseGroups().get(i).getCourses().isEmpty()) {
                            for (int j = 0; j < searchFilterResponse.getCourseGroups().get(i).getCourses().size(); j++) {
                                // courseId重複就不加 bug
                                if (!courseIds.containsValue(searchFilterResponse.getCourseGroups().get(i).getCourses().get(j).getId())) {
                                    // The check before this is a linear containsValue scan over
                                    // all ids kept so far; because key 0 holds an empty id, a
                                    // course whose id is empty would also be skipped.
                                    courseIds.put(courseIds.size(), searchFilterResponse.getCourseGroups().get(i).getCourses().get(j).getId());
                                    courseNames.put(courseNames.size(), searchFilterResponse.getCourseGroups().get(i).getCourses().get(j).getName());
                                } else {
                                    Logger.info("SearchDialogFragment", "PASS "
                                            + searchFilterResponse.getCourseGroups().get(i).getCourses().get(j).getId() + " - "
                                            + searchFilterResponse.getCourseGroups().get(i).getCourses().get(j).getName());

                                }

                            }
                        }
                    }
                }
                // 將 Course 的 Name 列表轉換為陣列，用於 UI的 picker 顯示
                namesArray = courseNames.values()
                        .toArray(new String[courseNames.values().size()]);
                // 初始化教學 picker 的值
                coursePicker.setItems(namesArray);

                // 處理 teacher 資料 *************************************
                teacherIds.clear();
                // Same placeholder-first layout as courses, so teacher picker index 0 always means
                // no teacher chosen.
                teacherIds.put(0, "");
                teacherNames.clear();
                // 使用獲取的字串資源來填充 teacherNames
                if (context != null) {
                    String fragment_course_choose_teacher = context.getString(R.string.fragment_course_choose_teacher);
                    teacherNames.put(0, fragment_course_choose_teacher);
                }
                if (searchFilterResponse != null &&
                        !searchFilterResponse.getTeacherGroups().isEmpty()) {
                    // 遍歷 teacher 的每個 item 並提取 ID 和 Name
                    for (int i = 0; i < searchFilterResponse.getTeacherGroups().size(); i++) {
                        if (searchFilterResponse.getTeacherGroups().get(i) != null &&
                                !searchFilterResponse.getTeacherGroups().get(i).getTeachers().isEmpty()) {
                            for (int j = 0; j < searchFilterResponse.getTeacherGroups().get(i).getTeachers().size(); j++) {
                                // teacherId重複就不加 bug
                                if (!teacherIds.containsValue(searchFilterResponse.getTeacherGroups().get(i).getTeachers().get(j).getId())) {
                                    teacherIds.put(teacherIds.size(), searchFilterResponse.getTeacherGroups().get(i).getTeachers().get(j).getId());
                                    teacherNames.put(teacherNames.size(), searchFilterResponse.getTeacherGroups().get(i).getTeachers().get(j).getName());
                                } else {
                                    Logger.info("SearchDialogFragment", "PASS "
                                            + searchFilterResponse.getTeacherGroups().get(i).getTeachers().get(j).getId() + " - "
                                            + searchFilterResponse.getTeacherGroups().get(i).getTeachers().get(j).getName());

                                }

                            }
                        }
                    }
                }
                // 將 teacher 的 Name 列表轉換為陣列，用於 UI的 picker 顯示
                namesArray = teacherNames.values()
                        .toArray(new String[teacherNames.values().size()]);
                // 初始化教學 picker 的值
                teacherPicker.setItems(namesArray);

                // Resets the course and teacher pickers to slot 0 and refreshes the hint, text and
                // search button for whichever tab is checked, because the old indexes may not
                // match the rebuilt lists.
                updateFilterUi(filterRadioGroup.getCheckedRadioButtonId());
                // 發送 message 給 handler 刷新資料
                FragmentCourseAll.refreshHandler.sendEmptyMessage(911002);
            }
        });
    }


    /**
     * Returns the static store id shared across instances; null until a store is picked or
     * restored, and null again after picking the all-store entry.
     */
    public static String getSelectedStoreId() {
        return selectedStoreId;
    }

    private View.OnClickListener
            clickListener = new View.OnClickListener() {
        // Handles close, store, item and search taps; a tap within 1000 ms of the last accepted
        // one is ignored entirely. Example: last accepted at 5000 ms, a tap at 5800 ms gives 800,
        // which is not above 1000, so nothing happens and lastClickTime stays 5000.
        @Override
        public void onClick(View v) {
            // 获取当前时间的毫秒数
            long clickTime = System.currentTimeMillis();
            // 检查上次点击是否在一秒钟之前
            if (clickTime - lastClickTime > 1000) {

                // Cases that need a picker set these two; the shared show call after the switch
                // displays it, so the branches only choose what to show.
                BaseDialogFragment dialogFragment = null;
                String fragmentTag = null;
                lastClickTime = clickTime;
                switch (v.getId()) {
                    case R.id.img_cancel:
                        dismissDialog();

                        break;
                    case R.id.txt_choose_store:
                        Logger.info("SearchDialogFragment",
                                "check remember storeID user click 篩選分店！ 放大鏡");
                        // The listener is set again on every tap, so it captures the current view
                        // v, which is used later to show the new label.
                        storePicker.setListener(new FilterPicker.FilterListener() {
                            @Override
                            public void onItemSelected(int position, String newText) {
                                String chooseStoreId = null;
                                // Position 0 is the any-store entry: the text view gets the
                                // filter-store label, the remembered name is cleared and the id
                                // stays null.
                                if (position == 0) {
                                    newText = context.getString(R.string.fragment_filter_store);
                                    AppConfig.chooseStoreName = "";
                                } else {
                                    AppConfig.chooseStoreName = newText;
                                    chooseStoreId = storeIds.get(position);
                                }
                                // Saved to AppConfig and to preferences under fixed keys, so
                                // bindFilters can restore the choice when the dialog opens again.
                                AppConfig.chooseStoreId = chooseStoreId;
                                // 保存選定的 ID 和名稱
                                PrefsUtil.put(context, "StringRememberStoreName",
                                        AppConfig.chooseStoreName, "string");
                                PrefsUtil.put(context, "StringRememberStoreId",
                                        AppConfig.chooseStoreId, "string");

                                // With the store filter on, storeIds.get(0) is null, so picking
                                // slot 0 clears selectedStoreId.
                                selectedStoreIndex = position;
                                // 將選定的 allStore ID 存儲在靜態變量中，以便後續使用
                                selectedStoreId = storeIds.get(position);
                                ((TextView) v).setText(newText);
                                // 發送 message 給 handler 刷新資料
                                FragmentCourseAll.refreshHandler.sendEmptyMessage(911001);
                                // Load filter again
                                loadSearchFilter();

                                // Handler messages go out before and after the reload request; the
                                // reload itself is asynchronous, so the second message is sent
                                // before the new lists arrive.
                                FragmentCourseAll.refreshHandler.sendEmptyMessage(-1);
                            }

                        });
                        dialogFragment = storePicker;
                        fragmentTag = "PickerDialogFragment";
                        break;
                    case R.id.txt_course_choose_item:
                        // The item field opens the picker for the checked tab; with no tab
                        // checked, no case matches and nothing opens.
                        int checkId = filterRadioGroup.getCheckedRadioButtonId();
                        switch (checkId) {
                            case R.id.rbtn_Course:
                                coursePicker.setListener(new FilterPicker.FilterListener() {
                                    @Override
                                    public void onItemSelected(int position, String newText) {
                                        // Passing null clears the text so the placeholder hint
                                        // from updateFilterUi shows again, and search is disabled
                                        // because slot 0 has no real id.
                                        if (position == 0) {
                                            newText = null;
                                        }

                                        courseItemTextView.setText(newText);
                                        searchButton.setEnabled(position != 0);
                                    }

                                });
                                dialogFragment = coursePicker;
                                fragmentTag = "PickerDialogFragment";
                                break;
                            case R.id.rbtn_Teacher:
                                teacherPicker.setListener(new FilterPicker.FilterListener() {
                                    @Override
                                    public void onItemSelected(int position, String newText) {
                                        if (position == 0) {
                                            newText = null;
                                        }
                                        courseItemTextView.setText(newText);
                                        searchButton.setEnabled(position != 0);

                                    }

                                });
                                dialogFragment = teacherPicker;
                                fragmentTag = "PickerDialogFragment";
                                break;
                            case R.id.rbtn_Time:
                                // Any time range is a usable search, so this listener only updates
                                // the text; search was already enabled when the time tab was
                                // chosen.
                                timePicker.setListener(new TimePicker.SelectionListener() {
                                    @Override
                                    public void onTimeSelected(String timeStart, String timeEnd) {
                                        String newText = timeStart + " - " + timeEnd;
                                        courseItemTextView.setText(newText);
                                    }
                                });
                                dialogFragment = timePicker;
                                fragmentTag = "TimePickerDialogFragment";
                                break;
                        }
                        break;
                    case R.id.btn_search:
                        v.setEnabled(true);
                        int filterType = filterRadioGroup.getCheckedRadioButtonId();
                        // Defaults to course; the inner switch overrides it for teacher and time,
                        // and leaves the id and name null if no tab is checked.
                        SearchCriteria.Type pickerType = SearchCriteria.Type.COURSE;
                        // Taken from the store picker itself rather than from storeNames.
                        String selectedStoreName = storePicker.getSelectedText();
                        String selectedItemName = null;
                        String timeStart = null;
                        String timeEnd = null;
                        String selectedItemId = null;
                        switch (filterType) {
                            case R.id.rbtn_Course:
                                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.CourseMain_SearchBtnClass);
                                // The picker's selected index is used directly as a key, relying
                                // on the position-keyed maps built in bindFilters.
                                selectedItemId = courseIds.get(coursePicker.getSelectedIndex());
                                selectedItemName = courseNames.get(coursePicker.getSelectedIndex());
                                break;
                            case R.id.rbtn_Teacher:
                                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.CourseMain_SearchBtnTrainer);
                                pickerType = SearchCriteria.Type.TEACHER;
                                selectedItemId = teacherIds.get(teacherPicker.getSelectedIndex());
                                selectedItemName = teacherNames.get(teacherPicker.getSelectedIndex());
                                break;
                            case R.id.rbtn_Time:
                                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.CourseMain_SearchBtnTime);
                                pickerType = SearchCriteria.Type.TIME;
                                // Time searches carry no id; the name is the range text, and both
                                // ends are also passed separately.
                                selectedItemName = timePicker.getStartTime() + " - " + timePicker.getEndTime();
                                timeStart = timePicker.getStartTime();
                                timeEnd = timePicker.getEndTime();
                                break;
                        }

                        ((MainActivity) getActivity()).searchCourse(
                                pickerType,
                                selectedItemId, selectedItemName,
                                selectedStoreName, AppConfig.showStoreFilter ? storeIds.get(storePicker.getSelectedIndex()) : null,
                                timeStart, timeEnd, new ResultCallback<SearchResponse.Result>() {
                                    // Result handler: a result with an enabled shop link opens a
                                    // web page instead of the result list; otherwise the items go
                                    // to MainActivity and this dialog closes.
                                    @Override
                                    public void onResult(SearchResponse.Result result) {
                                        if (result.getData().getEcLink() != null && result.getData().getEcLink().isEnabled()) {// show web biz

                                            // The page address is built from AppConfig.ecUrlFormat
                                            // filled with the brand id and the link id, plus a
                                            // from=app parameter; in this branch the filter dialog
                                            // stays open under the web dialog.
                                            String finalUrl = "https://ec.shop.example/" + String.format(AppConfig.ecUrlFormat,
                                                    AppConfig.brandId,
                                                    result.getData().getEcLink().getId()) + "&from=app";
                                            // Create a Handler
                                            Handler handler = new Handler();
                                            // Define a Runnable that opens the dialog after a 200ms delay
                                            Runnable openDialogRunnable = new Runnable() {
                                                // Runs 200 ms later on the looper of the thread that
                                                // created the Handler, and shows the web dialog
                                                // full-screen with the shop title.
                                                @Override
                                                public void run() {
                                                    // Create a WebDialogFragment and show it
                                                    WebDialogFragment dialogFragment = new WebDialogFragment();
                                                    dialogFragment.setTitle(context.getString(R.string.ec_title));
                                                    dialogFragment.setUrl(finalUrl);
                                                    dialogFragment.setFullScreen(true);
                                                    dialogFragment.show(
                                                            getFragmentManager(), "SearchDialogFragment");
                                                }
                                            };

                                            // Post the Runnable with a 200ms delay
                                            handler.postDelayed(openDialogRunnable, 200);
                                        } else {// normal biz
                                            // The activity may be gone by the time results arrive,
                                            // so results are only shown while attached; the dialog
                                            // is dismissed either way.
                                            if (getActivity() != null) {
                                                ((MainActivity) getActivity())
                                                        .showSearchResult(result.getData().getItems());
                                            }
                                            dismissDialog();
                                        }
                                    }
                                });
                        break;
                }

                // Shared display step for the picker chosen above; close and search leave
                // dialogFragment null, so nothing opens.
                if (dialogFragment != null) {
                    dialogFragment.show(getFragmentManager(), fragmentTag);
                }
            }
        }
    };

    /**
     * Applies a filter tab: clears earlier picks, resets the time range, then sets the hint, text
     * and search state for the tab.
     */
    private void updateFilterUi(int checkedId) {
        coursePicker.setSelectedIndex(0);
        teacherPicker.setSelectedIndex(0);
        // The default range spans the whole TimePicker.TIMES list, from the first entry to the
        // last.
        timePicker.setStartTime(TimePicker.TIMES[0]);
        timePicker.setEndTime(TimePicker.TIMES[TimePicker.TIMES.length - 1]);
        String newHint = null;
        String newText = null;
        // An id matching no tab, such as -1 when nothing is checked, leaves both hint and text
        // null and the button unchanged.
        switch (checkedId) {
            case R.id.rbtn_Course:
                searchButton.setEnabled(false);
                newHint = courseNames.get(0);
                newText = null;
                break;
            case R.id.rbtn_Teacher:
                searchButton.setEnabled(false);
                newHint = teacherNames.get(0);
                newText = null;
                break;
            // Time is the only tab enabled right away, since the full default range is already a
            // usable search; course and teacher wait for a non-placeholder pick.
            case R.id.rbtn_Time:
                searchButton.setEnabled(true);
                newText = timePicker.getStartTime() + " - " + timePicker.getEndTime();
                break;
        }
        // For course and teacher the text is null, so the hint taken from slot 0 of the name map
        // is what shows; that hint is null before filters load.
        courseItemTextView.setHint(newHint);
        courseItemTextView.setText(newText);
    }

    /**
     * Binds and styles all views before starting the filter load, because loadSearchFilter and
     * showLoading dereference searchButton and the loading views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Logger.info("SearchDialogFragment",
                "check remember storeID 放大鏡倍 onViewCreated chooseStoreId[" + AppConfig.chooseStoreId + "]  " + "chooseStoreName[" + AppConfig.chooseStoreName + "] ");


        /*
         * Control component
         * */

        ImageView closeButton = view.findViewById(R.id.img_cancel);
        closeButton.setOnClickListener(clickListener);
        ViewStyler.tint(closeButton,
                Color.parseColor(AppConfig.themeColor));

        storeTextView = (TextView) view.findViewById(R.id.txt_choose_store);
        storeTextView.setText(getString(R.string.fragment_filter_store));
        // Hidden when the store filter is off; store ids then carry no any-store slot, and search
        // passes a null store id.
        storeTextView.setVisibility(AppConfig.showStoreFilter ? View.VISIBLE : View.GONE);
        storeTextView.setOnClickListener(clickListener);
        storeTextView.setTextColor(Color.parseColor(AppConfig.themeColor));
        ViewStyler.tintDrawables(storeTextView,
                Color.parseColor(AppConfig.iconColor));

        // Use the text to retrieve the index
        int selectedIndex = new ArrayList<>(storeNames.values()).indexOf(storeTextView.getText().toString());
        // On a new instance storeNames is still empty here, so indexOf gives -1 and the picker
        // starts at 0; the restored selection arrives later in bindFilters.
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        storePicker.setSelectedIndex(selectedIndex);

        courseItemTextView = (TextView) view.findViewById(R.id.txt_course_choose_item);
        courseItemTextView.setOnClickListener(clickListener);
        /*
         * Background color in round boundary
         */
        ViewStyler.setBackground(courseItemTextView,
                ColorHelper.roundRect(10,
                        getContext().getResources().getColor(R.color.color_enable_background),
                        getContext().getResources().getColor(R.color.color_disable_background)));

        // The text color comes from a state list, so the disabled look differs from the enabled
        // one; the background uses the theme color with a separate disabled color.
        searchButton = (Button) view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(clickListener);
        searchButton.setTextColor(ColorHelper.createStateColors(
                getContext().getResources().getColor(R.color.color_button_disable),
                getContext().getResources().getColor(R.color.color_button_content),
                getContext().getResources().getColor(R.color.color_button_content),
                getContext().getResources().getColor(R.color.color_button_content),
                getContext().getResources().getColor(R.color.color_button_content)));
        /*
         * Background color in round boundary
         */
        ViewStyler.setBackground(searchButton,
                ColorHelper.roundRect(10,
                        Color.parseColor(AppConfig.themeColor),
                        getContext().getResources().getColor(R.color.color_disable_background)));

        filterRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        // Every tab switch goes through updateFilterUi, which clears the other tabs' selections.
        filterRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateFilterUi(checkedId);
            }
        });
        /*
         * RadioBox color
         */
        ViewStyler.setBackground((RadioButton) view.findViewById(R.id.rbtn_Course),
                ColorHelper.createRadioSelector(getContext(), 4, 0,
                        Color.parseColor(AppConfig.themeColor), 0));
        ViewStyler.setBackground((RadioButton) view.findViewById(R.id.rbtn_Teacher),
                ColorHelper.createRadioSelector(getContext(), 4, 0,
                        Color.parseColor(AppConfig.themeColor), 0));
        ViewStyler.setBackground((RadioButton) view.findViewById(R.id.rbtn_Time),
                ColorHelper.createRadioSelector(getContext(), 4, 0,
                        Color.parseColor(AppConfig.themeColor), 0));

        loadingLayout = view.findViewById(R.id.layoutLoading);
        loadingImage = view.findViewById(R.id.loading_image);

        // Last step, after every view field is assigned.
        loadSearchFilter();
    }

    @Override
    public double getWidthRatio() {
        return 1.0;
    }

    @Override
    public double getHeightRatio() {
        return 1.0;
    }

    @Override
    public boolean shouldShowDim() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for string lookups and preference writes in callbacks; the response handler checks
        // it before binding.
        this.context = context;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.dialog_fragment_search_filter, container, false);
    }

    /**
     * Shows or hides the loading overlay; repeated calls with the same state return early, so the
     * rotation is not restarted or cleared twice.
     */
    public void showLoading(boolean isLoading) {

        if (isLoading) { // show LodingBar

            //  Loading bar 已顯示的話
            if (loadingLayout.getVisibility() == View.VISIBLE)
                return;

            loadingLayout.setVisibility(View.VISIBLE);

            Animation rotateAnimation = AnimationUtils.
                    loadAnimation(getContext(), R.anim.progress_loading_animation);

            // The rotation animation is loaded from resources on every show and stopped with
            // clearAnimation when hidden.
            loadingImage.startAnimation(rotateAnimation);
        } else {
            //  Loading bar 已隱藏的話
            if (loadingLayout.getVisibility() == View.GONE)
                return;

            loadingLayout.setVisibility(View.GONE);
            loadingImage.clearAnimation();

        }
    }


}
