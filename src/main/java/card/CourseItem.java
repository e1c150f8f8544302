/*
 * Holds one accessible course as plain strings with getters and setters. Nothing is parsed or
 * checked here, so each value keeps whatever text it was given, whatever format its field comment
 * names.
 */
package card;

/** A course the member may access: its trial and sale periods. */
public class CourseItem {
    /** Last day of access, "yyyy-MM-dd". */
    private String date;
    /** "yyyy-MM-dd HH:mm". */
    private String trialStart;
    private String trialEnd;
    private String saleStart;
    private String saleEnd;
    private String name;
    private String id;
    private String info;
    private String note;
    /**
     * A plain string; this class defines no values for it and attaches no meaning to any of them.
     */
    private String state;

    /**
     * MainActivity.openCardDetail shows this as the access-until value after
     * MyAccountInfoFragment.formatDateDots, and leaves the value blank when it is null or empty.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTrialStart() {
        return trialStart;
    }

    public void setTrialStart(String trialStart) {
        this.trialStart = trialStart;
    }

    public String getTrialEnd() {
        return trialEnd;
    }

    public void setTrialEnd(String trialEnd) {
        this.trialEnd = trialEnd;
    }

    public String getSaleStart() {
        return saleStart;
    }

    public void setSaleStart(String saleStart) {
        this.saleStart = saleStart;
    }

    public String getSaleEnd() {
        return saleEnd;
    }

    public void setSaleEnd(String saleEnd) {
        this.saleEnd = saleEnd;
    }

    public String getName() {
        return name;
    }

    /**
     * openCardDetail uses the name as the left-hand text of the course's row.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
