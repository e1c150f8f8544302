/*
 * Builds a member's account page: a welcome header with notice and link button, an email
 * verification prompt, a suspension banner, a swipeable banner of course and pass cards, and lists
 * of regular and pending tickets. A reload is posted as message -1 to the static messageHandler,
 * from pull-to-refresh, an actionUpdateInfo broadcast or an ApiEvent with code 500, and it starts
 * three independent requests: wallet, pass cards and member info. The wallet response fills the
 * header, the email prompt and the tickets, and only then requests share masks for the mask ids
 * the ticket pass collected. A separate chain, started by the actionGetCourseAndPasscardInfo
 * broadcast, loads course access and then pass cards, and while the static awaitingCourseCards
 * flag is set it opens the card detail screen instead of refreshing the banner. Results are shared
 * through static fields, AppConfig globals and PrefsUtil keys such as the id of the card to scroll
 * to.
 */
package app.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.icu.text.SimpleDateFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bookfastpos.actionfitness.R;
import com.google.gson.Gson;
import com.huafu.doraemon.MainActivity;
import com.huafu.doraemon.command.API_command;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

import adapter.CardBannerAdapter;
import adapter.TicketListAdapter;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import api.ApiClient;
import api.ApiRequest;
import base.BaseFragment;
import card.CourseItem;
import card.PassCardResponse;
import dialog.BaseDialogFragment;
import config.ApiEvent;
import config.AppConfig;
import dialog.ConfirmDialog;
import dialog.DialogButton;
import dialog.HintDialog;
import web.WebDialogFragment;
import model.MemberInfo;
import model.ShareMask;
import model.ShareMaskItem;
import model.SuspendRule;
import model.WalletInfo;
import observer.DataObserver;
import observer.ObservableHub;
import request.EmailVerifyRequest;
import request.ShareMaskRequest;
import ticket.TicketDetailDialog;
import util.ColorHelper;
import common.DateUtils;
import util.HashUtil;
import util.Logger;
import util.PrefsUtil;
import util.TimeUtil;
import util.ViewStyler;

/**
 * Lifecycle order matters here: onAttach stores the context used for toasts and receivers,
 * onCreate installs the message handler, onCreateView binds every view the load callbacks write
 * to, and onResume/onPause add and remove the broadcast receiver and data observer.
 */
public class MyAccountInfoFragment extends BaseFragment {

    /**
     * Used both as the log tag and as the fragment tag under which the link, logout and hint
     * dialogs are shown.
     */
    private static final String TAG = "FragmentMyAccountInfo";

    /**
     * Static, so any class can post to it; it points at the handler built in the most recent
     * onCreate.
     */
    public static Handler messageHandler;
    /**
     * Intent action strings matched in registerActionReceiver; they are public and not final, so a
     * sender must use the same value the receiver compares against at the time of sending.
     */
    public static String actionUpdatePageHeight = "newpos.starwars.actUpdatePageHeight_MyAccountInfo";
    public static String actionUpdateInfo = "newpos.starwars.actUpdateInfo_MyAccountInfo";
    public static String actionGetCourseAndPasscardInfo = "newpos.starwars.actGetCourseNPasscardInfo_MyAccountInfo";

    /**
     * Holds the formatted suspension end time from the last successful parse in showSuspendInfo;
     * the suspend dialog embeds it, so it stays empty until a parse has succeeded.
     */
    private String expireDate = "";
    /**
     * Filled asynchronously by onSuspendRuleLoaded; the suspend dialog shows whatever value it has
     * at click time, which is empty if the rule request has not yet returned.
     */
    private String suspendReason = "";
    private boolean hasSuspendInfo = false;
    private Context context;
    private TextView cardDetailText, ticketDetailText;
    private ConstraintLayout emailVerifyLayout, suspendInfoLayout, cardInfoLayout, welcomeLayout, pendingTicketLayout;
    private FrameLayout emailLayout, suspendFrame;
    private TextView resendEmailText, emailVerifyDescText, noticeText, nameText, suspendTimeText, welcomeText;
    private ImageView emailVerifyIcon, suspendInfoIcon, emailIcon, suspendIcon, suspendArrowIcon, logOutIcon, myInfoIcon;
    private Button linkButton;
    private LinearLayout tabSpace;
    /**
     * Both come from the wallet's email verification block and are the inputs of the hash sent
     * when the user taps resend.
     */
    private String verifyAccountId, verifyEmail;
    private CardBannerAdapter cardBannerAdapter;
    private RecyclerView pendingTicketList;
    private TicketListAdapter pendingTicketAdapter;
    private TicketListAdapter ticketAdapter;
    private RecyclerView ticketList;
    /**
     * Static so the banner position survives a new fragment instance; scrollToCard and the card
     * detail screen receive it as the banner index of the first visible card.
     */
    private static int lastScrollPosition;
    /**
     * Links the course chain: set by the course broadcast, it keeps buildPasscardItems from
     * clearing the course card and makes it open card detail; failure or error callbacks in the
     * chain, and buildPasscardItems itself, clear it.
     */
    private static boolean awaitingCourseCards;
    private List<ShareMaskItem> ticketItems;
    /**
     * Mask ids of the wallet tickets in ticket order, rebuilt by bindTickets and sent by
     * loadShareMask, which runs after it.
     */
    private List<String> shareMaskIds;
    private BroadcastReceiver actionReceiver;
    /**
     * A single dialog instance reused by showHintDialog for every suspend hint.
     */
    private HintDialog hintDialog = new HintDialog();

    /**
     * Static list of all cards last built, including a leading course card when courses exist;
     * after buildPasscardItems it is the same list object as cardItems.
     */
    public static ArrayList<CardBannerAdapter.CardItem> allCardItems = new ArrayList<>();
    /**
     * Working list for the banner; buildCourseCards creates it and buildPasscardItems either
     * replaces it or appends pass cards to it.
     */
    public static ArrayList<CardBannerAdapter.CardItem> cardItems;
    /**
     * Courses behind the banner's course card, in-period courses first; scrollToCard uses a
     * non-empty list as the sign that a course card sits at index 0.
     */
    public static ArrayList<CourseItem> courseItems = new ArrayList<CourseItem>();

    private SwipeRefreshLayout refreshLayout;

    /**
     * Receives events from ObservableHub while the fragment is resumed; an event code of 500
     * triggers the same full reload as pull-to-refresh.
     */
    private DataObserver dataObserver = new DataObserver() {
        @Override
        public void update(Observable observable, Object o) {
            super.update(observable, o);
            // The observable is expected to deliver ApiEvent objects only; any other type makes
            // this cast throw.
            ApiEvent event = (ApiEvent) o;
            Log.i(TAG, "mData---->>" + event.getCode());
            if (event.getCode() == 500) {
                messageHandler.sendEmptyMessage(-1);
            }
        }
    };


    /**
     * Decides whether the banner has at least one usable card; the exact count does not matter
     * because only a result above zero is returned. When rememberPwd or suspend is true, every
     * card counts, so the result is simply whether the list is non-empty.
     */
    private boolean hasValidCards(ArrayList<CardBannerAdapter.CardItem> cards, boolean rememberPwd, boolean suspend) {
        int validCardCount = 0;
        for (int i = 0; i < cards.size(); i++) {
            CardBannerAdapter.CardItem card = cards.get(i);
            // With both flags false a card can be skipped, but only when its payment status is
            // neither of the two failure values.
            if (!rememberPwd && !suspend) {
                // A recurring card with a failed payment reaches the final increment and counts,
                // because the inner test requires a non-failed status that this outer test has
                // already ruled out.
                if (card.recurring && (card.getPaymentStatus().equals("paymentFail") || card.getPaymentStatus().equals("fail"))) {
                    if ((card.getSuspendState() == null || card.getSuspendState().intValue() != 5)
                            && !card.getPaymentStatus().equals("paymentFail") && !card.getPaymentStatus().equals("fail")) {
                        continue;
                    }
                } else if (!card.getPaymentStatus().equals("paymentFail") && !card.getPaymentStatus().equals("fail")) {
                    // A non-expired unlimited or count card is always counted here, before the
                    // expire rule is looked at; the later continue only stops a second increment.
                    if (!card.isExpired() && (card.getCardType().toString().equals("unlimited") || card.getCardType().toString().equals("count"))) { // 無期限,計次
                        validCardCount++;
                        // Both ternary branches test the same thing, so for a rule other than
                        // IMMEDIATELY or ATTEND the card skips the extra increment when its expire
                        // date is empty; a null rule always skips it.
                        if (card.getExpireRule() == null || !card.getExpireRule().equals("IMMEDIATELY") && !card.getExpireRule().equals("ATTEND")
                                && (!card.getExpireRule().equals("BOOKING") && !card.getExpireRule().equals("CUSTOM") && !card.getExpireRule().equals("ADMIN_CUSTOM")
                                ? TextUtils.isEmpty(card.getExpireDate()) : TextUtils.isEmpty(card.getExpireDate()))) {
                            continue;
                        }
                    } else if (!(card.getRemainingDays() < 0)) {
                        continue;
                    }
                }
            }
            validCardCount++; // 是合格的線卡
        }
        // Example with both flags false: a list holding only a time card with a non-failed status
        // and 10 remaining days counts nothing and returns false; adding one non-expired count
        // card makes it true.
        return validCardCount > 0;
    }

