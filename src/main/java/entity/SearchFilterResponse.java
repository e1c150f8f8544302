/*
 * Read-only holder of the course search's filter options; it has no setters, and each getter
 * returns its field as stored, so an absent list or name is null.
 */
package entity;

import java.util.List;

/** What the course search can filter by: stores, courses and teachers. */
public class SearchFilterResponse {
    private List<Store> stores;
    /**
     * Courses arrive grouped by type, so callers flatten the groups to get every course.
     */
    private List<CourseGroup> courseGroups;
    /**
     * Teachers likewise arrive in groups, one per teacher type.
     */
    private List<TeacherGroup> teacherGroups;

    public List<Store> getStores() {
        return stores;
    }

    public List<CourseGroup> getCourseGroups() {
        return courseGroups;
    }

    public List<TeacherGroup> getTeacherGroups() {
        return teacherGroups;
    }

    /**
     * One store option with its id and two names, name and chineseName, each possibly null.
     */
    public static class Store {
        private String id;
        private String name;
        private String chineseName;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getChineseName() {
            return chineseName;
        }
    }

    /** The courses of one course type. */
    public static class CourseGroup {
        private List<Course> courses;

        public List<Course> getCourses() {
            return courses;
        }
    }

    /**
     * One course option, with no link back to the group that holds it.
     */
    public static class Course {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /** The teachers of one teacher type. */
    public static class TeacherGroup {
        private List<Teacher> teachers;

        public List<Teacher> getTeachers() {
            return teachers;
        }
    }

    public static class Teacher {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
