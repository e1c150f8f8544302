/*
 * Shows a strip of date tabs, each with a course list, plus a store picker, a search button and a
 * "today" button. The course schedule for the selected date and the member's reservations are
 * fetched over Retrofit. Building the views in onCreateView creates the tabs and restores the
 * remembered store from preferences. A tab change loads that date's courses unless they are
 * already cached, and each response is filtered and put into courseCache, which getCoursesForDate
 * reads. Picking a store, or the actionUpdateInfo broadcast (handled through refreshHandler),
 * reloads the store list, then reservations, then courses 500 ms later. The receiver and observer
 * are registered in onResume and removed in onPause.
 */
package app.course;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bookfastpos.actionfitness.R;
import com.google.gson.Gson;
import com.huafu.doraemon.MainActivity;
import com.huafu.doraemon.command.API_command;
import com.huafu.doraemon.view.rebound.ReboundScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import api.ApiClient;
import base.BaseFragment;
import config.ApiEvent;
import config.AppConfig;
import model.CourseSchedule;
import entity.SearchFilterResponse;
import model.UserScheduleInfo;
import observer.DataObserver;
import observer.ObservableHub;
import picker.FilterPicker;
import app.search.SearchFilterDialogFragment;
import tab.DateTabController;
import util.ErrorDialog;
import util.CoursePagerAdapter;
import util.DialogCallback;
import util.Logger;
import util.NetworkUtils;
import util.PrefsUtil;
import util.TimeUtil;
import util.ViewStyler;

/**
 * Several view and data fields are static, so setControlsEnabled and refreshHandler act on
 * whatever the most recently created view or instance assigned.
 */
public class FragmentCourseAll extends BaseFragment {

	private final static String TAG = "FragmentCourseAll";

	/**
	 * Disabled when the search button is clicked and re-enabled only through enableSearchButton,
	 * which the refreshHandler message 911002 triggers.
	 */
	private static ImageView searchButton;
	private static TextView todayText; //今天
	private TextView dateText; //日期
	// choose store names
	private static TextView storeText;
	/**
	 * Replaced as a whole by handleUserSchedule and cleared when there is no session; it stays
	 * null until the first reservation load.
	 */
	private static ArrayList<UserScheduleInfo.ReservedInfo> reservedInfos;
	/**
	 * Distinct reservation dates in first-seen order, handed to tabController so it can mark the
	 * tabs.
	 */
	private static List<String> reservedDates;
	/**
	 * Keys are picker indexes 0..n-1 in insertion order, matching storeNames key for key; when the
	 * store filter is shown, key 0 maps to a null id meaning all stores.
	 */
	private LinkedHashMap<Integer, String> storeIds = new LinkedHashMap<>();
	/**
	 * Display names under the same indexes as storeIds; its values in order become the picker
	 * items.
	 */
	private LinkedHashMap<Integer, String> storeNames = new LinkedHashMap<>();
	/**
	 * Date in dash-separated form, sent as both the start and end of the course request; it starts
	 * as the tabs' start date and onDateSelected rewrites it.
	 */
	private String selectedDate;
	/**
	 * Taken from the tabs in onCreateView and used as the last day of the reservation query.
	 */
	private String endDate;
	private FilterPicker storePicker = new FilterPicker();
	/**
	 * Keyed by the date with "-" separators; each value holds only courses that had not started
	 * when the response was handled. Cleared when the store changes or message 911001 arrives.
	 */
	private HashMap<String, List<CourseSchedule.Course>> courseCache = new HashMap<>();
	private Context context;
	private CoursePagerAdapter pagerAdapter;
	private BroadcastReceiver storeReceiver;
	private LinearLayout tabSpace;
	/**
	 * Shared by all three clickable views, so one accepted click blocks the others for the next
	 * second as well.
	 */
	private long lastClickTime = 0;
	private DateTabController tabController;

	/**
	 * Store id sent with the course request; null sends no store. Set from the remembered store,
	 * the picker, or SearchFilterDialogFragment on message 911001.
	 */
	private String selectedStoreId;

