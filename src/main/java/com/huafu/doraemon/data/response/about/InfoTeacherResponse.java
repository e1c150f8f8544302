/*
 * Holds one page of teachers as returned by TeacherInformations. Because count covers all pages, a
 * caller can compare it with the size of the list fetched so far to decide whether to request the
 * next page. The next page is asked for by passing the last teacherId as afterTeacherId.
 */
package com.huafu.doraemon.data.response.about;

import java.util.List;

public class InfoTeacherResponse {
    private int count;
    private List<TeacherBean> teachers;

    /** Number of teachers that match the filter, over all pages. */
    public int getCount() {
        return count;
    }

    public List<TeacherBean> getTeachers() {
        return teachers;
    }

    /**
     * One teacher in the page, read-only and filled by deserialization.
     */
    public static class TeacherBean {
        private String teacherId;
        private String name;
        private String photoUrl;
        private String description;

        public String getTeacherId() {
            return teacherId;
        }

        public String getName() {
            return name;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public String getDescription() {
            return description;
        }
    }
}
