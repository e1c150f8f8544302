package config;

/**
 * Event posted through ObservableHub. Code 500 asks the pages to reload.
 */
public class ApiEvent {

    private final int code;
    private final String type;

    public ApiEvent(int code, String type) {
        this.code = code;
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }
}
