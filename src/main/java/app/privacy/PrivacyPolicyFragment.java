/*
 * Shows a full-screen dialog that loads either the privacy policy or the terms of service in a
 * WebView, with one AppConfig flag choosing both the title and the URL. onAttach stores the
 * Context that onViewCreated later uses for the title string, so the fragment lifecycle's
 * attach-before-view order is relied on. Opening and closing are each logged as analytics events.
 */
package app.privacy;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bookfastpos.actionfitness.R;

import dialog.BaseDialogFragment;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import util.ViewStyler;
import config.AppConfig;

public class PrivacyPolicyFragment extends BaseDialogFragment {

    private Context context;
    private TextView privacyTitle;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Logged every time the view is created, so a recreated view logs it again.
        Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.PrivacyPolicy);
        final View rootView = inflater.inflate(R.layout.dialog_fragment_privacy, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        privacyTitle = view.findViewById(R.id.privacy_title);
        privacyTitle.setText(context.getString(AppConfig.SHOW_PRIVACY_POLICY ? R.string.step_privacy_policy : R.string.step_terms_of_service));
        ImageView imgCancel = view.findViewById(R.id.img_cancel);
        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().getTracker().logEvent(AnalyticsEvent.PrivacyPolicy_Close);
                dismiss();
            }
        });

        // Color.parseColor throws IllegalArgumentException if AppConfig.iconColor is not a recognised
        // colour string.
        ViewStyler.tint(imgCancel, Color.parseColor(AppConfig.iconColor));

        WebView webView = view.findViewById(R.id.privacy_web);
        // Cached resources are used even when stale, and the network only when none are cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true); //Enable HTML5 Local Storage
        // Loading each clicked link in this same WebView and returning true keeps navigation
        // inside the dialog rather than handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        String url = AppConfig.SHOW_PRIVACY_POLICY ? AppConfig.PRIVACY_POLICY_URL : AppConfig.TERMS_OF_SERVICE_URL;
        webView.loadUrl(url);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Together with width and height ratios of 1.0, the dialog fills the screen.
     */
    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public double getWidthRatio() {
        return 1.0;
    }

    @Override
    public double getHeightRatio() {
        return 1.0;
    }

}
