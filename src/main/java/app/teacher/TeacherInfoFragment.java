/*
 * Shows a paged list of teachers, fetched for AppConfig.brandId and the picked filter type, and
 * opens a teacher card when a row is tapped. Every full reload goes through refreshHandler with
 * what = -1: pull to refresh, a filter pick, an INFO_UPDATE_ACTION broadcast and an ApiEvent with
 * code 500 all post it, and the handler calls loadTeachers(true). A successful first page is
 * cached as JSON under "infoTeacher" and shown when the device is offline or the request fails.
 * Scrolling to the last row fetches the page after that row's teacher and appends it, until an
 * empty page clears hasMore. The receiver and observer are registered only between onResume and
 * onPause.
 */
package app.teacher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bookfastpos.actionfitness.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huafu.doraemon.MainActivity;
import com.huafu.doraemon.command.API_command;
import com.huafu.doraemon.data.response.about.InfoTeacherResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

import base.BaseFragment;
import config.ApiEvent;
import config.AppConfig;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import observer.DataObserver;
import observer.ObservableHub;
import api.ApiClient;
import api.ApiRequest;
import adapter.TeacherAdapter;
import adapter.TeacherItem;
import picker.FilterPicker;
import util.ColorHelper;
import util.Logger;
import util.NetworkUtils;
import util.PrefsUtil;
import util.ViewStyler;

