package jp.co.privonia.gnadsdk.inspector;

/**
 * Why the Ad Inspector could not open or closed with an error.
 */
public class GNSAdInspectorError {
    private final int code;
    private final String message;

    public GNSAdInspectorError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
