// Stand-in for the host app's key-driver API.
package com.welmenix.device.key;

public class KeyCodeException extends RuntimeException {
    public final int code;

    public KeyCodeException(int code, String message) {
        super(message);
        this.code = code;
    }
}
