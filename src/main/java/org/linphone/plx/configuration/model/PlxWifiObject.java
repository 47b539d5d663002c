package org.linphone.plx.configuration.model;

import b.c.b.v.c_2;

public class PlxWifiObject {
    @c_2("wifiId")
    int wifiid;

    @c_2("wifiPwd")
    String wifiPwd;

    public PlxWifiObject(int wifiid, String wifiPwd) {
        this.wifiid = wifiid;
        this.wifiPwd = wifiPwd;
    }
}
