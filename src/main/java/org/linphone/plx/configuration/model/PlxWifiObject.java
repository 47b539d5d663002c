/*
 * Request body for posting Wi-Fi credentials; Gson writes the fields under the names wifiId and
 * wifiPwd, whatever the Java field names are.
 */
package org.linphone.plx.configuration.model;

import com.google.gson.annotations.SerializedName;

public class PlxWifiObject {
    @SerializedName("wifiId")
    int wifiid;

    @SerializedName("wifiPwd")
    String wifiPwd;

    public PlxWifiObject(int wifiid, String wifiPwd) {
        this.wifiid = wifiid;
        this.wifiPwd = wifiPwd;
    }
}
