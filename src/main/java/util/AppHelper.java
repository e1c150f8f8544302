package util;

import android.content.Context;

/**
 * Holds the application context for an adapter.
 */
public class AppHelper {

    private final Context context;

    public AppHelper(Context context) {
        this.context = context.getApplicationContext();
    }
}
