/*
 * Hosts the whole app in one activity. A bottom TabLayout switches among three root fragments
 * stored under the Tab names as tags, and a separate back-stack container shows pages stacked on
 * top of them. At start it restores session settings into AppConfig, requests the time-card
 * settings and the store list, and shows the course tab when the store request finishes. When a
 * tab comes forward, its pages are sent package-scoped broadcasts telling them to reload: at once
 * if they are already resumed, otherwise through a fragment lifecycle callback when they resume.
 * It also runs a counted loading overlay, one network-return callback, logout, and builds the
 * label and value rows that InfoDetailDialog shows for searches, teachers, stores, bookings,
 * tickets, member info and cards.
 */
package com.huafu.doraemon;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.huafu.doraemon.command.API_command;
import com.huafu.doraemon.data.response.about.InfoTeacherResponse;
import com.huafu.doraemon.data.response.my.BookingOrderListResponse;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import adapter.CardBannerAdapter;
import adapter.TeacherAdapter;
import adapter.TeacherItem;
import adapter.TicketListAdapter;
import api.ApiClient;
import api.ApiRequest;
import app.about.AboutFragment;
import app.account.MyAccountInfoFragment;
import app.account.MyAppointmentRecordFragment;
import app.account.MyFragment;
import app.account.TicketInvalidFragment;
import app.course.FragmentCourseAll;
import app.detail.InfoDetailDialog;
import app.fee.TimeCardChecker;
import app.privacy.PrivacyPolicyFragment;
import app.search.ResultCallback;
import app.search.SearchCriteria;
import app.search.SearchFilterDialogFragment;
import app.store.StoreAltFragment;
import app.store.StoreListFragment;
import app.teacher.TeacherInfoFragment;
import bean.SearchResponse;
import card.CourseItem;
import common.DateUtils;
import config.ApiEvent;
import config.AppConfig;
import entity.SearchFilterResponse;
import model.CourseSchedule;
import model.WalletInfo;
import observer.ObservableHub;
import storeinfo.StoreInfo;
import tab.DateTabController;
import util.Logger;
import util.PrefsUtil;
import util.TimeUtil;

