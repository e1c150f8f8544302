package bean;

import java.util.List;

import model.CourseSchedule;

public class SearchResponse {

    /** The answer to a course, teacher or time search. */
    public static class Result {
        private Data data;

        public Data getData() {
            return data;
        }
    }

    public static class Data {
        private EcLink ecLink;
        /** The matching classes, one entry per date. */
        private List<CourseSchedule> items;

        public EcLink getEcLink() {
            return ecLink;
        }

        public List<CourseSchedule> getItems() {
            return items;
        }
    }

    /** A course sold in the online shop: the search opens its shop page instead. */
    public static class EcLink {
        private boolean enabled;
        private String id;

        public boolean isEnabled() {
            return enabled;
        }

        public String getId() {
            return id;
        }
    }
}
