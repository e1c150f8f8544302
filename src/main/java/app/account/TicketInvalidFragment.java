/*
 * Shows the member's voided tickets as a grouped list and keeps a JSON copy of the last successful
 * result in preferences under the key invalidTicket. loadInvalidTickets drives every load: offline
 * it reads that cache, online it calls the MyWalletInvalid API, stores the body, and on HTTP
 * errors or transport failures shows an error dialog and then the cached copy. Results reach the
 * screen through showTickets, which flattens groups into header and child rows for TicketAdapter.
 * Reloads come from view creation, swipe-to-refresh and a 500 event from the shared observable hub
 * while the fragment is resumed.
 */
package app.account;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bookfastpos.actionfitness.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huafu.doraemon.MainActivity;
import com.huafu.doraemon.command.API_command;
import com.huafu.doraemon.data.response.my.MyWalletInvalidResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;

import retrofit2.Call;
import retrofit2.Callback;

import base.BaseFragment;

import action.ActionData;

import config.ApiEvent;
import config.AppConfig;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import app.ticket.TicketAdapter;

import observer.DataObserver;
import observer.ObservableHub;

import api.ApiClient;

import util.ActionDialog;
import util.DialogCallback;
import util.ErrorDialog;
import util.Logger;
import util.NetworkUtils;
import util.PrefsUtil;
import util.ViewStyler;

public class TicketInvalidFragment extends BaseFragment {

    /**
     * Used both as the log tag and as the key passed to MainActivity.setNetworkListener in
     * onAttach.
     */
    private static final String TAG = "TicketInvalidFragment";
    private SwipeRefreshLayout swipeRefreshLayout;
    private TicketAdapter ticketAdapter;

    private RecyclerView ticketRecyclerView;

    /**
     * A code of 500 triggers a reload. The observer is added in onResume and removed in onPause, so events
     * arrive only between those calls.
     */
    private DataObserver dataObserver = new DataObserver() {
        @Override
        public void update(Observable observable, Object o) {
            // The base observer runs first; the event must be an ApiEvent or the cast below throws
            // ClassCastException.
            super.update(observable, o);
            ApiEvent apiEvent = (ApiEvent) o;
            Log.i(TAG, "mData---->>" + apiEvent.getCode());
            if (apiEvent.getCode() == 500) {
                loadInvalidTickets();
            }
        }
    };

