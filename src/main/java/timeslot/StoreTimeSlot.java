/*
 * Mutable holder of a start and end time as separate hour and minute ints; it has setters only,
 * with no getters or range checks.
 */
package timeslot;

public class StoreTimeSlot {
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }
}
