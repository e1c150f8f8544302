/*
 * Shows the brand's stores in a list and persists store-derived values to preferences and
 * AppConfig. loadStoreInfo calls the store API, and the success callback passes the result to
 * bindStores. bindStores turns each store into display beans and list items, and records joined ID
 * and phone strings. Every later reload goes through the static messageHandler with message -1,
 * from swipe refresh, from an API event with code 500, or from the info-update broadcast. The
 * observer and receiver are active only between onResume and onPause. onAttach must have stored
 * the context before registration or preference writes.
 */
package app.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bookfastpos.actionfitness.R;
import com.huafu.doraemon.MainActivity;
import com.huafu.doraemon.command.API_command;
import com.huafu.doraemon.data.response.about.InfoStoreResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import base.BaseFragment;
import config.ApiEvent;
import config.AppConfig;
import config.FeatureFlags;
import timeslot.StoreTimeSlot;
import storeinfo.StoreInfo;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import observer.DataObserver;
import observer.ObservableHub;
import api.ApiClient;
import api.ApiRequest;
import adapter.StoreItem;
import adapter.StoreListAdapter;
import util.Logger;
import util.PrefsUtil;
import util.TimeUtil;

public class StoreListFragment extends BaseFragment {
    /**
     * Set in onAttach and used for receiver registration, preference writes and string lookups in
     * bindStores.
     */
    private Context context;
    private StoreListAdapter storeAdapter;
    /**
     * A new receiver is built on each onResume and unregistered in onPause, so at most one is
     * registered at a time in normal lifecycle order.
     */
    private BroadcastReceiver storeReceiver;
    /**
     * Static and created in onCreate. The observer, the refresh listener and the receiver all post to
     * it, so onCreate must have run before any of them fire.
     */
    public static Handler messageHandler;
    private LinearLayout tabSpace;
    public static String updatePageHeightAction = "newpos.starwars.actUpdatePageHeight_AboutStoreList";
    public static String updateInfoAction = "newpos.starwars.actUpdateInfo_About_StoreList";

    /**
     * While the fragment is resumed it gets every event published to ObservableHub. The cast
     * assumes each argument is an ApiEvent. Only code 500 triggers a reload with the overlay, and
     * other codes are just logged.
     */
    private DataObserver dataObserver = new DataObserver() {
        @Override
        public void update(Observable o, Object arg) {
            super.update(o, arg);
            ApiEvent mData = (ApiEvent) arg;
            Log.i("FragmentAboutStoreList", "mData---->>" + mData.getCode());

            if (mData.getCode() == 500) {
                messageHandler.sendEmptyMessage(-1);
            }
        }
    };

    // Stops listening for broadcasts and API events
    @Override
    public void onPause() {
        super.onPause();
        unregisterStoreReceiver();
        ObservableHub.getInstance().deleteObserver(dataObserver);
    }

