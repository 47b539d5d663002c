/*
 * Adapts ApiManager's string-based callbacks to the service callbacks: the two posting calls
 * ignore the response body and report plain success, while getDeviceConfig parses the body with
 * Gson into a PlxDeviceConfigurationObject. Every failure, whether transport, HTTP status or
 * parsing, becomes an Exception naming the failing call. Callbacks run on whatever thread
 * ApiManager reports on.
 */
package org.linphone.plx.impl;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.linphone.plx.configuration.model.PlxDeviceConfigurationObject;
import org.linphone.plx.service.DeviceConfigCallback;
import org.linphone.plx.service.PlxService;
import org.linphone.plx.service.SimpleCallback;
import org.linphone.plx.api.ApiCallback;
import org.linphone.plx.api.ApiManager;

public class PlxServiceImpl implements PlxService {

    @Override
    public void postEndDeviceConfig(String deviceAddress, String sessionToken, SimpleCallback cb) {
        ApiManager.postEndDeviceConfig(deviceAddress, sessionToken,new ApiCallback() {
            @Override
            public void onSuccess(String content) {
                // The response body is discarded; any 2xx answer with a body counts as success.
                cb.onSuccess();
            }

            @Override
            public void onError() {
                cb.onError(new Exception("PostEndDeviceConfig Api failure"));
            }
        });
    }

    @Override
    public void postWifiData(int wifiId, String wifiPwd, String token, SimpleCallback cb) {
        ApiManager.postWifiData(wifiId, wifiPwd, token, new ApiCallback() {
            @Override
            public void onSuccess(String content) {
                cb.onSuccess();
            }

            @Override
            public void onError() {
                cb.onError(new Exception("PostWifiData Api failure"));
            }
        });
    }

    @Override
    public void getDeviceConfig(DeviceConfigCallback cb) {
        ApiManager.getDeviceConfig(new ApiCallback() {
            @Override
            public void onSuccess(String start_response) {
                PlxDeviceConfigurationObject plxDeviceConfiguration;
                try {
                    // Malformed JSON surfaces as a JsonParseException (JsonSyntaxException is a
                    // subclass), so it is caught together with the missing-body case below.
                    plxDeviceConfiguration = new Gson().fromJson(start_response, PlxDeviceConfigurationObject.class);
                    // an empty answer parses to null, one without "body" to an empty object
                    if (plxDeviceConfiguration == null || plxDeviceConfiguration.body == null)
                        throw new JsonParseException("No configuration body: " + start_response);
                } catch (JsonParseException e) {
                    // The parse error is kept as the cause so its message survives.
                    cb.onError(new Exception("GetPlxDeviceConfig Api failure", e));
                    // Returning here stops onSuccess from also firing after the error.
                    return;
                }
                // Reached only with a non-null body, so receivers can read object.body directly.
                cb.onSuccess(plxDeviceConfiguration);
            }

            @Override
            public void onError() {
                // Transport and HTTP-status failures carry no cause, unlike the parse failures
                // above.
                cb.onError(new Exception("GetPlxDeviceConfig Api failure"));
            }
        });

    }
}
