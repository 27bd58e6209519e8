// Stand-in for the host app's key-driver API.
package com.welmenix.device.key;

import android.content.Context;

public interface KeyDriver {
    int connectWithSN(Context ctx, String sn, BockeyType type);
    int disconnect(BockeyType type);
    KeyInfo keyInfo();
    String driverVerion();
    int modifyPIN(String oldPIN, String newPIN, String randomNumber, String pinIV, BOCCallback data);
    int pinModifyRemainNumbers();
    int sign(String data, String key, String signParam, String randomNumber, String pinIV, BockeyAlgorithm padding, BockeyAlgorithm digest, BOCCallback callback);
    KeyCertInfo certInfo(String sn);
    void reverseKeyScreen();
}
