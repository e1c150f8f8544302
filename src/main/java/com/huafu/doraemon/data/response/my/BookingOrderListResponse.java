/*
 * Holds the reply of BookingOrderListWithoutDateMap for one month, filled by deserialization and
 * read through getters only. The month's bookings arrive in two shapes. bookingDates is a flat
 * list of days, in the form CalendarAdapter.setBookings accepts for its dots. dataByList groups
 * the full booking entries under each date. Each entry carries display-ready text, colors and line
 * pairs, so a list row can show them without further lookups.
 */
package com.huafu.doraemon.data.response.my;

import java.util.List;

/** A month of the member's bookings. */
public class BookingOrderListResponse {
    /** "yyyy-MM-dd" dates that have bookings. */
    private List<String> bookingDates;
    /**
     * The month's bookings grouped by day, each group holding that day's entries.
     */
    private List<DataByListBean> dataByList;

    public List<String> getBookingDates() {
        return bookingDates;
    }

    public List<DataByListBean> getDataByList() {
        return dataByList;
    }

    public static class DataByListBean {
        /**
         * The day this group belongs to, matching an entry of bookingDates.
         */
        private String date;
        private List<BookingListBean> bookingList;

        public String getDate() {
            return date;
        }

        public List<BookingListBean> getBookingList() {
            return bookingList;
        }

        public static class BookingListBean {
            private String bookingOrderId;
            private String scheduleId;
            /**
             * Flag sent by the service. This class only passes it through.
             */
            private boolean showCalendar;
            /**
             * Tells whether tag and tagColor are meant to be shown, and this class never checks
             * them itself.
             */
            private boolean showTag;
            private String tag;
            /**
             * Color of the tag as a string, passed through unparsed.
             */
            private String tagColor;
            private PhotoBean photo;
            /** "HH:mm". */
            private String startTime;
            private String title;
            /** [0] date and status, [1] teacher and store, [2] course type key and duration. */
            private List<LinesBean> newlines;
            /** Title of another booking at the same time, or null. */
            private String bookingConflict;
            private String rRule;
            /**
             * Flag sent by the service, exposed by isEnableAccess.
             */
            private boolean enableAccess;
            /** Minutes. */
            private int beforeBufferTime;
            /**
             * Counterpart of beforeBufferTime on the other side of the booking.
             */
            private int afterBufferTime;
            /**
             * Store of this booking, so an entry can be matched to a store without a further call.
             */
            private String storeId;

            public String getBookingOrderId() {
                return bookingOrderId;
            }

            public String getScheduleId() {
                return scheduleId;
            }

            public boolean isShowCalendar() {
                return showCalendar;
            }

            public boolean isShowTag() {
                return showTag;
            }

            public String getTag() {
                return tag;
            }

            public String getTagColor() {
                return tagColor;
            }

            public PhotoBean getPhoto() {
                return photo;
            }

            public String getStartTime() {
                return startTime;
            }

            public String getTitle() {
                return title;
            }

            public List<LinesBean> getNewlines() {
                return newlines;
            }

            public String getBookingConflict() {
                return bookingConflict;
            }

            /**
             * The getter is named getRRule for the field rRule.
             */
            public String getRRule() {
                return rRule;
            }

            public boolean isEnableAccess() {
                return enableAccess;
            }

            public int getBeforeBufferTime() {
                return beforeBufferTime;
            }

            public int getAfterBufferTime() {
                return afterBufferTime;
            }

            public String getStoreId() {
                return storeId;
            }

            /**
             * Wrapper that holds only the image URL of the booking.
             */
            public static class PhotoBean {
                private String url;

                public String getUrl() {
                    return url;
                }
            }

            /**
             * One display line as a left and a right text. newlines holds these pairs in the order
             * described on that field.
             */
            public static class LinesBean {
                private String left;
                private String right;

                public String getLeft() {
                    return left;
                }

                public String getRight() {
                    return right;
                }
            }
        }
    }
}