    // Starts listening for broadcasts and API events
    @Override
    public void onResume() {
        super.onResume();
        registerStoreReceiver();
        ObservableHub.getInstance().addObserver(dataObserver);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            this.context = context;
            // Only a MainActivity gets the network listener. Another context is logged, and any
            // exception is caught, so attaching always completes.
            if (context instanceof MainActivity) {
                MainActivity main = (MainActivity) context;
                main.setNetworkListener("FragmentAboutStoreList");
            } else {
                Logger.error("FragmentAboutStoreList", "context not MainActivity");
            }
        } catch (Exception e) {
            Logger.error("FragmentAboutStoreList", "set netWorkListener:" + e);
        }
    }

    // Sets up the handler that reloads the store list
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new handler replaces the static field each time onCreate runs, so every poster reaches
        // the newest instance. Message -1 is the only one handled, and any other value does
        // nothing.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:
                        loadStoreInfo(true);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about_store_list, container, false);
        SwipeRefreshLayout refreshLayout = v.findViewById(R.id.layout_refresh);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.StoreInfo_Reload);
                // The spinner is cleared at once because loadStoreInfo(true) shows the activity's
                // loading overlay instead.
                messageHandler.sendEmptyMessage(-1);
                refreshLayout.setRefreshing(false);
            }
        });
        // A card click opens the store detail by store code through MainActivity, and it is
        // skipped when the fragment is detached.
        storeAdapter = new StoreListAdapter(new ArrayList<>()) {
            @Override
            public void onItemClick(StoreItem item) {
                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.StoreInfo_StoreInfoCard);
                if (getActivity() != null)
                    ((MainActivity) getActivity()).openStoreDetail(item.getStoreResponse().getStoreCode());

            }
        };

        RecyclerView recyclerView = v.findViewById(R.id.about_store_list);
        recyclerView.setAdapter(storeAdapter);
        tabSpace = v.findViewById(R.id.tab_space);
        // The spacer takes full width at AppConfig.tabSpaceHeight.
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppConfig.tabSpaceHeight);
        tabSpace.setLayoutParams(rllp);

        // The first load passes false, so no overlay is shown. The reload paths through
        // messageHandler pass true.
        loadStoreInfo(false);
        return v;
    }

    /**
     * When showLoading is true the MainActivity overlay is shown first. ApiRequest.execute gets
     * the success, error, exception and finish callbacks, and onLoadFinished hides the overlay
     * even when it was not shown. The request passes AppConfig.brandId with an empty second
     * argument.
     */
    private void loadStoreInfo(boolean showLoading) {
        if (showLoading) {
            if (getActivity() != null) ((MainActivity) getActivity()).showLoading();
        }
        // init runs before the static retrofit field is read to create the API interface.
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest("FragmentAboutStoreList", "getStoreInfoAPI");
        ApiRequest.execute(
                "getStoreInfoAPI",
                api.getStoreInfo(AppConfig.brandId, ""),
                this::onStoresLoaded,
                StoreListFragment::onApiError,
                StoreListFragment::onApiException,
                this::onLoadFinished
        );
    }

    private void onStoresLoaded(ArrayList dataList) {
        bindStores(dataList);
    }

    private static void onApiError(int code, String errString, boolean showErrBackHome) {

    }

    private static void onApiException(Exception e) {

    }

    /**
     * Runs as the finish callback and hides the overlay only while an activity is attached.
     */
    private void onLoadFinished() {
        if (getActivity() != null) ((MainActivity) getActivity()).hideLoading();
    }

    private void registerStoreReceiver() {
        storeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("FragmentAboutStoreList", "[Receive MSG] : " + intent.getAction());
                if (intent.getAction().equals(updatePageHeightAction)) {
                    // Only layout modes 1 and 2 reapply the spacer height. Any other value leaves it
                    // as is.
                    if (AppConfig.layoutMode == 1) {
                        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppConfig.tabSpaceHeight);
                        tabSpace.setLayoutParams(rllp);
                    } else if (AppConfig.layoutMode == 2) {
                        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppConfig.tabSpaceHeight);
                        tabSpace.setLayoutParams(rllp);
                    }
                }else if(intent.getAction().equals(updateInfoAction)){
                    // The message is queued, so the reload runs after onReceive returns, and by
                    // then storeInfoUpdated is already true.
                    messageHandler.sendEmptyMessage(-1);
                    AppConfig.storeInfoUpdated = true;
                }
            }
        };
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(updatePageHeightAction);
        mFilter.addAction(updateInfoAction);
        // The three-argument overload exists from API 33. Apps targeting API 34 must pass an
        // export flag for non-system broadcasts. RECEIVER_NOT_EXPORTED takes these two actions
        // only from this app.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(storeReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(storeReceiver, mFilter);
        }

    }

    /**
     * Rebuilds every derived value from one API result in three passes: it joins IDs and phones
     * while filling the min-book map, it builds one display bean and list item per store, and it
     * writes two comma-separated ID lists. The adapter's items are replaced at the end.
     */
    private void bindStores(@Nullable ArrayList<StoreInfo> storesInfoArrayList) {
        List<StoreItem> mStoreItems = new ArrayList<>();

        // The map is cleared before the null check, so a null result empties it, and the final
        // setItems shows an empty list.
        AppConfig.storesMinBookEnabled.clear();
        if (storesInfoArrayList != null) {
            // The values are joined with "_" and no separator follows the last store, for example
            // stores S1, S2 and S3 give "S1_S2_S3". An empty list stores "" for both keys.
            String pStoreIDs = "", pStorePhones = "";
            for (int i = 0; i < storesInfoArrayList.size(); i++) {
                pStoreIDs += storesInfoArrayList.get(i).getStoreId();
                pStorePhones += storesInfoArrayList.get(i).getPhone();
                boolean minBookEnabled = storesInfoArrayList.get(i).isMinBookEnabled();
                String storeid = storesInfoArrayList.get(i).getStoreId();

                if (i != storesInfoArrayList.size() - 1) {
                    pStoreIDs += "_";
                    pStorePhones += "_";
                }
                // If a store ID repeats, the later store's flag overwrites the earlier one.
                AppConfig.storesMinBookEnabled.put(storeid, minBookEnabled);
                Logger.debug("FragmentAboutStoreList", "storesMinBookEnabled.put[" + AppConfig.storesMinBookEnabled + "]");

            }
            PrefsUtil.put(context, "pStoreID", pStoreIDs, "string");
            PrefsUtil.put(context, "pStorePhone", pStorePhones, "string");

            for (int i = 0; i < storesInfoArrayList.size(); i++) {
                // An existing storePhone is kept. When it is empty it takes the first store's
                // phone, or the next store's phone if that one is empty as well.
                if (TextUtils.isEmpty(AppConfig.storePhone)) {
                    AppConfig.storePhone = storesInfoArrayList.get(i).getPhone();
                }

                InfoStoreResponse dataBean = new InfoStoreResponse();
                dataBean.setStoreId(storesInfoArrayList.get(i).getStoreId());
                dataBean.setName(storesInfoArrayList.get(i).getName());
                dataBean.setDescription(storesInfoArrayList.get(i).getDescription());

                InfoStoreResponse.PhoneBean phoneBean = new InfoStoreResponse.PhoneBean();
                phoneBean.setText(storesInfoArrayList.get(i).getPhone());
                dataBean.setPhone(phoneBean);

                InfoStoreResponse.AddressBean addressBean = new InfoStoreResponse.AddressBean();
                addressBean.setText(storesInfoArrayList.get(i).getAddress());
                dataBean.setAddress(addressBean);

                StoreTimeSlot timeSlotBean = new StoreTimeSlot();
                // Each bean gets exactly one time slot, copied field by field from the store's
                // single timeSlot.
                timeSlotBean.setStartMinute(storesInfoArrayList.get(i).getTimeSlot().getStartMinute());
                timeSlotBean.setEndMinute(storesInfoArrayList.get(i).getTimeSlot().getEndMinute());
                timeSlotBean.setStartHour(storesInfoArrayList.get(i).getTimeSlot().getStartHour());
                timeSlotBean.setEndHour(storesInfoArrayList.get(i).getTimeSlot().getEndHour());
                List<StoreTimeSlot> timeSlotBeanList = new ArrayList<>();
                timeSlotBeanList.add(timeSlotBean);
                dataBean.setTimeSlots(timeSlotBeanList);

                InfoStoreResponse.OpenTimeBean openTimeBean = new InfoStoreResponse.OpenTimeBean();
                String openTime = TimeUtil.formatTwoDigits(storesInfoArrayList.get(i).getBusinessHours().getOpenTime().getHour()) + ":" + TimeUtil.formatTwoDigits(storesInfoArrayList.get(i).getBusinessHours().getOpenTime().getMinute());
                String closeTime = TimeUtil.formatTwoDigits(storesInfoArrayList.get(i).getBusinessHours().getCloseTime().getHour()) + ":" + TimeUtil.formatTwoDigits(storesInfoArrayList.get(i).getBusinessHours().getCloseTime().getMinute());
                // With an open time, the store_status format gets the open or closed label, chosen
                // by TimeUtil.isOpenNow, plus the "open - close" range. Without one it shows the
                // store_noopen_long text.
                openTimeBean.setText(storesInfoArrayList.get(i).getBusinessHours().hasOpenTime() ? (TimeUtil.isOpenNow(context, openTime, closeTime) ? String.format(context.getString(R.string.store_status), context.getString(R.string.store_open), openTime + " - " + closeTime) : String.format(context.getString(R.string.store_status), context.getString(R.string.store_close), openTime + " - " + closeTime)) : context.getString(R.string.store_noopen_long));
                dataBean.setOpenTime(openTimeBean);

                List<InfoStoreResponse.OpenTimeDetailBean> openTimeDetailBeanList = new ArrayList<>();
                for (int j = 0; j < storesInfoArrayList.get(i).getWeeklyHours().getDays().size(); j++) {
                    InfoStoreResponse.OpenTimeDetailBean openTimeDetailBean = new InfoStoreResponse.OpenTimeDetailBean();
                    String week = storesInfoArrayList.get(i).getWeeklyHours().getDays().get(j).getDayOfWeek();
                    String week_openTime = TimeUtil.formatTwoDigits(storesInfoArrayList.get(i).getWeeklyHours().getDays().get(j).getOpenTime().getHour()) + ":" + TimeUtil.formatTwoDigits(storesInfoArrayList.get(i).getWeeklyHours().getDays().get(j).getOpenTime().getMinute());
                    String week_closeTime = TimeUtil.formatTwoDigits(storesInfoArrayList.get(i).getWeeklyHours().getDays().get(j).getCloseTime().getHour()) + ":" + TimeUtil.formatTwoDigits(storesInfoArrayList.get(i).getWeeklyHours().getDays().get(j).getCloseTime().getMinute());
                    // The row for today is bold and uses AppConfig.highlightColor with a "#"
                    // prefix.
                    if (TimeUtil.isToday(week)) {
                        openTimeDetailBean.setStyle("bold");
                        openTimeDetailBean.setColor("#" + AppConfig.highlightColor);
                    }
                    openTimeDetailBean.setDayOfWeek(TimeUtil.getDayOfWeekLabel(week));
                    openTimeDetailBean.setOpenTimeDesc(week_openTime + " - " + week_closeTime);
                    openTimeDetailBeanList.add(openTimeDetailBean);
                }
                dataBean.setOpenTimeDetails(openTimeDetailBeanList);
                dataBean.setEmail(storesInfoArrayList.get(i).getEmail());
                dataBean.setFacebook(storesInfoArrayList.get(i).getFacebook());
                dataBean.setWebsite(storesInfoArrayList.get(i).getWebsite());
                dataBean.setInstagram(storesInfoArrayList.get(i).getInstagram());
                dataBean.setLine(storesInfoArrayList.get(i).getLine());
                dataBean.setStoreImage(storesInfoArrayList.get(i).getStoreImage());
                // The flag is global, so every store gets the same value.
                dataBean.setCourseAccessEnabled(FeatureFlags.isCourseAccessEnabled());
                dataBean.setBookingSignInEnabled(storesInfoArrayList.get(i).isBookingSignInEnabled());
                StoreItem storeItem = new StoreItem(dataBean);
                mStoreItems.add(storeItem);
            }

            // The flag does not vary by store, so ids is either every store ID joined with commas,
            // for example "S1,S2,S3", or empty.
            String ids = "";
            for (int i = 0; i < storesInfoArrayList.size(); i++) {
                if (FeatureFlags.isCourseAccessEnabled()) {
                    if (!TextUtils.isEmpty(ids)) {
                        ids += ",";
                    }
                    ids += storesInfoArrayList.get(i).getStoreId();
                }
            }
            PrefsUtil.put(context, "pEnableCourseAccessStoreIDs", ids, "string");

            // Only stores with booking sign-in are listed, for example if S1 and S3 have it the
            // value is "S1,S3".
            String bookingSignIds = "";
            for (int i = 0; i < storesInfoArrayList.size(); i++) {
                if (storesInfoArrayList.get(i).isBookingSignInEnabled()) {
                    if (!TextUtils.isEmpty(bookingSignIds)) {
                        bookingSignIds += ",";
                    }
                    bookingSignIds += storesInfoArrayList.get(i).getStoreId();
                }
            }
            PrefsUtil.put(context, "pEnableBookingSignInIDs", bookingSignIds, "string");

        }
        // Runs for a null result as well, and then the list is empty.
        storeAdapter.setItems(mStoreItems);
    }

    private void unregisterStoreReceiver() {
        // The field stays null if onResume never ran. The field is not cleared afterwards, so a repeated
        // call fails inside unregisterReceiver, and the exception is caught and logged.
        if (null != storeReceiver) {
            try {
                context.unregisterReceiver(storeReceiver);
            } catch (Exception e) {
                Logger.warn("FragmentAboutStoreList", "[EXCEPTION] e : " + e.getMessage());
            }
        }
    }

}
