/*
 * Read-only holder of one date's course list; the getters return fields as stored, so absent
 * values are null.
 */
package model;

import java.util.List;

/** The courses of one date. */
public class CourseSchedule {
    /** "yyyy/MM/dd". */
    private String date;
    /**
     * Kept in the stored order; nothing here sorts the courses by start time.
     */
    private List<Course> courses;

    /**
     * Uses slashes, so parsing this text with DateUtils.DATE_FORMAT, which expects dashes, makes
     * parseDate return null.
     */
    public String getDate() {
        return date;
    }

    public List<Course> getCourses() {
        return courses;
    }

    public static class Course {
        /** Schedule id of this class on this date. */
        private String id;
        private String name;
        /** "HH:mm". */
        private String startTime;
        private String endTime;
        private String teacherName;
        private String storeName;
        private String detail;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Zero-padded "HH:mm" text, so two start times of this form compare correctly as strings.
         */
        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getTeacherName() {
            return teacherName;
        }

        public String getStoreName() {
            return storeName;
        }

        public String getDetail() {
            return detail;
        }
    }
}
