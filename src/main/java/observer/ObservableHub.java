/*
 * One app-wide Observable that delivers each posted ApiEvent to every registered observer.
 */
package observer;

import java.util.Observable;

import config.ApiEvent;

/**
 * App-wide observable; pages add their DataObserver while resumed.
 */
public class ObservableHub extends Observable {

    private static final ObservableHub INSTANCE = new ObservableHub();

    public static ObservableHub getInstance() {
        return INSTANCE;
    }

    public void post(ApiEvent event) {
        // Required, because notifyObservers does nothing unless the changed flag is set, and it
        // clears that flag afterwards.
        setChanged();
        notifyObservers(event);
    }
}
