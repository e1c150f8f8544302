/*
 * Read-only suspension state of a member: three independent flags and an optional end time, each
 * returned exactly as stored.
 */
package model;

public class MemberInfo {
    private boolean suspend;
    private boolean autoSuspend;
    private boolean foreverSuspend;
    /** "yyyy-MM-dd HH:mm:ss", or null. */
    private String suspendEndTime;

    public boolean isSuspend() {
        return suspend;
    }

    public boolean isAutoSuspend() {
        return autoSuspend;
    }

    public boolean isForeverSuspend() {
        return foreverSuspend;
    }

    public String getSuspendEndTime() {
        return suspendEndTime;
    }
}
