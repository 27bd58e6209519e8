// Stand-in for the host app's key-driver API.
package com.welmenix.device.key;

public interface BOCCallback {
    void keyModifyPinNeedConfirm(int retry, String sessionID);
    void keyModifyPinDidConfirm(String sessionID);
    void keySignNeedConfirm(String sessionID);
    void keySignDidConfirm(String sessionID);
    void keySignDidFinish(String signature, String sessionID);
    void keyPinWarningNeedConfirm(String retry, String sessionID);
    void keyPinWarningDidConfirm(String sessionID);
    void keyPinWarningDidCancel(String sessionID);
    void keyPinWarningFailWithError(int errCode, String sessionID);
}
