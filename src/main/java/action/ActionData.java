package action;

/**
 * Action carried by a server error body, e.g. {"message": "...", "action": {"text": "...", "url": "..."}}.
 */
public class ActionData {

    private String text;
    private String url;

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
