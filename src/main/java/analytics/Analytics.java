package analytics;

import java.util.ArrayList;
import java.util.List;

import util.Logger;

/**
 * Records the app's analytics events to the log. There is no outside analytics service.
 */
public class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    private final Tracker tracker = new Tracker();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public static class Tracker {

        private final List<AnalyticsEvent> events = new ArrayList<>();

        public synchronized void logEvent(AnalyticsEvent event) {
            events.add(event);
            Logger.info("Analytics", "event " + event);
        }

        /** The events recorded so far, oldest first. */
        public synchronized List<AnalyticsEvent> getEvents() {
            return new ArrayList<>(events);
        }
    }
}
