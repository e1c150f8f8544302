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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import adapter.CardBannerAdapter;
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
import app.store.StoreListFragment;
import app.teacher.TeacherInfoFragment;
import bean.SearchResponse;
import card.CourseItem;
import config.ApiEvent;
import config.AppConfig;
import entity.SearchFilterResponse;
import model.WalletInfo;
import observer.ObservableHub;
import storeinfo.StoreInfo;
import tab.DateTabController;
import util.Logger;
import util.PrefsUtil;

/**
 * The app's one Activity: three main tabs (course schedule, About, My) in a bottom bar, a counted
 * loading overlay, and the services the pages call on their host.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    public enum Tab { COURSE, ABOUT, MY }

    private static final Map<Class<?>, String> UPDATE_ACTIONS = new HashMap<>();

    static {
        UPDATE_ACTIONS.put(FragmentCourseAll.class, FragmentCourseAll.actionUpdateInfo);
        UPDATE_ACTIONS.put(TeacherInfoFragment.class, TeacherInfoFragment.INFO_UPDATE_ACTION);
        UPDATE_ACTIONS.put(StoreListFragment.class, StoreListFragment.updateInfoAction);
        UPDATE_ACTIONS.put(MyAccountInfoFragment.class, MyAccountInfoFragment.actionUpdateInfo);
        UPDATE_ACTIONS.put(MyAppointmentRecordFragment.class, MyAppointmentRecordFragment.ACTION_UPDATE_INFO);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> networkListeners = new LinkedHashSet<>();
    private ConnectivityManager.NetworkCallback networkCallback;
    private TabLayout tabBar;
    private View loadingLayout;
    private int loadingCount;
    private Tab currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initFresco();
        super.onCreate(savedInstanceState);
        loadSettings();
        setContentView(R.layout.activity_main);
        loadingLayout = findViewById(R.id.main_loading);
        setupTabBar();
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (tabOf(f) == currentTab) {
                    sendUpdate(f);
                }
            }
        }, true);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> findViewById(R.id.main_page)
                .setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE));
    }

    @Override
    protected void onDestroy() {
        if (networkCallback != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (currentTab != Tab.COURSE) {
            switchTab(Tab.COURSE, 0);
        } else {
            super.onBackPressed();
        }
    }

    private void initFresco() {
        if (Fresco.hasBeenInitialized()) {
            return;
        }
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(getApplicationContext(), config, null, false);
    }

    private void loadSettings() {
        String baseUrl = PrefsUtil.get(this, "baseUrl", "string");
        AppConfig.baseUrl = TextUtils.isEmpty(baseUrl) ? getString(R.string.base_url) : baseUrl;
        AppConfig.sessionId = PrefsUtil.get(this, "sessionId", "string");
        AppConfig.memberId = PrefsUtil.get(this, "memberId", "string");
        String brandId = PrefsUtil.get(this, "brandId", "string");
        if (!TextUtils.isEmpty(brandId)) {
            AppConfig.brandId = brandId;
        }
        AppConfig.dateTabConfig = new DateTabController.TabConfig(getResources().getInteger(R.integer.date_tab_days));
        ApiClient.setLoggedIn(!TextUtils.isEmpty(AppConfig.sessionId));
        loadTimeCardConfig();
        loadStores();
    }

    /**
     * The brand's stores: the course tab keeps a remembered store only if it is among them, so it
     * is first shown once they are known.
     */
    private void loadStores() {
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "GetSearchFilterAPI");
        ApiRequest.execute("GetSearchFilterAPI", api.getSearchFilter(AppConfig.brandId),
                filter -> {
                    AppConfig.storeMap.clear();
                    for (SearchFilterResponse.Store store : filter.getStores()) {
                        AppConfig.storeMap.put(store.getId(), store.getName());
                    }
                    AppConfig.storeCount = AppConfig.storeMap.size();
                    AppConfig.storeListEnabled = AppConfig.storeCount > 1;
                },
                (code, body, flag) -> Logger.warn(TAG, "stores " + code + " " + body),
                e -> Logger.warn(TAG, "stores " + e),
                () -> {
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
                    AppConfig.TIME_ENTRY_FEE = config.getEntryFee();
                    AppConfig.TIME_BUFFER_TIME = config.getBufferTime();
                },
                (code, body, flag) -> Logger.warn(TAG, "time card config " + code + " " + body),
                e -> Logger.warn(TAG, "time card config " + e),
                () -> { });
    }

    private void setupTabBar() {
        tabBar = findViewById(R.id.main_tab_bar);
        tabBar.addTab(tabBar.newTab().setText(R.string.main_tab_course), false);
        tabBar.addTab(tabBar.newTab().setText(R.string.main_tab_about), false);
        tabBar.addTab(tabBar.newTab().setText(R.string.main_tab_my), false);
        tabBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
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
        AppConfig.tabSpaceHeight = tabBar.getMeasuredHeight();
        tabBar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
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
        if (tabBar.getSelectedTabPosition() != tab.ordinal()) {
            tabBar.getTabAt(tab.ordinal()).select(); // the bar's listener comes back here
            return;
        }
        currentTab = tab;
        FragmentManager fm = getSupportFragmentManager();
        Fragment shown = fm.findFragmentByTag(tab.name());
        FragmentTransaction transaction = fm.beginTransaction();
        for (Tab other : Tab.values()) {
            Fragment page = fm.findFragmentByTag(other.name());
            if (page != null && other != tab) {
                transaction.hide(page);
            }
        }
        if (shown == null) {
            transaction.add(R.id.main_content, newPage(tab), tab.name());
        } else {
            transaction.show(shown);
        }
        transaction.commitNow();
        if (shown != null) {
            sendUpdates(shown);
        }
    }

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
            Logger.info(TAG, "send " + action);
            sendBroadcast(new Intent(action).setPackage(getPackageName()));
        }
    }

    public void switchTab(Tab tab, int subTabIndex) {
        showTab(tab);
        Fragment page = getSupportFragmentManager().findFragmentByTag(tab.name());
        TabLayout subTabs = page instanceof MyFragment ? ((MyFragment) page).getTabLayout()
                : page instanceof AboutFragment ? ((AboutFragment) page).getTabLayout() : null;
        if (subTabs != null && subTabs.getTabAt(subTabIndex) != null) {
            subTabs.getTabAt(subTabIndex).select();
        }
    }

    public void returnToMain(boolean reload) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (reload || currentTab != Tab.COURSE) {
            switchTab(Tab.COURSE, 0);
        }
    }

    public void showLoading() {
        if (loadingCount++ == 0) {
            loadingLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.main_loading_image).startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.progress_loading_animation));
        }
    }

    public void hideLoading() {
        if (loadingCount > 0 && --loadingCount == 0) {
            loadingLayout.setVisibility(View.GONE);
            findViewById(R.id.main_loading_image).clearAnimation();
        }
    }

    /** Records the page; one callback for all pages posts ApiEvent 500 when the connection comes back. */
    public void setNetworkListener(String fragmentTag) {
        networkListeners.add(fragmentTag);
        if (networkCallback != null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            private boolean lost;

            @Override
            public void onLost(@NonNull Network network) {
                lost = true;
            }

            @Override
            public void onAvailable(@NonNull Network network) {
                if (lost) {
                    lost = false;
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
        PrefsUtil.put(this, "sessionId", null, "string");
        PrefsUtil.put(this, "memberId", null, "string");
        if (!rememberPwd) {
            PrefsUtil.put(this, "remember_pwd", null, "boolean");
        }
        AppConfig.sessionId = null;
        AppConfig.memberId = null;
        ApiClient.setLoggedIn(false);
    }

    /** The booking list was reloaded: the schedule's reserved dates are reloaded with it. */
    public void refreshAppointments() {
        Fragment course = getSupportFragmentManager().findFragmentByTag(Tab.COURSE.name());
        if (course != null && course.getView() != null) {
            ((FragmentCourseAll) course).loadUserSchedule();
        }
    }

    public void searchCourse(SearchCriteria.Type type, String itemId, String itemName, String storeName, String storeId,
                             String timeStart, String timeEnd, ResultCallback<SearchResponse.Result> callback) {
        Logger.info(TAG, "search " + type + " [" + itemName + "] in [" + storeName + "]");
        showLoading();
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "SearchCourseAPI");
        ApiRequest.execute("SearchCourseAPI",
                api.searchCourse(AppConfig.brandId, type.name(), itemId, storeId, timeStart, timeEnd),
                callback::onResult,
                (code, body, flag) -> Logger.warn(TAG, "search " + code + " " + body),
                e -> Logger.warn(TAG, "search " + e),
                this::hideLoading);
    }

    public void showSearchResult(List<?> items) {
        ArrayList<String[]> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            rows.add(new String[]{getString(R.string.detail_course) + " " + (i + 1), null});
            InfoDetailDialog.addRows(rows, items.get(i));
        }
        showDetail(R.string.detail_search_result, rows, 0);
    }

    public void openTeacherCard(String teacherId) {
        ArrayList<String[]> rows = new ArrayList<>();
        for (String key : new String[]{"infoTeacher", "aboutTeachersMore"}) {
            InfoTeacherResponse cached = new Gson().fromJson(PrefsUtil.getString(this, key), InfoTeacherResponse.class);
            if (cached != null && rows.isEmpty()) {
                for (InfoTeacherResponse.TeacherBean teacher : cached.getTeachers()) {
                    if (teacher.getTeacherId().equals(teacherId)) {
                        InfoDetailDialog.addRows(rows, teacher);
                    }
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
        ApiRequest.execute("getStoreInfoAPI", api.getStoreInfo(AppConfig.brandId, storeCode == null ? "" : storeCode),
                stores -> {
                    ArrayList<String[]> rows = new ArrayList<>();
                    for (StoreInfo store : stores) {
                        if (TextUtils.isEmpty(storeCode) || storeCode.equals(store.getStoreId())) {
                            InfoDetailDialog.addRows(rows, store);
                        }
                    }
                    showDetail(R.string.detail_store, rows, 0);
                },
                (code, body, flag) -> Logger.warn(TAG, "store " + code + " " + body),
                e -> Logger.warn(TAG, "store " + e),
                this::hideLoading);
    }

    public void openCourseDetail(String bookingOrderId) {
        ArrayList<String[]> rows = new ArrayList<>();
        BookingOrderListResponse cached = new Gson().fromJson(PrefsUtil.getString(this, "bookingOrderList"), BookingOrderListResponse.class);
        if (cached != null) {
            for (BookingOrderListResponse.DataByListBean day : cached.getDataByList()) {
                for (BookingOrderListResponse.DataByListBean.BookingListBean booking : day.getBookingList()) {
                    if (booking.getBookingOrderId().equals(bookingOrderId)) {
                        rows.add(new String[]{"date", day.getDate()});
                        InfoDetailDialog.addRows(rows, booking);
                    }
                }
            }
        }
        showDetail(R.string.detail_booking, rows, 0);
    }

    public void openActivityLog() {
        ArrayList<String[]> rows = new ArrayList<>();
        WalletInfo wallet = new Gson().fromJson(PrefsUtil.getString(this, "myWalletWithPointType"), WalletInfo.class);
        if (wallet != null && wallet.getTickets() != null) {
            for (WalletInfo.Ticket ticket : wallet.getTickets()) {
                rows.add(new String[]{ticket.getName(), null});
                InfoDetailDialog.addRows(rows, ticket);
            }
        }
        showDetail(R.string.detail_activity_log, rows, 0);
    }

    public void openMyInfo() {
        showLoading();
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "GetMemberInfoAPI");
        ApiRequest.execute("GetMemberInfoAPI", api.getMemberInfo(AppConfig.brandId, AppConfig.sessionId),
                member -> {
                    ArrayList<String[]> rows = new ArrayList<>();
                    rows.add(new String[]{"memberId", AppConfig.memberId});
                    rows.add(new String[]{"name", AppConfig.memberName});
                    InfoDetailDialog.addRows(rows, member);
                    showDetail(R.string.detail_my_info, rows, 0);
                },
                (code, body, flag) -> Logger.warn(TAG, "member " + code + " " + body),
                e -> Logger.warn(TAG, "member " + e),
                this::hideLoading);
    }

    /** Lists the cards (a time card with its remaining time and entry check) and the course cards' courses. */
    public void openCardDetail(String cardId, int mode, ArrayList<CardBannerAdapter.CardItem> cards,
                               ArrayList<CourseItem> courses, int scrollPosition, boolean flag) {
        Logger.info(TAG, "card detail [" + cardId + "] mode " + mode + " flag " + flag);
        ArrayList<String[]> rows = new ArrayList<>();
        ArrayList<Integer> cardRowIndex = new ArrayList<>();
        for (CardBannerAdapter.CardItem card : cards) {
            cardRowIndex.add(rows.size());
            if (card.getCardType() == CardBannerAdapter.CardItem.CardType.course) {
                for (CourseItem course : courses) {
                    rows.add(new String[]{course.getName(), null});
                    InfoDetailDialog.addRows(rows, course);
                }
                continue;
            }
            ArrayList<String[]> cardRows = new ArrayList<>();
            InfoDetailDialog.addRows(cardRows, card);
            rows.add(new String[]{valueOf(cardRows, "name", card.getCardType().name()), null});
            if (card.getCardType() == CardBannerAdapter.CardItem.CardType.time) {
                TimeCardChecker checker = new TimeCardChecker(Double.parseDouble(valueOf(cardRows, "remaining", "0")));
                rows.add(new String[]{getString(R.string.detail_remaining), checker.formatRemaining()});
                rows.add(new String[]{getString(R.string.detail_entry), getString(checker.checkCantPass(0)
                        ? R.string.detail_entry_refused : R.string.detail_entry_allowed)});
            }
            rows.addAll(cardRows);
        }
        showDetail(R.string.detail_my_cards, rows, cardRowIndex.isEmpty() ? 0
                : cardRowIndex.get(Math.max(0, Math.min(scrollPosition, cardRowIndex.size() - 1))));
    }

    private static String valueOf(List<String[]> rows, String label, String fallback) {
        for (String[] row : rows) {
            if (row[0].equals(label)) {
                return row[1];
            }
        }
        return fallback;
    }

    private void showDetail(int titleId, ArrayList<String[]> rows, int scrollPosition) {
        if (rows.isEmpty()) {
            rows.add(new String[]{getString(R.string.detail_not_found), null});
        }
        InfoDetailDialog.create(getString(titleId), rows, scrollPosition)
                .show(getSupportFragmentManager(), "InfoDetailDialog");
    }
}
