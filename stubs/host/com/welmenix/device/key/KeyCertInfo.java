// Stand-in for the host app's key-driver API.
package com.welmenix.device.key;

public class KeyCertInfo {
    /** The certificate read from the key, as Base64 text. */
    public String cert;
}
