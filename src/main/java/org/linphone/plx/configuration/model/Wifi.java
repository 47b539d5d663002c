/*
 * One Wi-Fi network in the device's list: its numeric id, its SSID and its signal strength as
 * sent.
 */
package org.linphone.plx.configuration.model;

import com.google.gson.annotations.SerializedName;

public class Wifi {

    @SerializedName("wifiId")
    public int wifiId;

    @SerializedName("wifiSsid")
    public String wifiSsid;

    @SerializedName("wifiStrength")
    public int wifiStrength;

}
