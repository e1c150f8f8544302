/*
 * Base for fragments that colours a SwipeRefreshLayout's spinner with AppConfig.themeColor;
 * Color.parseColor throws if it cannot read that string.
 */
package base;

import android.graphics.Color;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import config.AppConfig;

public abstract class BaseFragment extends Fragment {

    /** Gives the pull-to-refresh spinner the theme colour. */
    protected void setupRefreshLayout(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setColorSchemeColors(Color.parseColor(AppConfig.themeColor));
    }
}
