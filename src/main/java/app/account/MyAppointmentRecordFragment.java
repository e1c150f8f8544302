/*
 * Shows a month calendar of the user's bookings, with the booked courses for the selected day
 * listed below it. Month navigation moves a month cursor (yearMonth) and then calls
 * loadBookingOrders. That method either fetches the month from the server or, when offline, reads
 * the last cached JSON from preferences. applyBookingOrders turns the response into CourseItem
 * lists keyed by date string, marks booking days on the calendar adapter and shows the selected
 * day's list. Reloads from view creation, pull-to-refresh, an observable-hub 500 event or an
 * update broadcast all go through message -1 on the static handler. The broadcast receiver and the
 * observer are added in onResume and removed in onPause.
 */
package app.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bookfastpos.actionfitness.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huafu.doraemon.MainActivity;
import com.huafu.doraemon.command.API_command;
import com.huafu.doraemon.data.response.my.BookingOrderListResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import base.BaseFragment;
import adapter.CourseListAdapter;
import adapter.CourseListAdapter.CourseItem;
import action.ActionData;

import config.AppConfig;
import config.ApiEvent;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import observer.ObservableHub;
import observer.DataObserver;
import api.ApiClient;
import api.ApiRequest;
import util.ActionDialog;
import util.ErrorDialog;
import common.CalendarAdapter;
import util.ColorHelper;
import common.DateUtils;
import util.DialogCallback;
import util.Logger;
import util.NetworkUtils;
import util.PrefsUtil;
import util.ViewStyler;

public class MyAppointmentRecordFragment extends BaseFragment {
    /**
     * Static and replaced in every onCreate, so the observer, receiver and refresh listener all
     * reach the most recently created instance; only message -1 is handled, and it reloads
     * bookings.
     */
    public static Handler handler;
    /**
     * Month sent to the booking list request, in "yyyy-MM" form; only shiftMonth writes it, and
     * being static it is shared by every instance.
     */
    private static String yearMonth; //第幾個月
    private BroadcastReceiver receiver; //for FragmentMyAppointmentRecord Receiver
    private Context context;
    public static String ACTION_UPDATE_PAGE_HEIGHT = "newpos.starwars.actUpdatePageHeight_MyAppointmentRecord";
    public static String ACTION_UPDATE_INFO = "newpos.starwars.actUpdateInfo_MyAppointmentRecord";
    public static int pendingPosition;
    /**
     * Grid index of the day cell currently drawn as selected; a static int, so it starts at 0 and
     * survives across instances; the day click handler reads it to restore the previous cell.
     */
    public static int selectedPosition;
    /**
     * Day key used to look up bookingsByDate; starts as today's date in DateUtils.DATE_FORMAT when
     * the class is initialised, and the click handler rebuilds it as year, two-digit month and
     * two-digit day joined by dashes.
     */
    public static String selectedDate = DateUtils.currentDate(DateUtils.DATE_FORMAT);
    /**
     * Dates of the response's list entries in server order; updateSelectionRange reads the first
     * and last entries, so the order matters.
     */
    private List<String> dateList = new ArrayList<>();
    /**
     * Date string to the CourseItems booked that day; cleared and refilled only when a response
     * carries a non-empty data list.
     */
    private HashMap<String, ArrayList<CourseItem>> bookingsByDate = new HashMap<>();
    /**
     * Fixed at construction and used as "today" for headers, the adapter's initial selection and
     * resetToToday.
     */
    private Calendar todayCalendar = Calendar.getInstance();
    /**
     * Month cursor moved by shiftMonth; its formatted value becomes yearMonth.
     */
    private Calendar currentCalendar = Calendar.getInstance();
    private ImageView prevMonthButton;
    private ImageView nextMonthButton;
    private TextView monthTitleView;
    private TextView dateTitleView;
    private GridView calendarGrid;
    private CalendarAdapter calendarAdapter;
    private CourseListAdapter courseAdapter;
    private LinearLayout tabSpace;
    /**
     * Theme colour, parsed once per view creation, that is given back to today's day label when
     * its cell is deselected.
     */
    private int todayColor;