    /**
     * Passed to each ErrorDialog raised by the loader; only its action path does any work.
     */
    private DialogCallback errorCallback = new DialogCallback() {
        @Override
        public void onDismiss() {

        }

        @Override
        public void onAction(final Object data, final Object view) {
            // The data must be a ActionData and the view a TextView carrying the two tags, or
            // these casts throw.
            ActionData tag = (ActionData) data;
            // The dialog receives the action data together with the two tag values stored on the
            // tapped TextView.
            new ActionDialog(getContext(), tag, ((TextView) view).getTag(R.id.tag_first), ((TextView) view).getTag(R.id.tag_second));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_invalid, container, false);

        ImageView back = view.findViewById(R.id.img_cancel);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.VoidedTicket_Close);
                // The close event is logged before delegating to the activity's back navigation.
                getActivity().onBackPressed();
            }
        });
        ViewStyler.tint(back, Color.parseColor(AppConfig.themeColor));

        swipeRefreshLayout = view.findViewById(R.id.refreshLayout);
        setupRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull spinner is stopped at once; when a request goes out, progress is shown
                // through MainActivity's loading overlay instead.
                swipeRefreshLayout.setRefreshing(false);
                loadInvalidTickets();
            }
        });
        // Starts empty, so the list stays blank until showTickets supplies rows.
        ticketAdapter = new TicketAdapter(getFragmentManager(), new ArrayList<TicketAdapter.Item>());
        ticketRecyclerView = view.findViewById(R.id.invalid_data_list);
        ticketRecyclerView.setAdapter(ticketAdapter);
        // Runs on each view creation, so recreating the view refetches or rereads the cache.
        loadInvalidTickets();
        return view;
    }

    private void loadInvalidTickets() {
        // The offline branch makes no request and shows whatever the last successful response
        // cached.
        if (NetworkUtils.isConnected(getContext(), 0) == false) {
            String tickets = PrefsUtil.getString(getContext(), "invalidTicket");
            // Gson yields null for a null string, which showTickets treats as an empty list.
            ArrayList<MyWalletInvalidResponse> ticketsJson = new Gson().fromJson(tickets, new TypeToken<ArrayList<MyWalletInvalidResponse>>() {
            }.getType());
            showTickets(ticketsJson);
        } else {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showLoading();
            }
            // The client is initialised before ApiClient.retrofit is read on the next line.
            ApiClient.init();
            API_command apiInterface = ApiClient.retrofit.create(API_command.class);

            ApiClient.logRequest(TAG, "InvalidTicketAPI");
            // The request is keyed by the session and member ids held in AppConfig; enqueue runs
            // it asynchronously and Retrofit delivers the callbacks on the main thread.
            Call<ArrayList<MyWalletInvalidResponse>> call = apiInterface.MyWalletInvalid(AppConfig.sessionId, AppConfig.memberId);
            call.enqueue(new Callback<ArrayList<MyWalletInvalidResponse>>() {
                @Override
                public void onResponse(Call<ArrayList<MyWalletInvalidResponse>> call, retrofit2.Response<ArrayList<MyWalletInvalidResponse>> response) {
                    if (response.isSuccessful()) {
                        String err = "";
                        // A successful status with an error body is only logged; the list and the
                        // cache keep their previous contents.
                        if (response.errorBody() != null) {
                            try {
                                err = response.errorBody().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            ApiClient.logResponse(TAG, "Response", "InvalidTicketAPI", response.raw().request().url().toString(), String.valueOf(response.code()), err);
                            Logger.error(TAG, err);
                        } else if (response.errorBody() == null) {
                            String resp = "";
                            if (response.body() != null) {
                                try {
                                    resp = new Gson().toJson(response.body());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            ApiClient.logResponse(TAG, "Response", "InvalidTicketAPI", response.raw().request().url().toString(), String.valueOf(response.code()), resp);
                            // The cache is written before display so that later offline or failed
                            // loads show exactly this body.
                            PrefsUtil.putString(getContext(), "invalidTicket", new Gson().toJson(response.body()));
                            showTickets(response.body());
                        }
                    } else {
                        if (!response.isSuccessful()) {
                            String err = "";
                            if (response.errorBody() != null) {
                                try {
                                    err = response.errorBody().string();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            ApiClient.logResponse(TAG, "Response", "InvalidTicketAPI", response.raw().request().url().toString(), String.valueOf(response.code()), err);
                            // For 400, 401 and 403 the dialog gets the server's error text; any
                            // other status gets a generic dialog without a message.
                            if (response.code() == 400 || response.code() == 401 || response.code() == 403) {
                                new ErrorDialog(getContext(), errorCallback, true, response.isSuccessful(), err, 0);
                            } else {
                                new ErrorDialog(getContext(), errorCallback, false, false, null, 0);
                            }

                            // After the dialog, the last cached list is shown so the screen still
                            // has data.
                            ArrayList<MyWalletInvalidResponse> liveTicketsJson = new Gson().fromJson(PrefsUtil
                                    .getString(getContext(), "invalidTicket"), new TypeToken<ArrayList<MyWalletInvalidResponse>>() {
                            }.getType());
                            showTickets(liveTicketsJson);

                        }
                    }
                    // Reached for successful and HTTP-error responses alike, closing the overlay
                    // opened before the request.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).hideLoading();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<MyWalletInvalidResponse>> call, Throwable t) {
                    // A transport failure has no URL or status, so those fields are logged empty.
                    ApiClient.logResponse(TAG, "Response", "InvalidTicketAPI", "", "", t.getMessage());
                    Logger.error(TAG, "onFailure " + t.getMessage());
                    new ErrorDialog(TicketInvalidFragment.this.getContext(), errorCallback, false, false, null, 0);
                    // Same fallback as the HTTP-error path: a generic dialog, then the cached
                    // list.
                    ArrayList<MyWalletInvalidResponse> liveTicketsJson = new Gson().fromJson(PrefsUtil
                            .getString(TicketInvalidFragment.this.getContext(), "invalidTicket"), new TypeToken<ArrayList<MyWalletInvalidResponse>>() {
                    }.getType());
                    showTickets(liveTicketsJson);
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).hideLoading();
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the whole row list: for each group a HEADER row, then one CHILD row per ticket
     * carrying the group name. Groups with two and one tickets give five rows in the order header,
     * child, child, header, child. A null argument yields an empty list.
     */
    private void showTickets(final ArrayList<MyWalletInvalidResponse> datum) {
        ArrayList<TicketAdapter.Item> items = new ArrayList<>();
        if (datum != null) {
            for (MyWalletInvalidResponse item : datum) {
                TicketAdapter.Item header = new TicketAdapter.Item("HEADER");
                header.setGroupName(item.getGroupName());
                items.add(header);

                for (MyWalletInvalidResponse.DataListBean subItem : item.getDataList()) {
                    TicketAdapter.Item child = new TicketAdapter.Item("CHILD");
                    child.setGroupName(item.getGroupName());
                    child.setTitle(subItem.getTitle());
                    child.setSubtitle(subItem.getSubtitle());
                    child.setTag(subItem.getTag());
                    child.setEcTicketUrl(subItem.getEcTicketUrl());

                    for (final String line : subItem.getLines()) {
                        // Each line fills the first slot that is still empty, so lines a, b, c, d
                        // set line1 to a, line2 to b and line3 to c, and d is dropped; an empty
                        // line leaves its slot empty for the next line to take.
                        if (TextUtils.isEmpty(child.getLine1())) {
                            child.setLine1(line);
                        } else if (TextUtils.isEmpty(child.getLine2())) {
                            child.setLine2(line);
                        } else if (TextUtils.isEmpty(child.getLine3())) {
                            child.setLine3(line);
                        }
                    }
                    items.add(child);
                }
            }
        }
        // Replaces the adapter's contents wholesale rather than appending.
        ticketAdapter.setItems(items);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the add in onResume, so the hub holds no reference to this fragment while it is
        // paused.
        ObservableHub.getInstance().deleteObserver(dataObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        ObservableHub.getInstance().addObserver(dataObserver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any exception from registering the listener is logged as a warning and swallowed, so
        // attachment still completes.
        try {
            if (context instanceof MainActivity) {
                ((MainActivity) context).setNetworkListener(TAG);
            } else {
                Logger.warn(TAG, "context not MainActivity");
            }
        } catch (Exception e) {
            Logger.warn(TAG, "set netWorkListener:" + e);
        }
    }
}
