/*
 * Logs each update from an Observable, an ApiEvent by its code and type and any other argument,
 * null included, through its string form; it changes no state.
 */
package observer;

import java.util.Observable;
import java.util.Observer;

import config.ApiEvent;
import util.Logger;

public class DataObserver implements Observer {

    @Override
    public void update(Observable observable, Object arg) {
        if (arg instanceof ApiEvent) {
            ApiEvent event = (ApiEvent) arg;
            Logger.debug("DataObserver", "event code[" + event.getCode() + "] type[" + event.getType() + "]");
        } else {
            Logger.debug("DataObserver", "update " + arg);
        }
    }
}
