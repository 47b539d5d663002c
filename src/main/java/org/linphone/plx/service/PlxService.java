/*
 * Asynchronous operations of the device configuration flow; each one reports through a callback
 * instead of returning a value.
 */
package org.linphone.plx.service;

public interface PlxService {

    void postEndDeviceConfig(String deviceAddress, String sessionId, SimpleCallback cb);

    void postWifiData(int wifiId,String wifiPwd, String sessionId, SimpleCallback cb);

    void getDeviceConfig(DeviceConfigCallback cb);


}
