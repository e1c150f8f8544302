/*
 * Wraps one ShareMask, fixed at construction and returned unchanged, possibly null.
 */
package model;

public class ShareMaskItem {
    private final ShareMask shareMask;

    public ShareMaskItem(ShareMask shareMask) {
        this.shareMask = shareMask;
    }

    public ShareMask getShareMask() {
        return shareMask;
    }
}
