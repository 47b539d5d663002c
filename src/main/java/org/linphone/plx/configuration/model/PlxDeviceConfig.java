package org.linphone.plx.configuration.model;

import b.c.b.v.c_2;

import java.util.List;

public class PlxDeviceConfig {

    @c_2("sessionId")
    public String sessionId;

    @c_2("buildingMode")
    public boolean buildingMode;

    @c_2("wifiList")
    public List<Wifi> wifiList;

    @c_2("deviceCode")
    public String deviceCode;

    @c_2("sn")
    public String sn;

    @c_2("keycode")
    public String keycode;

    @c_2("fwversion")
    public String fwversion;

    @c_2("model")
    public String model;

}