    /**
     * Reads the suspension state that onSuspendInfoLoaded copied into AppConfig and shows or hides
     * the banner; the end time text is only set when the account is suspended.
     */
    private void showSuspendInfo() {
        if (AppConfig.suspend) {
            if (AppConfig.autoSuspend) { // 自動停權
                // Fired without waiting: the reason text arrives later in suspendReason and is
                // read only when the banner is tapped.
                loadSuspendRule();
            }
            try { // 格式化到期日期
                // Converts the end time from the pattern yyyy-MM-dd HH:mm:ss to yyyy/MM/dd HH:mm,
                // dropping the seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                String suspendEndTime = AppConfig.suspendEndTime;
                // A forever suspension has no end date, so a fixed text replaces the date and
                // expireDate keeps its previous value.
                if (AppConfig.foreverSuspend) { // 未設定到期日
                    String foreverSuspendDate = getContext().getString(R.string.text_suspend_account_expire_forever);
                    suspendTimeText.setText(foreverSuspendDate);
                } else {
                    // An empty end time, which onSuspendInfoLoaded stores when the server sends
                    // none, fails to parse and jumps to the catch.
                    Date expireTime = sdf.parse(suspendEndTime);
                    expireDate = sdf2.format(expireTime);
                    String suspendDate = getContext().getString(R.string.text_suspend_account_expire_date, expireDate);
                    suspendTimeText.setText(suspendDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            suspendInfoLayout.setVisibility(View.VISIBLE);
        } else {
            suspendInfoLayout.setVisibility(View.GONE);
        }
        Logger.info(TAG, "check suspend " + "suspend[" + AppConfig.suspend + "]" + " autoSuspend[" + AppConfig.autoSuspend + "]" + " foreverSuspend[" + AppConfig.foreverSuspend + "] suspendEndTime[" + AppConfig.suspendEndTime + "] ");
    }


    /**
     * Takes the date part before the first space and swaps dashes for dots, so a value shaped
     * YYYY-MM-DD hh:mm becomes YYYY.MM.DD; input without a space is converted whole.
     */
    public static String formatDateDots(String date)
    {
        String[] arr=date.split(" ");
        return arr[0].replace("-", ".");
    }

    /**
     * Every load method follows one shape: optionally show the activity loader, build the API
     * interface from the shared client, log the request, then hand the call to ApiRequest with
     * success, failure, error and final callbacks.
     */
    private void loadWallet() {

        if (getActivity() != null)
            ((MainActivity) getActivity()).showLoading();

        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        String apiName = "MyWalletWithPointTypeAPI";
        ApiClient.logRequest(TAG,apiName);
        // The final callback hides the loader that was shown above, so each request pairs one show
        // with one hide.
        ApiRequest.execute(apiName, api.MyAccountInfo(AppConfig.brandId, AppConfig.sessionId),
                wallet -> {
                    onWalletLoaded(wallet);
                },
                (errCode, error, isBlocking) -> {
                    onWalletFailure(errCode, error, isBlocking);
                },
                e -> {
                    onWalletError(e);
                },
                () -> {
                    dismissWalletLoading();
                });
    }
    /**
     * The order matters: bindWallet runs bindTickets, which fills shareMaskIds, and only then does
     * loadShareMask send those ids. The raw wallet is also cached as JSON under the
     * myWalletWithPointType key.
     */
    private void onWalletLoaded(WalletInfo wallet) {
        PrefsUtil.putString(getContext(), "myWalletWithPointType", new Gson().toJson(wallet));
        bindWallet(wallet);
        loadShareMask();
    }
    /**
     * Wallet failures and errors leave the page as it was, with no message shown.
     */
    private static void onWalletFailure(int errCode, String error, boolean isBlocking)
    {
        //noop
    }
    private static void onWalletError(Exception e) { }
    private void dismissWalletLoading() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).hideLoading();
    }

    /**
     * First step of the course chain started by the broadcast: on success the courses go to
     * buildCourseCards, which then requests the pass cards.
     */
    private void loadCourseAccess() {

        if (getActivity() != null)
            ((MainActivity) getActivity()).showLoading();

        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        String apiName = "GetCourseAccessListAPI";
        ApiClient.logRequest(TAG,apiName);
        ApiRequest.execute(apiName, api.getCourseAccessList(AppConfig.brandId, AppConfig.sessionId),
                reservedCourses -> {
                    onCourseListLoaded(reservedCourses);
                },
                (errCode, error, isBlocking) -> {
                    onCourseAccessFailure(errCode, error, isBlocking);
                },
                e -> {
                    onCourseAccessError(e);
                },
                () -> {
                    dismissCourseLoading();
                });
    }
    private void onCourseListLoaded(ArrayList reservedCourses) {
        buildCourseCards(reservedCourses);
    }
    private static void onCourseAccessFailure(int errCode, String error, boolean isBlocking)
    {
        awaitingCourseCards = false; // the chain ends here; the next load refreshes the banner
    }
    private static void onCourseAccessError(Exception e) {
        awaitingCourseCards = false;
    }
    private void dismissCourseLoading() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).hideLoading();
    }

    /**
     * Runs without the loader because showSuspendInfo fires it in the background; its result only
     * feeds the suspend dialog text.
     */
    private void loadSuspendRule() {
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        String apiName = "GetSuspendRuleAPI";
        ApiClient.logRequest(TAG,apiName);
        ApiRequest.execute(apiName, api.getBrandSuspendRule(AppConfig.brandId),
                rule -> {
                    onSuspendRuleLoaded(rule);
                },
                (errCode, error, isBlocking) -> {
                    onSuspendRuleFailure(errCode, error, isBlocking);
                },
                e -> {
                    onSuspendRuleError(e);
                },
                () -> {
                    onSuspendRuleCancelled();
                });
    }
    /**
     * Builds the reason text from the rule's expired and cancel counts for the suspend dialog.
     */
    private void onSuspendRuleLoaded(SuspendRule rule) {
        try {
            String expired = String.valueOf(rule.getExpiredCount());
            String cancel = String.valueOf(rule.getCancelCount());
            // String.valueOf never returns null, so this test always passes and the text is built
            // whenever the rule arrives.
            if(expired != null && cancel != null)
                suspendReason = getContext().getString(R.string.text_suspend_account_reason, expired, cancel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void onSuspendRuleFailure(int errCode, String error, boolean isBlocking)
    {
        //noop
    }
    private static void onSuspendRuleError(Exception e) { }
    private static void onSuspendRuleCancelled() {
        //noop
    }

    /**
     * Used both by the reload message and, at the end of buildCourseCards, by the course chain;
     * awaitingCourseCards decides which of the two behaviours buildPasscardItems takes.
     */
    private void loadPasscards() {

        if (getActivity() != null)
            ((MainActivity) getActivity()).showLoading();

        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        String apiName = "MyPasscardList";
        ApiClient.logRequest(TAG,apiName);
        ApiRequest.execute(apiName, api.PassCardInfo_v3(AppConfig.brandId, AppConfig.sessionId),
                cardInfoResponse -> {
                    onPasscardLoaded(cardInfoResponse);
                },
                (errCode, error, isBlocking) -> {
                    onPasscardFailure(errCode, error, isBlocking);
                },
                e -> {
                    onPasscardError(e);
                },
                () -> {
                    dismissPasscardLoading();
                });
    }
    /**
     * Caches the whole response as JSON under the passCardInfos key before building the banner
     * items.
     */
    private void onPasscardLoaded(PassCardResponse cardInfoResponse) {
        // serialize the response and save it to prefs
        Gson gson = new Gson();
        String cardInfoJson = gson.toJson(cardInfoResponse);
        PrefsUtil.putString(getContext(), "passCardInfos", cardInfoJson);

        buildPasscardItems(cardInfoResponse);
    }
    private static void onPasscardFailure(int errCode, String error, boolean isBlocking)
    {
        awaitingCourseCards = false; // the chain ends here; the next load refreshes the banner
    }

    private static void onPasscardError(Exception e) {
        awaitingCourseCards = false;
    }
    private void dismissPasscardLoading() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).hideLoading();
    }

    /**
     * Uses executeNoResult, so success carries no body and only shows the resend confirmation
     * toast.
     */
    private void sendEmailVerify(EmailVerifyRequest reqBody) {

        if (getActivity() != null)
            ((MainActivity) getActivity()).showLoading();

        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        String apiName = "emailVerifyAPI";
        ApiClient.logRequest(TAG,apiName);
        ApiRequest.executeNoResult(apiName, api.sendEmailToVerify(AppConfig.brandId, reqBody),
                () -> {
                    showResendSuccess();
                },
                (errCode, error, isBlocking) -> {
                    onEmailVerifyFailure(errCode, error, isBlocking);
                },
                e -> {
                    onEmailVerifyError(e);
                },
                () -> {
                    dismissEmailLoading();
                });
    }
    private static void onEmailVerifyError(Exception e) { }
    private void dismissEmailLoading() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).hideLoading();
    }

    /**
     * Sends the mask ids gathered by bindTickets; it is only called from onWalletLoaded, after
     * those ids were rebuilt.
     */
    private void loadShareMask() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).showLoading();

        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        String apiName = "GetShareMaskInfoAPI";
        ApiClient.logRequest(TAG,apiName);
        ApiRequest.execute(apiName, api.getShareMaskInfo(AppConfig.brandId, new ShareMaskRequest(shareMaskIds)),
                response -> {
                    onShareMaskLoaded(response);
                },
                (errCode, error, isBlocking) -> {
                    onShareMaskFailure(errCode, error, isBlocking);
                },
                e -> {
                    onShareMaskError(e);
                },
                () -> {
                    dismissShareMaskLoading();
                });
    }

    private void onShareMaskLoaded(ArrayList response) {
        onTicketsLoaded(response);
    }
    private static void onShareMaskFailure(int errCode, String error, boolean isBlocking)
    {
        //noop
    }
    private static void onShareMaskError(Exception e) { }
    private void dismissShareMaskLoading() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).hideLoading();
    }

    /**
     * Runs without the loader; its result updates the suspension globals and the banner.
     */
    private void loadMemberInfo() {
        ApiClient.init();
        API_command api = ApiClient.retrofit.create(API_command.class);
        String apiName = "GetMemberInfoAPI";
        ApiClient.logRequest(TAG,apiName);
        ApiRequest.execute(apiName, api.getMemberInfo(AppConfig.brandId, AppConfig.sessionId),
                response -> {
                    onMemberInfoLoaded(response);
                },
                (errCode, error, isBlocking) -> {
                    onMemberInfoFailure(errCode, error, isBlocking);
                },
                e -> {
                    onMemberInfoError(e);
                },
                () -> {
                    onMemberInfoCancelled();
                });
    }
    private void onMemberInfoLoaded(MemberInfo response) {
        onSuspendInfoLoaded(response);
    }
    private static void onMemberInfoFailure(int errCode, String error, boolean isBlocking)
    {
        //noop
    }
    private static void onMemberInfoError(Exception e) { }
    private static void onMemberInfoCancelled() {
        //noop
    }

    /**
     * Copies the member's suspension state into AppConfig globals, which showSuspendInfo and the
     * suspend dialog read.
     */
    private void onSuspendInfoLoaded(MemberInfo response) {
        if (response != null) {
            AppConfig.suspend = response.isSuspend();
            AppConfig.autoSuspend = response.isAutoSuspend();
            AppConfig.foreverSuspend = response.isForeverSuspend();
            // A missing end time is stored as an empty string, which later fails to parse in
            // showSuspendInfo.
            AppConfig.suspendEndTime = response.getSuspendEndTime() != null ? response.getSuspendEndTime() : "";
            Logger.info(TAG, "suspend info " + "suspend[" + response.isSuspend() + "]" + " suspendForever[" + response.isForeverSuspend() + "] autoSuspend[" + response.isAutoSuspend() + "] suspendEndTime[" + response.getSuspendEndTime() + "] ");
            showSuspendInfo();
        }
    }

    /**
     * Shows a toast only for HTTP 400, 401 or 403 whose body is JSON with an errorCode field;
     * other HTTP codes, or a body without that field, show nothing.
     */
    private void onEmailVerifyFailure(int errCode, String error, boolean isBlocking) {
        if (errCode == 400 || errCode == 401 || errCode == 403) {
            try {
                JSONObject errBody = new JSONObject(error);
                if (errBody.has("errorCode")) {
                    int ec = errBody.getInt("errorCode");
                    // Each listed server error code maps to its own message string, code -10002
                    // reuses the resend-success text, and any other code shows the generic error
                    // text.
                    if (ec == -10002)
                        Toast.makeText(context, getString(R.string.email_verify_toast_resend_success), Toast.LENGTH_SHORT).show();
                    else if (ec == -10004)
                        Toast.makeText(context, getString(R.string.email_verify_toast_error_10004), Toast.LENGTH_SHORT).show();
                    else if (ec == -10005)
                        Toast.makeText(context, getString(R.string.email_verify_toast_error_10005), Toast.LENGTH_SHORT).show();
                    else if (ec == -10042)
                        Toast.makeText(context, getString(R.string.email_verify_toast_error_10042), Toast.LENGTH_SHORT).show();
                    else if (ec == -10045)
                        Toast.makeText(context, getString(R.string.email_verify_toast_error_10045), Toast.LENGTH_SHORT).show();
                    else if (ec == -10047)
                        Toast.makeText(context, getString(R.string.email_verify_toast_error_10047), Toast.LENGTH_SHORT).show();
                    else if (ec == -10049)
                        Toast.makeText(context, getString(R.string.email_verify_toast_error_10049), Toast.LENGTH_SHORT).show();
                    else if (ec == -10050)
                        Toast.makeText(context, getString(R.string.email_verify_toast_error_10050), Toast.LENGTH_SHORT).show();
                    else if (ec == -10051)
                        Toast.makeText(context, getString(R.string.email_verify_toast_error_10051), Toast.LENGTH_SHORT).show();
                    else if (ec == -10090)
                        Toast.makeText(context, getString(R.string.email_verify_toast_error_10090), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, getString(R.string.email_verify_toast_error), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // A body that is not valid JSON ends up here and no toast is shown.
                e.printStackTrace();
            }
        }
    }
    private void showResendSuccess() {
        Toast.makeText(context, getString(R.string.email_verify_toast_resend_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns the course access list into one banner course card plus the ordered courseItems list,
     * then always continues to the pass cards so they can be appended after the course card.
     */
    private void buildCourseCards(ArrayList<CourseItem> reservedCourses) {

        if (reservedCourses != null) {

            //course part
            cardItems = new ArrayList<CardBannerAdapter.CardItem>();
            courseItems = new ArrayList<CourseItem>();

            // An empty list leaves both lists empty, so no course card is added and scrollToCard
            // applies no offset.
            if (reservedCourses.size() != 0) {
                //courses in their period first
                ArrayList<CourseItem> inPeriod = new ArrayList<>();
                ArrayList<CourseItem> outOfPeriod = new ArrayList<>();
                for (int i = 0; i < reservedCourses.size(); i++) {
                    // Courses whose date fails TimeUtil.isValidDate are dropped entirely, not
                    // placed in either group.
                    if (TimeUtil.isValidDate(getContext(), reservedCourses.get(i).getDate())) {
                        // Each of the trial and sale times must be a date and a time separated by
                        // a space, with the time holding at least one colon; otherwise these
                        // splits throw.
                        String trialStartHour = reservedCourses.get(i).getTrialStart().split(" ")[1].split(":")[0];
                        String trialStartMin = reservedCourses.get(i).getTrialStart().split(" ")[1].split(":")[1];
                        String trialEndHour = reservedCourses.get(i).getTrialEnd().split(" ")[1].split(":")[0];
                        String trialEndMin = reservedCourses.get(i).getTrialEnd().split(" ")[1].split(":")[1];
                        // Built as hour, colon, minute, so the string always contains the colon
                        // and is never empty.
                        String saleStartTime = reservedCourses.get(i).getSaleStart().split(" ")[1].split(":")[0];
                        saleStartTime += ":" + reservedCourses.get(i).getSaleStart().split(" ")[1].split(":")[1];
                        String saleEndTime = reservedCourses.get(i).getSaleEnd().split(" ")[1].split(":")[0];
                        saleEndTime += ":" + reservedCourses.get(i).getSaleEnd().split(" ")[1].split(":")[1];
                        String strTrialStartTime = "";
                        String strTrialEndTime = "";
                        boolean isTimeReserved;
                        // Because both sale strings are never empty, this first branch is the one
                        // taken, and the window checked is always the sale start and sale end.
                        if (!TextUtils.isEmpty(saleStartTime) && !TextUtils.isEmpty(saleEndTime)) {
                            strTrialStartTime = reservedCourses.get(i).getSaleStart();
                            strTrialEndTime = reservedCourses.get(i).getSaleEnd();
                        } else if (!TextUtils.isEmpty(saleStartTime) && TextUtils.isEmpty(saleEndTime)) {
                            strTrialStartTime = reservedCourses.get(i).getSaleStart();
                            strTrialEndTime = reservedCourses.get(i).getTrialEnd();
                        } else if (TextUtils.isEmpty(saleStartTime) && !TextUtils.isEmpty(saleEndTime)) {
                            strTrialStartTime = reservedCourses.get(i).getTrialStart();
                            strTrialEndTime = reservedCourses.get(i).getSaleEnd();
                        } else if (TextUtils.isEmpty(saleStartTime) && TextUtils.isEmpty(saleEndTime)) {
                            strTrialStartTime = reservedCourses.get(i).getTrialStart();
                            strTrialEndTime = reservedCourses.get(i).getTrialEnd();
                        }
                        // True when the current time falls between the chosen start and end; this
                        // only decides whether the course goes into the first group.
                        isTimeReserved = TimeUtil.isInPeriod(getContext(), strTrialStartTime, strTrialEndTime);

                        // A fresh copy of the course fields, so the stored list does not hold the
                        // response objects themselves.
                        CourseItem course = new CourseItem();
                        course.setDate(reservedCourses.get(i).getDate());
                        course.setName(reservedCourses.get(i).getName());
                        course.setId(reservedCourses.get(i).getId());
                        course.setSaleStart(reservedCourses.get(i).getSaleStart());
                        course.setSaleEnd(reservedCourses.get(i).getSaleEnd());
                        course.setTrialStart(reservedCourses.get(i).getTrialStart());
                        course.setTrialEnd(reservedCourses.get(i).getTrialEnd());
                        course.setInfo(reservedCourses.get(i).getInfo());
                        course.setNote(reservedCourses.get(i).getNote());
                        course.setState(reservedCourses.get(i).getState());

                        if (isTimeReserved) {
                            inPeriod.add(course);
                        } else {
                            outOfPeriod.add(course);
                        }
                    }
                }

                // Appends the out-of-period courses after the in-period ones, keeping each group
                // in response order; example: courses A (out), B (in), C (in) end up ordered B, C,
                // A.
                for (int i = 0; i < outOfPeriod.size(); i++) {
                    inPeriod.add(outOfPeriod.get(i));
                }
                // The whole course list is shown as a single banner card named after the first
                // course in the merged order.
                if (inPeriod.size() > 0) {
                    CardBannerAdapter.CardItem courseReserve = new CardBannerAdapter.CardItem();
                    courseReserve.setCardType(CardBannerAdapter.CardItem.CardType.course);
                    courseReserve.setCardStyle(CardBannerAdapter.CardItem.CardStyle.COURSE);
                    courseReserve.setName(inPeriod.get(0).getName());
                    cardItems.add(courseReserve);
                    courseItems = inPeriod;
                }
            }
        } else {
            cardItems = new ArrayList<CardBannerAdapter.CardItem>();
        }
        // Called even when the response was null, so the chain always reaches buildPasscardItems
        // with cardItems ready.
        loadPasscards();
    }

    /**
     * Maps each pass card from the response to a banner item, then either opens card detail
     * (course chain) or refreshes the banner, and in both cases saves the special-ticket flag and
     * the scroll target.
     */
    private void buildPasscardItems(PassCardResponse respData) {

        if (respData != null) {
            // Account-wide flags are set statically on the adapter class, so they apply to every
            // CardBannerAdapter.
            CardBannerAdapter.setRememberPwd(respData.getAccountState().isRememberPwd());
            CardBannerAdapter.setSuspend(respData.getAccountState().isSuspend());
            // passcard part
            if (!awaitingCourseCards) {
                cardItems = new ArrayList<CardBannerAdapter.CardItem>();
            }
            // Becomes true when an unlimited card without an end date has suspend state 1 or 5.
            boolean foundToPairSpecialTicket = false;
            for (PassCardResponse.Card c : respData.getCards()) {
                CardBannerAdapter.CardItem card = new CardBannerAdapter.CardItem();
                // A type string other than these three leaves the item's card type unset.
                switch (c.getCardType()) {
                    case "time":
                        card.setCardType(CardBannerAdapter.CardItem.CardType.time);
                        break;
                    case "count":
                        card.setCardType(CardBannerAdapter.CardItem.CardType.count);
                        break;
                    case "unlimited":
                        card.setCardType(CardBannerAdapter.CardItem.CardType.unlimited);
                        break;
                    default:
                        break;
                }
                card.setName(c.getName());
                card.setDescription(c.getDescription());
                card.setPrice(c.getPrice());
                String strCardItem = "";
                // With a null store list the store text stays empty.
                if (c.getStores() != null) {
                    // Between one store and one fewer than AppConfig.storeCount, the names are
                    // joined with the ideographic comma into the template; an empty list or one
                    // covering storeCount or more shows the all-stores text. Example: storeCount 5
                    // with stores X and Y gives the template filled with X、Y.
                    if (c.getStores().size() > 0 && c.getStores().size() < AppConfig.storeCount) {
                        String storeName = "";
                        for (int b = 0; b < c.getStores().size(); b++) {
                            storeName = storeName + c.getStores().get(b).toString();
                            if (b != c.getStores().size() - 1) {
                                storeName = storeName + "、";
                            }
                        }
                        strCardItem = String.format(getContext().getString(R.string.timecount_card_timecard), storeName);
                    } else {
                        strCardItem = context.getString(R.string.passcard_allstore);
                    }
                }

                // Only unlimited cards take this path: with an end date they always get store
                // text, and unless the subscription is cancelled that text becomes the end date
                // formatted by formatDateDots.
                if (c.getCardType().equals("unlimited")) {
                    if (!TextUtils.isEmpty(c.getEndDate())) {
                        if (!c.getSubscribeStatus().equals("subscribeCancel")) {
                            strCardItem = String.format(context.getString(R.string.timecount_card_unlimited), formatDateDots(c.getEndDate()));
                        }
                        card.setStoreText(strCardItem);
                    } else {
                        // Without an end date, state 2 keeps the store text, states 1 and 5 raise
                        // the special flag without setting text, and other or null states set
                        // nothing.
                        if (c.getSuspendState() != null) {
                            if (c.getSuspendState().intValue() == 2) {
                                card.setStoreText(strCardItem);
                            } else if (c.getSuspendState().intValue() == 1) {
                                foundToPairSpecialTicket = true;
                            } else if (c.getSuspendState() == 5) {
                                foundToPairSpecialTicket = true;
                            }
                        }
                    }
                } else {
                    card.setStoreText(strCardItem);
                }
                card.setPaymentStatus(c.getPaymentStatus());
                card.setCountCardId(c.getCountCardId());
                card.setSuspendState(c.getSuspendState());
                card.setTimeCardId(c.getTimeCardId());
                card.setExpireTime(c.getExpireTime());
                card.setStartDate(c.getStartDate());
                card.setUsedCount(c.getUsedCount());
                card.setExpireRule(c.getExpireRule());
                card.setExpireDate(c.getExpireDate());
                card.setRemaining(c.getRemaining());
                card.setInactiveAmt(c.getInactiveAmt());
                card.setUnlimitedId(c.getUnlimitedId());
                card.setRuleCount(c.getRuleCount());
                card.setLimitType(c.getLimitType());
                card.setLimitCount(c.getLimitCount());
                card.setLimitPeriod(c.getLimitPeriod());
                card.setLimitDays(c.getLimitDays());
                card.setAutoRenew(c.getAutoRenew());
                card.setCourseId(c.getCourseId());
                // The start date is shown split in two: a main string and a sub string made of the
                // left and right patterns joined by a dot; an empty start date gives two empty
                // strings.
                if (TextUtils.isEmpty(c.getStartDate()) == false) {
                    Date date = DateUtils.parseDate(c.getStartDate(), DateUtils.SOURCE_PATTERN);
                    String str1 = DateUtils.formatDate(date, DateUtils.MAIN_PATTERN);
                    String str2 = DateUtils.formatDate(date, DateUtils.SUB_LEFT_PATTERN) + "." + DateUtils.formatDate(date, DateUtils.SUB_RIGHT_PATTERN);
                    card.setDateMain(str1);
                    card.setDateSub(str2);
                } else {
                    card.setDateMain("");
                    card.setDateSub("");
                }
                // A non-empty theme style must match a CardStyle constant name exactly or valueOf
                // throws; an empty one falls back to style C.
                card.setCardStyle(!TextUtils.isEmpty(respData.getTheme().getStyle()) ? CardBannerAdapter.CardItem.CardStyle.valueOf(respData.getTheme().getStyle()) : CardBannerAdapter.CardItem.CardStyle.C);
                card.setImageUrl((respData.getTheme().getImage() != null) ? respData.getTheme().getImage().getUrl() : null);

                // Every theme color must be a string Color.parseColor accepts; an unknown value
                // throws and stops building the banner.
                card.setTitleColor(Color.parseColor(respData.getTheme().getTitleColor()));
                card.setTextColor(Color.parseColor(respData.getTheme().getTextColor()));
                card.setLabelColor(Color.parseColor(respData.getTheme().getLabelColor()));
                card.setBorderColor(Color.parseColor(respData.getTheme().getBorderColor()));
                card.setButtonColor(Color.parseColor(respData.getTheme().getButtonColor()));
                card.setBackgroundColor(Color.parseColor(respData.getTheme().getBackgroundColor()));
                cardItems.add(card);
            }
            // From here both static fields refer to the same list object, so a later change
            // through either name shows through the other.
            allCardItems = cardItems;

            // Course chain branch: the flag is cleared first so the next plain reload refreshes
            // the banner again, then the detail screen receives the full list, the courses and the
            // saved scroll position.
            if (awaitingCourseCards) {
                awaitingCourseCards = false;
                String selectedCardId;
                // The first item decides which id is passed; with no card at all it is null. When a
                // course card was built, it sits at index 0 with type course, so the id passed is
                // null.
                if (!cardItems.isEmpty() && cardItems.get(0).getCardType().toString().equals("unlimited")) {
                    selectedCardId = allCardItems.get(0).getUnlimitedId();
                    ((MainActivity) getActivity()).openCardDetail(selectedCardId, 1, allCardItems, courseItems, lastScrollPosition, false);
                } else if (!allCardItems.isEmpty() && allCardItems.get(0).getCardType().toString().equals("time")) {
                    selectedCardId = allCardItems.get(0).getTimeCardId();
                    ((MainActivity) getActivity()).openCardDetail(selectedCardId, 1, allCardItems, courseItems, lastScrollPosition, false);
                } else {
                    selectedCardId = null;
                    ((MainActivity) getActivity()).openCardDetail(selectedCardId, 1, allCardItems, courseItems, lastScrollPosition, false);
                }
            } else {
                // The banner is only refreshed outside the course chain; the card section is
                // hidden when no card was built.
                boolean hasValidCard = hasValidCards(cardItems, respData.getAccountState().isRememberPwd(), respData.getAccountState().isSuspend());
                cardBannerAdapter.setHasValidCard(hasValidCard);
                cardBannerAdapter.setCards(cardItems, null);
                cardInfoLayout.setVisibility(cardItems.isEmpty() ? View.GONE : View.VISIBLE);
            }
            // Saved as a string under the cantDelAccount_fromPasscard key; bindTickets saves its
            // own flag under a separate key.
            PrefsUtil.put(context, "cantDelAccount_fromPasscard", String.valueOf(foundToPairSpecialTicket), "string");
            // Runs after the list is final so the stored target id matches the current cards.
            scrollToCard(lastScrollPosition);
        }
    }

    /**
     * Runs only when the wallet has ticket info; the prompt is shown only for an unverified,
     * non-empty email.
     */
    private void bindEmailVerify(WalletInfo rData) {
        if (rData.getTicketInfo() != null) {
            boolean isEmailVerified = rData.getEmailVerify().isVerified();
            boolean isEmailRequired = Boolean.valueOf(PrefsUtil.get(getContext(), "isEmailRequired", "string"));
            verifyAccountId = rData.getEmailVerify().getAccountId();
            verifyEmail = rData.getEmailVerify().getEmail();
            // The description text is set before the visibility checks, so it is updated even when
            // the prompt stays hidden.
            emailVerifyDescText.setText(getString(R.string.email_verify_soon_desc1) + verifyEmail);
            if (TextUtils.isEmpty(verifyEmail)) {
                emailVerifyLayout.setVisibility(View.GONE);
            } else if (isEmailVerified) {
                emailVerifyLayout.setVisibility(View.GONE);
            } else {
                emailVerifyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The request carries a hash of the brand id, account id and email joined by underscores,
     * along with the account id.
     */
    private void resendVerifyEmail() {
        String hash = HashUtil.hash(AppConfig.brandId + "_" + verifyAccountId + "_" + verifyEmail);
        EmailVerifyRequest actionReq = new EmailVerifyRequest(hash, verifyAccountId);
        sendEmailVerify(actionReq);
    }

    /**
     * Fills the header, then the email prompt, then the tickets; a null wallet leaves everything
     * unchanged, including AppConfig.memberName.
     */
    private void bindWallet(WalletInfo rData) {
        if (rData != null) {
            // wallet display:
            AppConfig.memberName = rData.getName();
            welcomeText.setText(rData.getWelcome());
            nameText.setText(rData.getName());

            noticeText.setText(rData.getNotice());
            // An empty notice is hidden only when AppConfig.hideEmptyNotice is set; otherwise it
            // stays visible with no text.
            noticeText.setVisibility(((TextUtils.isEmpty(rData.getNotice())) && (AppConfig.hideEmptyNotice)) ? View.GONE : View.VISIBLE);
            // hide the notice when it carries the suspend message
            if (rData.getNotice() != null && rData.getNotice().contains(getContext().getString(R.string.text_suspend_api_response))) {
                noticeText.setVisibility(View.GONE);
            }

            linkButton.setVisibility((rData.isLinkVisible()) ? View.VISIBLE : View.GONE);
            linkButton.setText(rData.getLinkText());
            // The tag carries the link URL, which the btn_link click case reads back to open the
            // web dialog.
            linkButton.setTag(rData.getLinkUrl());
            if (linkButton.getVisibility() == View.GONE) {
                // Adds 16dp of bottom padding in place of the hidden button; this branch only ever
                // adds it.
                welcomeLayout.setPadding(0, 0, 0, (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics()));
            }
            bindEmailVerify(rData);
            bindTickets(rData);
        }
    }

    /**
     * Splits wallet tickets into pending and regular lists and gathers their mask ids; nothing
     * runs without ticket info.
     */
    private void bindTickets(WalletInfo rData) {
        if (rData.getTicketInfo() != null) {

            ArrayList<TicketListAdapter.TicketItem> pendingTickets = new ArrayList<>();
            ArrayList<TicketListAdapter.TicketItem> items = new ArrayList<>();
            // Rebuilt from scratch on every wallet load so loadShareMask never sends ids from an
            // earlier response.
            shareMaskIds = new ArrayList<>();
            boolean foundToPairSpecialTicket = false;

            for (WalletInfo.Ticket e : rData.getTickets()) {
                TicketListAdapter.TicketItem i = new TicketListAdapter.TicketItem();
                String maskId = e.getMaskId();
                if (TextUtils.isEmpty(maskId) == false) {
                    shareMaskIds.add(maskId);
                }
                i.setMaskId(e.getMaskId());
                i.setTitle(e.getTitle());
                i.setName(e.getName());
                i.setStartDate(e.getStartDate());
                i.setEndDate(e.getEndDate());
                i.setCode(e.getCode());
                i.setPoints(e.getPoints());
                // The isEnded check below sets the value again, so the final result is an ended
                // ticket showing its code and any other ticket hiding it, whatever the status.
                if (e.getStatus() == 2 || e.getStatus() == 0) {
                    i.setCodeHidden(false);
                } else {
                    i.setCodeHidden(true);
                }
                if (e.isEnded()) {
                    i.setCodeHidden(false);
                } else {
                    i.setCodeHidden(true);
                }
                i.setStatus(e.getStatus());
                i.setUseState(e.getUseState());
                i.setCount(e.getCount());
                if (e.getRefunding() != null)
                    i.setRefunding(e.getRefunding());
                // Only the last ticket can get the voided-tickets icon, and only when it has no
                // mask id.
                if (TextUtils.isEmpty(e.getMaskId()) && (rData.getTickets().indexOf(e) == (rData.getTickets().size() - 1))) {
                    i.setIcon(new TicketListAdapter.TicketItem.Icon(null, R.drawable.ic_voided_tickets));
                }
                // Status -2 goes to the pending list whatever its refund flag; otherwise a ticket
                // flagged as refunding is left out of both lists.
                if (e.getStatus() == -2)
                    pendingTickets.add(i);
                else if (e.getRefunding() == null || !e.getRefunding())
                    items.add(i);

                // A name containing the fixed marker text with use state 1 or 5 raises the flag
                // saved under cantDelAccount_fromTicket.
                if (!TextUtils.isEmpty(e.getName())) {
                    if (e.getName().contains("套票")) {
                        if (e.getUseState() == 1 || e.getUseState() == 5)
                            foundToPairSpecialTicket = true;
                    }
                }

                // Set after the item was added, which still reaches the list because the list
                // holds this same object.
                i.setRemaining(e.getRemaining());
            }
            PrefsUtil.put(context, "cantDelAccount_fromTicket", String.valueOf(foundToPairSpecialTicket), "string");
            Logger.info(TAG, shareMaskIds.toString());
            // Both adapters are replaced even when empty; the pending section is shown only when
            // it has at least one ticket.
            pendingTicketAdapter.setItems(pendingTickets);
            ticketAdapter.setItems(items);

            if (pendingTickets.size() == 0)
                pendingTicketLayout.setVisibility(View.GONE);
            else
                pendingTicketLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records which card the banner should return to by storing its id under
     * scroll_to_this_card_id; with no cards nothing is stored. The parameter shadows the static
     * field, so clamping here does not change lastScrollPosition.
     */
    private void scrollToCard(int lastScrollPosition_f) {

        if (allCardItems != null && allCardItems.size() > 0) {
            // The banner position does not count the course card, while allCardItems does. With
            // courses present, the index moves one step forward. Example: position 2 with 3 items
            // becomes 3, then is pulled back to the last card, 2.
            if (courseItems != null && courseItems.size() > 0)
                lastScrollPosition_f += 1;

            // Clamps into the list bounds, so a stale position from a longer list lands on the
            // last card and a negative one on the first.
            if (lastScrollPosition_f >= allCardItems.size())
                lastScrollPosition_f = allCardItems.size() - 1;
            if (lastScrollPosition_f < 0)
                lastScrollPosition_f = 0;

            String targetCardId;
            // The id comes from the field matching the card type; any other type, such as the
            // course card, stores the literal course.
            String targetCardType = allCardItems.get(lastScrollPosition_f).getCardType().toString();
            if (targetCardType.equals("unlimited"))
                targetCardId = allCardItems.get(lastScrollPosition_f).getUnlimitedId();
            else if (targetCardType.equals("time"))
                targetCardId = allCardItems.get(lastScrollPosition_f).getTimeCardId();
            else if (targetCardType.equals("count"))
                targetCardId = allCardItems.get(lastScrollPosition_f).getCountCardId();
            else
                targetCardId = "course";
            PrefsUtil.put(getContext(), "scroll_to_this_card_id", targetCardId, "string");
        }
    }

    /**
     * Wraps each ShareMask for the ticket adapter; a null response gives an empty list, which is
     * still passed along with the current mask ids.
     */
    private void onTicketsLoaded(ArrayList<ShareMask> response) {
        ticketItems = new ArrayList<ShareMaskItem>();
        if (response != null)
            for (ShareMask t : response) {
                ticketItems.add(new ShareMaskItem(t));
            }
        ticketAdapter.setShareMasks(shareMaskIds, ticketItems);
    }

    /**
     * Handles every clickable view of the page; the logout and link cases build a dialog and break
     * to the shared show call, while the other cases return after acting.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseDialogFragment dialog;
            switch (v.getId()) {
                case R.id.imgLogOut:

                    Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.AccountDetail_LogoutBtn);

                    // The logout confirmation has two buttons, each dismissing the dialog and
                    // logging its own analytics event.
                    ConfirmDialog logoutDialog = new ConfirmDialog();
                    dialog = logoutDialog;
                    dialog.setAnchorView(v);
                    logoutDialog.setMessage(getContext().getResources().getString(R.string.fragment_my_account_logout));

                    // Confirming logs out, passing the stored remember_pwd preference, and then
                    // switches to the MY tab.
                    DialogButton okButton = new DialogButton(getString(R.string.default_text_determine), 0,
                            view -> {
                                logoutDialog.dismiss();
                                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.AccountDetail_LogoutBtnYes);

                                ((MainActivity) getActivity()).logout(Boolean.valueOf(PrefsUtil.get(getContext(), "remember_pwd", "boolean")));
                                ((MainActivity) getActivity()).switchTab(MainActivity.Tab.MY, 0);
                            });
                    okButton.setTextColor(Color.parseColor(AppConfig.themeColor));
                    logoutDialog.addButton("CONFIRM", okButton);

                    DialogButton cancelButton = new DialogButton(getString(R.string.default_text_cancel), 0,
                            view -> {
                                logoutDialog.dismiss();
                                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.AccountDetail_LogoutBtnNo);
                            });
                    cancelButton.setTextColor(Color.parseColor(AppConfig.themeColor));
                    logoutDialog.addButton("CANCEL", cancelButton);

                    break;
                case R.id.my_ticket_detail:
                    Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.AccountDetail_ActivityLogBtn);

                    ((MainActivity) getActivity()).openActivityLog();
                    return;
                case R.id.my_card_detail:
                    ((MainActivity) getActivity()).openMyCards();
                    return;
                case R.id.imgMyInfo:
                    Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.AccountDetail_EditProfileBtn);

                    ((MainActivity) getActivity()).openMyInfo();
                    return;

                case R.id.txt_verify_resend:
                    resendVerifyEmail();
                    return;

                // Builds the suspend message from three parts in order: the expiry line, the
                // reason (only for automatic suspension), then the fixed return text.
                case R.id.layout_suspend_info:
                    String suspendTitle = getContext().getString(R.string.text_suspend_account_dialog_title);
                    String expireTitle = "";
                    String backReason = "";
                    String message = "";
                    String backTitle = getContext().getString(R.string.text_suspend_account_dialog_message_one) +
                            getContext().getString(R.string.text_suspend_account_dialog_message_two);
                    // For a non-forever suspension the expiry line embeds expireDate as last
                    // formatted by showSuspendInfo.
                    expireTitle = AppConfig.foreverSuspend ?
                            getContext().getString(R.string.text_suspend_account_dialog_expire_forever) :
                            getContext().getString(R.string.text_suspend_account_dialog_expire_date, expireDate);
                    backReason = AppConfig.autoSuspend ? suspendReason : "";
                    message = expireTitle + backReason + backTitle;

                    showHintDialog("HINT", suspendTitle, message);
                    return;

                // Opens the link URL stored in the button's tag, titled with the button text, in a
                // web dialog that cannot be closed by the user.
                case R.id.btn_link:
                    WebDialogFragment goLinkDialog = new WebDialogFragment();
                    dialog = goLinkDialog;
                    goLinkDialog.setTitle(((Button) v).getText().toString());
                    goLinkDialog.setUrl(v.getTag().toString());
                    goLinkDialog.setCloseable(false);
                    break;
                // Any other view id does nothing, which also keeps the show call below from
                // running with no dialog assigned.
                default:
                    return;
            }
            dialog.show(getChildFragmentManager(), TAG);
        }
    };

    /**
     * Binds and styles every view the load callbacks touch; loading itself starts later through
     * messageHandler, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_my_account_info, container, false); //fragment root view
        //set refresh layout
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.layout_swipe_refresh);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.AccountDetail_Reload);

                // The refresh spinner is cleared at once; progress is shown by the activity loader
                // the load methods raise.
                messageHandler.sendEmptyMessage(-1);
                refreshLayout.setRefreshing(false);
            }
        });

        // email verify info:
        emailVerifyLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_email_verify_info);
        emailVerifyDescText = (TextView) rootView.findViewById(R.id.txt_verify_soon_desc1);
        emailVerifyIcon = (ImageView) rootView.findViewById(R.id.img_email_verify_info);
        emailVerifyLayout.setVisibility(View.GONE);
        emailLayout = (FrameLayout) rootView.findViewById(R.id.layoutEmail);
        resendEmailText = (TextView) rootView.findViewById(R.id.txt_verify_resend);
        resendEmailText.setOnClickListener(clickListener);

        // Alpha values are out of 255: 102 gives 40% opacity, while 15 and 30 give about 6% and
        // 12%.
        int opacity15 = ColorUtils.setAlphaComponent(Color.parseColor(AppConfig.themeColor), 15);
        int opacity30 = ColorUtils.setAlphaComponent(getContext().getResources().getColor(R.color.color_FF000000), 30);
        int opacity40 = ColorUtils.setAlphaComponent(Color.parseColor(AppConfig.themeColor), 102);
        ViewStyler.setBackground(emailVerifyLayout, ColorHelper.strokeRect(10, 2, opacity30, opacity30));
        ViewStyler.setBackground(emailVerifyIcon, ColorHelper.roundRect(10, opacity15, opacity15));
        ViewStyler.setBackground(emailLayout, ColorHelper.roundRect(200, opacity40, opacity40));
        resendEmailText.setTextColor(Color.parseColor(AppConfig.themeColor));

        // suspend info:
        suspendInfoLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_suspend_info);
        suspendInfoIcon = (ImageView) rootView.findViewById(R.id.img_suspend_info);
        suspendFrame = (FrameLayout) rootView.findViewById(R.id.frame_layout_suspend);
        suspendInfoLayout.setOnClickListener(clickListener);

        ViewStyler.setBackground(suspendInfoLayout, ColorHelper.strokeRect(10, 2, opacity30, opacity30));
        ViewStyler.setBackground(suspendInfoIcon, ColorHelper.roundRect(10, opacity15, opacity15));
        emailIcon = (ImageView) rootView.findViewById(R.id.img_email);
        // mutate() gives this view its own drawable state, so the theme tint does not spread to
        // other views using the same drawable resource.
        Drawable unwrappedDrawable = emailIcon.getDrawable();
        if (unwrappedDrawable != null) {
            Drawable wrappedDrawable = unwrappedDrawable.mutate();
            wrappedDrawable.setColorFilter(Color.parseColor(AppConfig.themeColor), PorterDuff.Mode.SRC_IN);
        }

        suspendIcon = (ImageView) rootView.findViewById(R.id.img_suspend);
        Drawable unwrappedDrawable2 = suspendIcon.getDrawable();
        if (unwrappedDrawable2 != null) {
            Drawable wrappedDrawable2 = unwrappedDrawable2.mutate();
            wrappedDrawable2.setColorFilter(Color.parseColor(AppConfig.themeColor), PorterDuff.Mode.SRC_IN);
        }

        suspendArrowIcon = (ImageView) rootView.findViewById(R.id.image_suspend_right);
        Drawable unwrappedDrawable3 = suspendArrowIcon.getDrawable();
        if (unwrappedDrawable3 != null) {
            Drawable wrappedDrawable3 = unwrappedDrawable3.mutate();
            wrappedDrawable3.setColorFilter(Color.parseColor(AppConfig.themeColor), PorterDuff.Mode.SRC_IN);
        }
        suspendTimeText = rootView.findViewById(R.id.txt_suspend_time);
        ViewStyler.setBackground(suspendFrame, ColorHelper.roundRect(200, opacity40, opacity40));
        suspendInfoLayout.setVisibility(View.GONE);

        // wallet display:
        logOutIcon = rootView.findViewById(R.id.imgLogOut);
        logOutIcon.setOnClickListener(clickListener);
        myInfoIcon = rootView.findViewById(R.id.imgMyInfo);
        myInfoIcon.setOnClickListener(clickListener);
        welcomeLayout = rootView.findViewById(R.id.layout_welcome);
        welcomeText = rootView.findViewById(R.id.my_string_welcome);
        nameText = rootView.findViewById(R.id.my_string_name);
        noticeText = rootView.findViewById(R.id.my_string_notice);
        linkButton = rootView.findViewById(R.id.btn_link);
        linkButton.setOnClickListener(clickListener);
        ViewStyler.setBackground(linkButton, ColorHelper.roundRect(10, Color.parseColor(AppConfig.themeColor),
                getContext().getResources().getColor(R.color.color_disable_background)));

        // card banner:
        cardInfoLayout = rootView.findViewById(R.id.layout_my_card_info);
        cardDetailText = (TextView) rootView.findViewById(R.id.my_card_detail);
        cardDetailText.setOnClickListener(clickListener);
        cardDetailText.setTextColor(Color.parseColor(AppConfig.themeColor));
        ViewStyler.setLinkStyle(cardDetailText, Color.parseColor(AppConfig.themeColor));

        // Starts with empty lists; buildPasscardItems later supplies the cards. The override marks
        // this adapter as used on the account page.
        cardBannerAdapter = new CardBannerAdapter(getContext(), getChildFragmentManager(), new ArrayList<>(), new ArrayList<>()) {
            @Override
            public boolean isAccountPage() {
                return true;
            }
        };
        RecyclerView recyclerBanner = (RecyclerView) rootView.findViewById(R.id.recycler_card_banner);
        recyclerBanner.setAdapter(cardBannerAdapter);
        // Keeps lastScrollPosition and the stored target card id in step with what the user
        // settles on.
        recyclerBanner.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // (newState == 0)：Recycler_View 处于静止状态，无另有状态
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The position is saved only once the list stops, not during a fling.
                    lastScrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    Logger.debug(TAG, "-> [" + lastScrollPosition + "] ");
                    // The layout manager must be a LinearLayoutManager or the cast above throws.
                    scrollToCard(lastScrollPosition);
                }
            }
        });

        // ticket part:
        ticketDetailText = (TextView) rootView.findViewById(R.id.my_ticket_detail);
        ticketDetailText.setOnClickListener(clickListener);
        ticketDetailText.setTextColor(Color.parseColor(AppConfig.themeColor));
        ViewStyler.setLinkStyle(ticketDetailText, Color.parseColor(AppConfig.themeColor));

        // Regular tickets; empty content on a click means the voided-tickets row, which opens the
        // voided tickets screen instead of a detail dialog.
        ticketAdapter = new TicketListAdapter(new ArrayList<TicketListAdapter.TicketItem>()) {
            // One dialog per adapter, reused for every click.
            final TicketDetailDialog detailFragment = new TicketDetailDialog();

            @Override
            public void onItemClick(int index, String content, boolean isRefund, int status, int remainingDays) {
                if (TextUtils.isEmpty(content)) {
                    Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.AccountDetail_VoidedTicketList);

                    ((MainActivity) MyAccountInfoFragment.this.getActivity()).openVoidedTickets();
                } else {
                    detailFragment.setTitle((MyAccountInfoFragment.this.getString(R.string.fragment_program_ticket_title2)));
                    detailFragment.setStatus(status);
                    detailFragment.setContent(content);
                    detailFragment.setRemainingDays(remainingDays);


                    detailFragment.setTimeInfo(false, "", ""); // the dialog is reused: no periods of a ticket opened before
                    // Time-limited tickets list their periods: the current one shown alone, the
                    // others joined by newlines.
                    if (getShareMask(index).getShareMask().isTimeLimited()) {
                        String currentTime = "";
                        String otherTimes = "";

                        for (int i = 0; i < getShareMask(index).getShareMask().getPeriods().size(); i++) {
                            ShareMask.Period period = getShareMask(index).getShareMask().getPeriods().get(i);

                            if (period.isCurrent()) {

                                currentTime = period.getDate() + " " + period.getTime();
                            } else {

                                // A newline is added after every non-current period except the one
                                // at the last index; for periods A, B (current), C the result is
                                // current B and others A then C, while for A, B, C (current) the
                                // others text ends with a newline after B.
                                otherTimes += period.getDate() + " " + period.getTime() +
                                        ((i == getShareMask(index).getShareMask().getPeriods().size() - 1) ? "" : "\n");
                            }
                        }

                        detailFragment.setTimeInfo(true, currentTime, otherTimes);
                    }
                    detailFragment.show(MyAccountInfoFragment.this.getChildFragmentManager(), "ListAdapter_MyTicketWithPointType");
                }
            }

        };
        ticketList = (RecyclerView) rootView.findViewById(R.id.recycler_ticket_list);
        ticketList.setAdapter(ticketAdapter);

        // Pending tickets use their own reused dialog; the title depends on the refunding flag and
        // no period info is shown.
        pendingTicketAdapter = new TicketListAdapter(new ArrayList<TicketListAdapter.TicketItem>()) {
            final TicketDetailDialog detailFragment = new TicketDetailDialog();

            @Override
            public void onItemClick(int index, String pendingContent, boolean isRefunding, int status, int remainingDays) {
                if (TextUtils.isEmpty(pendingContent)) {
                    Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.AccountDetail_VoidedTicketList);

                    ((MainActivity) MyAccountInfoFragment.this.getActivity()).openVoidedTickets();
                } else {
                    detailFragment.setTitle(isRefunding ? MyAccountInfoFragment.this.getString(R.string.fragment_program_term_title) : MyAccountInfoFragment.this.getString(R.string.fragment_program_ticket_title));
                    detailFragment.setContent(pendingContent);
                    detailFragment.setStatus(status);
                    detailFragment.setRemainingDays(remainingDays);
                    detailFragment.show(MyAccountInfoFragment.this.getChildFragmentManager(), "ListAdapter_MyTicketWithPointType");
                }
            }
        };
        pendingTicketLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_my_pending_ticket_info);
        pendingTicketList = (RecyclerView) rootView.findViewById(R.id.recycler_pending_ticket_list);
        pendingTicketList.setAdapter(pendingTicketAdapter);

        tabSpace = (LinearLayout) rootView.findViewById(R.id.tab_space);
        // The tab space must sit in a RelativeLayout, since these params are RelativeLayout
        // params; its height comes from AppConfig.tabSpaceHeight.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, AppConfig.tabSpaceHeight);
        tabSpace.setLayoutParams(params);

        return rootView;
    }

    /**
     * Stops broadcasts and observer events while the fragment is not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The receiver field is not cleared, so a second unregister of the same receiver throws
        // and is caught inside.
        unregisterActionReceiver();
        ObservableHub.getInstance().deleteObserver(dataObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each call creates a new receiver object. onPause removes both the receiver and the observer
        // again.
        registerActionReceiver();
        ObservableHub.getInstance().addObserver(dataObserver);
    }

    /**
     * The stored context is used for toasts, preferences and registering the receiver.
     */
    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);
        context = _context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // messageHandler is static, so messages always reach the handler of the instance that ran
        // onCreate last. Message -1 reloads the page and 100 opens my info. Any other message is
        // ignored.
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:
                        // A reload only happens when a session id is stored; the three requests
                        // run independently and may finish in any order.
                        String sessionId = PrefsUtil.get(getContext(), "sessionId", "string");
                        if (sessionId != null) {
                            loadWallet(); //get wallet & share list & verification info
                            loadPasscards(); //get card list
                            loadMemberInfo(); //get member suspend info
                        }
                        break;
                    case 100:
                        ((MainActivity) getActivity()).openMyInfo();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Builds a new receiver for the three page actions and registers it on the stored context.
     */
    private void registerActionReceiver() {
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "[Receive MSG] : " + intent.getAction());

                if (intent.getAction().equals(actionUpdatePageHeight)) {
                    int layoutMode = AppConfig.layoutMode;
                    // Only layout modes 1, 2 and 3 resize the tab space; other modes ignore the
                    // broadcast.
                    if (layoutMode == 1 || layoutMode == 2 || layoutMode == 3) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, AppConfig.tabSpaceHeight);
                        tabSpace.setLayoutParams(params);
                    }
                } else if (intent.getAction().equals(actionUpdateInfo)) {
                    messageHandler.sendEmptyMessage(-1);
                    // Set after the reload is posted; the reload itself runs later on the main
                    // looper.
                    AppConfig.infoUpdated = Boolean.TRUE;
                } else if (intent.getAction().equals(actionGetCourseAndPasscardInfo)) {
                    // Starts the course chain; the flag is set right after the request is handed
                    // off and is read when the pass cards arrive.
                    loadCourseAccess();
                    awaitingCourseCards = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionUpdatePageHeight);
        filter.addAction(actionUpdateInfo);
        filter.addAction(actionGetCourseAndPasscardInfo);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if(Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(actionReceiver, filter);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, so the error is logged and ignored.
     */
    private void unregisterActionReceiver() {
        if (actionReceiver != null) {
            try {
                context.unregisterReceiver(actionReceiver);
            } catch (Exception e) {
                Logger.debug(TAG, "[EXCEPTION] e : " + e.getMessage());
            }
        }
    }

    /**
     * Shows the reused hint dialog with a left-aligned message; only the HINT type is handled, and
     * any other type returns without showing.
     */
    private void showHintDialog(String dialogType, final String title, String info) {
        hintDialog.setTitleVisible(true);
        hintDialog.setTitle(title);
        hintDialog.setMessage(info);
        hintDialog.setIconType(0);
        hintDialog.setMessageGravity(Gravity.LEFT);

        // Each call creates a new button and adds it under the OTHER key of the same dialog
        // instance.
        DialogButton okButton = new DialogButton(getString(R.string.default_text_determine));
        okButton.setTextColor(Color.parseColor(AppConfig.themeColor));

        switch (dialogType) {
            case "HINT":
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hintDialog.dismiss();
                        getActivity().onBackPressed();
                        ((MainActivity) getActivity()).returnToMain(true);
                    }
                });
                // Tapping OK dismisses the dialog, runs the activity's back action, then returns
                // to the main screen.
                hintDialog.addButton("OTHER", okButton);

                okButton.setText(getString(R.string.default_text_determine));
                break;
            default:
                return;
        }
        // Shown under TAG through the child fragment manager, like the other dialogs of this page.
        hintDialog.show(getChildFragmentManager(), TAG);

    }

}
