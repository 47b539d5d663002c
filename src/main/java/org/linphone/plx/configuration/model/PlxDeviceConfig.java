/*
 * Gson target for the configuration body returned by the start call: session id, building-mode
 * flag, the list of Wi-Fi networks the device reports, and device identification strings. Fields
 * stay null, or false for the flag, when their keys are absent.
 */
package org.linphone.plx.configuration.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlxDeviceConfig {

    @SerializedName("sessionId")
    public String sessionId;

    @SerializedName("buildingMode")
    public boolean buildingMode;

    @SerializedName("wifiList")
    public List<Wifi> wifiList;

    @SerializedName("deviceCode")
    public String deviceCode;

    @SerializedName("sn")
    public String sn;

    @SerializedName("keycode")
    public String keycode;

    @SerializedName("fwversion")
    public String fwversion;

    @SerializedName("model")
    public String model;

}