    /**
     * Active only between onResume and onPause; arg is cast to ApiEvent, so any other argument
     * type throws ClassCastException.
     */
    private DataObserver dataObserver = new DataObserver() {
        @Override
        public void update(Observable o, Object arg) {
            super.update(o, arg);
            ApiEvent event = ((ApiEvent) arg);
            Log.i("FragmentMyAppointmentRecord","mData---->>"+event.getCode());
            // A 500 code from any API event triggers a fresh load of the month through the
            // handler.
            if(event.getCode() == 500){
                handler.sendEmptyMessage(-1);
            }
        }
    };

    /**
     * Handles the previous, next and today controls; all three end in loadBookingOrders, while any
     * other view id returns before loading.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.pre_month) {
                // yearMonth is shifted before the adapter moves, so the request and the grid stay
                // on the same month.
                shiftMonth(-1);
                calendarAdapter.moveToPreviousMonth();
                // The adapter's month is 1-based and setMonthHeader expects a 0-based Calendar
                // month, hence the minus one; an adapter month of "3" becomes 2, which selects the
                // March title.
                setMonthHeader(monthTitleView,
                        Integer.valueOf(calendarAdapter.getYear()),
                        Integer.valueOf(calendarAdapter.getMonth())-1);
            } else if (id == R.id.next_month) {

                shiftMonth(1);
                calendarAdapter.moveToNextMonth();
                setMonthHeader(monthTitleView,
                        Integer.valueOf(calendarAdapter.getYear()),
                        Integer.valueOf(calendarAdapter.getMonth())-1);
            } else if (id == R.id.txt_today) {
                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.MyBooking_Today);

                // resetToToday fixes the headers and the selection, and shiftMonth(0) resets
                // currentCalendar to now so that yearMonth matches today's month for the load
                // below.
                resetToToday();
                shiftMonth(0);
            } else {
                return;
            }
            loadBookingOrders();
        }
    };

    private AdapterView.OnItemClickListener dayClickListener = new AdapterView.OnItemClickListener() {
        SimpleDateFormat format = DateUtils.DATE_FORMAT;

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.MyBooking_Date);

            int firstValid = calendarAdapter.getFirstValidIndex();
            int lastValid = calendarAdapter.getLastValidIndex();
            // Only cells of the shown month react to a click
            if (!(position + 7 < firstValid || position > lastValid - 7)) {

                // The day label may carry text after a dot, so only the part before the first "."
                // is parsed and zero-padded; a label of "5" becomes "05", and a non-numeric label
                // throws NumberFormatException.
                String rawDay = calendarAdapter.getDayLabel(position).split("\\.")[0];
                String day = String.format("%02d",Long.parseLong(rawDay));
                // For adapter month "3" and day label "5" this builds "<year>-03-05", the same
                // shape as the keys in bookingsByDate.
                selectedDate = calendarAdapter.getYear()+"-"+String.format("%02d",Long.parseLong(calendarAdapter.getMonth()))+"-"+day;

                setDateHeader(dateTitleView, DateUtils.parseDate(selectedDate, DateUtils.DATE_FORMAT));
                // A day with no bookings gets an empty list, so the adapter is cleared rather than
                // keeping the previous day's cards.
                ArrayList<CourseItem> booking = bookingsByDate.containsKey(selectedDate)
                        ? bookingsByDate.get(selectedDate)
                        : new ArrayList<>();
                courseAdapter.setItems(booking);
                // getGridItemView returns the on-screen child when the index is visible; otherwise
                // it returns a newly built view that is not part of the grid.
                ViewGroup currentCell = (ViewGroup) getGridItemView(position, calendarGrid);
                // Assumes the cell layout nests a container as child 0 of child 0, holding a
                // selection marker at index 1 and the day label at index 2; changing that layout
                // breaks these casts.
                ViewGroup selectedContainer = (ViewGroup) ((ViewGroup) currentCell.getChildAt(0)).getChildAt(0);
                selectedContainer.getChildAt(1).setVisibility(View.VISIBLE);
                TextView selectedLabel = (TextView) selectedContainer.getChildAt(2);
                selectedLabel.setTextColor(ContextCompat.getColor(context, R.color.color_calendar_day_select));
                // The old cell is restored only when a different cell was clicked: its marker is
                // hidden and its label recoloured.
                int previousPosition = selectedPosition;
                if (previousPosition != position) {
                    ViewGroup previousCell = (ViewGroup) getGridItemView(previousPosition, calendarGrid);
                    ViewGroup unselectedContainer = (ViewGroup) ((ViewGroup) previousCell.getChildAt(0)).getChildAt(0);
                    unselectedContainer.getChildAt(1).setVisibility(View.GONE);
                    // The listed indices are the first and last column of each 7-wide row (13 is
                    // row 1, column 13 % 7 = 6), which take the holiday colour. Other cells take
                    // the normal content colour, unless the cell is today, which takes the theme
                    // colour.
                    if (selectedPosition == 0 || selectedPosition == 6 || selectedPosition == 7
                            || selectedPosition == 13 || selectedPosition == 14 || selectedPosition == 20
                            || selectedPosition == 21 || selectedPosition == 27 || selectedPosition == 28
                            || selectedPosition == 34 || selectedPosition == 35) {
                        ((TextView) unselectedContainer.getChildAt(2)).setTextColor(ContextCompat.getColor(context, R.color.color_calendar_day_holiday));
                    }else if(!format.format(Calendar.getInstance().getTime()).equals(calendarAdapter.getYear()+"-"+String.format("%02d",Long.parseLong(calendarAdapter.getMonth()))+"-"+String.format("%02d",Long.parseLong(calendarAdapter.getDayLabel(selectedPosition).split("\\.")[0])))){
                        ((TextView) unselectedContainer.getChildAt(2)).setTextColor(ContextCompat.getColor(context, R.color.color_calendar_day_content));
                    }else {
                        ((TextView) unselectedContainer.getChildAt(2)).setTextColor(todayColor);
                    }

                }
                // When the same cell is clicked again on screen, its marker was already made
                // visible above on that same view, so the handler stops here and the cell stays
                // selected.
                if(selectedPosition == position){
                    ViewGroup samePrevCell = (ViewGroup) getGridItemView(selectedPosition, calendarGrid);
                    ViewGroup samePrevContainer = (ViewGroup) ((ViewGroup) samePrevCell.getChildAt(0)).getChildAt(0);
                    if(samePrevContainer.getChildAt(1).getVisibility() == View.VISIBLE){
                        return;
                    }
                    samePrevContainer.getChildAt(1).setVisibility(View.GONE);
                    TextView samePrevLabel = (TextView) samePrevContainer.getChildAt(2);
                    if (selectedPosition == 0 || selectedPosition == 6 || selectedPosition == 7
                            || selectedPosition == 13 || selectedPosition == 14 || selectedPosition == 20
                            || selectedPosition == 21 || selectedPosition == 27 || selectedPosition == 28
                            || selectedPosition == 34 || selectedPosition == 35) {
                        samePrevLabel.setTextColor(ContextCompat.getColor(context, R.color.color_calendar_day_holiday));
                    }else if(!format.format(Calendar.getInstance().getTime()).equals(calendarAdapter.getYear()+"-"+String.format("%02d",Long.parseLong(calendarAdapter.getMonth()))+"-"+String.format("%02d",Long.parseLong(calendarAdapter.getDayLabel(selectedPosition).split("\\.")[0])))){
                        samePrevLabel.setTextColor(ContextCompat.getColor(context, R.color.color_calendar_day_content));
                    }else {
                        samePrevLabel.setTextColor(todayColor);
                    }
                }

                // Remembered so the next click on another day can restore this cell.
                selectedPosition = position;

            }
        }
    };

    /**
     * Passed to every ErrorDialog here; an action casts the tag to ActionData and the target to a
     * TextView, and opens an ActionDialog with that view's two tagged values.
     */
    private DialogCallback bookingErrorListener = new DialogCallback() {
        @Override
        public void onDismiss() {}

        @Override
        public void onAction(Object tag, Object target) {
            ActionData actionData = (ActionData) tag;
            TextView text = (TextView) target;
            new ActionDialog(context, actionData, text.getTag(R.id.tag_first), text.getTag(R.id.tag_second));
        }
    };

