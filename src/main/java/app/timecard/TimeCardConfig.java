/*
 * Holds time-card settings read by Gson from the JSON keys entryFee, minChargingAmount and
 * bufferTime; a missing key leaves its value at 0.
 */
package app.timecard;

import com.google.gson.annotations.SerializedName;

public class TimeCardConfig {
    // entry fee
    @SerializedName("entryFee")
    private int entryFee;

    // minimal charging amount
    @SerializedName("minChargingAmount")
    private int minChargingAmount;

    @SerializedName("bufferTime")
    private int bufferTime;

    public int getBufferTime() {
        return bufferTime;
    }

    public int getEntryFee() {
        return entryFee;
    }

    public int getMinChargingAmount() {
        return minChargingAmount;
    }
}
