/*
 * Outer JSON wrapper whose only mapped key is body, holding the PlxDeviceConfig.
 */
package org.linphone.plx.configuration.model;

import com.google.gson.annotations.SerializedName;

public class PlxDeviceConfigurationObject {

    @SerializedName("body")
    public PlxDeviceConfig body;

}
