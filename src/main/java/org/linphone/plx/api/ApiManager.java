package org.linphone.plx.api;

import android.util.Log;
import android.util.Pair;

import b.c.b.e_2;

import d.a0;
import d.b0;
import d.c0;
import d.d0;
import d.f;
import d.s;
import d.v;
import d.x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.linphone.plx.configuration.model.ApiType;
import org.linphone.plx.configuration.model.PlxWifiObject;

public class ApiManager{

    private static final Map<ApiType, String> endpoints = new HashMap<>();

    static {
        endpoints.put(ApiType.GET_DEVICE_CONFIG,"session/startdeviceconf");
        endpoints.put(ApiType.POST_WIFI_DATA, "wifi");
        endpoints.put(ApiType.POST_END_DEVICE_CONFIG, "session/enddeviceconf");
    }


    private static a0 buildRequest(ApiType type, Pair<Integer,String> data, String deviceBSSID, String token){
        a0.a_2 clientBuilder = new a0.a_2().n(deviceBSSID +endpoints.get(type));
        switch (type){
            case GET_DEVICE_CONFIG:
                clientBuilder.e();
                break;
            case POST_WIFI_DATA:
                String gson = new e_2().r(new PlxWifiObject(data.first, data.second));
                b0 requestBody = b0.d(v.c("application/json"),gson);
                clientBuilder.g("Accept", "application/json");
                clientBuilder.g("Authorization", "Bearer " + token);
                clientBuilder.g("Content-Type", "application/json");
                clientBuilder.k(requestBody);
                break;
            case POST_END_DEVICE_CONFIG:
                clientBuilder.g("Authorization", "Bearer " + token);
                clientBuilder.e();
                break;
        }
        return clientBuilder.b();
    }

    public static void execute(ApiType type,
                                Pair<Integer,String> data,
                                ApiCallback callback,
                                String deviceBSSID,
                                String sessionId){

        a0 request = buildRequest(type,data,deviceBSSID,sessionId);
        x client = new x.b_2().a(
                new b.b.g.a_2().d(b.b.g.a_2.a_3.BASIC)).c();
        client.w(request).q(new f() {

            @Override public void b(d.e_2 call, IOException e) {
                Log.d("API-MANAGER",call.d().i().toString());
                Log.d("API-MANAGER", e.getMessage());
                callback.onError();
            }

            @Override public void a(d.e_2 call, c0 response) throws IOException {

                Log.d("API-MANAGER",call.d().i() + " Responded with code "+ response.q() );

                try (d0 responseBody = response.b()) {
                    if (!response.Q()) {
                        callback.onError();
                        throw new IOException("Unexpected code " + response);
                    }

                    s headers = response.K();
                    for (int i = 0, size = headers.g(); i < size; i++) {
                        System.out.println(headers.c(i) + ": " + headers.h(i));
                    }

                    if(responseBody != null){
                        String rresponse = responseBody.Q();
                        callback.onSuccess(rresponse);
                    }
                }
            }
        });
    }




    public static void getDeviceConfig(ApiCallback cb){
        execute(ApiType.GET_DEVICE_CONFIG,null,cb,"http://192.168.0.1/",null);
    }

    public static void postWifiData(int wifiId, String wifiPwd,String token, ApiCallback cb){

        execute(ApiType.POST_WIFI_DATA, Pair.create(wifiId,wifiPwd), cb,"http://192.168.0.1/",token);

    }

    public static void postEndDeviceConfig(String deviceBSSID, String token, ApiCallback cb) {

        String deviceHost = "http://" + deviceBSSID + "/";
        execute(ApiType.POST_END_DEVICE_CONFIG,null, cb, deviceHost, token);

    }


}
