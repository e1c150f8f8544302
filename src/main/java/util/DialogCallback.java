package util;

public interface DialogCallback {

    /** The dialog was closed. */
    void onDismiss();

    /** The user picked the action offered by the dialog; view is the TextView that showed it. */
    void onAction(Object data, Object view);
}