public class TeacherInfoFragment extends BaseFragment {
    /**
     * The receiver resizes the bottom spacer on this action, and reloads the list on
     * INFO_UPDATE_ACTION.
     */
    public static String PAGE_HEIGHT_ACTION = "newpos.starwars.actUpdatePageHeight_AboutTeacher";
    public static String INFO_UPDATE_ACTION = "newpos.starwars.actUpdateInfo_About_Teacher";
    /**
     * Static and replaced in onCreate, so it points at the most recently created instance. Every refresh
     * path posts what = -1 to it, and posting before onCreate has run throws NullPointerException.
     */
    public static android.os.Handler refreshHandler;
    private BroadcastReceiver receiver;
    private Context context;
    private LinearLayout tabSpace;
    private TextView counterText;
    private TeacherAdapter adapter;
    /**
     * Maps a picker index to the filter type sent to the API. Both maps keep insertion order, so
     * picker positions 0, 1 and 2 line up with the same keys here and in filterLabels.
     */
    private LinkedHashMap<Integer,Integer> filterTypes = new LinkedHashMap<>();
    private LinkedHashMap<Integer,String> filterLabels = new LinkedHashMap<>();
    private FilterPicker filterPicker = new FilterPicker();
    /**
     * Cleared only when a next page comes back empty. Each full reload and each failed next-page
     * request sets it back to true.
     */
    private boolean hasMore = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_teacher, container, false);

        counterText = view.findViewById(R.id.txt_counter);
        counterText.setVisibility(AppConfig.SHOW_TEACHER_FILTER?View.VISIBLE:View.GONE);
        // Filter button
        TextView filterView = view.findViewById(R.id.txt_filter);
        ViewStyler.setBackground(
                filterView,
                ColorHelper.strokeRect(50, 1, getResources().getColor(R.color.color_icon_tint), getResources().getColor(R.color.color_icon_tint)));
        filterView.setTextColor(getResources().getColor(R.color.color_textView_content));
        filterView.setVisibility(AppConfig.SHOW_TEACHER_FILTER?View.VISIBLE:View.GONE);
        filterView.setOnClickListener(v ->{
            filterPicker.show(getChildFragmentManager(), "PickerDialogFragment");
        });
        //下拉更新
        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.layout_refresh);
        setupRefreshLayout(refreshLayout);
        // The swipe spinner is stopped at once; loadTeachers(true) then shows MainActivity's
        // loading view instead.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.TrainerInfo_Reload);
                refreshHandler.sendEmptyMessage(-1);
                refreshLayout.setRefreshing(false);
            }
        });

        adapter = new TeacherAdapter(new ArrayList<>()) {
            @Override
            public void onItemClick(TeacherItem item) {
                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.TrainerInfo_TrainerInfoCard);
                // getActivity() can be null once the fragment is detached, so the host is checked before
                // opening the card.
                if (TeacherInfoFragment.this.getActivity() !=null)
                    ((MainActivity) TeacherInfoFragment.this.getActivity()).openTeacherCard(item.getTeacher().getTeacherId());
            }
        };

        RecyclerView rv = view.findViewById(R.id.about_teacher_list);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(scrollListener);

        //filter
        filterTypes.clear();
        // Index 0 (all) sends type 2, index 1 (private) sends 1, and index 2 (group) sends 0. Both
        // loadTeachers and loadMoreTeachers look the type up by the picker's selected index.
        filterTypes.put(0,2);
        filterTypes.put(1,1);
        filterTypes.put(2,0);

        filterLabels.clear();
        filterLabels.put(0,getString(R.string.teacher_filter_all));
        filterLabels.put(1,getString(R.string.teacher_filter_private));
        filterLabels.put(2,getString(R.string.teacher_filter_group));

        // values() follows insertion order, so the array holds the labels for indices 0, 1 and 2
        // in that order.
        String[] items = filterLabels.values().toArray(new String[filterLabels.values().size()]);
        filterPicker.setItems(items);
        filterPicker.setListener(new FilterPicker.FilterListener() {
            @Override
            public void onItemSelected(int index, String item) {
                // Shows the picked label, then posts what = -1 to reload page one with the new
                // filter type, replacing the list.
                filterView.setText(item);
                refreshHandler.sendEmptyMessage(-1);
            }
        });

        tabSpace = view.findViewById(R.id.tab_space);
        // Bottom spacer, AppConfig.tabSpaceHeight tall. The receiver resets it on
        // PAGE_HEIGHT_ACTION.
        RelativeLayout.LayoutParams tabSpaceParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppConfig.tabSpaceHeight);
        //底部空白
        tabSpace.setLayoutParams(tabSpaceParams);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument constructor binds the handler to the current thread's Looper, which is
        // the main thread during onCreate, so loadTeachers runs there. onCreate runs before
        // onCreateView sets up the listeners that post to it.
        refreshHandler = new android.os.Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==-1){
                    loadTeachers(true);
                }
            }
        };

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // loadTeachers, the paging callbacks and the receiver methods use this context for prefs,
        // network checks, toasts and registration. A failure in setNetworkListener is only logged,
        // so attaching continues.
        this.context = context;
        try {
            if (context instanceof MainActivity){
                ((MainActivity)context).setNetworkListener("FragmentAboutTeacher");
            }else{
                Logger.warn("FragmentAboutTeacher","context not MainActivity");
            }
        }catch (Exception e){
            Logger.warn("FragmentAboutTeacher","set netWorkListener:"+e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each registration here is undone in onPause; keep the two in step or the receiver and
        // observer stay registered after onPause.
        registerTeacherReceiver();
        ObservableHub.getInstance().addObserver(observer);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterTeacherReceiver();
        ObservableHub.getInstance().deleteObserver(observer);
    }

    /**
     * Loads the first page and replaces the list. When offline it skips the request and shows the
     * cached first page instead; if the cached value parses to null, showTeachers empties the
     * list.
     */
    private void loadTeachers(boolean isReplace) {
        // Resetting here lets paging resume after a reload, even if an earlier next page came back
        // empty.
        hasMore = true;
        if (!NetworkUtils.isConnected(context,0)){
            InfoTeacherResponse rs = new Gson().fromJson(PrefsUtil.getString(context,"infoTeacher"), new TypeToken<InfoTeacherResponse>() {
            }.getType());
            showTeachers(true, rs);
            return;
        }
        if (isReplace && getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).showLoading();
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        String taskId = "InfoTeacherAPI";
        ApiClient.logRequest("FragmentAboutTeacher", taskId);

        // On success the page is cached and shown. Both failure callbacks fall back to the cache,
        // and hideLoading is passed last to clear the loading view.
        ApiRequest.execute(taskId, api.TeacherInformations(
                        AppConfig.brandId,
                        filterTypes.get(filterPicker.getSelectedIndex()))
                ,response -> this.onTeachersLoaded(response)
                , (code,message, isHttpError) -> this.onTeachersLoadFailed(code,message, isHttpError)
                , ex -> this.onTeachersLoadError(ex)
                , () ->this.hideLoading());
    }

    /**
     * Only this first-page result is written to "infoTeacher", so the offline and failure
     * fallbacks show page one alone.
     */
    private void onTeachersLoaded(InfoTeacherResponse response) {
        PrefsUtil.putString(context, "infoTeacher", new Gson().toJson(response));
        showTeachers(true, response);
    }

    /**
     * A failed request shows the last cached first page. An exception while parsing or showing it
     * is caught, and the list keeps its current contents.
     */
    private void onTeachersLoadFailed(int code, String message, boolean isHttpError) {

        try {
            InfoTeacherResponse rs = new Gson().fromJson(PrefsUtil.getString(context, "infoTeacher"), new TypeToken<InfoTeacherResponse>() {
            }.getType());
            showTeachers(true, rs);
        } catch (Exception ex) {

        }
    }

    /**
     * Same cache fallback as onTeachersLoadFailed, used when the request throws instead of
     * returning an error response.
     */
    private void onTeachersLoadError(Exception ex) {
        try {
            InfoTeacherResponse rs = new Gson().fromJson(PrefsUtil.getString(context, "infoTeacher"), new TypeToken<InfoTeacherResponse>() {
            }.getType());
            showTeachers(true, rs);
        } catch (Exception e2) {

        }
    }
    private void hideLoading() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideLoading();
        }
    }

    /**
     * Wraps each TeacherBean in a TeacherItem. A null response yields an empty list, which clears
     * the adapter on replace and adds nothing on append, and leaves the counter text unchanged.
     */
    private void showTeachers(boolean isReplace, InfoTeacherResponse response) {
        List<TeacherItem> list = new ArrayList<>();
        if (response !=null) {
            counterText.setText(getString(R.string.fragment_about_count, response.getCount()));
            for (InfoTeacherResponse.TeacherBean t : response.getTeachers()) {
                TeacherItem item = new TeacherItem(t);
                list.add(item);
            }
        }
        if (isReplace)
            adapter.setItems(list);
        else
            adapter.addItems(list);
    }

    /**
     * Asks for the next page when scrolling stops with the last row visible, but only if the list
     * was longer than the screen. lastCompletelyVisibleItemPosition is read at the first
     * scroll-state change that finds a LinearLayoutManager and a real position, and is then kept.
     * It therefore records how many rows first fit on screen.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        int lastCompletelyVisibleItemPosition = -1;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            int lastVisiblePosition = 0;
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if(manager instanceof LinearLayoutManager) {
                //取得最後完整可見位置
                LinearLayoutManager layoutManager = (LinearLayoutManager) manager;
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if(lastCompletelyVisibleItemPosition==-1)
                    lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            }
            if (adapter!=null && newState == RecyclerView.SCROLL_STATE_IDLE) {

                // For example, with 10 rows and row 5 the last fully shown at the first check, 6 <
                // 10 passes. When scrolling then stops with row 9 visible, 9 + 1 == 10, so the
                // page after row 9's teacher is requested.
                if(
                        (lastCompletelyVisibleItemPosition+1) < adapter.getItemCount())
                {
                    if ((lastVisiblePosition+1) == (adapter.getItemCount())) {
                        loadMoreTeachers(adapter.getItems().get(lastVisiblePosition).getTeacher().getTeacherId());
                    }

                }


            }
        }
    };

    /**
     * Sends the last row's teacher id with the brand and filter type, and the response is
     * appended. When hasMore is false, only a toast is shown and no request is made.
     */
    private void loadMoreTeachers(String teacherId) {
        if (!hasMore) {
            Toast.makeText(context, getString(R.string.fragment_about_teacher_no_more_message), android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).showLoading();
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        String taskId = "InfoTeacherAPI_More";
        ApiClient.logRequest("FragmentAboutTeacher", taskId);
        ApiRequest.execute(taskId, api.TeacherInformations(
                        AppConfig.brandId,
                        teacherId,
                        filterTypes.get(filterPicker.getSelectedIndex()))
                ,response -> this.onMoreTeachersLoaded(response)
                , (code,message, isHttpError) -> this.onMoreTeachersLoadFailed(code,message, isHttpError)
                , ex -> this.onMoreTeachersLoadError(ex)
                , () ->this.hideMoreLoading());
    }

    /**
     * Appends the page. An empty page shows the no-more toast and clears hasMore, so later scrolls
     * to the end only show the toast until a reload. The page is cached under its own key and
     * never overwrites the first-page cache. Any exception, such as a null response failing at
     * getTeachers, is caught and leaves hasMore unchanged.
     */
    private void onMoreTeachersLoaded(InfoTeacherResponse response) {
        try {
            PrefsUtil.putString(context, "aboutTeachersMore", new Gson().toJson(response));
            showTeachers(false, response);
            if (response.getTeachers().size() != 0) {
                hasMore = true;
            } else {
                Toast.makeText(context, getString(R.string.fragment_about_teacher_no_more_message), android.widget.Toast.LENGTH_SHORT).show();
                hasMore = false;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A failed next-page request keeps paging open, so scrolling to the end again retries the
     * request.
     */
    private void onMoreTeachersLoadFailed(int code, String message, boolean isHttpError) {
        hasMore = true;
    }

    private void onMoreTeachersLoadError(Exception ex) {
        hasMore = true;
    }

    private void hideMoreLoading() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideLoading();
        }
    }


    /**
     * Every notification's data must be an ApiEvent, or the cast throws ClassCastException. A code
     * of 500 triggers a full reload.
     */
    private DataObserver observer = new DataObserver() {
        @Override
        public void update(Observable observable, Object data) {
            super.update(observable, data);
            if(((ApiEvent)data).getCode()== 500){
                refreshHandler.sendEmptyMessage(-1);
            }
        }
    };


    private void registerTeacherReceiver() {
        // Each call builds a new receiver and replaces the field. The onPause unregister must
        // therefore run before the next onResume, or the previous receiver is never released.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("FragmentAboutTeacher","[Receive MSG] : " + intent.getAction());
                // The filter admits only these two actions, so getAction() is non-null here.
                if(intent.getAction().equals(PAGE_HEIGHT_ACTION)){

                    // The spacer is resized only for layout mode 1 or 2.
                    if(AppConfig.layoutMode == 1 ||
                            AppConfig.layoutMode == 2){
                        RelativeLayout.LayoutParams tabSpaceParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppConfig.tabSpaceHeight);
                        tabSpace.setLayoutParams(tabSpaceParams);
                    }

                }else if(intent.getAction().equals(INFO_UPDATE_ACTION)){
                    refreshHandler.sendEmptyMessage(-1);
                    AppConfig.TEACHER_INFO_CHANGED = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(PAGE_HEIGHT_ACTION);
        filter.addAction(INFO_UPDATE_ACTION);
        // From API 33 (TIRAMISU) the receiver is registered as not exported, so other apps cannot
        // send to it. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

    }
    private void unregisterTeacherReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That exception, and any other, is logged instead of ending onPause.
        if (receiver!=null){
            try{
                context.unregisterReceiver(receiver);
            }catch (Exception e){
                Logger.error("FragmentAboutTeacher","[EXCEPTION] e : " + e.getMessage());
            }

        }
    }

}