/**
 * The app's one Activity: three main tabs (course schedule, About, My) in a bottom bar, a counted
 * loading overlay, and the services the pages call on their host.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * The constant order must match the order setupTabBar adds the tabs, because a tab position is
     * turned into a Tab by ordinal and back.
     */
    public enum Tab { COURSE, ABOUT, MY }

    /**
     * Maps a fragment class to the broadcast action that makes it reload; a class not listed gets
     * no update broadcast, and since lookup is by exact class a subclass of a listed fragment is
     * not matched.
     */
    private static final Map<Class<?>, String> UPDATE_ACTIONS = new HashMap<>();
    /** What the pages cache for the signed-in member; logout removes it. */
    private static final String[] MEMBER_CACHE_KEYS = {"myWalletWithPointType", "passCardInfos", "invalidTicket",
            "bookingOrderList", "pUserReservedInfos", "scroll_to_this_card_id", "cantDelAccount_fromTicket",
            "cantDelAccount_fromPasscard"};
    /**
     * Shared formatters: SEARCH_DATE reads the dates in search results, SUSPEND_END reads a
     * member's suspension end and SUSPEND_END_SHOWN writes it back out, each with a fixed US
     * locale whatever the device language.
     */
    private static final SimpleDateFormat SEARCH_DATE = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    private static final SimpleDateFormat SUSPEND_END = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SimpleDateFormat SUSPEND_END_SHOWN = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);

    static {
        // Filled once when the class loads; each action string is a constant declared on its
        // fragment.
        UPDATE_ACTIONS.put(FragmentCourseAll.class, FragmentCourseAll.actionUpdateInfo);
        UPDATE_ACTIONS.put(TeacherInfoFragment.class, TeacherInfoFragment.INFO_UPDATE_ACTION);
        UPDATE_ACTIONS.put(StoreListFragment.class, StoreListFragment.updateInfoAction);
        UPDATE_ACTIONS.put(MyAccountInfoFragment.class, MyAccountInfoFragment.actionUpdateInfo);
        UPDATE_ACTIONS.put(MyAppointmentRecordFragment.class, MyAppointmentRecordFragment.ACTION_UPDATE_INFO);
    }

    /**
     * Carries work from the network callback onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fragment tags passed to setNetworkListener, kept in first-added order without duplicates;
     * they are written into the log line when the network returns.
     */
    private final Set<String> networkListeners = new LinkedHashSet<>();
    /**
     * Created by the first setNetworkListener call and unregistered in onDestroy; null until then.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private TabLayout tabBar;
    private View loadingLayout;
    /**
     * Number of showLoading calls not yet matched by hideLoading; the overlay is visible while it
     * is above zero.
     */
    private int loadingCount;
    /**
     * Null until the first tab is shown; loadStores relies on that to show the course tab only
     * once.
     */
    private Tab currentTab;
    /** Set by logout: the My page still shows the member, so it is built afresh when shown next. */
    private boolean memberPageStale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fresco is set up before super.onCreate and setContentView, because its views need the
        // library initialized before they are inflated.
        initFresco();
        super.onCreate(savedInstanceState);
        // Settings come before the layout and the tab bar, since loading them fills AppConfig
        // values such as brandId and starts the request the first tab waits for.
        loadSettings();
        setContentView(R.layout.activity_main);
        loadingLayout = findViewById(R.id.main_loading);
        setupTabBar();
        // Registered as recursive, so child fragments resuming inside a tab page are caught too.
        // Only fragments whose root page belongs to the current tab get the update broadcast, so a
        // page that resumes while its tab is hidden is skipped.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (tabOf(f) == currentTab) {
                    sendUpdate(f);
                }
            }
        }, true);
        // The stacked-page container main_page is visible only while the back stack holds an
        // entry, so it disappears when the last stacked page is popped.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> findViewById(R.id.main_page)
                .setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE));
    }

    @Override
    protected void onDestroy() {
        // The callback exists only after some page asked for network events, so there may be
        // nothing to unregister.
        if (networkCallback != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first pops a stacked page, then returns to the course tab from any other tab; the
        // default handling runs only on the course tab with an empty stack.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (currentTab != Tab.COURSE) {
            switchTab(Tab.COURSE, 0);
        } else {
            super.onBackPressed();
        }
    }

    private void initFresco() {
        // Guards against initializing Fresco a second time when the activity is created again.
        if (Fresco.hasBeenInitialized()) {
            return;
        }
        // Buffer memory chunks, the Java transcoder and disabled native code keep the image
        // pipeline off its native libraries.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(getApplicationContext(), config, null, false);
    }

    private void loadSettings() {
        String baseUrl = PrefsUtil.get(this, "baseUrl", "string");
        // A saved baseUrl overrides the built-in one; an empty or missing value falls back to the
        // R.string.base_url resource.
        AppConfig.baseUrl = TextUtils.isEmpty(baseUrl) ? getString(R.string.base_url) : baseUrl;
        AppConfig.sessionId = PrefsUtil.get(this, "sessionId", "string");
        AppConfig.memberId = PrefsUtil.get(this, "memberId", "string");
        String brandId = PrefsUtil.get(this, "brandId", "string");
        // Without a saved brandId, the value already in AppConfig stays.
        if (!TextUtils.isEmpty(brandId)) {
            AppConfig.brandId = brandId;
        }
        AppConfig.dateTabConfig = new DateTabController.TabConfig(getResources().getInteger(R.integer.date_tab_days));
        // Logged-in state comes only from whether a saved sessionId is non-empty, without asking
        // the server.
        ApiClient.setLoggedIn(!TextUtils.isEmpty(AppConfig.sessionId));
        // Both requests read AppConfig.brandId, so they start only after it has been restored
        // above.
        loadTimeCardConfig();
        loadStores();
    }

    /**
     * The brand's stores: the course tab keeps a remembered store only if it is among them, so it
     * is first shown once they are known.
     */
    private void loadStores() {
        // ApiClient.init runs before the retrofit field is read, as in every request method here.
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "GetSearchFilterAPI");
        ApiRequest.execute("GetSearchFilterAPI", api.getSearchFilter(AppConfig.brandId),
                filter -> {
                    // The map is cleared and refilled, so stores missing from the reply do not
                    // linger.
                    AppConfig.storeMap.clear();
                    for (SearchFilterResponse.Store store : filter.getStores()) {
                        AppConfig.storeMap.put(store.getId(), store.getName());
                    }
                    AppConfig.storeCount = AppConfig.storeMap.size();
                    // The store list counts as enabled only with two or more stores; with one
                    // store, storeCount is 1 and storeListEnabled is false.
                    AppConfig.storeListEnabled = AppConfig.storeCount > 1;
                },
                (code, body, isSuccessful) -> Logger.warn(TAG, "stores " + code + " " + body),
                e -> Logger.warn(TAG, "stores " + e),
                () -> {
                    // Passed as the request's final callback; the null check stops it from
                    // resetting a tab that has already been shown.
                    if (currentTab == null) {
                        showTab(Tab.COURSE);
                    }
                });
    }

    private void loadTimeCardConfig() {
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "TimeCardConfigAPI");
        ApiRequest.execute("TimeCardConfigAPI", api.getTimeCardConfig(AppConfig.brandId),
                config -> {
                    // Only a successful reply writes these, so on failure the earlier AppConfig
                    // values stay.
                    AppConfig.TIME_ENTRY_FEE = config.getEntryFee();
                    AppConfig.TIME_BUFFER_TIME = config.getBufferTime();
                },
                (code, body, isSuccessful) -> Logger.warn(TAG, "time card config " + code + " " + body),
                e -> Logger.warn(TAG, "time card config " + e),
                () -> { });
    }

    private void setupTabBar() {
        tabBar = findViewById(R.id.main_tab_bar);
        // Tabs are added unselected, so the bar's selected position stays -1 until showTab selects
        // one.
        tabBar.addTab(tabBar.newTab().setText(R.string.main_tab_course), false);
        tabBar.addTab(tabBar.newTab().setText(R.string.main_tab_about), false);
        tabBar.addTab(tabBar.newTab().setText(R.string.main_tab_my), false);
        tabBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The position maps to a Tab by ordinal; showTab then finds that position already
                // selected and does the real work.
                showTab(Tab.values()[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The bar floats over the pages; each page keeps a bottom spacer of this height.
        tabBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Measured before layout so the pages have a height to reserve at once; the listener below
        // corrects it after real layout.
        AppConfig.tabSpaceHeight = tabBar.getMeasuredHeight();
        tabBar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only a changed height is stored and broadcast, so repeated layouts at the same
            // height send nothing; setPackage keeps each page-height broadcast inside this app.
            if (v.getHeight() != AppConfig.tabSpaceHeight) {
                AppConfig.tabSpaceHeight = v.getHeight();
                for (String action : new String[]{FragmentCourseAll.actionUpdatePageHeight,
                        TeacherInfoFragment.PAGE_HEIGHT_ACTION, StoreListFragment.updatePageHeightAction,
                        MyAccountInfoFragment.actionUpdatePageHeight, MyAppointmentRecordFragment.ACTION_UPDATE_PAGE_HEIGHT}) {
                    sendBroadcast(new Intent(action).setPackage(getPackageName()));
                }
            }
        });
    }

    /** Shows a main tab; its pages already resumed are told to update now, new ones when they resume. */
    private void showTab(Tab tab) {
        // The bar holds the selected tab. When it shows another position, selecting the right tab
        // makes its listener call showTab again, and that call passes this check. For example, at
        // start the position is -1, so showTab(COURSE) selects position 0 and returns, and the
        // nested call builds the page.
        if (tabBar.getSelectedTabPosition() != tab.ordinal()) {
            tabBar.getTabAt(tab.ordinal()).select(); // the bar's listener comes back here
            return;
        }
        currentTab = tab;
        FragmentManager fm = getSupportFragmentManager();
        Fragment shown = fm.findFragmentByTag(tab.name());
        FragmentTransaction transaction = fm.beginTransaction();
        // After logout, the My page is dropped and rebuilt so it does not keep the previous
        // member's view; clearing the flag makes this happen once per logout.
        if (shown != null && tab == Tab.MY && memberPageStale) {
            memberPageStale = false;
            transaction.remove(shown);
            shown = null;
        }
        // Every other tab's page is hidden, not removed, so it keeps its state for the next
        // switch.
        for (Tab other : Tab.values()) {
            Fragment page = fm.findFragmentByTag(other.name());
            if (page != null && other != tab) {
                transaction.hide(page);
            }
        }
        if (shown == null) {
            // A new page gets no broadcast here; the lifecycle callback sends one when the page
            // resumes, since currentTab already names this tab.
            transaction.add(R.id.main_content, newPage(tab), tab.name());
        } else {
            transaction.show(shown);
        }
        // commitNow applies the change before returning, so the page can be found by tag right
        // after, as switchTab needs, and sendUpdates sees it attached.
        transaction.commitNow();
        // A page that is only shown again stays resumed while hidden and so never fires
        // onFragmentResumed; the updates are sent by walking its fragment tree instead.
        if (shown != null) {
            sendUpdates(shown);
        }
    }

    /**
     * The default branch builds the course page, so COURSE maps to FragmentCourseAll, the type
     * refreshAppointments casts to.
     */
    private static Fragment newPage(Tab tab) {
        switch (tab) {
            case ABOUT:
                return new AboutFragment();
            case MY:
                return new MyFragment();
            default:
                return new FragmentCourseAll();
        }
    }

    /**
     * Climbs to the root fragment and matches its tag with a Tab name, so a nested page belongs to
     * the tab of its root; a root not added under a Tab name, such as a back-stack page, gives
     * null.
     */
    private static Tab tabOf(Fragment fragment) {
        while (fragment.getParentFragment() != null) {
            fragment = fragment.getParentFragment();
        }
        for (Tab tab : Tab.values()) {
            if (tab.name().equals(fragment.getTag())) {
                return tab;
            }
        }
        return null;
    }

    private void sendUpdates(Fragment fragment) {
        // Depth first: a resumed fragment is told at once, then its children are visited;
        // getChildFragmentManager is only called on an added fragment, because it throws for one
        // that is not attached.
        if (fragment.isResumed()) {
            sendUpdate(fragment);
        }
        if (fragment.isAdded()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                sendUpdates(child);
            }
        }
    }

    private void sendUpdate(Fragment fragment) {
        String action = UPDATE_ACTIONS.get(fragment.getClass());
        if (action != null) {
            // setPackage limits the intent to this app, so only its own receivers get it.
            Logger.info(TAG, "send " + action);
            sendBroadcast(new Intent(action).setPackage(getPackageName()));
        }
    }

    public void switchTab(Tab tab, int subTabIndex) {
        showTab(tab);
        Fragment page = getSupportFragmentManager().findFragmentByTag(tab.name());
        // Only the My and About pages have sub-tabs; for the course page subTabs is null and the
        // index is ignored.
        TabLayout subTabs = page instanceof MyFragment ? ((MyFragment) page).getTabLayout()
                : page instanceof AboutFragment ? ((AboutFragment) page).getTabLayout() : null;
        // An index beyond the sub-tab count is ignored instead of throwing, so an index too high
        // just shows the main tab.
        if (subTabs != null && subTabs.getTabAt(subTabIndex) != null) {
            subTabs.getTabAt(subTabIndex).select();
        }
    }

    public void returnToMain(boolean reload) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every stacked page; the pop is
        // asynchronous, so it takes effect after this method returns.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // When already on the course tab, switchTab runs only for reload, which sends the course
        // pages' update broadcasts again through showTab.
        if (reload || currentTab != Tab.COURSE) {
            switchTab(Tab.COURSE, 0);
        }
    }

    public void showLoading() {
        // The overlay starts only on the step from 0 to 1, and nested calls just count; two
        // showLoading calls followed by one hideLoading leave the count at 1 and the overlay up.
        if (loadingCount++ == 0) {
            loadingLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.main_loading_image).startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.progress_loading_animation));
        }
    }

    public void hideLoading() {
        // A hideLoading at count 0 does nothing, so an extra call cannot push the count negative
        // and hide a later overlay early.
        if (loadingCount > 0 && --loadingCount == 0) {
            loadingLayout.setVisibility(View.GONE);
            findViewById(R.id.main_loading_image).clearAnimation();
        }
    }

    /** Records the page; one callback for all pages posts ApiEvent 500 when the connection comes back. */
    public void setNetworkListener(String fragmentTag) {
        // Every caller's tag is recorded, but only the first call creates and registers the
        // callback.
        networkListeners.add(fragmentTag);
        if (networkCallback != null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Set on loss, so only a return after a loss posts the event; the onAvailable that
            // arrives right after registration, when a network is already up, finds lost false and
            // is ignored.
            private boolean lost;

            @Override
            public void onLost(@NonNull Network network) {
                lost = true;
            }

            @Override
            public void onAvailable(@NonNull Network network) {
                if (lost) {
                    lost = false;
                    // Network callbacks run on a connectivity thread, not the main one, so the
                    // event is posted to the main looper before it goes to ObservableHub.
                    mainHandler.post(() -> {
                        Logger.info(TAG, "network back, reload " + networkListeners);
                        ObservableHub.getInstance().post(new ApiEvent(500, "network"));
                    });
                }
            }
        };
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    }

    public void openSearch() {
        new SearchFilterDialogFragment().show(getSupportFragmentManager(), "SearchFilterDialogFragment");
    }

    public void openVoidedTickets() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_page, new TicketInvalidFragment(), "TicketInvalidFragment")
                .addToBackStack("TicketInvalidFragment")
                .commit();
    }

    public void openSetting() {
        // The AppConfig values are set before the dialog is shown; both urls are the current
        // baseUrl plus a path resource.
        AppConfig.SHOW_PRIVACY_POLICY = true;
        AppConfig.PRIVACY_POLICY_URL = AppConfig.baseUrl + getString(R.string.privacy_policy_path);
        AppConfig.TERMS_OF_SERVICE_URL = AppConfig.baseUrl + getString(R.string.terms_of_service_path);
        new PrivacyPolicyFragment().show(getSupportFragmentManager(), "PrivacyPolicyFragment");
    }

    /** MyAccountInfoFragment loads the course cards and passcards, then calls openCardDetail. */
    public void openMyCards() {
        sendBroadcast(new Intent(MyAccountInfoFragment.actionGetCourseAndPasscardInfo).setPackage(getPackageName()));
    }

    public void logout(boolean rememberPwd) {
        // Session and member id are cleared both in preferences and in AppConfig, and ApiClient
        // drops its logged-in state, so later requests go out signed out.
        PrefsUtil.put(this, "sessionId", null, "string");
        PrefsUtil.put(this, "memberId", null, "string");
        // The remember_pwd flag survives only when rememberPwd is true.
        if (!rememberPwd) {
            PrefsUtil.put(this, "remember_pwd", null, "boolean");
        }
        // Every cached member key is cleared, so details built from the cache, such as
        // openCourseDetail and openActivityLog, find nothing after logout.
        for (String key : MEMBER_CACHE_KEYS) {
            PrefsUtil.put(this, key, null, "string");
        }
        AppConfig.sessionId = null;
        AppConfig.memberId = null;
        AppConfig.memberName = null;
        ApiClient.setLoggedIn(false);
        refreshAppointments(); // signed out, the schedule drops its booked-date marks
        // The My page is rebuilt the next time showTab shows it, not now.
        memberPageStale = true;
    }

    /** The booking list was reloaded: the schedule's reserved dates are reloaded with it. */
    public void refreshAppointments() {
        Fragment course = getSupportFragmentManager().findFragmentByTag(Tab.COURSE.name());
        // Nothing happens before the course page has a view; the cast holds because newPage
        // creates FragmentCourseAll for the COURSE tag.
        if (course != null && course.getView() != null) {
            ((FragmentCourseAll) course).loadUserSchedule();
        }
    }

    public void searchCourse(SearchCriteria.Type type, String itemId, String itemName, String storeName, String storeId,
                             String timeStart, String timeEnd, ResultCallback<SearchResponse.Result> callback) {
        Logger.info(TAG, "search " + type + " [" + itemName + "] in [" + storeName + "]");
        // showLoading is balanced by hideLoading, passed as the request's last callback; a
        // successful result goes straight to the caller's callback.
        showLoading();
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "SearchCourseAPI");
        // The search type is sent as its enum constant name.
        ApiRequest.execute("SearchCourseAPI",
                api.searchCourse(AppConfig.brandId, type.name(), itemId, storeId, timeStart, timeEnd),
                callback::onResult,
                (code, body, isSuccessful) -> Logger.warn(TAG, "search " + code + " " + body),
                e -> Logger.warn(TAG, "search " + e),
                this::hideLoading);
    }

    /** One header per date, then one row per class: its time range and name, with teacher and store. */
    public void showSearchResult(List<CourseSchedule> items) {
        ArrayList<String[]> rows = new ArrayList<>();
        // Each day gives a header row from its "yyyy/MM/dd" date shown as month and day, then one
        // row per class; a class from 09:00 to 10:00 gets the left text "09:00 - 10:00".
        for (CourseSchedule day : items) {
            rows.add(new String[]{DateUtils.formatDate(DateUtils.parseDate(day.getDate(), SEARCH_DATE),
                    DateUtils.MONTH_DAY_FORMAT), null});
            for (CourseSchedule.Course course : day.getCourses()) {
                rows.add(new String[]{course.getStartTime() + " - " + course.getEndTime(),
                        joined(course.getName(), course.getTeacherName(), course.getStoreName())});
            }
        }
        showDetail(R.string.detail_search_result, rows, 0);
    }

    /** Looks the teacher up among every teacher the grid shows. */
    public void openTeacherCard(String teacherId) {
        ArrayList<String[]> rows = new ArrayList<>();
        // The teacher list is read from the About page's grid in the current layout, so a teacher
        // is found only once that grid exists; otherwise showDetail falls back to its not-found
        // row.
        RecyclerView grid = findViewById(R.id.about_teacher_list);
        if (grid != null && grid.getAdapter() instanceof TeacherAdapter) {
            for (TeacherItem item : ((TeacherAdapter) grid.getAdapter()).getItems()) {
                InfoTeacherResponse.TeacherBean teacher = item.getTeacher();
                // Every matching item adds a header and its description, so a teacher listed twice
                // shows twice.
                if (teacher.getTeacherId().equals(teacherId)) {
                    rows.add(new String[]{teacher.getName(), null});
                    addRow(rows, teacher.getDescription());
                }
            }
        }
        showDetail(R.string.detail_teacher, rows, 0);
    }

    public void openStoreDetail(String storeCode) {
        showLoading();
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "getStoreInfoAPI");
        // A null code is sent as an empty string; the filter below then keeps every returned
        // store, while a code keeps only the store with that id.
        ApiRequest.execute("getStoreInfoAPI", api.getStoreInfo(AppConfig.brandId, storeCode == null ? "" : storeCode),
                stores -> {
                    ArrayList<String[]> rows = new ArrayList<>();
                    for (StoreInfo store : stores) {
                        if (TextUtils.isEmpty(storeCode) || storeCode.equals(store.getStoreId())) {
                            addStoreRows(rows, store);
                        }
                    }
                    showDetail(R.string.detail_store, rows, 0);
                },
                (code, body, isSuccessful) -> Logger.warn(TAG, "store " + code + " " + body),
                e -> Logger.warn(TAG, "store " + e),
                this::hideLoading);
    }

    /** The store's texts and links, today's status as the store list shows it, then the week's hours. */
    private void addStoreRows(ArrayList<String[]> rows, StoreInfo store) {
        rows.add(new String[]{store.getName(), null});
        addRow(rows, store.getDescription());
        addRow(rows, R.string.store_alt_phone, store.getPhone());
        addRow(rows, R.string.store_alt_address, store.getAddress());
        addRow(rows, R.string.store_alt_email, store.getEmail());
        addRow(rows, R.string.store_alt_website, store.getWebsite());
        addRow(rows, R.string.store_alt_facebook, store.getFacebook());
        addRow(rows, R.string.store_alt_instagram, store.getInstagram());
        addRow(rows, R.string.store_alt_line, store.getLine());
        addRow(rows, R.string.detail_today, StoreAltFragment.todayStatus(this, store));
        rows.add(new String[]{getString(R.string.store_alt_weekly_hours), null});
        // Days run Monday to Sunday in DayOfWeek order; a day missing from the reply, or a store
        // with no weekly hours at all, shows as closed.
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            String hours = getString(R.string.store_close);
            if (store.getWeeklyHours() != null && store.getWeeklyHours().getDays() != null) {
                for (StoreInfo.WeeklyHours.DayHours day : store.getWeeklyHours().getDays()) {
                    // Days match by constant name such as "MONDAY"; if a day appears more than
                    // once, the last entry wins.
                    if (dayOfWeek.name().equals(day.getDayOfWeek())) {
                        hours = StoreAltFragment.formatTime(day.getOpenTime()) + " - " + StoreAltFragment.formatTime(day.getCloseTime());
                    }
                }
            }
            addRow(rows, TimeUtil.getDayOfWeekLabel(dayOfWeek.name()), hours);
        }
    }

    /** The booking's date, time, course, teacher, store and status, as My > Bookings shows them. */
    public void openCourseDetail(String bookingOrderId) {
        ArrayList<String[]> rows = new ArrayList<>();
        // The cached booking list is read from preferences; with nothing saved it parses to null
        // and only the not-found row is shown.
        BookingOrderListResponse cached = new Gson().fromJson(PrefsUtil.getString(this, "bookingOrderList"), BookingOrderListResponse.class);
        if (cached != null) {
            for (BookingOrderListResponse.DataByListBean day : cached.getDataByList()) {
                for (BookingOrderListResponse.DataByListBean.BookingListBean booking : day.getBookingList()) {
                    // Every booking with this id adds its rows; addRow leaves out a time, course
                    // or status that is empty.
                    if (booking.getBookingOrderId().equals(bookingOrderId)) {
                        addRow(rows, R.string.detail_date, DateUtils.formatDate(
                                DateUtils.parseDate(day.getDate(), DateUtils.DATE_FORMAT), DateUtils.MONTH_DAY_FORMAT));
                        addRow(rows, R.string.detail_time, booking.getStartTime());
                        addRow(rows, R.string.detail_course, booking.getTitle());
                        // the second line holds the teacher and the store
                        if (booking.getNewlines() != null && booking.getNewlines().size() > 1) {
                            addRow(rows, R.string.detail_teacher, booking.getNewlines().get(1).getLeft());
                            addRow(rows, R.string.detail_store, booking.getNewlines().get(1).getRight());
                        }
                        // The status row appears only when the booking's tag is shown; otherwise
                        // null is passed, so addRow drops the row.
                        addRow(rows, R.string.detail_status, booking.isShowTag() ? booking.getTag() : null);
                    }
                }
            }
        }
        showDetail(R.string.detail_booking, rows, 0);
    }

    /** The tickets My > Account lists (not pending, refunding or the voided-tickets entry). */
    public void openActivityLog() {
        ArrayList<String[]> rows = new ArrayList<>();
        WalletInfo wallet = new Gson().fromJson(PrefsUtil.getString(this, "myWalletWithPointType"), WalletInfo.class);
        if (wallet != null && wallet.getTickets() != null) {
            List<WalletInfo.Ticket> tickets = wallet.getTickets();
            for (WalletInfo.Ticket ticket : tickets) {
                // The last ticket counts as the voided-tickets entry when its mask id is empty; a
                // ticket with an empty mask id anywhere else in the list is still listed.
                boolean entry = TextUtils.isEmpty(ticket.getMaskId()) && ticket == tickets.get(tickets.size() - 1);
                // Tickets with status -2 and refunding tickets are skipped as well; getRefunding
                // may be null, which Boolean.TRUE.equals treats as false.
                if (entry || ticket.getStatus() == -2 || Boolean.TRUE.equals(ticket.getRefunding())) {
                    continue;
                }
                rows.add(new String[]{joined(ticket.getTitle(), ticket.getName()), null});
                addRow(rows, R.string.detail_period, TicketListAdapter.dates(this, ticket.getStartDate(), ticket.getEndDate()));
                // Points take priority over count, and a ticket with neither above zero shows only
                // its title and period.
                if (ticket.getPoints() > 0) {
                    addRow(rows, R.string.detail_points, String.valueOf(ticket.getPoints()));
                } else if (ticket.getCount() > 0) {
                    addRow(rows, R.string.detail_count, String.valueOf(ticket.getCount()));
                }
            }
        }
        showDetail(R.string.detail_activity_log, rows, 0);
    }

    public void openMyInfo() {
        showLoading();
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "GetMemberInfoAPI");
        // The session id comes from AppConfig, and the name row uses AppConfig.memberName rather
        // than the reply.
        ApiRequest.execute("GetMemberInfoAPI", api.getMemberInfo(AppConfig.brandId, AppConfig.sessionId),
                member -> {
                    ArrayList<String[]> rows = new ArrayList<>();
                    addRow(rows, R.string.detail_name, AppConfig.memberName);
                    // A permanent suspension outranks a dated one; a dated suspension shows only
                    // when its end time is present, read as yyyy-MM-dd HH:mm:ss and shown as
                    // yyyy/MM/dd HH:mm.
                    if (member.isForeverSuspend()) {
                        addRow(rows, getString(R.string.text_suspend_account_expire_forever));
                    } else if (member.isSuspend() && !TextUtils.isEmpty(member.getSuspendEndTime())) {
                        addRow(rows, getString(R.string.text_suspend_account_expire_date, DateUtils.formatDate(
                                DateUtils.parseDate(member.getSuspendEndTime(), SUSPEND_END), SUSPEND_END_SHOWN)));
                    }
                    showDetail(R.string.detail_my_info, rows, 0);
                },
                (code, body, isSuccessful) -> Logger.warn(TAG, "member " + code + " " + body),
                e -> Logger.warn(TAG, "member " + e),
                this::hideLoading);
    }

    /**
     * A header per card with its store text, dates and counts (a time card with its remaining time
     * and entry check, the course card with its courses), opened at the card the banner showed.
     */
    public void openCardDetail(String cardId, int mode, ArrayList<CardBannerAdapter.CardItem> cards,
                               ArrayList<CourseItem> courses, int scrollPosition, boolean flag) {
        Logger.info(TAG, "card detail [" + cardId + "] mode " + mode + " flag " + flag);
        // The saved card id marks the card the dialog opens at.
        String shownCardId = PrefsUtil.getString(this, "scroll_to_this_card_id");
        ArrayList<String[]> rows = new ArrayList<>();
        int shownRow = 0;
        for (CardBannerAdapter.CardItem card : cards) {
            CardBannerAdapter.CardItem.CardType type = card.getCardType();
            // The course card matches the literal id "course"; time and count cards use their own
            // ids, and any other type uses the unlimited id.
            String id = type == CardBannerAdapter.CardItem.CardType.course ? "course"
                    : type == CardBannerAdapter.CardItem.CardType.time ? card.getTimeCardId()
                    : type == CardBannerAdapter.CardItem.CardType.count ? card.getCountCardId() : card.getUnlimitedId();
            if (id != null && id.equals(shownCardId)) {
                // shownRow is the index of that card's header row; if the first card added a
                // header and three rows, a match on the second card gives 4.
                shownRow = rows.size();
            }
            rows.add(new String[]{card.getName(), null});
            if (type == CardBannerAdapter.CardItem.CardType.course) {
                // The course card lists one row per course, then skips the store, date and count
                // rows the other cards get.
                for (CourseItem course : courses) {
                    // An empty access date keeps the course row, with an empty value.
                    rows.add(new String[]{course.getName(), TextUtils.isEmpty(course.getDate()) ? ""
                            : getString(R.string.detail_access_until) + " " + MyAccountInfoFragment.formatDateDots(course.getDate())});
                }
                continue;
            }
            addRow(rows, card.getStoreText());
            // The start value joins dateMain and dateSub with a dot and is left out when dateMain
            // is empty.
            addRow(rows, R.string.detail_start, TextUtils.isEmpty(card.getDateMain()) ? null : card.getDateMain() + "." + card.getDateSub());
            addRow(rows, R.string.detail_expire, card.getExpireDate() == null ? null : MyAccountInfoFragment.formatDateDots(card.getExpireDate()));
            if (type == CardBannerAdapter.CardItem.CardType.time || type == CardBannerAdapter.CardItem.CardType.count) {
                // Time and count cards both show remaining and used, with the remaining amount
                // formatted by TimeCardChecker.
                TimeCardChecker checker = new TimeCardChecker(card.getRemaining());
                addRow(rows, R.string.detail_remaining, checker.formatRemaining());
                addRow(rows, R.string.detail_used, String.valueOf(card.getUsedCount()));
                if (type == CardBannerAdapter.CardItem.CardType.time) {
                    // Only time cards get the entry row, shown as refused when checkCantPass
                    // returns true for the card's inactive amount.
                    addRow(rows, R.string.detail_entry, getString(checker.checkCantPass(card.getInactiveAmt())
                            ? R.string.detail_entry_refused : R.string.detail_entry_allowed));
                }
            }
        }
        showDetail(R.string.detail_my_cards, rows, shownRow);
    }

    /** A "label: value" row, left out when the value is empty. */
    private void addRow(ArrayList<String[]> rows, int labelId, String value) {
        addRow(rows, getString(labelId), value);
    }

    private static void addRow(ArrayList<String[]> rows, String label, String value) {
        if (!TextUtils.isEmpty(value)) {
            rows.add(new String[]{label, value});
        }
    }

    /** A row of text alone, left out when empty. */
    private static void addRow(ArrayList<String[]> rows, String text) {
        if (!TextUtils.isEmpty(text)) {
            // The value is an empty string, not null, which sets a text row apart from a header
            // row.
            rows.add(new String[]{text, ""});
        }
    }

    /** The non-empty parts joined with " · ". */
    private static String joined(String... parts) {
        ArrayList<String> shown = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                shown.add(part);
            }
        }
        // Empty and null parts are dropped before joining, so ("Yoga", null, "Main") gives "Yoga ·
        // Main", and parts that are all empty give an empty string.
        return TextUtils.join(" · ", shown);
    }

    private void showDetail(int titleId, ArrayList<String[]> rows, int scrollPosition) {
        // An empty list gets a single not-found header, so the dialog never opens blank; every
        // failed lookup above ends here.
        if (rows.isEmpty()) {
            rows.add(new String[]{getString(R.string.detail_not_found), null});
        }
        // The scroll position is passed on as the row index to open at, as openCardDetail computes
        // it.
        InfoDetailDialog.create(getString(titleId), rows, scrollPosition)
                .show(getSupportFragmentManager(), "InfoDetailDialog");
    }
}