	/**
	 * Broadcast that resizes tabSpace; handled in storeReceiver only for layout modes 1 to 3.
	 */
	public static String actionUpdatePageHeight = "newpos.starwars.actUpdatePageHeight_CourseAll";
	/**
	 * Broadcast that queues refreshHandler message -1 and marks course data as ready.
	 */
	public static String actionUpdateInfo = "newpos.starwars.actUpdateInfo_CourseAll";
	/**
	 * Static so other code can post 911001, 911002 or -1 to the current instance; created in
	 * onCreate.
	 */
	public static Handler refreshHandler;

	/**
	 * Stays false until setSearchFilter has filled the picker; store clicks before that are only
	 * logged.
	 */
	private boolean filterReady = false;

	// inject api mData
	private DataObserver userInfoObserver = new DataObserver() {
		// Only logs the event type; the observer is attached to ObservableHub in onResume and
		// detached in onPause.
		@Override
		public void update(Observable o, Object data) {
			super.update(o, data);

			// The cast expects every notification to carry an ApiEvent; any other payload throws
			// ClassCastException here.
			ApiEvent event = (ApiEvent) data;
			Log.i(TAG, "mData---->>" + event.getType());
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			long now = System.currentTimeMillis();

			// Example: a click accepted at 5000 ms blocks clicks at 5800 ms, and the next one is
			// accepted after 6000 ms. A blocked click does not move lastClickTime.
			if (now - lastClickTime > 1000) { // 1秒內連點會被擋下
                lastClickTime = now;

                switch (v.getId()) {
                    case R.id.img_search: {
                        Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.CourseList_Search);
                        if (getActivity() != null) {
                            // Blocks repeat taps while the search opens; nothing in this listener
                            // turns it back on.
                            searchButton.setEnabled(false);
                        }
                        ((MainActivity) getActivity()).openSearch();
                        break;
                    }
                    case R.id.txt_book_group_today: {
                        Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.CourseList_Today);
                        tabController.selectToday();
                        break;
                    }

                    case R.id.txt_choose_store: {
                        // The return happens after lastClickTime was updated, so an ignored click
                        // still starts the one-second block.
                        if (!filterReady) {
                            Logger.warn(TAG, "filter info not get ready");
                            return;
                        }

                        // popup dialog to choose store
                        storePicker.setListener(new FilterPicker.FilterListener() {
                            @Override
                            public void onItemSelected(int selectedIndex, String storeName) {
                                // Index 0 is the all-stores entry when the filter is shown. Its
                                // saved name becomes the filter placeholder, which the -1 refresh
                                // later maps back to the all-stores label.
                                if (selectedIndex == 0) {
                                    storeName = getString(R.string.fragment_filter_store);
                                }
                                AppConfig.chooseStoreName = storeName;
                                // Saved so setSearchFilter and onCreateView can restore the choice
                                // on the next load.
                                PrefsUtil.put(context, "StringRememberStoreName", AppConfig.chooseStoreName, "string");
                                Logger.info(TAG, "check remember storeID user click 確定！ 分店中文[" + AppConfig.chooseStoreName + "]");
                                // Example: a 14-character name keeps its first 5 characters and
                                // gains "...", giving 8 characters; a name of 5 or fewer is shown
                                // whole.
                                String displayStoreName = truncate(storeName, 5);
                                ((TextView) v).setText(displayStoreName);

                                // With an empty id map nothing is stored, and selectedStoreId
                                // keeps its previous value. Otherwise index 0 yields a null id
                                // when the filter is shown.
                                if (storeIds != null && storeIds.size() > 0) {
                                    selectedStoreId = storeIds.get(selectedIndex);
                                    AppConfig.chooseStoreId = selectedStoreId;
                                    Logger.info(TAG, "check remember storeID user click 確定！ 分店mSelectedStoreId[" + selectedStoreId + "]");
                                    PrefsUtil.put(context, "StringRememberStoreId", AppConfig.chooseStoreId, "string");

                                    // Cached days belong to the previous store and would otherwise
                                    // be shown again without a reload.
                                    courseCache.clear();
                                }
                                // The store list and reservations are enqueued first. The course
                                // request is posted 500 ms later on the main looper rather than
                                // waiting for either response.
                                loadSearchFilter();
                                loadUserSchedule();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadCourseSchedule();
                                    }
                                }, 500);
                            }
                        });
                        storePicker.show(getChildFragmentManager(), "PickerDialogFragment");
                        break;
                    }

                }
            }

		}
	};

    /**
     * Fetches the store list for the company and rebuilds the picker; 400/401/403 pass the error
     * body on to ErrorDialog, other failures get the generic handling.
     */
    private void loadSearchFilter() {
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "GetSearchFilterAPI");
        // Only the brand id is sent; the answer lists that brand's stores.
        Call<SearchFilterResponse> call = api.getSearchFilter(AppConfig.brandId);
        call.enqueue(new Callback<SearchFilterResponse>() {
            // Both handlers are empty, so closing an error dialog triggers nothing further here.
            private DialogCallback fallback = new DialogCallback() {
                @Override
                public void onDismiss() {

                }

                @Override
                public void onAction(Object data1, Object data2) {

                }
            };

            @Override
            public void onResponse(Call<SearchFilterResponse> call, Response<SearchFilterResponse> response) {
                String json = "";
                Gson gson = null;

                // On a successful status only the branch without an error body fills the picker;
                // the other branch only logs.
                if (response.isSuccessful()) {
                    if (response.errorBody() != null) {

                        try {
                            json = response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        ApiClient.logResponse(TAG, "Response", "GetSearchFilterAPI", response.raw().request().url().toString(), String.valueOf(response.code()), json);
                        Logger.info(TAG, json);
                    } else if (response.errorBody() == null) {
                        if (response.body() != null) {
                            try {
                                gson = new Gson();
                                // The body is serialized back to JSON only for the response log.
                                json = gson.toJson(response.body());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        ApiClient.logResponse(TAG, "Response", "GetSearchFilterAPI", response.raw().request().url().toString(), String.valueOf(response.code()), json);

                        SearchFilterResponse info = response.body();
                        setSearchFilter(info);
                    }
                } else if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        try {
                            json = response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    ApiClient.logResponse(TAG, "Response", "GetSearchFilterAPI", response.raw().request().url().toString(), String.valueOf(response.code()), json);

                    switch (response.code()) {
                        case 400:
                        case 401:
                        case 403:
                            // Inside this branch response.isSuccessful() is always false, so that
                            // argument is false here.
                            new ErrorDialog(getContext(), fallback, true, response.isSuccessful(), json, 1);
                            break;
                        default:
                            new ErrorDialog(getContext(), fallback, false, false, null, 0);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<SearchFilterResponse> call, Throwable t) {
                // A transport failure has no URL or status code, so both are logged as empty
                // strings.
                ApiClient.logResponse(TAG, "Response", "GetSearchFilterAPI", "", "", t.getMessage());

                Logger.info(TAG, "onFailure " + t.getMessage());
                new ErrorDialog(getContext(), fallback, false, false, null, 0);
            }

            // Restores the remembered store, rebuilds storeIds and storeNames from scratch, sets
            // the picker items and selection, and finally sets filterReady.
            private void setSearchFilter(SearchFilterResponse info) {
                // restore remembered store id and name
                String rememberStoreId = PrefsUtil.get(context, "StringRememberStoreId", "string");
                String rememberStoreName = PrefsUtil.get(context, "StringRememberStoreName", "string");

                // A remembered id is used only if AppConfig.storeMap has it as a key and the
                // filter is shown. Otherwise the name becomes "" and the id null.
                if (!isStoreRemembered(rememberStoreId) || !AppConfig.showStoreFilter) {
                    AppConfig.chooseStoreName = "";
                    AppConfig.chooseStoreId = null;

                } else {
                    AppConfig.chooseStoreName = rememberStoreName;
                    AppConfig.chooseStoreId = rememberStoreId;
                }
                Logger.info(TAG, "check remember storeID setSearchFilter  rememberStoreId[" + rememberStoreId + "]  rememberStoreName[" + rememberStoreName + "] ");
                Logger.info(TAG, "check remember storeID setSearchFilter  chooseStoreId[" + AppConfig.chooseStoreId + "]  chooseStoreName[" + AppConfig.chooseStoreName + "] ");
                // truncate passes null through and keeps "", and TextUtils.isEmpty is true for
                // both, so either case shows the placeholder.
                String displayStoreName = truncate(AppConfig.chooseStoreName, 5);

                if (android.text.TextUtils.isEmpty(displayStoreName)) {
                    storeText.setText(R.string.fragment_filter_store);

                } else {
                    storeText.setText(displayStoreName);
                }

                // Cleared first so a repeated load replaces the entries instead of appending.
                storeIds.clear();
                storeNames.clear();

                // With the filter shown, index 0 is the all-stores entry and real stores start at
                // index 1; without it they start at 0.
                if (AppConfig.showStoreFilter) {
                    storeIds.put(0, null);
                    storeNames.put(0, getString(R.string.fragment_all_store));
                }

                if (info != null && !info.getStores().isEmpty()) {

                    for (SearchFilterResponse.Store store : info.getStores()) {
                        // Using the current size as the key keeps keys contiguous. Example: with
                        // the filter shown and stores A and B, the keys become 0 all, 1 A, 2 B.
                        storeIds.put(storeIds.size(), store.getId());
                        storeNames.put(storeNames.size(), store.getName());
                        if (Objects.equals(AppConfig.chooseStoreId, store.getId())) {
                            Logger.info(TAG, "check remember storeID setSearchFilter ID 匹配[" + store.getId() + "] 中文["
                                    + store.getChineseName() + "] ");
                            // Right after the put, size minus 1 is this store's key. If no store
                            // matches, the picker keeps its earlier selection.
                            storePicker.setSelectedIndex(storeNames.size() - 1);
                        }
                    }
                }
                // The values come out in key order, so picker position i matches storeIds key i.
                String[] storeList = storeNames.values().toArray(
                        new String[storeNames.values().size()]);
                storePicker.setItems(storeList);
                // From here on, store clicks open the picker.
                filterReady = true;
            }
        });
    }

	/**
	 * Null gives null. Example with length 5: "Main Street" (11 chars) becomes "Main " plus "...",
	 * while "Gym A" (5 chars) is returned unchanged.
	 */
	public static String truncate(String input, int length) {
		if (input == null) return null;
		return (input.length() > length)
				? (input.substring(0, length) + "...")
				: input;
	}

	/**
	 * A remembered id counts only while the current store map holds it as a key.
	 */
	private static boolean isStoreRemembered(String id) {
		boolean result = AppConfig.storeMap.containsKey(id);
		Logger.info(TAG, "check remember storeID confirm store id  [" + id + "] result ["
				+ result + "]");
		return result;
	}


	/**
	 * Called from onResume; a new receiver object replaces the field each time, and onPause
	 * unregisters it.
	 */
	private void registerStoreReceiver() {

		storeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.info(TAG, "[Receive MSG] : " + intent.getAction());

				if (intent.getAction().equals(actionUpdatePageHeight)) {
					// Layout mode 0 ignores this broadcast.
					if (AppConfig.layoutMode == 1 || AppConfig.layoutMode == 2 || AppConfig.layoutMode == 3) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, AppConfig.tabSpaceHeight);

						tabSpace.setLayoutParams(params);

					}
				} else if (intent.getAction().equals(actionUpdateInfo)) {
					// The message is queued on the main looper, not handled inline, so
					// courseDataReady is already true when case -1 runs its loads.
					refreshHandler.sendEmptyMessage(-1);
					AppConfig.courseDataReady = true;
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(actionUpdatePageHeight);
		intentFilter.addAction(actionUpdateInfo);

		// The three-argument form with an export flag exists from Android 13; RECEIVER_NOT_EXPORTED
		// takes these actions only from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(storeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(storeReceiver, intentFilter);
		}
	}

    // 開啟搜尋按鈕
	private void enableSearchButton() {
		// The 500 ms delay keeps the search button disabled briefly after the message that asks to
		// enable it.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				searchButton.setEnabled(true);
			}
		}, 500);
	}


    //取得課程
	private void handleCourseSchedule(ArrayList<CourseSchedule> info) {
		// Only the first schedule in the list is read. Its date, for example "YYYY/MM/DD", becomes
		// the cache key "YYYY-MM-DD".
		if (info != null && info.size() > 0) {
			String dateKey = info.get(0).getDate().replace("/", "-");
			// An existing entry for the date is dropped and replaced below with the fresh list.
			if (courseCache.containsKey(dateKey)) {
				Logger.debug(TAG, "UPDATE : " + dateKey);
				courseCache.remove(dateKey);
			} else {
				Logger.debug(TAG, "ADD : " + dateKey);
			}

			// 過濾已超過時間的課程
			ArrayList<CourseSchedule.Course> courseList = new ArrayList<>();
			for (int i = 0; i < info.get(0).getCourses().size(); i++) {
				// The start time is joined to the answer's date with "-" turned back into "/" and
				// ":00" seconds added; courses already started are left out.
				boolean started = TimeUtil.isPast(dateKey.replace("-", "/") + " " + info.get(0).getCourses().get(i).getStartTime() + ":00");
				// Started courses are only logged; an empty result still caches an empty list, so
				// the date is not fetched again on reselect.
				if (started) {
					Logger.debug(TAG, "超過課程時間 .... [" + info.get(0).getCourses().get(i).getName() + "] " + info.get(0).getCourses().get(i).getDetail());

				} else {
					courseList.add(info.get(0).getCourses().get(i));
				}
			}
			courseCache.put(dateKey, courseList); // 課程撈好放cache
		}


		// Runs even for a null or empty response, so the pager is refreshed with the tab dates
		// every time.
		pagerAdapter.setDates(tabController.getTabDates());
	}

	/**
	 * The response body must be non-null, because getReservedInfos is called on it without a
	 * check.
	 */
	private void handleUserSchedule(UserScheduleInfo info) {
		// Rebuilt on every call, so reservations and dates from an earlier response don't remain.
		reservedDates = new ArrayList<>();
		reservedInfos = new ArrayList<>();
		if (info.getReservedInfos() != null && info.getReservedInfos().size() > 0) {
			for ( int i=0 ; i < info.getReservedInfos().size() ; i++) {
				reservedInfos.add(info.getReservedInfos().get(i));
			}
			if (reservedInfos != null && reservedInfos.size() > 0) {
				for ( int i=0 ; i < reservedInfos.size() ; i++) {
					// filter duplicate dates
					String reservedDate = reservedInfos.get(i).getDate();

					// The linear contains check keeps each date once; three reservations on two
					// days give two entries.
					if (!reservedDates.contains(reservedDate)) {
						reservedDates.add(reservedInfos.get(i).getDate());
					}
				}
			}
		}

		tabController.setReservedDates(reservedDates);

		Gson gson = new Gson();

		// An empty list is stored as "[]". Later readers of "pUserReservedInfos" see the most
		// recent response.
		String reservedInfosJson = gson.toJson(reservedInfos);

		PrefsUtil.put(getContext(), "pUserReservedInfos", reservedInfosJson, "string");
	}
    //選取日期
	private void onDateSelected(String selectedDate) {
		String[] arrayDateTime = selectedDate.split("/");
		this.selectedDate = arrayDateTime[0] + "-" + arrayDateTime[1] + "-" + arrayDateTime[2].substring(0, 2);
		Logger.info(TAG, "-> Select : " + this.selectedDate);
		if (courseCache.containsKey(this.selectedDate)) {
			Logger.debug(TAG, "PASS : " + this.selectedDate);
		} else {
			// Dates are not fetched until the actionUpdateInfo broadcast has set courseDataReady;
			// before that, selecting an uncached tab does nothing.
			if(AppConfig.courseDataReady)
			loadCourseSchedule();
		}
	}

	/**
	 * The argument is inverted: true disables the three controls and false enables them.
	 * Exceptions, such as views not yet created, are only printed.
	 */
	public static void setControlsEnabled(boolean isEnabled) {
		try {
			storeText.setEnabled(!isEnabled);
			searchButton.setEnabled(!isEnabled);
			todayText.setEnabled(!isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unregistering a receiver that is not registered throws; that is caught and logged.
	 */
	private void unregisterStoreReceiver() {
		if (storeReceiver != null) {
			try {
				context.unregisterReceiver(storeReceiver);
			} catch (Exception e) {
				Logger.debug(TAG, "[EXCEPTION] e : " + e.getMessage());
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterStoreReceiver();
		ObservableHub.getInstance().deleteObserver(userInfoObserver);
	}

	@Override
	public void onResume() {
		super.onResume();
		registerStoreReceiver();
		ObservableHub.getInstance().addObserver(userInfoObserver);
	}

	//課程列表
	public void loadCourseSchedule() {

		if (!NetworkUtils.isConnected(getContext(), 0)) {
			return;
		}


		if (getActivity() != null) {
			((MainActivity) getActivity()).showLoading();
		}

		boolean hasLoggedIn = false;

		ApiClient.setLoggedIn(hasLoggedIn);

		ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest(TAG, "GetCourseScheduleByDateAPI");
        // The four trailing nulls leave the remaining filters unset; selectedStoreId may also be
        // null.
        Call<ArrayList<CourseSchedule>> call = api.getCourseScheduleByDate(AppConfig.brandId, selectedDate, selectedDate, selectedStoreId, null, null, null, null);
        call.enqueue(new Callback<ArrayList<CourseSchedule>>() {
            @Override
            public void onResponse(Call<ArrayList<CourseSchedule>> call, Response<ArrayList<CourseSchedule>> response) {
                String json = "";
                Gson gson = null;

                if (response.isSuccessful()) {
                    if (response.errorBody() != null) {

                        try {
                            json = response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        ApiClient.logResponse(TAG, "Response", "GetCourseScheduleByDateAPI", response.raw().request().url().toString(), String.valueOf(response.code()), json);
                        Logger.info(TAG, json);
                    } else if (response.errorBody() == null) {
                        if (response.body() != null) {
                            try {
                                gson = new Gson();
                                json = gson.toJson(response.body());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        ApiClient.logResponse(TAG, "Response", "GetCourseScheduleByDateAPI", response.raw().request().url().toString(), String.valueOf(response.code()), json);

                        ArrayList<CourseSchedule> info = response.body();
                        handleCourseSchedule(info);
                    }
                } else if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        try {
                            json = response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    ApiClient.logResponse(TAG, "Response", "GetCourseScheduleByDateAPI", response.raw().request().url().toString(), String.valueOf(response.code()), json);

                }

                // Hiding goes through the context saved in onAttach, which is cast to
                // MainActivity.
                if (getActivity() != null) {
                    ((MainActivity) context).hideLoading();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<CourseSchedule>> call, Throwable t) {
                ApiClient.logResponse(TAG, "Response", "GetCourseScheduleByDateAPI", "", "", t.getMessage());

                Logger.info(TAG, "onFailure " + t.getMessage());
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).hideLoading();
                }
            }
        });
    }

	/**
	 * With no session id it clears reservation state locally and sends no request. Otherwise it
	 * fetches this member's reservations from the tabs' start date through endDate.
	 */
	public void loadUserSchedule() {
		if (TextUtils.isEmpty(AppConfig.sessionId)) {
			// The stored selected course date is reset to "" so nothing carries over from a
			// signed-in state.
			PrefsUtil.put(getContext(), "selectedCourseDate", "", "string");
			if (reservedInfos != null) {
				reservedInfos.clear();
			}

			// A fresh empty list is handed to the tabs so no reservation marks remain.
			reservedDates = new ArrayList<>();
			tabController.setReservedDates(reservedDates);

		} else {
			if (!NetworkUtils.isConnected(getContext(), 0)) {
				return;
			}

			if (getActivity() != null) {
				((MainActivity) getActivity()).showLoading();
			}

			ApiClient.init();
            API_command api = ApiClient.retrofit.create(API_command.class);
            ApiClient.logRequest(TAG, "GetCourseScheduleByDate_userInfo");
            // The tabs' start date and the end date kept in onCreateView.
            Call<UserScheduleInfo> call = api.getCourseScheduleByDate_userInfo(AppConfig.brandId, AppConfig.memberId, tabController.getStartDate(), endDate);
            call.enqueue(new Callback<UserScheduleInfo>() {
                @Override
                public void onResponse(Call<UserScheduleInfo> call, Response<UserScheduleInfo> response) {
                    String json = "";
                    Gson gson = null;

                    if (response.isSuccessful()) {
                        if (response.errorBody() != null) {

                            try {
                                json = response.errorBody().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            ApiClient.logResponse(TAG, "Response", "GetCourseScheduleByDate_userInfo", response.raw().request().url().toString(), String.valueOf(response.code()), json);
                            Logger.info(TAG, json);
                        } else if (response.errorBody() == null) {
                            if (response.body() != null) {
                                try {
                                    gson = new Gson();
                                    json = gson.toJson(response.body());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            ApiClient.logResponse(TAG, "Response", "GetCourseScheduleByDate_userInfo", response.raw().request().url().toString(), String.valueOf(response.code()), json);

                            UserScheduleInfo info = response.body();
                            handleUserSchedule(info);
                        }
                    } else if (!response.isSuccessful()) {
                        if (response.errorBody() != null) {
                            try {
                                json = response.errorBody().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        ApiClient.logResponse(TAG, "Response", "GetCourseScheduleByDate_userInfo", response.raw().request().url().toString(), String.valueOf(response.code()), json);

                    }

                    if (getActivity() != null) {
                        ((MainActivity) context).hideLoading();
                    }
                }

                @Override
                public void onFailure(Call<UserScheduleInfo> call, Throwable t) {
                    ApiClient.logResponse(TAG, "Response", "GetCourseScheduleByDate_userInfo", "", "", t.getMessage());

                    Logger.info(TAG, "onFailure " + t.getMessage());
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).hideLoading();
                    }
                }
            });
        }
	}

	/**
	 * The date must use the dash form of the cache keys. A missing date gives a new empty list
	 * that is not stored in the cache.
	 */
	public List<CourseSchedule.Course> getCoursesForDate(String date) {
		if (courseCache.containsKey(date)) {
			return courseCache.get(date);
		} else {
			return new ArrayList<CourseSchedule.Course>();
		}
	}

	/**
	 * Returns the field itself, which may be null before the first reservation load.
	 */
	public ArrayList<UserScheduleInfo.ReservedInfo> getReservedInfos() {
		return reservedInfos;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept for preferences, receiver registration and the MainActivity casts in the request
		// callbacks.
		this.context = context;
		try {
			if (context instanceof MainActivity)
                ((MainActivity) context).setNetworkListener(TAG);
			else
				Logger.warn(TAG, "context not MainActivity");
		} catch (Exception e) {
			Logger.warn(TAG, "set netWorkListener:" + e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 頁面更新
		refreshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// Clears the cache and takes the store from the search dialog, but starts no
					// reload itself.
					case 911001:
						courseCache.clear();
						// update selected store
						selectedStoreId = SearchFilterDialogFragment.getSelectedStoreId();
						break;
					case 911002:
						enableSearchButton();
						break;

					case -1:
						Logger.warn(TAG, "check remember storeID Cfg.REFRESH_LAYOUT ALL");
						// An empty store name becomes the placeholder so the label is never blank.
						if (TextUtils.isEmpty(AppConfig.chooseStoreName)) {
							AppConfig.chooseStoreName = getString(R.string.fragment_filter_store);
						}
						// 更新文字
						String displayStore =
								truncate(AppConfig.chooseStoreName, 5);
						storeText.setText(displayStore);
						String currentText = storeText.getText().toString();
						// The placeholder is compared as the all-stores label, because that is the
						// name picker index 0 carries.
						if (currentText.equals(getString(R.string.fragment_filter_store))) {
							currentText = getString(R.string.fragment_all_store);
						}

						String showText = storePicker.getSelectedText();

						// The picker is moved only when both labels are non-empty and differ; if
						// the label is not among the store names, index 0 is chosen.
						if (!TextUtils.isEmpty(currentText) && !TextUtils.isEmpty(showText) && !showText.equals(currentText) && storeNames != null) {
							List<String> values = new ArrayList<>(storeNames.values());
							Logger.warn(TAG, "check remember storeID Cfg.REFRESH_LAYOUT storeList 長度" + values.size());

							// check store
							int index = values.indexOf(currentText);
							if (index >= 0) {
								storePicker.setSelectedIndex(index);
							} else {
								storePicker.setSelectedIndex(0);
							}
						}
						// Same order as a picker selection: store list, reservations, then courses
						// 500 ms later.
						loadSearchFilter();
						loadUserSchedule();

						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								loadCourseSchedule();
							}
						}, 500);

						break;
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

		View view = inflater.inflate(R.layout.fragment_course_all, container, false);

		// choose store text with click event
		storeText = (TextView) view.findViewById(R.id.txt_choose_store);
		// The placeholder stays until setSearchFilter replaces it with the remembered store.
		storeText.setText(getString(R.string.fragment_filter_store));
		storeText.setVisibility(AppConfig.showStoreFilter ? View.VISIBLE : View.GONE);

		storeText.setOnClickListener(clickListener);
		// Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
		ViewStyler.tintDrawables(storeText, Color.parseColor(AppConfig.storeFilterColor));
		storeText.setTextColor(Color.parseColor(AppConfig.storeFilterColor));

		searchButton = (ImageView) view.findViewById(R.id.img_search);
		searchButton.setOnClickListener(clickListener);
		ViewStyler.tint(searchButton, Color.parseColor(AppConfig.themeColor));

		dateText = (TextView) view.findViewById(R.id.txt_book_group_choose_date);

		todayText = (TextView) view.findViewById(R.id.txt_book_group_today);
		todayText.setTextColor(Color.parseColor(AppConfig.themeColor));

		todayText.setOnClickListener(clickListener);

		ReboundScrollView scroller = (ReboundScrollView) view.findViewById(R.id.scroller);

		FragmentTabHost tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		// The host must be set up before tabController.buildTabs adds tabs to it.
		tabHost.setup(getContext(), getChildFragmentManager(), android.R.id.tabcontent);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {

				// The EMPTY tab is skipped entirely: no analytics, no date text and no load.
				if (tabId.equals(FilterTab.EMPTY.name())) return;

				//記錄點選第幾日
				Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.CourseList_DateSelector);

				dateText.setText(tabId);

				onDateSelected(tabId);
			}
		});

		pagerAdapter = new CoursePagerAdapter(getChildFragmentManager());

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		// Keep all tabs active
		pager.setOffscreenPageLimit(7);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Needs the context saved in onAttach and the scroller, host and pager found above.
		tabController = new DateTabController(context, scroller, tabHost, pager);

		tabController.setTabConfig(AppConfig.dateTabConfig);

		final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);

		setupRefreshLayout(refreshLayout);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.CourseList_Reload);
				// The swipe spinner stops at once; the loads show progress through showLoading
				// instead.
				refreshLayout.setRefreshing(false);

				loadUserSchedule();

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						loadCourseSchedule();
					}
				}, 500);
			}
		});

		// Tabs must be built before the start and end dates are read below.
		tabController.buildTabs();

		selectedDate = tabController.getStartDate();
		endDate = tabController.getEndDate();

		// adjust chooseStoreId and selectedStoreId
		String chooseStoreId = PrefsUtil.get(context, "StringRememberStoreId", "string");
		String chooseStoreName = PrefsUtil.get(context, "StringRememberStoreName", "string");

		// When the filter is hidden the remembered store is ignored. Unlike setSearchFilter, it is
		// not checked against the store map here.
		if (!AppConfig.showStoreFilter) {
			AppConfig.chooseStoreName = "";
			AppConfig.chooseStoreId = null;
		} else {
			AppConfig.chooseStoreName = chooseStoreName;
			AppConfig.chooseStoreId = chooseStoreId;
		}
		Logger.debug(TAG, "check remember storeID onCreateView  rememberStoreId[" + chooseStoreId + "]  rememberStoreName[" + chooseStoreName + "] ");
		Logger.debug(TAG, "check remember storeID onCreateView  chooseStoreId[" + AppConfig.chooseStoreId + "]  chooseStoreName[" + AppConfig.chooseStoreName + "] ");

		selectedStoreId = AppConfig.chooseStoreId;

		// Layout modes 0 to 2 pad the pager bottom by the tab space height; other modes get no
		// padding.
		switch (AppConfig.layoutMode) {
			case 0:
			case 1:
			case 2:
				pager.setPadding(0, 0, 0, AppConfig.tabSpaceHeight);
				break;
		}

		tabSpace = (LinearLayout) view.findViewById(R.id.tab_space);

		// The spacer gets the same height in every layout mode; the resize broadcast changes it
		// later only in modes 1 to 3.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, AppConfig.tabSpaceHeight);
		tabSpace.setLayoutParams(params);

		// Mode 0 keeps the layout's own background for the spacer.
		if (AppConfig.layoutMode != 0) {
			tabSpace.setBackgroundColor(getContext().getResources().getColor(R.color.color_tag_pending_layout_background));
		}
		return view;
	}

	/**
	 * The name of EMPTY is a tab id that the tab change listener ignores.
	 */
	enum FilterTab {
		EMPTY
	}

}