    /**
     * Offline, the cached response is used instead. If nothing was ever cached, Gson returns null
     * for the missing string, and applyBookingOrders then just clears the list.
     */
    private void loadBookingOrders() {
        if (!NetworkUtils.isConnected(context, 0)) {
            BookingOrderListResponse response = new Gson().fromJson(
                    PrefsUtil.getString(context, "bookingOrderList"),
                    new TypeToken<BookingOrderListResponse>() {}.getType());
            applyBookingOrders(response);
            return;
        }
        // Online path: the response goes to onBookingOrdersFetched, an HTTP error with its code,
        // body and validity flag to onBookingOrdersError, a thrown error to
        // onBookingOrdersException, and the no-argument callback to onRequestDone.
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        ApiClient.logRequest("FragmentMyAppointmentRecord", "BookingOrderListAPI");
        ApiRequest.execute(
                "BookingOrderListAPI",
                api.BookingOrderListWithoutDateMap(AppConfig.baseUrl,yearMonth),
                response -> onBookingOrdersFetched(response),
                (code, body, valid) -> onBookingOrdersError(code, body, valid),
                t -> onBookingOrdersException(t),
                () -> onRequestDone()
        );
    }

    /**
     * A null response or one without booking dates only clears the course list; dateList and
     * bookingsByDate then keep their earlier contents, which the checks at the end still read.
     */
    private void applyBookingOrders(BookingOrderListResponse response) {
        if (response == null || response.getBookingDates().size() == 0) {
            courseAdapter.setItems(new ArrayList<>());
        } else {
            dateList.clear();
            // With booking dates but an empty data list, dateList stays empty and the course list
            // is left unchanged, while the calendar still gets the booking dates below.
            if (!response.getDataByList().isEmpty()) {
                bookingsByDate.clear();
                for (BookingOrderListResponse.DataByListBean dataBy : response.getDataByList()) {
                    dateList.add(dataBy.getDate());
                    ArrayList<CourseItem> items = new ArrayList<>();
                    for (BookingOrderListResponse.DataByListBean.BookingListBean item : dataBy.getBookingList()) {
                        CourseItem courseItem = new CourseItem(item.getBookingOrderId());
                        courseItem.setScheduleId(item.getScheduleId());

                        //顯示加入行事曆
                        if(item.isShowCalendar()){
                            // Holds the booking's day (no time of day), set only for items flagged
                            // to offer adding to the device calendar.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(DateUtils.parseDate(dataBy.getDate(), DateUtils.DATE_FORMAT));
                            courseItem.setCalendar(calendar);
                        }

                        if(item.isShowTag()){
                            CourseItem.CourseTag courseTag = new CourseItem.CourseTag();
                            courseTag.setText(item.getTag());
                            // Color.parseColor throws IllegalArgumentException on a malformed tag
                            // colour, which aborts the whole apply.
                            courseTag.setColor(Color.parseColor(item.getTagColor()));
                            courseItem.setTag(courseTag);
                        }

                        // Each booking is expected to carry a photo object; a null one throws
                        // here.
                        CourseItem.CoursePhoto coursePhoto = new CourseItem.CoursePhoto(item.getPhoto().getUrl());
                        courseItem.setPhoto(coursePhoto);
                        courseItem.setStartTime(item.getStartTime());
                        courseItem.setTitle(item.getTitle());
                        // The newline rows are positional. Row 0 fills the header pair and row 1
                        // the left and right lines. In row 2 the left value is a course type code
                        // mapped to a localised label, and the right value is the subtitle. Rows
                        // after index 2 are ignored.
                        for(int i = 0; i < item.getNewlines().size(); i++ ){
                            String left = item.getNewlines().get(i).getLeft();
                            String right = item.getNewlines().get(i).getRight();
                            switch (i){
                                case 0:
                                    courseItem.setHeader(left);
                                    courseItem.setHeaderRight(right);
                                    break;
                                case 1:
                                    courseItem.setLeftLine(left);
                                    courseItem.setRightLine(right);
                                    break;
                                case 2:
                                    // An unknown type code leaves the course type unset; a null
                                    // code throws NullPointerException, since switching on a null
                                    // String fails.
                                    switch(left){
                                        case "TermCourse":
                                            courseItem.setCourseType(context.getString(R.string.course_filter_term));
                                            break;
                                        case "PrivateCourse":
                                            courseItem.setCourseType(context.getString(R.string.course_filter_private));
                                            break;
                                        case "GroupCourse":
                                            courseItem.setCourseType(context.getString(R.string.course_filter_group));
                                            break;
                                    }
                                    courseItem.setSubtitle(right);
                                    break;

                            }


                        }
                        courseItem.setBookingConflict(item.getBookingConflict());
                        courseItem.setRRule(item.getRRule());
                        courseItem.setEnableAccess(item.isEnableAccess());
                        courseItem.setBeforeBufferTime(item.getBeforeBufferTime());
                        courseItem.setAfterBufferTime(item.getAfterBufferTime());
                        courseItem.setStoreId(item.getStoreId());
                        items.add(courseItem);
                    }
                    bookingsByDate.put(dataBy.getDate(), items);
                }
                // Shows the currently selected day from the fresh data, so the selection survives
                // a reload of the month.
                ArrayList<CourseItem> filtered = bookingsByDate.containsKey(selectedDate)
                        ? bookingsByDate.get(selectedDate)
                        : new ArrayList<>();
                courseAdapter.setItems(filtered);
            }
            calendarAdapter.setBookings(response.getBookingDates());
        }
        // Runs in both branches, so the checks use whatever dateList holds after this response.
        checkMonthHasBookings();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.parseDate(selectedDate, DateUtils.DATE_FORMAT));
        updateSelectionRange(calendar.getTime());
    }

    private void onBookingOrdersFetched(BookingOrderListResponse response) {
        // Caches the JSON under "bookingOrderList" before applying it; the offline, error and
        // exception paths all read this key back.
        PrefsUtil.putString(context, "bookingOrderList", new Gson().toJson(response));
        applyBookingOrders(response);
    }

    private void onBookingOrdersError(int code, String body, boolean valid) {
        try {


            // For 400, 401 and 403 the server body and validity flag go to the dialog; any other
            // code gets a generic dialog. Either way the cached data is then shown, and any
            // failure is only logged.
            if(code == 400||code == 401||code == 403){
                new ErrorDialog(context , bookingErrorListener, true,valid,body,0);
            }else{
                new ErrorDialog(context , bookingErrorListener, false, false, null, 0) ;
            }

            BookingOrderListResponse response = new Gson().fromJson(
                    PrefsUtil.getString(context, "bookingOrderList"),
                    new TypeToken<BookingOrderListResponse>() {
                    }.getType());
            applyBookingOrders(response);
        }catch(Exception e){
            Logger.error("FragmentMyAppointmentRecord","API_bookingOrderList try error"+e.getMessage());
        }
    }

    private void onBookingOrdersException(Exception error) {
        try {
            // Same fallback as the HTTP error path: a generic dialog, then the last cached
            // response.
            new ErrorDialog(context , bookingErrorListener, false, false, null, 0) ;
            BookingOrderListResponse response = new Gson().fromJson(
                    PrefsUtil.getString(context, "bookingOrderList"),
                    new TypeToken<BookingOrderListResponse>() {
                    }.getType());
            applyBookingOrders(response);
        }catch(Exception e){
            Logger.error("FragmentMyAppointmentRecord","API_bookingOrderList try error fail"+e.getMessage());
        }
    }

    /**
     * Lets the host activity refresh its appointments; the cast assumes the host is MainActivity.
     */
    private void onRequestDone() {
        if(getActivity() != null){
            ((MainActivity) getActivity()).refreshAppointments();
        }

    }

    /**
     * Builds a new receiver on each call and keeps it in the field so that
     * unregisterBookingReceiver removes that same instance.
     */
    private void registerBookingReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("FragmentMyAppointmentRecord", "[Receive MSG] : " + intent.getAction());
                if (intent.getAction().equals(ACTION_UPDATE_PAGE_HEIGHT)) {
                    // Only layout modes 1 to 3 resize the tab spacer to the current
                    // AppConfig.tabSpaceHeight.
                    if (AppConfig.layoutMode == 1||AppConfig.layoutMode == 2||AppConfig.layoutMode == 3) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppConfig.tabSpaceHeight);
                        tabSpace.setLayoutParams(params);
                    }
                }else if(intent.getAction().equals(ACTION_UPDATE_INFO)){
                    // Reloads through the handler and records in AppConfig.hasUpdated that an
                    // update was received.
                    handler.sendEmptyMessage(-1);
                    AppConfig.hasUpdated = true;
                }

            }
        };

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ACTION_UPDATE_PAGE_HEIGHT);
        mIntentFilter.addAction(ACTION_UPDATE_INFO);
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            context.registerReceiver(receiver, mIntentFilter,Context.RECEIVER_NOT_EXPORTED);
        }else{
            context.registerReceiver(receiver, mIntentFilter);
        }

    }

    /**
     * A delta of 0 resets the cursor to now; any other delta adds months with Calendar carrying
     * into the year, so January shifted by -1 becomes December of the previous year.
     */
    private void shiftMonth(int delta) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());

        if (delta == 0) {
            currentCalendar = Calendar.getInstance(); // 更新為今天
        } else {
            currentCalendar.add(Calendar.MONTH, delta); // 更新
        }

        // Formatted with the default locale, and only this value reaches the booking request.
        yearMonth = dateFormat.format(currentCalendar.getTime());
        Logger.info("FragmentMyAppointmentRecord","@--> "+yearMonth);
    }

    /**
     * An unregister failure, such as IllegalArgumentException for a receiver that is not
     * registered, is logged and not rethrown.
     */
    private void unregisterBookingReceiver() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger.warn("FragmentMyAppointmentRecord", "[EXCEPTION] e : " + e.getMessage());
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for loading, dialogs, preferences and receiver registration; every later step
        // depends on it being set here.
        this.context = context;
        try {
            if (context instanceof MainActivity) {
                ((MainActivity) context).setNetworkListener("FragmentMyAppointmentRecord");
            }else{
                Logger.error("FragmentMyAppointmentRecord",  "context not MainActivity");
            }
        } catch (Exception e) {
            Logger.error("FragmentMyAppointmentRecord",  "set netWorkListener:" + e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A Handler with no arguments binds to the looper of the thread running onCreate. Messages
        // are queued, so a load requested during view creation runs after the adapters exist.
        handler = new Handler() {//每次送訊息給我 處理方式
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == -1) {
                    // Loads only when PrefsUtil returns a non-null session id.
                    if(PrefsUtil.get(getContext() ,"sessionId" ,"string") !=null){
                        loadBookingOrders();
                    }
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so broadcasts and hub events reach this fragment only while it is
        // resumed.
        unregisterBookingReceiver();
        ObservableHub.getInstance().deleteObserver(dataObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBookingReceiver();

        ObservableHub.getInstance().addObserver(dataObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup order matters: shiftMonth(0) sets yearMonth, and both adapters are built before
        // the first load message is sent.
        View root = inflater.inflate(R.layout.fragment_my_appointment_record, container, false);
        // AppConfig.themeColor must be a string Color.parseColor accepts, or view creation
        // throws.
        todayColor = Color.parseColor(AppConfig.themeColor);
        prevMonthButton = root.findViewById(R.id.pre_month);
        prevMonthButton.setOnClickListener(navClickListener);
        ViewStyler.tint(prevMonthButton, ColorHelper.createStateColors(
                getContext().getResources().getColor(R.color.color_icon_disable_tint),
                getContext().getResources().getColor(R.color.color_icon_tint),
                getContext().getResources().getColor(R.color.color_icon_tint),
                getContext().getResources().getColor(R.color.color_icon_tint),
                getContext().getResources().getColor(R.color.color_icon_tint)));
		
        nextMonthButton = root.findViewById(R.id.next_month);
        nextMonthButton.setOnClickListener(navClickListener);
        ViewStyler.tint(nextMonthButton, ColorHelper.createStateColors(
                getContext().getResources().getColor(R.color.color_icon_disable_tint),
                getContext().getResources().getColor(R.color.color_icon_tint),
                getContext().getResources().getColor(R.color.color_icon_tint),
                getContext().getResources().getColor(R.color.color_icon_tint),
                getContext().getResources().getColor(R.color.color_icon_tint)));

        monthTitleView = root.findViewById(R.id.title);
        // The header takes the 0-based Calendar month here. At this point dateList is still empty,
        // so the updateSelectionRange call inside setMonthHeader returns at once.
        setMonthHeader(monthTitleView,
                todayCalendar.get(Calendar.YEAR),
                todayCalendar.get(Calendar.MONTH));
        shiftMonth(0);
        TextView todayButton = root.findViewById(R.id.txt_today);
        todayButton.setTextColor(Color.parseColor(AppConfig.themeColor));
        todayButton.setOnClickListener(navClickListener);
        dateTitleView = root.findViewById(R.id.txt_focus_date);
        setDateHeader(dateTitleView, todayCalendar.getTime());
        // CalendarAdapter takes a 1-based month, hence the plus one.
        calendarAdapter = new CalendarAdapter(context, context.getResources(),
                todayCalendar.get(Calendar.YEAR),
                todayCalendar.get(Calendar.MONTH) + 1,
                todayCalendar.get(Calendar.DATE));
        calendarGrid = root.findViewById(R.id.appointment_record_calendar_gridview);
        calendarGrid.setAdapter(calendarAdapter);
        calendarGrid.setOnItemClickListener(dayClickListener);

        final SwipeRefreshLayout refreshLayout = root.findViewById(R.id.refreshLayout);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.MyBooking_Reload);

                handler.sendEmptyMessage(-1);
                // The spinner is stopped at once; the load requested above finishes later, on its
                // own.
                refreshLayout.setRefreshing(false);
            }
        });

        courseAdapter = new CourseListAdapter(getChildFragmentManager(), new ArrayList<CourseItem>()) {
            @Override
            public void onItemClick(CourseItem item) {
                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.MyBooking_BookedCourseCard);
                if(getActivity() != null){
                    ((MainActivity) getActivity()).openCourseDetail(item.getId());
                }

            }
        };
        RecyclerView courseList = root.findViewById(R.id.recycler_course_list);
        courseList.setAdapter(courseAdapter);
        if(PrefsUtil.get(context ,"sessionId" ,"string") !=null){
            handler.sendEmptyMessage(-1);
        }


        // Modes 0 to 2 pad the list so that its end is not hidden behind the tab bar.
        if (AppConfig.layoutMode == 0 || AppConfig.layoutMode == 1|| AppConfig.layoutMode == 2) {
            refreshLayout.setPadding(0, 0, 0, AppConfig.tabSpaceHeight);
        }

        tabSpace = (LinearLayout) root.findViewById(R.id.tab_space);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppConfig.tabSpaceHeight);
        // Mode 0 leaves the spacer's background as the layout defines it; other modes colour it.
        if (AppConfig.layoutMode != 0) {
            tabSpace.setBackgroundColor(getContext().getResources().getColor(R.color.color_tag_pending_layout_background));
        }
        tabSpace.setLayoutParams(params);

        return root;
    }
    /**
     * month is 0-based; a value outside 0 to 11 leaves only the year in the title. Afterwards the
     * first day of that month is handed to updateSelectionRange.
     */
    public void setMonthHeader(TextView label, int year, int month) {
        StringBuffer title = new StringBuffer();
        title.append(year);
        switch(month){
            case 0:
                title.append(" ");
                title.append(getString(R.string.calendra_january));
                title.append("\t");
                break;
            case 1:
                title.append(" ");
                title.append(getString(R.string.calender_february));
                title.append("\t");
                break;
            case 2:
                title.append(" ");
                title.append(getString(R.string.calender_march));
                title.append("\t");
                break;
            case 3:
                title.append(" ");
                title.append(getString(R.string.calender_april));
                title.append("\t");
                break;
            case 4:
                title.append(" ");
                title.append(getString(R.string.calender_may));
                title.append("\t");
                break;
            case 5:
                title.append(" ");
                title.append(getString(R.string.calender_june));
                title.append("\t");
                break;
            case 6:
                title.append(" ");
                title.append(getString(R.string.calender_july));
                title.append("\t");
                break;
            case 7:
                title.append(" ");
                title.append(getString(R.string.calender_august));
                title.append("\t");
                break;
            case 8:
                title.append(" ");
                title.append(getString(R.string.calender_september));
                title.append("\t");
                break;
            case 9:
                title.append(" ");
                title.append(getString(R.string.calender_october));
                title.append("\t");
                break;
            case 10:
                title.append(" ");
                title.append(getString(R.string.calender_november));
                title.append("\t");
                break;
            case 11:
                title.append(" ");
                title.append(getString(R.string.calender_december));
                title.append("\t");
                break;
        }
        label.setText(title);
        label.setTypeface(Typeface.DEFAULT_BOLD);

        // 更新年月
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1);
        updateSelectionRange(cal.getTime());
    }
    /**
     * Uses DateUtils.MONTH_DAY_FORMAT for the selected-day caption.
     */
    public void setDateHeader(TextView label, Date date) {

        label.setText(DateUtils.formatDate(date, DateUtils.MONTH_DAY_FORMAT));
    }
    /**
     * Returns when there are no booking dates. Otherwise today, the first and the last dates of
     * dateList are formatted with DAY_FORMAT. When isSameOrAfter(today, first) is false,
     * DateUtils.refreshRange gets today and the last booking date.
     */
    public void updateSelectionRange(Date date) {
        if (dateList.isEmpty()) {
            return;
        }
        DateUtils.formatDate(date, DateUtils.DAY_FORMAT);
        String todayStr = DateUtils.formatDate(todayCalendar.getTime(), DateUtils.DAY_FORMAT);
        String beginStr = DateUtils.formatDate(DateUtils.parseDate(dateList.get(0), DateUtils.DATE_FORMAT), DateUtils.DAY_FORMAT);
        String endStr = DateUtils.formatDate(DateUtils.parseDate(dateList.get(dateList.size() - 1), DateUtils.DATE_FORMAT), DateUtils.DAY_FORMAT);
        if (DateUtils.isSameOrAfter(todayStr, beginStr, DateUtils.DAY_FORMAT)) {

        } else {
            DateUtils.refreshRange(todayStr, endStr, DateUtils.DAY_FORMAT);
        }
    }
    /**
     * Scans dateList for any booking in the same year and month as selectedDate, and stops at the
     * first match; returns at once when there are no booking dates.
     */
    public void checkMonthHasBookings() {
        if (dateList.isEmpty()) {
            return;
        }
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.setTime(DateUtils.parseDate(selectedDate, DateUtils.DATE_FORMAT));
        boolean hasItem = false;

        for (String date : dateList) {
            Calendar bookingCal = Calendar.getInstance();
            bookingCal.setTime(DateUtils.parseDate(date, DateUtils.DATE_FORMAT));
            if (selectedCal.get(Calendar.YEAR) == bookingCal.get(Calendar.YEAR)
                    && selectedCal.get(Calendar.MONTH) == bookingCal.get(Calendar.MONTH)) {
                hasItem = true;
                break;
            }
        }

        if (!hasItem && selectedCal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            int selectedMonth = selectedCal.get(Calendar.MONTH);
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            if (selectedMonth > currentMonth) {

            } else if (selectedMonth < currentMonth) {

            } else {

            }
        }
    }
    /**
     * For a visible index, the offset from the first visible position picks the child: with first
     * visible 7, index 10 gives child 3. For any other index the adapter builds a new view with no
     * view to recycle.
     */
    public View getGridItemView(int index, GridView grid) {
        int firstVisible = grid.getFirstVisiblePosition();
        int lastVisible = firstVisible + grid.getChildCount() - 1;
        if (index >= firstVisible && index <= lastVisible) {
            return grid.getChildAt(index - firstVisible);
        }
        return grid.getAdapter().getView(index, null, grid);
    }
    /**
     * Resets headers, the selected day and the adapter's selection to todayCalendar. It does not
     * change selectedPosition or yearMonth; the today control pairs it with shiftMonth(0) for the
     * month.
     */
    public void resetToToday() {
        setMonthHeader(monthTitleView,
                todayCalendar.get(Calendar.YEAR),
                todayCalendar.get(Calendar.MONTH));
        setDateHeader(dateTitleView, todayCalendar.getTime());
        selectedDate = DateUtils.formatDate(todayCalendar.getTime(), DateUtils.DATE_FORMAT);
                // The adapter takes a 1-based month, unlike setMonthHeader above, which takes the
                // 0-based one.
                calendarAdapter.setSelectedDate(todayCalendar.get(Calendar.YEAR),
                todayCalendar.get(Calendar.MONTH) + 1,
                todayCalendar.get(Calendar.DATE));
        ArrayList<CourseItem> data = bookingsByDate.containsKey(selectedDate)
                ? bookingsByDate.get(selectedDate)
                : new ArrayList<>();
        courseAdapter.setItems(data);
    }
}
