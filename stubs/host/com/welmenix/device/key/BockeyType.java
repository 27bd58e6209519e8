// Stand-in for the host app's key-driver API.
package com.welmenix.device.key;

public enum BockeyType { AudioKEY }
