/*
 * Result of the device configuration request: the parsed wrapper on success, or an Exception
 * describing the failure.
 */
package org.linphone.plx.service;

import org.linphone.plx.configuration.model.PlxDeviceConfigurationObject;

public interface DeviceConfigCallback {
    void onSuccess(PlxDeviceConfigurationObject object);
    void onError(Exception exception);
}
