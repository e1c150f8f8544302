/*
 * Decides from the configured entry fee and a remaining balance whether a time-card user lacks
 * enough to enter, and formats that balance for display.
 */
package app.fee;

import android.annotation.SuppressLint;

import util.Logger;
import config.AppConfig;

public class TimeCardChecker {

    private String tag = "ExtendedDouble";
    private double remaining;


    public TimeCardChecker(double remaining) {
        this.remaining = remaining;
    }

    public boolean checkCantPass(double inactiveAmt) {
        Logger.info(tag, "checkTimeCardCantPass TIME_ENTRY_FEE[" + AppConfig.TIME_ENTRY_FEE + "]  TIME_BUFFER_TIME["
                + AppConfig.TIME_BUFFER_TIME + "]  currentRemain["+this.remaining+"] inactiveAmt["+inactiveAmt+"] ");
        // if enable TimeCard, check if still has time or sufficient time to enter
        if (AppConfig.TIME_BUFFER_TIME != 0 || AppConfig.TIME_ENTRY_FEE <= 0)
            return false;

        // With no balance left, the inactive amount is compared instead: with fee 10 and remaining
        // 0, an inactiveAmt of 12 returns false; with remaining 5 the result is true.
        if (this.remaining <= 0)
            return inactiveAmt < AppConfig.TIME_ENTRY_FEE;

        return this.remaining < AppConfig.TIME_ENTRY_FEE;
    }

    @SuppressLint("DefaultLocale")
    public String formatRemaining(){
        // Whole values print without decimals (3.0 gives "3"); others print one decimal in the
        // device locale.
        if (this.remaining == Math.floor(this.remaining)){
            return String.format("%d", (int)this.remaining);
        } else {
            return String.format("%.1f", this.remaining);
        }
    }
}
