package config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide settings and state shared by the screens. MainActivity fills the brand, session
 * and server values at start; the screens read and update the rest.
 */
public class AppConfig {

    // theme, colours are "#RRGGBB" strings for Color.parseColor
    public static String themeColor = "#F57C00";
    public static String iconColor = "#757575";
    public static String storeFilterColor = "#F57C00";
    // without the leading "#"
    public static String highlightColor = "F57C00";

    // layout: bottom spacer height in px and the bottom-bar layout mode (0-3)
    public static int tabSpaceHeight = 0;
    public static int layoutMode = 0;

    // server and signed-in state
    public static String baseUrl = null;
    public static String ecUrlFormat = "?brandId=%s&ticketId=%s";
    public static String brandId = null;
    public static String sessionId = null;
    public static String memberId = null;
    public static String memberName = null;

    // time card
    public static int TIME_ENTRY_FEE = 0;
    public static int TIME_BUFFER_TIME = 0;

    // stores
    public static boolean showStoreFilter = true;
    public static boolean storeListEnabled = true;
    public static String chooseStoreName = "";
    public static String chooseStoreId = null;
    public static Map<String, String> storeMap = new LinkedHashMap<>();
    public static int storeCount = 0;
    public static Map<String, Boolean> storesMinBookEnabled = new HashMap<>();
    public static String storePhone = "";

    // account
    public static boolean suspend = false;
    public static boolean autoSuspend = false;
    public static boolean foreverSuspend = false;
    public static String suspendEndTime = "";
    public static boolean hideEmptyNotice = true;

    // set by each screen when its actUpdateInfo broadcast has been handled
    public static Boolean infoUpdated = Boolean.FALSE;
    public static boolean hasUpdated = false;
    public static boolean storeInfoUpdated = false;
    public static boolean courseDataReady = false;
    public static boolean TEACHER_INFO_CHANGED = false;

    // about and legal pages
    public static boolean SHOW_TEACHER_FILTER = true;
    public static boolean SHOW_PRIVACY_POLICY = true;
    public static String PRIVACY_POLICY_URL = "about:blank";
    public static String TERMS_OF_SERVICE_URL = "about:blank";

    // course schedule date tabs, set by MainActivity
    public static tab.DateTabController.TabConfig dateTabConfig;
}
