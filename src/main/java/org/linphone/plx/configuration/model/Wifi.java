package org.linphone.plx.configuration.model;

import b.c.b.v.c_2;

public class Wifi {

    @c_2("wifiId")
    public int wifiId;

    @c_2("wifiSsid")
    public String wifiSsid;

    @c_2("wifiStrength")
    public int wifiStrength;

}
