package model;

import android.net.Uri;

import java.util.Map;

public class Attribution {

    /** What led to an action: the source view's size and label, the touch point and the sources. */
    public static class AttributionData {
        public int width;
        public int height;
        public String label;
        public float touchX;
        public float touchY;
        public Object data;
        public boolean active;
        public Uri uri;
        public Map<String, ?> installAttribution;
        public Map<String, ?> referrerAttribution;
        public Map<String, ?> shortcutAttribution;
        public Map<String, ?> componentAttribution;
        public Map<String, ?> campaignAttribution;
    }
}
