/*
 * A dialog fragment that shows a titled web page. The setters store the title, URL and full-screen
 * flag in plain fields that are read only in onViewCreated, so they must be set before the view is
 * created. onViewCreated fills the title, wires the close button to dismiss, and loads the URL
 * into a WebView with JavaScript and DOM storage on. isFullScreen and getHeightRatio override
 * methods of BaseDialogFragment.
 */
package web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bookfastpos.actionfitness.R;

import dialog.BaseDialogFragment;

/**
 * Shows a web page with a title and a close button. Links open inside the same view.
 * A dialog that is not closeable ignores the back key and outside taps; its close button works.
 */
public class WebDialogFragment extends BaseDialogFragment {
    private String title;
    private String url;
    private boolean fullScreen;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * setCancelable(false) stops dismissal by the back key and by outside taps; the close button
     * calls dismiss() directly, so it still closes the dialog.
     */
    public void setCloseable(boolean closeable) {
        setCancelable(closeable);
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    public double getHeightRatio() {
        return 0.8;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_web, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        view.findViewById(R.id.dialog_close).setOnClickListener(v -> dismiss());
        WebView webView = view.findViewById(R.id.dialog_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // With no URL set, the page stays blank, but the title and the close button still work.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
