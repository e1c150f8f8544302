package model;

import java.util.List;

/** The member's reservations in a date range. */
public class UserScheduleInfo {
    private List<ReservedInfo> reservedInfos;

    public List<ReservedInfo> getReservedInfos() {
        return reservedInfos;
    }

    public static class ReservedInfo {
        /** "yyyy-MM-dd". */
        private String date;
        /** The reserved class, as CourseSchedule.Course.getId(). */
        private String scheduleId;

        public String getDate() {
            return date;
        }

        public String getScheduleId() {
            return scheduleId;
        }
    }
}
