package app.search;

/**
 * What a course search is by.
 */
public class SearchCriteria {

    public enum Type {
        COURSE, TEACHER, TIME
    }
}
