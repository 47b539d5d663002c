package org.linphone.plx.configuration.model;

import b.c.b.v.c_2;

public class PlxDeviceConfigurationObject {

    @c_2("body")
    public PlxDeviceConfig body;

}
