/*
 * Read-only model of one store: its contact details, two booking switches, and its opening hours
 * in three forms (a week-wide span, today's hours and a per-day list). Fields are only read
 * through getters; no constructor or setter in this class assigns them, so their values come from
 * outside its own methods. The nested TimeSlot, HourMinute, BusinessHours and WeeklyHours types
 * are plain holders with the same getter-only shape, and HourMinute is the time unit shared by
 * today's and the weekly hours.
 */
package storeinfo;

import java.util.List;

public class StoreInfo {
    private String storeId;
    private String name;
    private String description;
    private String phone;
    private String address;
    private String email;
    private String facebook;
    private String website;
    private String instagram;
    private String line;
    private String storeImage;
    private boolean minBookEnabled;
    private boolean bookingSignInEnabled;
    /**
     * Week-wide span, kept apart from the per-day data below; the class does not check that it
     * matches the earliest and latest times in weeklyHours.
     */
    private TimeSlot timeSlot;
    private BusinessHours businessHours;
    private WeeklyHours weeklyHours;

    public String getStoreId() {
        return storeId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getWebsite() {
        return website;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getLine() {
        return line;
    }

    public String getStoreImage() {
        return storeImage;
    }

    public boolean isMinBookEnabled() {
        return minBookEnabled;
    }

    public boolean isBookingSignInEnabled() {
        return bookingSignInEnabled;
    }

    /** From the earliest opening to the latest closing of the week. */
    public TimeSlot getTimeSlot() {
        return timeSlot;
    }

    /** Today's hours. */
    public BusinessHours getBusinessHours() {
        return businessHours;
    }

    public WeeklyHours getWeeklyHours() {
        return weeklyHours;
    }

    /**
     * Start and end are separate hour and minute ints with no range check here, so an end before
     * the start is not rejected.
     */
    public static class TimeSlot {
        private int startHour;
        private int startMinute;
        private int endHour;
        private int endMinute;

        public int getStartHour() {
            return startHour;
        }

        public int getStartMinute() {
            return startMinute;
        }

        public int getEndHour() {
            return endHour;
        }

        public int getEndMinute() {
            return endMinute;
        }
    }

    /**
     * One clock time as hour and minute; it is shared by BusinessHours and WeeklyHours.DayHours.
     */
    public static class HourMinute {
        private int hour;
        private int minute;

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }
    }

    /**
     * Today's state: suspended and hasOpenTime are independent flags. The class does not enforce
     * that openTime and closeTime are set when hasOpenTime is true, so readers check both the flag
     * and the values.
     */
    public static class BusinessHours {
        private boolean suspended;
        private boolean hasOpenTime;
        private HourMinute openTime;
        private HourMinute closeTime;

        public boolean isSuspended() {
            return suspended;
        }

        public boolean hasOpenTime() {
            return hasOpenTime;
        }

        public HourMinute getOpenTime() {
            return openTime;
        }

        public HourMinute getCloseTime() {
            return closeTime;
        }
    }

    /**
     * One DayHours entry per listed day; the list itself sets no order or count.
     */
    public static class WeeklyHours {
        private List<DayHours> days;

        public List<DayHours> getDays() {
            return days;
        }

        public static class DayHours {
            /** "MONDAY" .. "SUNDAY". */
            private String dayOfWeek;
            private HourMinute openTime;
            private HourMinute closeTime;
            /**
             * Marks the entry for the current day; nothing here ensures that exactly one entry has
             * it.
             */
            private boolean today;

            public String getDayOfWeek() {
                return dayOfWeek;
            }

            public HourMinute getOpenTime() {
                return openTime;
            }

            public HourMinute getCloseTime() {
                return closeTime;
            }

            public boolean isToday() {
                return today;
            }
        }
    }
}
