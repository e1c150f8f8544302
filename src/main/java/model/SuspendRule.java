package model;

/** The brand's automatic suspension: after this many expired or cancelled bookings. */
public class SuspendRule {
    private int expiredCount;
    private int cancelCount;

    public int getExpiredCount() {
        return expiredCount;
    }

    public int getCancelCount() {
        return cancelCount;
    }
}
