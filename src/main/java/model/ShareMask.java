/*
 * Describes when a wallet ticket may be used: a time-limited flag and a list of dated periods,
 * each with its own current flag.
 */
package model;

import java.util.List;

/** When a wallet ticket may be used. */
public class ShareMask {
    private boolean timeLimited;
    private List<Period> periods;

    public boolean isTimeLimited() {
        return timeLimited;
    }

    public List<Period> getPeriods() {
        return periods;
    }

    public static class Period {
        /**
         * Set per period; nothing here enforces that exactly one period is current.
         */
        private boolean current;
        /** "yyyy-MM-dd". */
        private String date;
        /** "HH:mm-HH:mm". */
        private String time;

        public boolean isCurrent() {
            return current;
        }

        public String getDate() {
            return date;
        }

        public String getTime() {
            return time;
        }
    }
}
