/*
 * Immutable request body holding the list of mask ids to share, set once by the constructor.
 */
package request;

import java.util.List;

public class ShareMaskRequest {
    private final List<String> maskIds;

    public ShareMaskRequest(List<String> maskIds) {
        this.maskIds = maskIds;
    }
}
